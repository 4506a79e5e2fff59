package almero.connector.jdbc.sqlserver

import almero.connector.filter.Filter
import almero.connector.jdbc.{JdbcCommonConfiguration => C}
import almero.connector.jdbc.util.ConnectorMode
import almero.connector.source.PropertyValues
import almero.connector.jdbc.JdbcFilters

import scala.util.Try

/** Stores the SQL-Server Connector configuration (coming from the connector properties).
  *
  * @param connectionCode the code of the current connection.
  * @param username the username that is used to authenticate to the database server.
  * @param viewLineageEnabled whether the connector should extract views' column lineage.
  * @param storedProcLineageEnabled whether the connector should extract stored procedures' column lineage.
  * @param filter an inventory filter loaded from the connection's configuration.
  */
final case class SqlServerConnectorConfig(
    connectionCode: String,
    username: Option[String],
    connectorMode: ConnectorMode,
    viewLineageEnabled: Boolean,
    storedProcLineageEnabled: Boolean,
    filter: Filter
) extends Serializable

object SqlServerConnectorConfig {

  /** Builds a new [[SqlServerConnectorConfig]] from [[PropertyValues]].
    *
    * @param config the connector's configuration that holds property values.
    * @param connectionCode the code of the current connection.
    * @return a new [[SqlServerConnectorConfig]] from [[PropertyValues]] or a failure.
    */
  def from(
      config: PropertyValues,
      connectionCode: String
  ): Try[SqlServerConnectorConfig] = {
    for {
      // An absent multi-catalog property means false. Any value other than true or false, in any
      // case, makes toBoolean throw, and the returned Try holds that failure.
      connectorMode <- Try(ConnectorMode.from(
        config(C.multiCatalogEnabledConf).exists(_.toBoolean)
      ))
      // The filter is built after the mode because it depends on it. View lineage defaults to on
      // and stored procedure lineage to off.
      inventoryFilter <- JdbcFilters.fromConfig(config, connectorMode)
    } yield SqlServerConnectorConfig(
      connectionCode = connectionCode,
      username = config(C.Username),
      connectorMode = connectorMode,
      viewLineageEnabled = config(C.viewLineageEnabledConf).getOrElse("true").toBoolean,
      storedProcLineageEnabled = config(C.storedProcLineageEnabledConf).getOrElse("false").toBoolean,
      filter = inventoryFilter
    )
  }
}
