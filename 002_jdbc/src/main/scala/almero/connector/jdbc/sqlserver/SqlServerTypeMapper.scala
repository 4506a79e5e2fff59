/*
 * Maps SQL Server column type names to the connector's generic DataType. Only exact, lowercase,
 * unparameterised names match, and everything else becomes UnknownType.
 */
package almero.connector.jdbc.sqlserver

import almero.connector.jdbc.JdbcTypeMapper
import almero.connector.source.datatype._

object SqlServerTypeMapper extends JdbcTypeMapper {

  /**
   * Only the raw name decides the result. For example, "decimal" maps to BigDecimalType whatever
   * precision is passed.
   */
  override def dataType(rawType: String,
                        precision: Option[Int]
                       ): DataType = rawType match {

    // GUID values are treated as opaque bytes rather than strings.
    case "uniqueidentifier" => BinaryType
    case "sql_variant" => BinaryType
    // In SQL Server, timestamp is the binary rowversion counter, not a date, so it maps to
    // BinaryType.
    case "timestamp" => BinaryType
    case "tinyint" => ByteType
    case "smallint" => ShortType
    case "smallmoney" => BigDecimalType
    case "smalldatetime" => TimestampType
    case "datetime2" => TimestampType
    case "datetime" => TimestampType
    case "datetimeoffset" => TimestampType
    case "decimal" => BigDecimalType
    case "money" => BigDecimalType
    case "numeric" => BigDecimalType
    // SQL Server float defaults to 8 bytes, hence DoubleType, while real is 4 bytes.
    case "float" => DoubleType
    case "real" => FloatType
    case "int" => IntegerType
    case "bigint" => LongType
    case "bit" => BooleanType
    case "date" => DateType
    case "time" => TimeType
    case "char" => StringType
    case "nchar" => StringType
    case "text" => StringType
    case "varchar" => StringType
    case "nvarchar" => StringType
    case "ntext" => StringType
    case "binary" => BinaryType
    case "varbinary" => BinaryType
    case "image" => BinaryType
    case "xml" => StringType
    case "sysname" => StringType
    case "geometry" => GeoShapeType
    case "geography" => GeoShapeType
    case "hierarchyid" => BinaryType

    // Names like "INT" or "varchar(50)" fall through to UnknownType, as does any type not listed.
    case _ => UnknownType
  }

}
