/*
 * Builds the settings form and technical metadata for this JDBC connector, then turns filled-in
 * property values into a working connector. newConnector reads the JDBC URL first, builds a
 * connection provider from it and the credentials, and wires in a ZenCrawler. A data sampler in
 * the same connector shares the crawler's type mapper.
 */
package almero.connector.jdbc.zen

import java.util.UUID

import almero.connector.jdbc.JdbcCommonConfiguration.{JdbcUrl, Password, Username, viewLineageEnabledConf}
import almero.connector.jdbc.{DefaultJdbcExceptionHandler, JdbcCommonMetadata, JdbcConnector, JdbcConnectorConfiguration, JdbcConnectorFactory, JdbcDataSampler, QuoteRule}
import almero.connector.jdbc.util.JdbcConnectionProvider
import almero.connector.libs.scala.Extensions._
import almero.connector.property.StandardTechnicalMetadata.{alterTimestamp, catalog, schema, table}
import almero.connector.source.{ConnectorId, PropertyValues, SourcePropertyForm, SourceSection, SourceTechnicalMetadata}

import scala.util.Try

class ZenConnectorFactory extends JdbcConnectorFactory {

  override type Connector = JdbcConnector

  /**
   * Must stay in step with the Connector type above, since the manifest carries that type at
   * runtime.
   */
  override protected def connectorManifest: Manifest[Connector] = manifest[JdbcConnector]

  /**
   * The form id is a fixed literal, so every factory instance produces the same form id, and the
   * sections appear in the order listed.
   */
  override val jdbcConnectorConfiguration: JdbcConnectorConfiguration = JdbcConnectorConfiguration(
    connectorId = ZenConnectorFactory.connectorId,
    dataStorageForm = SourcePropertyForm(
      id = UUID.fromString("366b9588-60fa-4ccd-ae37-4671cce552ab"),
      name = ZenConnectorFactory.connectorId.name,
      sections = Vector(
        SourceSection(
          name = "JDBC",
          properties = Vector(JdbcUrl),
        ),
        SourceSection(
          name = "Credentials",
          properties = Vector(Username, Password),
        ),
        SourceSection(
          name = "Lineage",
          properties = Vector(viewLineageEnabledConf),
        ),
      ),
    ),
    technicalMetadata = Vector[SourceTechnicalMetadata](
      catalog,
      schema,
      table,
      alterTimestamp,
      JdbcCommonMetadata.tableTypeMd,
      JdbcCommonMetadata.sqlQueryMd,
      JdbcCommonMetadata.sqlQueryDialectMd,
    ),
  )

  override def newConnector(connection: PropertyValues, name: String): Try[JdbcConnector] =
    for {
      // If the URL value cannot be read, toTry yields a Failure that ends the for-comprehension
      // before any provider is built; Username and Password are passed on as read, without this
      // check.
      jdbcUrl <- connection(JdbcUrl).toTry
      provider <- JdbcConnectionProvider.dummy(
        jdbcUrl,
        connection(Username),
        connection(Password),
        driverClassName = Vector("com.pervasive.jdbc.v2.Driver"),
      )
      crawler = new ZenCrawler
      exceptionHandler = new DefaultJdbcExceptionHandler
      // Reusing the crawler's type mapper keeps sampled data and listed fields mapped to the same
      // data types.
      dataSampler = new JdbcDataSampler(crawler.typeMapper, exceptionHandler, QuoteRule.default)
    } yield JdbcConnector(provider, crawler, dataSampler)
}

object ZenConnectorFactory {
  val connectorId: ConnectorId = ConnectorId("actian-zen")
}
