/*
 * Describes the Redshift connector to the framework and builds its instances from saved connection
 * values. The configuration lists the form's three sections and the technical metadata that
 * crawled objects carry. newConnector reads the settings, requires a JDBC URL and opens a provider
 * bound to the Redshift driver. It then links a crawler, an exception handler and two samplers,
 * all built from the same config.
 */
package almero.connector.jdbc.redshift

import almero.connector.ConnectorConfigurationException
import almero.connector.filter.FilterConfiguration
import almero.connector.jdbc._
import almero.connector.jdbc.util.JdbcConnectionProvider
import almero.connector.libs.scala.Extensions.OptionExtension
import almero.connector.property.StandardTechnicalMetadata
import almero.connector.source._

import java.util.UUID
import scala.util.Try

class RedshiftConnectorFactory extends JdbcConnectorFactory {
  override type Connector = FingerprintJdbcConnector

  /**
   * Gives the runtime type of the connector that newConnector yields, matching the overridden
   * Connector type.
   */
  override protected def connectorManifest: Manifest[Connector] =
    manifest[FingerprintJdbcConnector]

  /**
   * The form id is a constant, so every factory instance describes the same form, and the form
   * takes its name from connectorId.
   */
  override val jdbcConnectorConfiguration: JdbcConnectorConfiguration = JdbcConnectorConfiguration(
    connectorId = RedshiftConnectorFactory.connectorId,
    dataStorageForm = SourcePropertyForm(
      id = UUID.fromString("78c6632d-6904-4019-8ba6-59d804804a3c"),
      name = RedshiftConnectorFactory.connectorId.name,
      Vector(
        SourceSection(
          "JDBC",
          Vector(
            JdbcCommonConfiguration.JdbcUrl,
            FilterConfiguration.filterConf
          )
        ),
        SourceSection(
          "Credentials",
          Vector(
            JdbcCommonConfiguration.Username,
            JdbcCommonConfiguration.Password
          ),
        ),
        SourceSection(
          "Lineage",
          Vector(
            JdbcCommonConfiguration.viewLineageEnabledConf
          )
        )
      )
    ),
    technicalMetadata = Vector(
      StandardTechnicalMetadata.catalog,
      StandardTechnicalMetadata.schema,
      StandardTechnicalMetadata.table,
      JdbcCommonMetadata.tableTypeMd,
      JdbcCommonMetadata.sqlQueryMd,
      JdbcCommonMetadata.sqlQueryDialectMd
    )
  )

  /**
   * The for-comprehension stops at the first Failure: bad filter settings, then a missing URL,
   * then a provider that cannot be created. A connector is built only when all three succeed.
   */
  override def newConnector(connection: PropertyValues, name: String): Try[Connector] = {
    for {
      config <- RedshiftConnectorConfig.from(connection, name)
      url <- connection(JdbcCommonConfiguration.JdbcUrl)
        .toTry(() => new ConnectorConfigurationException(JdbcCommonConfiguration.JdbcUrl, "is mandatory"))
      // Username and password go through as Options, so either may be absent.
      connectionProvider <- JdbcConnectionProvider.dummy(
        url = url,
        username = connection(JdbcCommonConfiguration.Username),
        password = connection(JdbcCommonConfiguration.Password),
        driverClassName = Vector("com.amazon.redshift.jdbc.Driver")
      )
      rdbmsName = "redshift"
      crawler = new RedshiftCrawler(config)
      exceptionHandler = new RedshiftExceptionHandler(rdbmsName, config)
      // The data sampler uses the crawler's type mapper, so sampled values and crawled columns map
      // their types the same way.
      dataSampler = new JdbcDataSampler(crawler.typeMapper, exceptionHandler, QuoteRule.default)
      fpSampler = new RedshiftFingerprintSampler(exceptionHandler)
    } yield FingerprintJdbcConnector(
      connectionProvider = connectionProvider,
      crawler = crawler,
      dataSampler = dataSampler,
      fingerprintSampler = fpSampler
    )
  }
}

object RedshiftConnectorFactory {
  /**
   * This id names both the connector and its settings form.
   */
  val connectorId: ConnectorId = ConnectorId("AWSRedshift")
}
