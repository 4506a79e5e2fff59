package almero.connector.jdbc

/** Stores generic lineage link.
  *
  * Useful when the path do not target a table but consists of an arbitrary array of strings.
  *
  * @param path
  *   The lineage path to follow.
  */

final case class GenericLineageLink(path: Seq[String]) extends LineageLink
