package almero.connector.jdbc.redshift

import almero.connector.ConnectorConfigurationException
import almero.connector.filter.Filter
import almero.connector.jdbc.util.ConnectorMode
import almero.connector.jdbc.{JdbcCommonConfiguration, JdbcFilters}
import almero.connector.libs.scala.Extensions._
import almero.connector.source.PropertyValues

import scala.util.Try

final case class RedshiftConnectorConfig(
    connectionCode: String,
    grantExampleUsername: String,
    viewLineageEnabled: Boolean,
    filter: Filter
)

object RedshiftConnectorConfig {
  /**
   * Fails only when the filter config is invalid. Lineage defaults to true; a value other than
   * true or false makes the result a Failure that names the setting.
   */
  def from(config: PropertyValues, connectionCode: String): Try[RedshiftConnectorConfig] =
    for {
      inventoryFilter <- JdbcFilters.fromConfig(config, ConnectorMode.MonoCatalog)
      viewLineageEnabled <- Try(config(JdbcCommonConfiguration.viewLineageEnabledConf)
        .getOrElse("true")
        .toBoolean)
        .mapFailure(e => new ConnectorConfigurationException(JdbcCommonConfiguration.viewLineageEnabledConf, e.getMessage))
    } yield RedshiftConnectorConfig(
      connectionCode = connectionCode,
      grantExampleUsername = config(JdbcCommonConfiguration.Username).getOrElse("<almero_user>"),
      viewLineageEnabled = viewLineageEnabled,
      filter = inventoryFilter
    )
}
