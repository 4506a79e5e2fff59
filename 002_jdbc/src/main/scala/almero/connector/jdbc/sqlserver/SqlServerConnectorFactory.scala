/*
 * Builds SQL Server connectors. It declares the property form and technical metadata the connector
 * exposes. On each newConnector call it parses the connection values into a config and opens a
 * single-URL connection provider with the Microsoft driver. It then wires a crawler, an exception
 * handler and two samplers into a FingerprintJdbcConnector. Before building, it logs whether the
 * driver has Windows integrated authentication enabled. A failure in config parsing, URL lookup or
 * provider creation makes the whole call return that Failure.
 */
package almero.connector.jdbc.sqlserver

import almero.connector.filter.FilterConfiguration
import almero.connector.jdbc.JdbcCommonConfiguration._
import almero.connector.jdbc.JdbcCommonMetadata._
import almero.connector.jdbc.util.JdbcConnectionProvider
import almero.connector.ConnectorConfigurationException
import almero.connector.jdbc.{FingerprintJdbcConnector, JdbcConnectorConfiguration, JdbcConnectorFactory, JdbcDataSampler, QuoteRule}
import almero.connector.libs.scala.Extensions._
import almero.connector.property.StandardTechnicalMetadata
import almero.connector.source.{ConnectorId, PropertyValues, SourcePropertyForm, SourceSection}
import java.util
import java.util.UUID
import scala.util.Try

class SqlServerConnectorFactory extends JdbcConnectorFactory {

  private val logger = org.slf4j.LoggerFactory.getLogger(classOf[SqlServerConnectorFactory])

  override type Connector = FingerprintJdbcConnector

  override protected def connectorManifest: Manifest[FingerprintJdbcConnector] = manifest[FingerprintJdbcConnector]

  /**
   * The form groups the user-facing properties into four sections. The technical metadata lists
   * the per-asset fields this connector reports, from catalog down to query text and dialect.
   */
  override val jdbcConnectorConfiguration: JdbcConnectorConfiguration = JdbcConnectorConfiguration(
    connectorId = SqlServerConnectorFactory.connectorId,
    dataStorageForm = SourcePropertyForm(
          id = UUID.fromString("e50efd61-c76e-4cc8-bb63-935aa77b0124"),
          name = SqlServerConnectorFactory.connectorId.name,
      sections = Vector(
              SourceSection(
                "JDBC",
                properties = Vector(JdbcUrl, Database, multiCatalogEnabledConf)
              ),
              SourceSection("Credentials", properties = Vector(Username, Password)),
        SourceSection(
          "Inventory",
          properties = Vector(FilterConfiguration.filterConf),
        ),
              SourceSection(
                "Lineage",
                properties = Vector(viewLineageEnabledConf,
                                    storedProcLineageEnabledConf)
              )
            )
    ),
      technicalMetadata = Vector(
              StandardTechnicalMetadata.catalog,
              StandardTechnicalMetadata.schema,
              StandardTechnicalMetadata.table,
              tableTypeMd,
              rowsMd,
              sqlQueryMd,
              sqlQueryDialectMd
            )
  )

  override def newConnector(connection: PropertyValues, name: String): Try[FingerprintJdbcConnector] = {

    // This runs before any configuration is read, and its result is ignored. It cannot abort
    // connector creation because it catches every Exception itself.
    windowsIntegratedAuthenticationStatus()

    for {
      config <- SqlServerConnectorConfig.from(connection, name)
      // A missing URL is turned into a Failure carrying ConnectorConfigurationException, so the
      // provider is never created without one.
      url <- connection(JdbcUrl)
        .toTry(new ConnectorConfigurationException(JdbcUrl, "is mandatory"))
      provider <- JdbcConnectionProvider.single(
        url,
        config.username,
        connection(Password),
        defaultCatalog = connection(Database),
        driverClassName = Vector("com.microsoft.sqlserver.jdbc.SQLServerDriver")
      )
      // These `=` bindings are plain values rather than Try steps. They are only built once
      // config, url and provider have all succeeded.
      crawler = new SqlServerCrawler(config)
      exceptionHandler = new SqlServerExceptionHandler(config)
      // SQL Server quotes identifiers with square brackets, so the sampler wraps names as [name].
      dataSampler = new JdbcDataSampler(crawler.typeMapper, exceptionHandler, QuoteRule("[]"))
      fpSampler = new SqlServerFingerprintSampler(exceptionHandler)
    } yield
      FingerprintJdbcConnector(
        connectionProvider = provider,
        crawler = crawler,
        dataSampler = dataSampler,
        fingerprintSampler = fpSampler,
        connectorMode = config.connectorMode
    )
  }

  /**
   * This reads the driver's non-public static flag by reflection and passes null to get because
   * the field is static. If the driver class or field is absent, the resulting exception is logged
   * at debug level only.
   */
  private def windowsIntegratedAuthenticationStatus(): Unit = try {
    // Locale.ENGLISH keeps the lowercasing independent of the JVM's default locale, so "WINDOWS"
    // always becomes "windows".
    val isWindows: Boolean = System.getProperty("os.name").toLowerCase(util.Locale.ENGLISH).startsWith("windows")
    if (isWindows) {
      val klass = Class.forName("com.microsoft.sqlserver.jdbc.AuthenticationJNI")
      val field = klass.getDeclaredField("enabled") //doesn't need to be public
      field.setAccessible(true)
      val enabled = field.get(null).asInstanceOf[Boolean]
      logger.info("sqlserver_windows_integrated_authentication {}", if (enabled) "enabled"
      else "disabled")
    }
  } catch {
    case e: Exception => logger.debug("sqlserver_windows_integrated_authentication_detection_failed", e)
  }
}

object SqlServerConnectorFactory {
  /**
   * This id also supplies the form's name.
   */
  val connectorId = ConnectorId("SqlServer")
}
