package almero.connector.jdbc

import almero.connector.filter.{FilterKey, FilterValue}
import almero.connector.source.SourcePath.Collation

/** Additional information for table found during the inventory
  *
  * @param ref a [[TableRef]].
  * @param collation an optional collation of the table.
  * @param extra additional filter values associated with the table.
  */
final case class TableInventoryInfo(ref: TableRef, collation : Option[Collation] = None, extra : Map[FilterKey , FilterValue]  = Map.empty) {}
