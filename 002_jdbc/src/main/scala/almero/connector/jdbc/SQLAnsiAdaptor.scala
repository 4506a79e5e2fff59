package almero.connector.jdbc

import almero.connector.source.datatype.{BigDecimalType, BinaryType, BooleanType, DataType, DateType, DoubleType, FloatType, IntegerType, LongType, StringType, TimestampType}
import almero.connector.source.{SourceField, SourceItemName}

import java.sql.ResultSet

trait SQLAnsiAdaptor {

  def listDatasetQueryFromSchema(schema: String): String

  def ParseDatasetQueryResponse: ResultSet => List[String]

  val ListSchemaQuery: String

  def ParseSchemaQueryResponse: ResultSet => List[String]

  /** Maps a SQL type name to a data type, falling back to binary when the type is not recognised.
    */
  def getDataType(sqlType: String): DataType =
    // The order matters: a name is tested against each family in turn and the first match wins, so
    // BOOLEAN is tried before INTEGER, and anything unlisted, such as BLOB or JSON, ends up as
    // binary.
    if (isStringType(sqlType)) StringType
    else if (isBooleanType(sqlType)) BooleanType
    else if (isIntegerType(sqlType)) IntegerType
    else if (isLongType(sqlType)) LongType
    else if (isFloatType(sqlType)) FloatType
    else if (isDoubleType(sqlType)) DoubleType
    else if (isBigDecimalType(sqlType)) BigDecimalType
    else if (isDateType(sqlType)) DateType
    else if (isTimestampType(sqlType)) TimestampType
    else BinaryType

  // No type is mapped to a date: DATE is handled as a timestamp
  private def isDateType(sqlType: String): Boolean =
    // This always returns false, so no SQL name ever yields DateType.
    false

  // DATE, TIME, DATETIME, TIMESTAMP and their variants
  private def isTimestampType(sqlType: String): Boolean =
    sqlType.toUpperCase match {
      // Names are upper-cased first, so matching ignores case; DATE and TIME are reported as
      // timestamps.
      case "DATE" | "TIME" | "TIME WITH TIME ZONE" | "TIME WITHOUT TIME ZONE" | "DATETIME" | "DATETIME2" |
          "SMALLDATETIME" | "DATETIMEOFFSET" | "TIMESTAMP" | "TIMESTAMP WITH TIME ZONE" |
          "TIMESTAMP WITHOUT TIME ZONE" | "TIMESTAMP WITH LOCAL TIME ZONE" =>
        true
      case _ => false
    }

  // DECIMAL, NUMERIC, NUMBER
  private def isBigDecimalType(sqlType: String): Boolean = {
    val decimalTypeRe = "DECIMAL\\(([0-9]+)[0-9 ,]*\\)".r
    val numericTypeRe = "NUMERIC\\(([0-9]+)[0-9 ,]*\\)".r
    sqlType.toUpperCase match {
      case "DECIMAL" | "NUMERIC" | "NUMBER" => true
      case decimalTypeRe(p) => p.toInt > 1
      case numericTypeRe(p) => p.toInt > 1
      case _ => false
    }
  }

  // DOUBLE PRECISION, DOUBLE, REAL, BINARY_DOUBLE
  private def isDoubleType(sqlType: String): Boolean =
    sqlType.toUpperCase match {
      case "DOUBLE PRECISION" | "DOUBLE" | "REAL" | "BINARY_DOUBLE" => true
      case _ => false
    }

  // FLOAT, FLOAT(n), BINARY_FLOAT
  private def isFloatType(sqlType: String): Boolean = {
    val floatTypeRe = "FLOAT\\(([0-9]*)\\)".r
    sqlType.toUpperCase match {
      case "FLOAT" | "BINARY_FLOAT" => true
      // Any digits, or none, are accepted inside the parentheses, so FLOAT(24) and FLOAT() both
      // count as float.
      case floatTypeRe(_) => true
      case _ => false
    }
  }

