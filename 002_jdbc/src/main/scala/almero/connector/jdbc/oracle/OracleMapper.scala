package almero.connector.jdbc.oracle

import almero.connector.jdbc.JdbcTypeMapper
import almero.connector.jdbc.client.JdbcClient
import almero.connector.source.datatype._

import java.sql.ResultSet
import scala.util.matching.Regex

/**
  * Oracle to DataType mapper
  */
object OracleMapper extends JdbcTypeMapper with JdbcClient {
  /**
   * Scala regex patterns must match the whole string; the word boundary keeps names such as
   * "TIMESTAMPX" from matching.
   */
  private val TimestampRe: Regex = """TIMESTAMP\b.*""".r // Matches "TIMESTAMP", "TIMESTAMP(6)", "TIMESTAMP(6) WITH TIME ZONE", etc.
  /**
   * Same whole-string rule: "INTERVAL DAY (2) TO SECOND (6)" matches, but "INTERVALS" does not.
   */
  private val IntervalRe: Regex = """INTERVAL\b.*""".r // Matches "INTERVAL YEAR(2) TO MONTH", "INTERVAL DAY (2) TO SECOND (6)", etc.

  def dataType(rawType: String, precision: Option[Int]): DataType = {
    rawType match {
      case "CHAR"              => StringType    // 1 to 2000 bytes. Default and minimum size is 1 byte.
      case "VARCHAR2"          => StringType    // 1 to 4000 bytes. A maximum size must be specified.
      case "NVARCHAR2"         => StringType    // 1 to 4000 bytes. Based on the byte length semantics of the national character set.
      case "NUMBER"            => BigDecimalType// Precision 1 to 38, scale -84 to 127. Both precision and scale are specified in decimal digits. A number of virtually any magnitude may be stored.
      case "FLOAT"             =>
        // A missing precision gives DoubleType; 63 itself still maps to FloatType.
        if (precision.exists(_ <= 63)) FloatType     // Low precision floats fit in a FloatType, the others need a DoubleType.
        else DoubleType
      case "BINARY_FLOAT"      => FloatType     // 32-bit floating point number. 5 bytes in length.
      case "BINARY_DOUBLE"     => DoubleType    // 64-bit floating point number. 9 bytes in length.
      case "RAW"               => BinaryType    // 1 to 2000 bytes. A maximum size must be specified.
      case "LONG RAW"          => BinaryType    // Raw binary data of variable length up to 2 gigabytes.
      case "BLOB"              => BinaryType    // Binary data stored in the database. Treated as raw bytes. Up to (4 gigabytes - 1) * (the value of the CHUNK parameter of LOB storage).
      case "BFILE"             => BinaryType    // Binary data stored in an external file. Up to 4 gigabytes.
      case "DATE"              => DateType      // Valid date range from January 1, 4712 BC, to December 31, 4712 AD.
      case "CLOB"              => StringType    // A character large object containing single-byte or multi-byte characters. Both fixed-width and variable-width character sets are supported, both using the database character set. Maximum size is (4 gigabytes - 1) * (database block size).
      case "NCHAR"             => StringType
      case "NCLOB"             => StringType    // A character large object containing Unicode characters. Both fixed-width and variable-width character sets are supported, both using the database national character set. Maximum size is (4 gigabytes - 1) * (database block size). Stores national character set data.
      // No capture groups, so the extractor takes empty parentheses. The exact-name cases above
      // are tried first.
      case TimestampRe()       => TimestampType // Year, month, and day values of date, as well as hour, minute, and second values of time, where fractional_seconds_precision is the number of digits in the fractional part of the SECOND datetime field. Accepted values of fractional_seconds_precision are 0 to 9. The default is 6.
      // Interval types are reported as TimestampType, not as a separate duration type.
      case IntervalRe()        => TimestampType

      // Any name not listed above, including "VARCHAR" (which nativeType does handle), maps here.
      case _                   => UnknownType
    }
  }

  // Construct a full Oracle native type as the 'nativeType' jdbc attribute
  def nativeType(rs: ResultSet): String = {
    val colType = rs.getString("DATA_TYPE")
    // DATA_PRECISION and DATA_SCALE: used by the NUMBER and FLOAT types
    // CHAR_LENGTH: it's better than DATA_LENGTH for the *CHAR types
    val precision = rs.getIntOption("DATA_PRECISION")
    // A null scale counts as 0, so such a NUMBER prints without a scale part.
    val dataScale = rs.getIntOption("DATA_SCALE").getOrElse(0)

    /** Types such as: TIMESTAMP[(fractional_seconds_precision)],
      *            TIMESTAMP[(fractional_seconds_precision)] WITH LOCAL TIME ZONE,
      *            TIMESTAMP[(fractional_seconds)] WITH TIME ZONE,
      *            INTERVAL YEAR[(year_precision)] TO MONTH,
      *            INTERVAL DAY[(day_precision)] TO SECOND[(fractional_seconds_precision)]
      *            are handled by the default case
      */
    colType match {
      // The isEmpty guard must stay first, because the next two cases call precision.get.
      case "NUMBER" if precision.isEmpty => "NUMBER"
      case "NUMBER" if dataScale == 0    => s"NUMBER(${precision.get})"
      // Example: precision 10 and scale 2 give "NUMBER(10, 2)"; scale 0 gives "NUMBER(10)".
      case "NUMBER"                      => s"NUMBER(${precision.get}, $dataScale)"

      case "VARCHAR2"                    => stringWithLength("VARCHAR2", rs)
      // JDBC getInt returns 0 for SQL NULL, which would give "RAW(0)".
      case "RAW"                         => s"RAW(${rs.getInt("DATA_LENGTH")})"
      case "CHAR"                        => stringWithLength("CHAR", rs)

      case "FLOAT" if precision.isEmpty  => "FLOAT"
      // Example: precision 126 gives "FLOAT(126)".
      case "FLOAT"                       => s"FLOAT(${precision.get})"

      case "NCHAR"                       => stringWithLength("NCHAR", rs)
      case "NVARCHAR2"                   => stringWithLength("NVARCHAR2", rs)
      case "VARCHAR"                     => stringWithLength("VARCHAR", rs)

      case _                             =>
        // CLOB, NCLOB, BLOB, BFILE, BINARY_FLOAT, BINARY_DOUBLE, DATE, TIMESTAMP, INTERVAL
        // and other unknown types are returned as is.
        colType
    }
  }

  private def stringWithLength(typeName: String, rs: ResultSet): String = {
    val strLength = rs.getString("CHAR_LENGTH")
    // CHAR_USED "C" marks character length semantics: "VARCHAR2(20 CHAR)" versus "VARCHAR2(20)".
    val unit = if (rs.getStringOption("CHAR_USED").contains("C")) " CHAR" else ""
    s"$typeName($strLength$unit)"
  }
}
