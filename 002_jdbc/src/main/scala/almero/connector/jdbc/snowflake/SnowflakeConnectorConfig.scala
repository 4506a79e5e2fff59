package almero.connector.jdbc.snowflake

import org.slf4j.LoggerFactory
import almero.connector.commons.cache.ZeeCacheConfig
import almero.connector.filter.{Filter, FilterConfiguration}
import almero.connector.jdbc.JdbcCommonConfiguration.{InventoryExcludes, InventoryIncludes, multiAccountEnabled, multiCatalogEnabledConf, viewLineageEnabledConf}
import almero.connector.jdbc.JdbcFilters.tableKey
import almero.connector.jdbc._
import almero.connector.jdbc.snowflake.SnowflakeProperties._
import almero.connector.jdbc.util.{ConnectorMode, NameFilter}
import almero.connector.libs.scala.Extensions._
import almero.connector.source.PropertyValues

import scala.util.Try

/** Snowflake connector configuration
  *
  * @param connectionCode                the connection code.
  * @param connectorMode                 connector mode.
  * @param pipeLineageEnabled            enable find pipe lineage.
  * @param viewLineageEnabled            enable find view and table lineage.
  * @param dataClassificationEnabled     enable data classification.
  * @param filter                        connector filters.
  * @param historyLineageEnabled         enable query history lineage.
  * @param historyLineagePeriod          interval of hour used in order to retrieve data from snowflake table function
  *                                      QUERY_HISTORY.
  * @param historyLineageWarehouse optional warehouse to use to retrieve data from snowflake table function
  *                                      QUERY_HISTORY.
  * @param cacheConfig                   optional cache configuration.
  */
final case class SnowflakeConnectorConfig(
    connectionCode: String,
    connectorMode: ConnectorMode,
    viewLineageEnabled: Boolean,
    pipeLineageEnabled: Boolean,
    historyLineageEnabled: Boolean,
    historyLineagePeriod: Int,
    historyLineageWarehouse: Option[String],
    dataClassificationEnabled: Boolean,
    filter: Filter,
    cacheConfig: Option[ZeeCacheConfig]
) {
  override def toString(): String =
    Seq(
      s"""connectionCode=$connectionCode""",
      s"""connectorMode=$connectorMode""",
      s"""viewLineageEnabled=$viewLineageEnabled""",
      s"""pipeLineageEnabled=$pipeLineageEnabled""",
      s"""historyLineageEnabled=$historyLineageEnabled""",
      s"""historyLineagePeriod=$historyLineagePeriod""",
      s"""historyLineageWarehouse=$historyLineageWarehouse""",
      s"""dataClassificationEnabled=$dataClassificationEnabled""",
      s"""filter=$filter""",
      s"""cacheConfig=$cacheConfig"""
    )
      .mkString("SnowflakeConnectorConfig(", ", ", ")")
}
object SnowflakeConnectorConfig {
  private val logger = LoggerFactory.getLogger(classOf[SnowflakeConnectorConfig])

  def from(config: PropertyValues, connectionCode: String): Try[SnowflakeConnectorConfig] = {
    val connectorMode = ConnectorMode.from(
      config(multiAccountEnabled).contains("true"),
      config(multiCatalogEnabledConf).contains("true")
    )

    (for {
      // A filter failure short-circuits, so the cache configuration is never loaded.
      filter <- filterConfig(config, connectorMode)
      cacheConfig <- JdbcCacheConfig.load(config, connectionCode)
    } yield SnowflakeConnectorConfig(
      connectionCode = connectionCode,
      connectorMode = connectorMode,
      filter = filter,
      viewLineageEnabled = config(viewLineageEnabledConf).getOrElse("true").toBoolean,
      pipeLineageEnabled = config(PipeLineageEnabled).contains("true"),
      historyLineageEnabled = config(HistoryLineageEnabled).contains("true"),
      historyLineagePeriod = config(HistoryLineagePeriod).map(Integer.parseInt).getOrElse(2),
      historyLineageWarehouse = config(HistoryLineageWarehouse),
      dataClassificationEnabled = config(DataClassificationEnabled).contains("true"),
      cacheConfig = cacheConfig
    )) onSuccess { c => logger.info(s"snowflake_create_config_success configuration='{}'", c) }
  }

  private def filterConfig(config: PropertyValues, connectorMode: ConnectorMode): Try[Filter] = {
    JdbcFilters.fromConfig(config, connectorMode).map { filter =>
      val includes = NameFilter.loadFromConfig(config, InventoryIncludes, Vector())
      val excludes = NameFilter.loadFromConfig(config, InventoryExcludes, Vector())
      val oldFilter =
        if (includes.isEmpty && excludes.isEmpty) {
          Filter.always
        } else {
          // Still applied, only warned about, so old configurations keep filtering.
          logger.warn(
            s"Deprecated parameters {} or {} are used, please use {} parameter instead.",
            InventoryIncludes.key.name,
            InventoryExcludes.key.name,
            FilterConfiguration.filterConf.key.name
          )
          JdbcFilters.from(tableKey, includes, excludes)
        }

      // Legacy include/exclude rules are ANDed with the new filter. When neither is set,
      // Filter.always leaves the new filter's result unchanged.
      Filter.and(filter, oldFilter)
    }
  }
}
