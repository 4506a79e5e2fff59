/*
 * Base for JDBC connector factories. Subclasses supply the connector type, its manifest and a
 * JdbcConnectorConfiguration, and this class turns them into the generic
 * SourceConnectorConfiguration.
 */
package almero.connector.jdbc

import almero.connector.source.{DatasetType, PropertyValues}
import almero.connector.spi.{DatastorageConnectorFactory, ItemCode, SourceConnectorConfiguration}

import scala.util.Try

abstract class JdbcConnectorFactory extends DatastorageConnectorFactory {

  type Connector <: JdbcConnector

  implicit protected def connectorManifest: Manifest[Connector]

  protected def jdbcConnectorConfiguration: JdbcConnectorConfiguration

  final override def configuration: SourceConnectorConfiguration = {
    val config = jdbcConnectorConfiguration
    // Adds the parts shared by all JDBC connectors: the dataset type, the dataset item code as the
    // single item code, and features read from the Connector manifest. Being final, it leaves
    // subclasses only jdbcConnectorConfiguration to vary.
    SourceConnectorConfiguration(
      config.connectorId,
      config.dataStorageForm,
      config.technicalMetadata,
      DatasetType,
      Vector(ItemCode.datasetCode.code),
      SourceConnectorConfiguration.features(connectorManifest)
    )
  }

  override def newConnector(dataStorage: PropertyValues, name: String): Try[Connector]
}
