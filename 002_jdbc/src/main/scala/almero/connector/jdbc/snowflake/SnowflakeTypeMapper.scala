package almero.connector.jdbc.snowflake

import java.sql.ResultSet
import java.util.Locale

import almero.connector.jdbc.JdbcTypeMapper
import almero.connector.jdbc.client.JdbcClient
import almero.connector.source.datatype._

object SnowflakeTypeMapper extends JdbcTypeMapper with JdbcClient {

  /**
   * Maps the DATA_TYPE names of information_schema.columns and the JDBC type names given to the data
   * sampler (TIMESTAMPNTZ, ...). Names Snowflake shares with standard SQL (TEXT, NUMBER, VARCHAR,
   * BOOLEAN, BINARY, ...) go on to the default mapper. Snowflake's FLOAT is a double.
   */
  override def dataType(rawType: String, precision: Option[Int]): DataType =
    rawType.toUpperCase(Locale.ROOT) match {
      case "FLOAT" | "FLOAT4" | "FLOAT8" => DoubleType
      case "DATE"                        => DateType
      case "TIME"                        => TimeType
      case t if t.startsWith("TIMESTAMP") => TimestampType
      case "VARIANT" | "OBJECT" | "ARRAY" => StructType
      case "GEOGRAPHY" | "GEOMETRY"      => GeoShapeType
      case _                             => JdbcTypeMapper.Default.dataType(rawType, precision)
    }

  /**
   * Builds e.g. TEXT(16777216) or NUMBER(38,0) from the columns selected with DATA_TYPE. The
   * character length wins over the numeric precision; with neither, the bare name is returned.
   */
  def nativeType(rs: ResultSet): String = {
    val dataType = rs.getString("DATA_TYPE")
    rs.getLongOption("CHARACTER_MAXIMUM_LENGTH")
      .map(length => s"$dataType($length)")
      .orElse(rs.getIntOption("NUMERIC_PRECISION").map { precision =>
        rs.getIntOption("NUMERIC_SCALE").map(scale => s"$dataType($precision,$scale)").getOrElse(s"$dataType($precision)")
      })
      .getOrElse(dataType)
  }
}
