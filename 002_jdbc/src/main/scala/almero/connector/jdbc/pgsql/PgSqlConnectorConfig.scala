package almero.connector.jdbc.pgsql

import almero.connector.ConnectorConfigurationException
import almero.connector.filter.Filter
import almero.connector.jdbc.JdbcCommonConfiguration.{Username, viewLineageEnabledConf}
import almero.connector.jdbc.util.ConnectorMode
import almero.connector.jdbc.JdbcFilters
import almero.connector.libs.scala.Extensions._
import almero.connector.source.PropertyValues

import scala.util.Try

final case class PgSqlConnectorConfig(
                                       connectionCode: String,
                                       grantExampleUsername: String,
                                       viewLineageEnabled: Boolean,
                                       filter: Filter,
                                     )

object PgSqlConnectorConfig {
  /**
   * Fails only when the filter settings are invalid. A missing username falls back to a
   * placeholder, and view lineage defaults to on; a value that is not "true" or "false" (any case)
   * becomes a Failure that names the setting.
   */
  def from(config: PropertyValues, connectionCode: String): Try[PgSqlConnectorConfig] =
    for {
      inventoryFilter <- JdbcFilters.fromConfig(config, ConnectorMode.MonoCatalog)
      viewLineageEnabled <- Try(config(viewLineageEnabledConf).getOrElse("true").toBoolean)
        .mapFailure(e => new ConnectorConfigurationException(viewLineageEnabledConf, e.getMessage))
    } yield PgSqlConnectorConfig(
      connectionCode = connectionCode,
      grantExampleUsername = config(Username).getOrElse("<almero_user>"),
      viewLineageEnabled = viewLineageEnabled,
      filter = inventoryFilter
    )
}
