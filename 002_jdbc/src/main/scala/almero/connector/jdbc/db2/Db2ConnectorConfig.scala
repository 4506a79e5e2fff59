/*
 * Builds a DB2 connector configuration from property values, combining a mode chosen by whether
 * the flavor is QSQ, a view-lineage flag and a row filter. The filter is parsed from an optional
 * filter file with a flavor-specific parser, then narrowed by deprecated include and exclude
 * settings when either is set. Any read, parse or boolean error surfaces as a Failure, since the
 * flag is read inside Try.map.
 */
package almero.connector.jdbc.db2

import org.slf4j.LoggerFactory
import almero.connector.ConnectorConfigurationException
import almero.connector.config.FileConfiguration
import almero.connector.filter.{Filter, FilterConfiguration, FilterKey, FilterParser}
import almero.connector.jdbc.JdbcCommonConfiguration._
import almero.connector.jdbc.util.{ConnectorMode, NameFilter}
import almero.connector.jdbc.JdbcFilters
import almero.connector.source.PropertyValues

import scala.util.Success
import scala.util.Try

private[db2] case class Db2ConnectorConfig(
    connectionCode: String,
    connectorMode: ConnectorMode,
    viewLineageEnabled: Boolean,
    filter: Filter
)

private[db2] object Db2ConnectorConfig {

  private val logger = LoggerFactory.getLogger(classOf[Db2ConnectorConfig])

  val creatorKey: FilterKey = FilterKey.parse("creator").get

  def from(connectionCode: String, flavor: Db2Flavor, config: PropertyValues): Try[Db2ConnectorConfig] = {

    def viewLineageConfig: Boolean =
      // An unset value gives true through forall on an empty Option; "false" gives false, and text
      // such as "yes" fails toBoolean and is rethrown as a configuration error.
      config(viewLineageEnabledConf).forall(b =>
        try { b.toBoolean }
        catch {
          case e: Exception =>
            throw new ConnectorConfigurationException(
              viewLineageEnabledConf,
              s"Invalid boolean value '$b'",
              e
            )
        }
      )

    def filterConfig(connectorMode: ConnectorMode): Try[Filter] = {
      // DSN flavor accepts only the creator and table keys, ignoring the connector mode.
      val filterParser = if (flavor == DsnDb2Flavor) {
        FilterParser(
          Seq(
            creatorKey,
            JdbcFilters.tableKey
          )*
        )
      } else {
        JdbcFilters.parser(connectorMode)
      }

      // Without a filter file every object passes via Filter.Always.
      config(FilterConfiguration.filterConf).map(fc => FileConfiguration.readString(fc).flatMap(filterParser.parse)).getOrElse(Success(Filter.Always)).map { filter =>
        val includes = NameFilter.loadFromConfig(config, InventoryIncludes, Vector())
        val excludes = NameFilter.loadFromConfig(config, InventoryExcludes, Vector())
        if (includes.isEmpty && excludes.isEmpty) {
          filter
        } else {
          logger.warn(
            "Deprecated parameters {} or {} are used, please use {} parameter instead.",
            InventoryIncludes.key.name,
            InventoryExcludes.key.name,
            FilterConfiguration.filterConf.key.name
          )
          val oldFilter = JdbcFilters.from(JdbcFilters.schemaKey, includes, excludes)
          // Joined with AND, so an object must satisfy both filters.
          Filter.and(filter, oldFilter)
        }
      }
    }

    val connectorMode = ConnectorMode.from(flavor == QsqDb2Flavor)
    filterConfig(connectorMode).map(filter => Db2ConnectorConfig(connectionCode, connectorMode, viewLineageConfig, filter))
  }

}
