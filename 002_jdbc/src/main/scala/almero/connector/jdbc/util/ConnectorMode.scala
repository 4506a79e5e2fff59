/*
 * Derives one of three connector modes from two flags; when multiAccount is true, it wins and
 * multiCatalog is ignored.
 */
package almero.connector.jdbc.util

sealed trait ConnectorMode

object ConnectorMode {
  case object MultiAccount extends ConnectorMode
  case object MultiCatalog extends ConnectorMode
  case object MonoCatalog extends ConnectorMode

  def from(multiAccount: Boolean, multiCatalog: Boolean): ConnectorMode =
    if (multiAccount)
      MultiAccount
    else
      from(multiCatalog)

  def from(multiCatalog: Boolean): ConnectorMode =
    if (multiCatalog)
      MultiCatalog
    else
      MonoCatalog

  def hasMultiCatalog(mode: ConnectorMode): Boolean =
    // MultiAccount also counts as multi-catalog, so only MonoCatalog yields false.
    mode == MultiAccount || mode == MultiCatalog
}
