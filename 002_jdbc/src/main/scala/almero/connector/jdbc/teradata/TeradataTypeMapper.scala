package almero.connector.jdbc.teradata

import almero.connector.jdbc.JdbcTypeMapper
import almero.connector.source.datatype._

object TeradataTypeMapper extends JdbcTypeMapper {
    /**
     * Codes are trimmed first, so a space-padded code like "I " matches "I". Matching is
     * case-sensitive. The precision argument is never read, so every DECIMAL maps to
     * BigDecimalType whatever its size.
     */
    override def dataType(rawType: String, precision: Option[Int]): DataType = rawType.trim match {
      // -- numeric types
      case "D" => BigDecimalType // DECIMAL/NUMERIC
      case "F" => FloatType
      case "I" => IntegerType
      case "N" => BigDecimalType // NUMBER
      // -- binary types
      case "++"           => BinaryType // TD_ANYTYPE
      case "BO" | "UT"    => BinaryType // BLOB
      // -- DATE type
      case "DA" => DateType
      // -- TIME type
      case "AT" => TimeType // ANSI time
      // -- timestamp type
      case "TS" | "TZ" => TimestampType // 1 part timestamp WITHOUT TIME ZONE
      case "PM" | "PZ" => TimestampType // 1 part timestamp
      case "SZ"        => TimestampType // period with timezone
      // -- interval types (MONTHS)
      case "MI" | "MO" => IntegerType // INTERVAL
      case "YM" | "YR" => IntegerType // INTERVAL
      // -- interval types (BINARY) TODO check type
      case "DH" | "DM" | "DS" | "DY" => IntegerType // INTERVAL
      case "HM" | "HR" | "HS"        => IntegerType // INTERVAL
      case "MS"                      => IntegerType // INTERVAL
      case "PD" | "PS" | "PT"        => TimestampType // PERIOD
      // -- other
      case "A1" | "AN"                       => StructType // ARRAY
      case "BV" | "BF"                       => ByteType // BYTE / VARBYTE
      case "CF" | "CO" | "CV"                => StringType // Char / Varchar / CLOB
      case "I1"                              => ByteType
      case "I2"                              => ShortType
      case "I8"                              => LongType
      case "JN"                              => StringType // JSON //TODO check length
      case "SC"                              => IntegerType // INTEGER
      case "XM"                              => StructType // XML //TODO check length
      // Any code not listed, including an empty or all-space one, falls back to BinaryType instead
      // of failing.
      case _  => BinaryType
    }
  }
