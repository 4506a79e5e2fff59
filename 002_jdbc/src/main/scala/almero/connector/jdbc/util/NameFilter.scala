package almero.connector.jdbc.util

import almero.connector.source.{PropertyValues, StringSourceConnectionConfigurationProperty}

sealed trait NameFilter {
  def operator: String
  def value: String
}

object NameFilter {
  final case class Exact(value: String) extends NameFilter {
    override def operator: String = "="
  }

  final case class SqlPattern(value: String) extends NameFilter {
    override def operator: String = "like"
  }

  // A "like:" prefix (any case) marks an SQL pattern; anything else is an exact name
  def parse(s: String): NameFilter =
    if (s.toLowerCase().startsWith("like:"))
      // Drops the five-character prefix and keeps the rest's case: "LIKE:Sales%" becomes
      // SqlPattern("Sales%").
      SqlPattern(s.substring(5))
    else
      Exact(s)

  // The property holds whitespace-separated filters; the default is used when it is unset
  def loadFromConfig(config: PropertyValues, property: StringSourceConnectionConfigurationProperty, default: Vector[String]): Vector[NameFilter] =
    // Default entries are parsed like configured ones, e.g. "ORDERS like:TMP_%" yields
    // Exact("ORDERS") then SqlPattern("TMP_%").
    config(property).map(_.split("\\s+").toVector).getOrElse(default).map(NameFilter.parse)

}
