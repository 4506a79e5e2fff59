/*
 * Turns a connection's stored property values into Redshift connector settings: a single-catalog
 * inventory filter, a username for grant examples and a view-lineage switch.
 */
package almero.connector.jdbc.redshift

import almero.connector.filter.Filter
import almero.connector.jdbc.util.ConnectorMode
import almero.connector.jdbc.{JdbcCommonConfiguration, JdbcFilters}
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
   * Only the filter lookup can return a Failure directly; a missing username becomes the
   * "<almero_user>" placeholder, and a missing lineage flag defaults to true. A value such as
   * "yes" makes toBoolean throw inside the yield, and Try's map turns that into a Failure.
   */
  def from(config: PropertyValues, connectionCode: String): Try[RedshiftConnectorConfig] =
    for {
      inventoryFilter <- JdbcFilters.fromConfig(config, ConnectorMode.MonoCatalog)
    } yield RedshiftConnectorConfig(
      connectionCode = connectionCode,
      grantExampleUsername = config(JdbcCommonConfiguration.Username).getOrElse("<almero_user>"),
      viewLineageEnabled = config(JdbcCommonConfiguration.viewLineageEnabledConf)
        .getOrElse("true")
        .toBoolean,
      filter = inventoryFilter
    )
}
