/*
 * Maps a raw JDBC column type name to a connector DataType. The name is upper-cased, then tried in
 * order against literal names and regexes. The first match wins, and any name not recognised
 * becomes BinaryType. The one-argument overload forwards with no precision, so callers without
 * size information get the same mapping.
 */
package almero.connector.jdbc

import almero.connector.source.datatype._

trait JdbcTypeMapper {
  final def dataType(rawType: String): DataType = dataType(rawType, None)

  def dataType(rawType: String, precision: Option[Int]): DataType
}

object JdbcTypeMapper {
  object Default extends JdbcTypeMapper {

    /**
     * Each character-type regex accepts the bare name or the name with a parenthesised run of
     * digits, such as "VARCHAR(255)" or "VARCHAR()". Extractor patterns must match the whole
     * string, so "VARCHAR2" is not taken by varcharRE.
     */
    val characterVaryingRE = "CHARACTER VARYING(?:\\([0-9]*\\))?".r
    val varcharRE = "VARCHAR(?:\\([0-9]*\\))?".r
    val varchar2RE = "VARCHAR2(?:\\([0-9]*\\))?".r
    val nvarcharRE = "NVARCHAR(?:\\([0-9]*\\))?".r
    val nvarchar2RE = "NVARCHAR2(?:\\([0-9]*\\))?".r
    val characterRE = "CHARACTER(?:\\([0-9]*\\))?".r
    val charRE = "CHAR(?:\\([0-9]*\\))?".r
    val ncharRE = "NCHAR(?:\\([0-9]*\\))?".r
    val nchar2RE = "NCHAR2(?:\\([0-9]*\\))?".r

    /**
     * Unlike the others, the parentheses here are required and the digits are captured, because
     * the display width decides the type; plain "TINYINT" is handled by a literal case.
     */
    val tinyIntRe = "TINYINT\\(([0-9]*)\\)".r
    /**
     * Decimal and numeric forms also allow spaces and commas inside the parentheses, so
     * "DECIMAL(10, 2)" and "NUMERIC(38,0)" both match.
     */
    val decimalTypeRe = "DECIMAL(?:\\([0-9 ,]*\\))?".r
    val numericTypeRe = "NUMERIC(?:\\([0-9 ,]*\\))?".r
    val floatTypeRe = "FLOAT(?:\\([0-9]*\\))?".r

    override def dataType(rawType: String, precision: Option[Int]): DataType = {
      // Upper-casing first makes every case insensitive to the driver's spelling, so "varchar(20)"
      // matches varcharRE.
      rawType.toUpperCase() match {
        case characterVaryingRE() => StringType
        case varcharRE()          => StringType
        case nvarcharRE()         => StringType
        case varchar2RE()         => StringType
        case nvarchar2RE()        => StringType
        case characterRE()        => StringType
        case charRE()             => StringType
        case ncharRE()            => StringType
        case nchar2RE()           => StringType
        case "TEXT"               => StringType
        case "ENUM"               => StringType
        case "SET"                => StringType
        case "NTEXT"              => StringType
        case "CLOB"               => StringType
        case "NCLOB"              => StringType

        case "BOOLEAN"     => BooleanType
        case "BIT"         => BooleanType
        case "BOOL"        => BooleanType
        case "INTEGER"     => IntegerType
        case "SERIAL"      => IntegerType // PostgreSQL
        case "SMALLSERIAL" => IntegerType // PostgreSQL
        case "TINYINT"     => IntegerType // MySQL, MSSQL
        // A width of 1 is read as a boolean flag: "TINYINT(1)" gives BooleanType, while
        // "TINYINT(4)" gives IntegerType.
        case tinyIntRe(p)  => if (p.toInt == 1) BooleanType else IntegerType // MySQL
        case "SMALLINT"    => IntegerType
        case "MEDIUMINT"   => IntegerType
        case "INT"         => IntegerType
        case "YEAR"        => IntegerType // MySQL
        case "MONTH"       => IntegerType
        case "DAY"         => IntegerType
        case "HOUR"        => IntegerType
        case "MINUTE"      => IntegerType
        case "SECOND"      => IntegerType
        case "INT2"        => IntegerType // PostgreSQL
        case "INT4"        => IntegerType // PostgreSQL
        case "USMALLINT"   => IntegerType
        case "UINTEGER"    => IntegerType
        case "UTINYINT"    => IntegerType
        case "IDENTITY"    => IntegerType

        case "BIGINT"     => LongType
        case "INT8"       => LongType // PostgreSQL
        case "BIGSERIAL"  => LongType // PostgreSQL
        case "UBIGINT"    => LongType
        // Any FLOAT width, such as "FLOAT(53)", still maps to FloatType.
        case floatTypeRe() => FloatType
        case "BINARY_FLOAT" => FloatType

        case "DOUBLE"           => DoubleType
        // REAL is mapped to DoubleType here, not FloatType.
        case "REAL"             => DoubleType
        case "DOUBLE PRECISION" => DoubleType // PostgreSQL
        case "BINARY_DOUBLE"    => DoubleType //Oracle

        case "NUMBER"              => BigDecimalType
        case numericTypeRe()       => BigDecimalType
        case decimalTypeRe()       => BigDecimalType

        // Date-only and time-only types are widened to TimestampType, as are the time-zone
        // variants below.
        case "DATE"         => TimestampType
        case "TIME"         => TimestampType
        case "DATETIME"     => TimestampType // MySQL
        case "DATETIME2"    => TimestampType // MS SQLServer
        case "DATETIMEOFFSET"    => TimestampType // MS SQLServer
        case "SMALLDATETIME"    => TimestampType // MS SQLServer
        case "TIMESTAMP"    => TimestampType
        case "TIMESTAMP WITH LOCAL TIME ZONE" => TimestampType // Oracle
        case "TIMESTAMP WITHOUT TIME ZONE" => TimestampType // PostgreSQL
        case "TIMESTAMP WITH TIME ZONE"    => TimestampType // PostgreSQL
        case "TIME WITHOUT TIME ZONE" => TimestampType // PostgreSQL
        case "TIME WITH TIME ZONE"    => TimestampType // PostgreSQL
        // Anything else, for example "BLOB" or "UUID", falls back to BinaryType.
        case _              => BinaryType
      }
    }
  }
}
