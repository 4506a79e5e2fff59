package almero.connector.jdbc

import almero.connector.filter.{FilterKey, FilterValue}

/** Describes key information of a JDBC Table.
  *
  * @param ref
  *   reference of the table inside the group/schema
  * @param detail
  *   detail itself (often fields from the RDBMS)
  * @param extra
  *   additional information (filters value)
  * @tparam A
  *   the type of detail object, to hold information of the technical schema
  */
final case class TableDetail[+A](ref: TableRef, detail: A, extra: Map[FilterKey, FilterValue] = Map.empty)