  // INT, INTEGER, MEDIUMINT, SMALLINT, TINYINT, SERIAL, SMALLSERIAL and date parts
  private def isIntegerType(sqlType: String): Boolean = {
    val tinyIntRe = "TINYINT\\(([0-9]*)\\)".r
    sqlType.toUpperCase match {
      case "INTEGER" | "SERIAL" | "SMALLSERIAL" | "TINYINT" | "SMALLINT" | "MEDIUMINT" | "INT" | "YEAR" | "MONTH" |
          "DAY" | "HOUR" | "MINUTE" | "SECOND" =>
        true
      // TINYINT(n) is an integer only for n above 1; TINYINT(1) is already taken as boolean.
      case tinyIntRe(p) => p.toInt > 1
      case _ => false
    }
  }

  // BIGSERIAL, BIGINT
  private def isLongType(sqlType: String): Boolean =
    sqlType.toUpperCase match {
      case "BIGSERIAL" | "BIGINT" => true
      case _ => false
    }

  // BIT, BOOLEAN, TINYINT(1)
  private def isBooleanType(sqlType: String): Boolean =
    sqlType.toUpperCase match {
      case "BIT" | "BOOLEAN" | "TINYINT(1)" => true
      case _ => false
    }

  // CHAR, VARCHAR, TEXT, ENUM, SET, CLOB and their national and sized variants
  private def isStringType(sqlType: String): Boolean = {
    val characterVaryingRE = "CHARACTER VARYING\\([0-9]*\\)".r
    val varcharRE = "VARCHAR\\([0-9]*\\)".r
    val nvarcharRE = "NVARCHAR\\([0-9]*\\)".r
    val varchar2RE = "VARCHAR2\\([0-9]*\\)".r
    val nvarchar2RE = "NVARCHAR2\\([0-9]*\\)".r
    val characterRE = "CHARACTER\\([0-9]*\\)".r
    val charRE = "CHAR\\([0-9]*\\)".r
    val ncharRE = "NCHAR\\([0-9]*\\)".r
    val nchar2RE = "NCHAR2\\([0-9]*\\)".r
    // Each pattern must match the whole upper-cased name, with digits only inside the parentheses:
    // varchar(255) is a string, but VARCHAR(255 CHAR) is not and falls through to binary.
    sqlType.toUpperCase match {
      case "CHAR" | "VARCHAR" | "VARCHAR2" | "TEXT" | "ENUM" | "SET" | "NCHAR" | "NCHAR2" | "NVARCHAR" | "NVARCHAR2" |
          "NTEXT" | "CLOB" | "NCLOB" =>
        true
      case characterVaryingRE() => true
      case varcharRE() => true
      case nvarcharRE() => true
      case varchar2RE() => true
      case nvarchar2RE() => true
      case characterRE() => true
      case charRE() => true
      case ncharRE() => true
      case nchar2RE() => true
      case _ => false
    }
  }

  /** Returns a request that will return details on a single data source.
    *
    * @param groupName
    *   the group the source belongs to
    * @param tableName
    *   the name of the source
    * @return
    *   a description of the schema.
    */
  def describeQuery(groupName: String, tableName: String): String = s"SELECT * FROM $groupName.$tableName"

  /** Extract an ordered list of field from the response.
    */
  val ParseSchema: ResultSet => IndexedSeq[SourceField] = rs => {
    val metaData = rs.getMetaData
    
    (1 to metaData.getColumnCount).map(index => {
      val name = SourceItemName(metaData.getColumnName(index))
      val dataType = getDataType(metaData.getColumnTypeName(index))
      val columnTypeName = metaData.getColumnTypeName(index)
      // JDBC columns are numbered from 1, while ordinal positions start at 0, so column 1 gets
      // position 0.
      val ordinalPosition = index - 1
      // Only columnNoNulls gives false; columnNullableUnknown is treated as nullable.
      val nullable = metaData.isNullable(index) match {
        case java.sql.ResultSetMetaData.columnNoNulls => false
        case _ => true
      }
      SourceField.useNameAsKey(
        name,
        dataType,
        columnTypeName,
        ordinalPosition,
        nullable
      )
    })
  }
}
