/*
 * Lineage link type, with factories building table-based or path-based links.
 */
package almero.connector.jdbc

trait LineageLink

object LineageLink {

  def apply(table: TableRef): TableLineageLink = TableLineageLink(table)

  def apply(path: Seq[String]): GenericLineageLink = GenericLineageLink(path)

}
