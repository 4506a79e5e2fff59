package almero.connector.jdbc

import java.time.Instant
import almero.connector.source.PropertyValues
import almero.connector.source.SourcePath.Collation

/** Optional Table Information
  *
  * @param description a description associated to the Data Entity.
  * @param alterTimestamp a date associated with the last modification of the schema of the Data Entity
  * @param sourceProperties custom properties associated with the Data Entity.
  */
final case class TableInfo(
    tableType: Option[String],
    description: Option[String] = None,
    alterTimestamp: Option[Instant] = None,
    sourceProperties: PropertyValues = PropertyValues.empty,
    catalog: Option[String] = None,
    collation: Option[Collation] = None
) {}

/**
 * Holds the shared empty value. tableType has no default, so it is passed None explicitly; every
 * other field keeps its default, None or PropertyValues.empty.
 */
object TableInfo {

  /** The empty table information.
    */
  val empty: TableInfo = TableInfo(None)
}
