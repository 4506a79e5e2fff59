/*
 * Builds the Netezza connector settings from connection properties by combining the parsed
 * inventory filter, the optional metadata cache settings and the username shown in grant examples.
 */
package almero.connector.jdbc.netezza

import almero.connector.commons.cache.ZeeCacheConfig
import almero.connector.filter.Filter
import almero.connector.jdbc.{JdbcCacheConfig, JdbcCommonConfiguration}
import almero.connector.source.PropertyValues

import scala.util.Try

case class NetezzaConnectorConfig(connectionCode: String, grantExampleUsername: String, inventoryFilter: Filter, cacheConfig: Option[ZeeCacheConfig])

object NetezzaConnectorConfig {
  /**
   * The filter is parsed before the cache settings are loaded, and the first Failure ends the
   * chain. A missing username falls back to a placeholder instead of failing.
   */
  def parse(config: PropertyValues, connectionName: String): Try[NetezzaConnectorConfig] = {
    for {
      filter <- NetezzaFilters.filterFromConfig(config)
      cacheConfig <- JdbcCacheConfig.load(config, connectionName)
    } yield NetezzaConnectorConfig(
      connectionCode = connectionName,
      grantExampleUsername = config(JdbcCommonConfiguration.Username).getOrElse("<almero_user>"),
      inventoryFilter = filter,
      cacheConfig = cacheConfig
    )
  }
}
