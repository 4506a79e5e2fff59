/*
 * Parses two filters from configuration text: a role filter over the key "role", and an inventory
 * filter over schema, table and type. When the property is unset, both return Filter.Always, so
 * everything passes. Text that cannot be read or parsed gives a Failure.
 */
package almero.connector.jdbc.teradata

import almero.connector.config.FileConfiguration
import almero.connector.filter.*
import almero.connector.jdbc.JdbcFilters
import almero.connector.source.PropertyValues

import scala.util.{Success, Try}

object TeradataFilters {
  val roleKey: FilterKey = FilterKey.of("role")

  def roleParser(): FilterParser = FilterParser(roleKey)

  def roleFromConfig(config: PropertyValues): Try[Filter] = {
    config(TeradataProperties.roles)
      .map { filterConfig =>
        FileConfiguration.readString(filterConfig).flatMap(roleParser().parse)
      }
      .getOrElse(Success(Filter.Always))
  }

  /**
   * Always and Never are answered directly; any other filter is matched against an item that holds
   * only the role.
   */
  def roleFilter(filter: Filter)(role: String): Boolean = filter match {
    case Filter.Always => true
    case Filter.Never  => false
    case other =>
      other.matches(
        FilterItem(
          roleKey -> FilterValue.text(role)
        )
      )
  }

  val tableTypeKey: FilterKey = FilterKey.of("type")

  def parser(): FilterParser = FilterParser(JdbcFilters.schemaKey, JdbcFilters.tableKey, tableTypeKey)

  def filterFromConfig(config: PropertyValues): Try[Filter] =
    config(FilterConfiguration.filterConf)
      .map { filterConfig =>
        FileConfiguration.readString(filterConfig).flatMap(parser().parse)
      }
      .getOrElse(Success(Filter.Always))

}
