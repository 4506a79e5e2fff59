/*
 * A LineageLink that names one TableRef, unlike GenericLineageLink's free-form string path.
 */
package almero.connector.jdbc

final case class TableLineageLink(table: TableRef) extends LineageLink
