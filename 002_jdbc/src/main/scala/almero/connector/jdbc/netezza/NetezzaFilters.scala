/*
 * Turns the optional filter property into an inventory Filter that is always combined with a fixed
 * restriction on object class.
 */
package almero.connector.jdbc.netezza

import almero.connector.config.FileConfiguration
import almero.connector.filter.{Filter, FilterConfiguration, FilterKey, FilterParser}
import almero.connector.jdbc.JdbcFilters
import almero.connector.source.PropertyValues

import scala.util.{Success, Try}

object NetezzaFilters {
  val typeKey: FilterKey = FilterKey.of("type")

  def parser(): FilterParser = {
    FilterParser(JdbcFilters.schemaKey, JdbcFilters.tableKey, typeKey, classKey)
  }

  val classKey: FilterKey = FilterKey.of("objclass")

  // Always restricts the inventory to these object classes
  private val classRestrictionFilter = Filter.in(classKey, Set("4905", "4961", "4906", "4908"))

  /**
   * If the property is absent, only the class restriction applies. Otherwise the text is read and
   * parsed with the schema, table, type and objclass keys. A read or parse Failure is returned
   * unchanged, and a parsed filter is ANDed with the restriction.
   */
  def filterFromConfig(config: PropertyValues): Try[Filter] = config(FilterConfiguration.filterConf).map { filterConfig =>
    FileConfiguration
      .readString(filterConfig)
      .flatMap(parser().parse)
      .map(f => Filter.and(f, classRestrictionFilter))
  }.getOrElse(Success(classRestrictionFilter))

}
