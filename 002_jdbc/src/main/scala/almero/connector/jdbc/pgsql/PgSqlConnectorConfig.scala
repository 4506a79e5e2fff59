/*
 * Builds the PostgreSQL connector's settings from raw property values: an inventory filter read in
 * mono-catalog mode, a username used in grant examples, and a view-lineage flag. Only the filter
 * step can fail on its own, and that failure passes straight through the Try comprehension.
 */
package almero.connector.jdbc.pgsql

import almero.connector.filter.Filter
import almero.connector.jdbc.JdbcCommonConfiguration.{Username, viewLineageEnabledConf}
import almero.connector.jdbc.util.ConnectorMode
import almero.connector.jdbc.JdbcFilters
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
   * The yield runs inside Try.map, so a view-lineage value that toBoolean rejects (anything but
   * true or false, case ignored) also ends as a Failure instead of a thrown exception. A missing
   * username becomes the placeholder text, and missing view lineage means enabled.
   */
  def from(config: PropertyValues, connectionCode: String): Try[PgSqlConnectorConfig] =
    for {
      inventoryFilter <- JdbcFilters.fromConfig(config, ConnectorMode.MonoCatalog)
    } yield PgSqlConnectorConfig(
      connectionCode = connectionCode,
      grantExampleUsername = config(Username).getOrElse("<almero_user>"),
      viewLineageEnabled = config(viewLineageEnabledConf).getOrElse("true").toBoolean,
      filter = inventoryFilter
    )
}
