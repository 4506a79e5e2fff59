/*
 * Registers an Informix connector built from the generic JDBC crawler and the default exception
 * handler rather than database-specific ones. Its form has only JDBC, credentials and lineage
 * sections. newConnector chains Try steps, so a missing URL or a failed provider ends the chain
 * before the crawler and sampler are made. The result is a plain JdbcConnector with no fingerprint
 * sampler.
 */
package almero.connector.jdbc.informix

import almero.connector.jdbc.JdbcCommonConfiguration.{JdbcUrl, Password, Username, viewLineageEnabledConf}
import almero.connector.jdbc.{DefaultJdbcExceptionHandler, JdbcCommonMetadata, JdbcConnector, JdbcConnectorConfiguration, JdbcConnectorFactory, JdbcDataSampler, QuoteRule}
import almero.connector.jdbc.generic.GenericJdbcCrawler
import almero.connector.jdbc.util.JdbcConnectionProvider
import almero.connector.property.StandardTechnicalMetadata.{alterTimestamp, catalog, schema, table}
import almero.connector.source.{ConnectorId, PropertyValues, SourcePropertyForm, SourceSection}
import almero.connector.libs.scala.Extensions._
import java.util.UUID
import scala.util.Try

class InformixConnectorFactory extends JdbcConnectorFactory {
  override type Connector = JdbcConnector

  override protected def connectorManifest: Manifest[Connector] = manifest[JdbcConnector]

  /**
   * Besides the catalog, schema, table, timestamp and table-type entries, this list also declares
   * SQL query and query-dialect metadata.
   */
  override val jdbcConnectorConfiguration: JdbcConnectorConfiguration =
    JdbcConnectorConfiguration(
      connectorId = InformixConnectorFactory.connectorId,
      dataStorageForm = SourcePropertyForm(
        id = UUID.fromString("55bb1105-f780-4489-9818-9b08a644df6e"),
        name = InformixConnectorFactory.connectorId.name,
        sections = Vector(
          SourceSection("JDBC", Vector(JdbcUrl)),
          SourceSection("Credentials", Vector(Username, Password)),
          SourceSection("Lineage", Vector(viewLineageEnabledConf)),
        )
      ),
      technicalMetadata = Vector(catalog, schema, table, alterTimestamp, JdbcCommonMetadata.tableTypeMd, JdbcCommonMetadata.sqlQueryMd, JdbcCommonMetadata.sqlQueryDialectMd)
    )

  override def newConnector(connection: PropertyValues, name: String): Try[Connector] = {
    for {
      // No specific exception is given to toTry here, so a missing URL fails with whatever that
      // extension produces by default.
      jdbcUrl <- connection(JdbcUrl).toTry
      provider <- JdbcConnectionProvider.dummy(jdbcUrl, connection(Username), connection(Password), driverClassName = Vector("com.informix.jdbc.IfxDriver"))
      crawler = new GenericJdbcCrawler()
      exceptionHandler = new DefaultJdbcExceptionHandler()
      dataSampler = new JdbcDataSampler(crawler.typeMapper, exceptionHandler, QuoteRule.default)
    } yield JdbcConnector(provider, crawler, dataSampler)
  }
}

object InformixConnectorFactory {

  val connectorId: ConnectorId = ConnectorId("actian-informix")

}
