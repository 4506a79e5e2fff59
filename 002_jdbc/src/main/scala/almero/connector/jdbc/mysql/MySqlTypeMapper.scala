/*
 * Maps MySQL column type names to the connector's DataType values and builds a native type string
 * from one row of column metadata. dataType lowercases the name and matches it exactly against a
 * fixed list, so names it does not list give UnknownType. nativeType reads the DATA_TYPE,
 * CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION and NUMERIC_SCALE columns of the current ResultSet
 * row as options and adds a size suffix to the type name.
 */
package almero.connector.jdbc.mysql

import java.sql.ResultSet
import java.util.Locale

import almero.connector.jdbc.JdbcTypeMapper
import almero.connector.jdbc.client.JdbcClient
import almero.connector.source.datatype.{
  BigDecimalType,
  BinaryType,
  BooleanType,
  ByteType,
  DataType,
  DateType,
  DoubleType,
  FloatType,
  GeoPointType,
  GeoShapeType,
  IntegerType,
  LongType,
  ShortType,
  StringType,
  TimeType,
  TimestampType,
  UnknownType
}

object MySqlTypeMapper extends JdbcTypeMapper with JdbcClient {

  override def dataType(dataType: String, precision: Option[Int]): DataType =
    // Locale.ROOT keeps the lowercasing the same under any default locale, so a Turkish locale
    // cannot turn "INT" into a string that misses the "int" case.
    dataType.toLowerCase(Locale.ROOT) match {
      // MySqL
      case "bit"                => ByteType
      case "binary"             => BinaryType
      case "char"               => StringType
      case "varbinary"          => BinaryType
      case "varchar"            => StringType
      case "bool"               => BooleanType
      case "boolean"            => BooleanType
      case "tinytext"           => StringType
      case "blob"               => BinaryType
      case "mediumtext"         => StringType
      case "mediumblob"         => BinaryType
      case "text"               => StringType
      case "longblob"           => BinaryType
      case "longtext"           => StringType
      case "enum"               => StringType
      case "year"               => DateType
      case "date"               => DateType
      case "set"                => StringType
      case "tinyint"            => ByteType
      case "tinyblob"           => BinaryType
      case "smallint"           => ShortType
      case "int"                => IntegerType
      case "integer"            => IntegerType
      case "float"              => FloatType
      case "mediumint"          => IntegerType
      case "double"             => DoubleType
      case "bigint"             => LongType
      case "dec"                => BigDecimalType
      case "decimal"            => BigDecimalType
      case "datetime"           => TimestampType
      case "time"               => TimeType
      case "timestamp"          => TimestampType
      case "point"              => GeoPointType
      case "geometry"           => GeoShapeType
      case "multipoint"         => GeoPointType
      case "linestring"         => GeoShapeType
      case "multilinestring"    => GeoShapeType
      case "polygon"            => GeoShapeType
      case "multipolygon"       => GeoShapeType
      case "geometrycollection" => GeoShapeType

      // Matching is on the whole string, so a name with extra words such as "int unsigned" lands
      // here.
      case _                => UnknownType
    }

  def nativeType(rs: ResultSet): String = {
    val dataType = rs.getString("DATA_TYPE").toLowerCase(Locale.ROOT)
    // Character length is tried first, so "varchar" with length 255 gives "varchar(255)" and its
    // numeric columns are never read.
    rs.getLongOption("CHARACTER_MAXIMUM_LENGTH")
      .map(maxLen => s"$dataType($maxLen)")
      .orElse {
        // With precision 10 and scale 2 this gives "decimal(10,2)", and without a scale
        // "decimal(10)". With no length and no precision, the bare lowercased name is returned.
        rs.getIntOption("NUMERIC_PRECISION")
          .map(precision =>
            rs.getIntOption("NUMERIC_SCALE")
              .map(scale => s"$dataType($precision,$scale)")
              .getOrElse(s"$dataType($precision)")
          )
      }
      .getOrElse(dataType)
  }

}
