/*
 * Turns a set of user-entered property values into a connector that reads Oracle over JDBC. It
 * does this in three parts: it declares the property form (JDBC URL, credentials, TCPS, inventory
 * filter, lineage, cache) and the technical metadata it reports, and `newConnector` builds the
 * connector from the supplied values. One exception handler is shared by both samplers, and the
 * metadata crawler changes depending on whether a cache configuration is present. Connection
 * Properties carry only TLS settings, which are copied from the TCPS section into JVM-style keys.
 */
package almero.connector.jdbc.oracle

import java.util.{Properties, UUID}
import almero.connector.ConnectorConfigurationException
import almero.connector.filter.FilterConfiguration
import almero.connector.jdbc.JdbcCommonConfiguration.{Password, Username, viewLineageEnabledConf, viewLineageModeConf}
import almero.connector.jdbc.JdbcCommonMetadata.{sqlQueryDialectMd, sqlQueryMd, tableTypeMd}
import almero.connector.jdbc.oracle.OracleProperties._
import almero.connector.jdbc.util.{ConnectorMode, JdbcConnectionProvider}
import almero.connector.jdbc.{FingerprintJdbcConnector, JdbcConnectorConfiguration, JdbcConnectorFactory, JdbcDataSampler, JdbcMetadataLoader, QuoteRule}
import almero.connector.property.StandardTechnicalMetadata.{alterTimestamp, catalog, schema, table}
import almero.connector.source.{ConnectorId, PropertyValues, SourcePropertyForm, SourceSection}

import scala.util.Try
import scala.util.chaining._
import almero.connector.jdbc.JdbcCommonConfiguration
import almero.connector.libs.scala.Extensions.OptionExtension

class OracleConnectorFactory extends JdbcConnectorFactory {
  override type Connector = FingerprintJdbcConnector

  override protected def connectorManifest: Manifest[Connector] = manifest

  /**
   * The form lists properties in sections, and `technicalMetadata` names the metadata the
   * connector reports for each table.
   */
  override val jdbcConnectorConfiguration: JdbcConnectorConfiguration = JdbcConnectorConfiguration(
    OracleConnectorFactory.connectorId,
    SourcePropertyForm(
      id = UUID.fromString("758da253-4b9f-4fc8-9be0-ffeadabbf60d"),
      name = OracleConnectorFactory.connectorId.name,
      sections = Vector(
        SourceSection(
          "JDBC",
          Vector(
            JdbcCommonConfiguration.JdbcUrl,
            tablesetConfig
          )
        ),
        SourceSection(
          "Credentials",
          Vector(Username, Password)
        ),
        SourceSection(
          "TCPS",
          Vector(
            tlsAutenticationConfig,
            tlsTrustStorePathConfig,
            tlsTrustStorePasswordConfig,
            tlsTrustStoreTypeConfig,
            tlsKeyStorePathConfig,
            tlsKeyStorePasswordConfig,
            tlsKeyStoreTypeConfig
          )
        ),
        SourceSection(
          "Inventory",
          Vector(
            FilterConfiguration.filterConf
          )
        ),
        SourceSection(
          "Lineage",
          Vector(
            viewLineageEnabledConf,
            viewLineageModeConf
          )
        ),
        SourceSection(
          "Cache",
          Vector(
            JdbcCommonConfiguration.cacheEnabledConf,
            JdbcCommonConfiguration.cacheFolderConf,
            JdbcCommonConfiguration.cacheTtlConf
          )
        )
      )
    ),
      technicalMetadata = Vector(
        catalog,
        schema,
        table,
        alterTimestamp,
        tableTypeMd,
        sqlQueryMd,
        sqlQueryDialectMd
      )
  )

  /**
   * The for-comprehension runs over `Try`, so the first step that fails (config parsing, a missing
   * URL, or opening the provider) becomes the returned `Failure`, and no later step runs.
   */
  override def newConnector(connection: PropertyValues, name: String): Try[Connector] =
    for {
      config <- OracleConnectorConfig.from(connection, name)
      // If no JDBC URL is given, the result is a `Failure` carrying a
      // `ConnectorConfigurationException` rather than an exception being thrown.
      url <- connection(JdbcCommonConfiguration.JdbcUrl).toTry(
        ConnectorConfigurationException(JdbcCommonConfiguration.JdbcUrl, "is mandatory")
      )
      connectionProvider <- openJdbcConnectionProvider(url, connection)
      // One handler instance is built from the parsed config and passed to both the data sampler
      // and the fingerprint sampler.
      exceptionHandler = new OracleExceptionHandler(config)
      dataSampler = new JdbcDataSampler(OracleMapper, exceptionHandler, QuoteRule.default)
      sampler = new OracleFingerprintSampler(exceptionHandler)
      // When a cache configuration is present, the batch crawler is used together with that cache;
      // otherwise the plain crawler is used with no cache. Both run in `MonoCatalog` mode, the
      // same mode given to the connector.
      metadataLoader = config.cacheConfig match {
        case Some(cacheConfig) =>
          JdbcMetadataLoader(connectionProvider, new OracleBatchCrawler(config), cacheConfig, ConnectorMode.MonoCatalog)
        case None => JdbcMetadataLoader(connectionProvider, new OracleCrawler(config), ConnectorMode.MonoCatalog)
      }
    } yield FingerprintJdbcConnector(metadataLoader, dataSampler, sampler, ConnectorMode.MonoCatalog)

  /**
   * Each call builds a new `Properties` object, filled in place by `tap`.
   */
  private def prepareInfos(config: PropertyValues): Properties =
    new Properties().tap(infos => prepareTlsProperties(config, infos))

  /**
   * Each TLS value is written only when its property has a value, so a trust store given without a
   * password sets only the path and type keys.
   */
  private def prepareTlsProperties(config: PropertyValues, props: Properties): Unit = {
    config(tlsTrustStorePathConfig).foreach(v => props.setProperty("javax.net.ssl.trustStore", v))
    config(tlsTrustStorePasswordConfig).foreach(v => props.setProperty("javax.net.ssl.trustStorePassword", v))
    config(tlsTrustStoreTypeConfig).foreach(v => props.setProperty("javax.net.ssl.trustStoreType", v))
    config(tlsKeyStorePathConfig).foreach(v => props.setProperty("javax.net.ssl.keyStore", v))
    config(tlsKeyStorePasswordConfig).foreach(v => props.setProperty("javax.net.ssl.keyStorePassword", v))
    config(tlsKeyStoreTypeConfig).foreach(v => props.setProperty("javax.net.ssl.keyStoreType", v))
    // Only the exact string "true" turns on TCPS authentication services; "TRUE" or "yes" leave
    // the key unset.
    if (config(tlsAutenticationConfig).contains("true"))
      props.setProperty("oracle.net.authentication_services", "(TCPS)")
  }

  /**
   * Passes the URL, credentials, TLS properties and Oracle driver class name to
   * `JdbcConnectionProvider.dummy`, and returns its `Try` unchanged.
   */
  private def openJdbcConnectionProvider(
      url: String,
      connection: PropertyValues
  ): Try[JdbcConnectionProvider] =
    JdbcConnectionProvider.dummy(
      url = url,
      username = connection(Username),
      password = connection(Password),
      Some(prepareInfos(connection)),
      Vector(
        "oracle.jdbc.OracleDriver"
      )
    )

}

object OracleConnectorFactory {
  /**
   * This id's name is also used as the name of the property form.
   */
  val connectorId: ConnectorId = ConnectorId("Oracle")
}
