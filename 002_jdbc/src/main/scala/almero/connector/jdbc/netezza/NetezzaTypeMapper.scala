package almero.connector.jdbc.netezza

import almero.connector.jdbc.JdbcTypeMapper
import almero.connector.jdbc.pgsql.PgSqlTypeMapper
import almero.connector.source.datatype._

/**
 * Netezza's catalog type names are PostgreSQL's (int4, bpchar, float8, ...), so PgSqlTypeMapper
 * maps them. The SQL names that JDBC metadata gives the data sampler (INTEGER, DOUBLE, NVARCHAR,
 * ...) go on to the default mapper.
 */
object NetezzaTypeMapper extends JdbcTypeMapper {
  override def dataType(rawType: String, precision: Option[Int]): DataType = rawType.toLowerCase match {
    case "byteint" | "int1" => ByteType
    case "st_geometry"      => GeoShapeType
    case name =>
      PgSqlTypeMapper.dataType(name, precision) match {
        case UnknownType => JdbcTypeMapper.Default.dataType(rawType, precision)
        case dataType    => dataType
      }
  }
}
