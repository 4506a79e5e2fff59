/*
 * Maps PostgreSQL type names to the connector's DataType values by exact string match. Several
 * types share one target. Geometric and text-search types all become GeoShapeType. Network, uuid,
 * bit and jsonb types become BinaryType. Any name not listed yields UnknownType, including array
 * type names that start with an underscore, such as _int4.
 */
package almero.connector.jdbc.pgsql

import almero.connector.jdbc.JdbcTypeMapper
import almero.connector.source.datatype._

object PgSqlTypeMapper extends JdbcTypeMapper {
  /**
   * precision is accepted but never read, so numeric with precision 10 and numeric without one
   * both give BigDecimalType.
   */
  override def dataType(rawType: String, precision: Option[Int]): DataType = rawType match {
    case "date"          => DateType
    case "text"          => StringType
    case "oid"           => LongType // Type numérique représentant les objets par leur OID
    case "timestamp"     => TimestampType
    case "char"          => StringType
    case "varchar"       => StringType
    case "time"          => TimeType
    case "timestamptz"   => TimestampType
    case "timetz"        => TimestampType
    case "int8"          => LongType
    case "float4"        => FloatType
    case "int2"          => ShortType
    case "float8"        => DoubleType
    case "numeric"       => BigDecimalType
    case "money"         => BigDecimalType
    case "bool"          => BooleanType
    case "bpchar"        => StringType
    case "bytea"         => BinaryType
    case "cid"           => LongType // Identificateur de commande utilisé pour le système MVCC
    case "name" => StringType // Type pour les noms à l'interne
    case "int4" => IntegerType
    case "xid" => LongType // Identificateur de transaction
    case "json" => StringType
    case "xml" => StringType
    case "path" => GeoShapeType
    case "point" => GeoPointType
    case "lseg" => GeoShapeType
    case "box" => GeoShapeType
    case "polygon" => GeoShapeType
    case "line" => GeoShapeType
    case "cidr" => BinaryType
    case "tid" => LongType // Localisation physique des lignes
    case "inet" => BinaryType
    case "uuid" => BinaryType
    case "tsvector" => GeoShapeType
    case "gtsvector" => GeoShapeType
    case "macaddr" => BinaryType
    case "macaddr8" => BinaryType
    case "bit" => BinaryType
    case "varbit" => BinaryType
    case "circle" => GeoShapeType
    case "reltime" => TimeType
    case "tinterval" => TimeType
    case "abstime" => TimeType
    case "§struct" => StructType
    case "interval" => TimestampType
    case "int2vector" => ShortType
    case "oidvector" => LongType // Tableau d'OID donné en paramètre pour les catalogues systèmes
    case "jsonb" => BinaryType
    case "txid_snapshot" => LongType

    // Matching is case-sensitive, so "INT4" falls through to here and yields UnknownType even
    // though "int4" gives IntegerType.
    case _ => UnknownType
  }
}
