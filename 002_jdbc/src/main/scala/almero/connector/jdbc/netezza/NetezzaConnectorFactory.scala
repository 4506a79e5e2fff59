/*
 * Builds a Netezza JDBC connector from connection properties. The factory declares the property
 * form and the technical metadata fields the connector reports. newConnector parses the settings
 * and opens a single-connection provider with the Netezza driver. It then builds sampling and
 * metadata loading around one shared exception handler. Each step returns a Try, so the first
 * failure becomes the result and no connector is built.
 */
package almero.connector.jdbc.netezza

import almero.connector.ConnectorConfigurationException
import almero.connector.filter.FilterConfiguration
import almero.connector.jdbc.util.{ConnectorMode, JdbcConnectionProvider}
import almero.connector.jdbc.{FingerprintJdbcConnector, JdbcCommonConfiguration, JdbcCommonMetadata, JdbcConnectorConfiguration, JdbcConnectorFactory, JdbcDataSampler, JdbcMetadataLoader, QuoteRule}
import almero.connector.libs.scala.Extensions._
import almero.connector.property.StandardTechnicalMetadata
import almero.connector.source.{ConnectorId, PropertyValues, SourcePropertyForm, SourceSection}
import java.util.UUID

import scala.util.Try

class NetezzaConnectorFactory extends JdbcConnectorFactory {
  override type Connector = FingerprintJdbcConnector

  override protected def connectorManifest: Manifest[Connector] = manifest[Connector]

  /**
   * The form groups the properties into JDBC, Credentials, Filter and Cache sections. The second
   * Vector lists the metadata fields reported for crawled objects.
   */
  override val jdbcConnectorConfiguration: JdbcConnectorConfiguration = JdbcConnectorConfiguration(
    connectorId = NetezzaConnectorFactory.connectorId,
    SourcePropertyForm(
      id = UUID.fromString("762e9da3-9bca-46b2-a315-5e4d5b74e490"),
      name = NetezzaConnectorFactory.connectorId.name,
      sections = Vector(
        SourceSection("JDBC", Vector(JdbcCommonConfiguration.JdbcUrl)),
        SourceSection("Credentials", Vector(JdbcCommonConfiguration.Username, JdbcCommonConfiguration.Password)),
        SourceSection("Filter", Vector(FilterConfiguration.filterConf)),
        SourceSection("Cache", Vector(
          JdbcCommonConfiguration.cacheEnabledConf,
          JdbcCommonConfiguration.cacheFolderConf,
          JdbcCommonConfiguration.cacheTtlConf
        ))
      )
    ),
    Vector(
      StandardTechnicalMetadata.catalog,
      StandardTechnicalMetadata.schema,
      StandardTechnicalMetadata.owner,
      StandardTechnicalMetadata.table,
      JdbcCommonMetadata.tableTypeMd,
      StandardTechnicalMetadata.alterTimestamp,
      JdbcCommonMetadata.defaultValueMd,
    )
  )

  override def newConnector(connection: PropertyValues, name: String): Try[Connector] = {
    for {
      config <- NetezzaConnectorConfig.parse(connection, name)
      // A missing JDBC URL becomes a ConnectorConfigurationException that names the URL key.
      // Username and password stay optional and are passed through as Options.
      url <- connection(JdbcCommonConfiguration.JdbcUrl)
        .toTry(new ConnectorConfigurationException(JdbcCommonConfiguration.JdbcUrl,
          s"Missing mandatory ${JdbcCommonConfiguration.JdbcUrl.key.name} property"))
      provider <- JdbcConnectionProvider.single(url,
        connection(JdbcCommonConfiguration.Username),
        connection(JdbcCommonConfiguration.Password),
        driverClassName = Vector("org.netezza.Driver")
      )
      // The same handler instance, built from the parsed config, is given to both the data sampler
      // and the fingerprint sampler.
      exceptionHandler = new NetezzaExceptionHandler(config)
      dataSampler = new JdbcDataSampler(NetezzaTypeMapper, exceptionHandler, QuoteRule.default)
      fpSampler = new NetezzaFingerprintSampler(exceptionHandler)
      // When cache settings are present, the batch crawler and the cache-aware loader are used.
      // Without them, the plain crawler is used. Both run in mono-catalog mode.
      metadataLoader = config.cacheConfig match {
        case Some(cacheConfig) => JdbcMetadataLoader(provider, new NetezzaBatchCrawler(config), cacheConfig, ConnectorMode.MonoCatalog)
        case None => JdbcMetadataLoader(provider, new NetezzaCrawler(config), ConnectorMode.MonoCatalog)
      }
    } yield FingerprintJdbcConnector(metadataLoader, dataSampler, fpSampler, ConnectorMode.MonoCatalog)
  }
}

object NetezzaConnectorFactory {
  val connectorId: ConnectorId = ConnectorId("netezza")
}
