/*
 * Pairs a field name with an Int idx; no range or base for idx is checked.
 */
package almero.connector.jdbc

case class PrimaryKeyColumn(field: String, idx: Int)
