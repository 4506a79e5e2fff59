/*
 * Builds a Teradata connector configuration from raw property values, or a failure if any setting
 * is invalid. `from` chains Try-returning steps, so the first failure among the inventory filter,
 * role filter, primary key, QVCI flag and cache config ends the whole result. The inventory filter
 * joins the newer filter setting and the deprecated include/exclude lists with a logical and, and
 * logs a warning when deprecated keys are set.
 */
package almero.connector.jdbc.teradata

import org.slf4j.{Logger, LoggerFactory}
import almero.connector.ConnectorConfigurationException
import almero.connector.commons.cache.ZeeCacheConfig
import almero.connector.filter.{Filter, FilterConfiguration}
import almero.connector.jdbc.util.NameFilter
import almero.connector.jdbc.{JdbcCacheConfig, JdbcCommonConfiguration, JdbcFilters}
import almero.connector.libs.scala.Extensions._
import almero.connector.source.PropertyValues

import scala.util.chaining.scalaUtilChainingOps
import scala.util.{Failure, Success, Try}

final case class TeradataConnectorConfig(
    connectionCode: String,
    primaryKey: TeradataPrimaryKey,
    tableset: TeradataTableset,
    grantExampleUsername: String,
    inventoryFilter: Filter,
    roleFilter: Filter,
    viewLineageEnabled: Boolean,
    cacheConfig: Option[ZeeCacheConfig]
)
object TeradataConnectorConfig {
  private val logger: Logger = LoggerFactory.getLogger(classOf[TeradataConnectorConfig])

  def from(config: PropertyValues, connectionCode: String): Try[TeradataConnectorConfig] =
    for {
      filter <- filter(config, connectionCode)
      roleFilter <- roleFilter(config, connectionCode)
      // With no primary key property set, the key defaults to TeradataPrimaryKey.Key. A set value
      // goes through parse, and if parse fails, the whole config fails.
      pk <- config(TeradataProperties.primaryKeyConfig).map(TeradataPrimaryKey.parse).getOrElse(Success(TeradataPrimaryKey.Key))
      // A value of "true" selects QVCI and an absent value selects Default. A value such as "yes"
      // fails toBoolean and is rewrapped as a ConnectorConfigurationException naming the useQvci
      // property.
      tableset <- config(TeradataProperties.useQvci)
        .map(b => Try(b.toBoolean))
        .getOrElse(Success(false))
        .map { useQvci =>
          if (useQvci)
            TeradataTableset.QVCI
          else
            TeradataTableset.Default
        }
        .mapFailure(t => new ConnectorConfigurationException(TeradataProperties.useQvci, "Invalid boolean " + t.getMessage))
      cacheConfig <- JdbcCacheConfig.load(config, connectionCode)
    } yield TeradataConnectorConfig(
      connectionCode = connectionCode,
      primaryKey = pk,
      tableset = tableset,
      grantExampleUsername = config(JdbcCommonConfiguration.Username).getOrElse("<almero_user>"),
      inventoryFilter = filter,
      roleFilter = roleFilter,
      viewLineageEnabled = config(JdbcCommonConfiguration.viewLineageEnabledConf).getOrElse("true").toBoolean,
      cacheConfig = cacheConfig
    )

  def filter(config: PropertyValues, connectionCode: String): Try[Filter] =
    for {
      filter <- TeradataFilters.filterFromConfig(config)
    } yield {
      val types = NameFilter.loadFromConfig(config, JdbcCommonConfiguration.InventoryTypes, Vector())
      if (types.nonEmpty) {
        logger.warn(
          s"Deprecated parameter '{}'. Please use '{}' parameter instead.",
          JdbcCommonConfiguration.InventoryTypes.key.name,
          FilterConfiguration.filterConf.key.name
        )
      }

      val excludes = NameFilter.loadFromConfig(config, JdbcCommonConfiguration.InventoryExcludes, Vector())
      val includes = NameFilter.loadFromConfig(config, JdbcCommonConfiguration.InventoryIncludes, Vector())
      // If neither includes nor excludes are set, this is Filter.always, so the conjunction below
      // leaves the configured filter unchanged. Otherwise the lists are matched against schema
      // names through schemaKey.
      val oldFilter =
        if (includes.isEmpty && excludes.isEmpty)
          Filter.always
        else {
          logger.warn(
            s"Deprecated parameters '{}' or '{}' are used, please use '{}' parameter instead.",
            JdbcCommonConfiguration.InventoryIncludes.key.name,
            JdbcCommonConfiguration.InventoryExcludes.key.name,
            FilterConfiguration.filterConf.key.name
          )
          JdbcFilters.from(JdbcFilters.schemaKey, includes, excludes)
        }
      Filter
        .and(filter, oldFilter)
        .tap(fullFilter => logger.info(s"teradata_inventory_filter connection='{}' filter='{}'", connectionCode, fullFilter))

    }

  def roleFilter(config: PropertyValues, connectionCode: String): Try[Filter] = {
    // tap logs the outcome and returns the Try unchanged, so a failure is logged with its stack
    // trace and still fails `from`.
    TeradataFilters.roleFromConfig(config).tap {
      case Success(filter)    => logger.info(s"teradata_roles_filter_success connection='{}' filter='{}'", connectionCode, filter)
      case Failure(exception) => logger.error(s"teradata_roles_filter_failure connection='{}' {}", connectionCode, exception.getMessage, exception)
    }
  }

}
