package almero.connector.jdbc.oracle

import almero.connector.commons.cache.ZeeCacheConfig
import almero.connector.filter.Filter
import almero.connector.jdbc.util.ConnectorMode
import almero.connector.jdbc.{JdbcCacheConfig, JdbcCommonConfiguration, JdbcFilters}
import almero.connector.source.PropertyValues

import scala.util.{Success, Try}

final case class OracleConnectorConfig(
    connectionCode: String,
    tableset: OracleTableset,
    grantExampleUsername: String,
    inventoryFilter: Filter,
    viewLineageEnabled: Boolean,
    cacheConfig: Option[ZeeCacheConfig]
)

object OracleConnectorConfig {

  /**
   * Steps run in order, and the first Failure stops the chain. A missing tableset gives the default
   * one; the username only fills the GRANT hints in logs, so it falls back to a placeholder.
   */
  def from(config: PropertyValues, connectionCode: String): Try[OracleConnectorConfig] =
    for {
      filter <- JdbcFilters.fromConfig(config, ConnectorMode.MonoCatalog)
      tableset <- config(OracleProperties.tablesetConfig)
        .map(OracleTableset.parse)
        .getOrElse(Success(OracleTableset.default))
      cacheConfig <- JdbcCacheConfig.load(config, connectionCode)
    } yield OracleConnectorConfig(
      connectionCode = connectionCode,
      tableset = tableset,
      grantExampleUsername = config(JdbcCommonConfiguration.Username).getOrElse("<almero_user>"),
      inventoryFilter = filter,
      viewLineageEnabled = config(JdbcCommonConfiguration.viewLineageEnabledConf).getOrElse("true").toBoolean,
      cacheConfig = cacheConfig
    )
}
