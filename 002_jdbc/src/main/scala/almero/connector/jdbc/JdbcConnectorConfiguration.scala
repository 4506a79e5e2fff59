/*
 * Bundles a connector's id, data storage form and technical metadata for JdbcConnectorFactory.
 */
package almero.connector.jdbc

import almero.connector.source.{ConnectorId, SourcePropertyForm, SourceTechnicalMetadata}

final case class JdbcConnectorConfiguration(
  connectorId: ConnectorId,
  dataStorageForm: SourcePropertyForm,
  technicalMetadata: Seq[SourceTechnicalMetadata]
)
