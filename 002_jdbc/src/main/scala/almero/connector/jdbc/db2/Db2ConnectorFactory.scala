/*
 * Builds DB2 connectors. newConnector reads the connection properties and opens a probe connection
 * to learn the server's flavor from its reported product version. It then derives a
 * flavor-specific config, crawler and connection provider, and wires them with a data sampler into
 * a JdbcConnector. QsqDb2Flavor gets a single connection with Unicode package and ISO date and
 * time settings; every other flavor gets a dummy provider. The configuration value fixes the
 * form's four sections and the technical metadata fields attached to crawled objects.
 */
package almero.connector.jdbc.db2

import org.slf4j.LoggerFactory
import almero.connector.filter.FilterConfiguration
import almero.connector.jdbc._
import almero.connector.jdbc.util.JdbcConnectionProvider
import almero.connector.libs.scala.Extensions._
import almero.connector.property.StandardTechnicalMetadata
import almero.connector.source._

import java.util.UUID
import java.util.{Properties => JavaProperties}
import scala.util.Try

class Db2ConnectorFactory extends JdbcConnectorFactory {

  private val logger = LoggerFactory.getLogger(classOf[Db2ConnectorFactory])

  override type Connector = JdbcConnector

  /** Definition of the connector, the UI form visible to the users of this connector and the metadata it generated. */
  override val jdbcConnectorConfiguration: JdbcConnectorConfiguration = JdbcConnectorConfiguration(
    Db2ConnectorFactory.connectorId,
    SourcePropertyForm(
      UUID.fromString("77e2b12f-9588-4075-bcdf-ec75243f4b87"),
      Db2ConnectorFactory.connectorId.name,
      Vector(
        SourceSection(
          "JDBC",
          Vector(
            JdbcCommonConfiguration.JdbcUrl,
            JdbcCommonConfiguration.defaultCatalogConf
          )
        ),
        SourceSection(
          "Credentials",
          Vector(
            JdbcCommonConfiguration.Username,
            JdbcCommonConfiguration.Password
          )
        ),
        SourceSection(
          "Filter",
          Vector(FilterConfiguration.filterConf)
        ),
        SourceSection(
          "Lineage",
          Vector(JdbcCommonConfiguration.viewLineageEnabledConf)
        )
      )
    ),
    Vector(
      StandardTechnicalMetadata.catalog,
      StandardTechnicalMetadata.schema,
      StandardTechnicalMetadata.table,
      Db2Metadata.systemSchema,
      Db2Metadata.systemTable,
      StandardTechnicalMetadata.alterTimestamp,
      JdbcCommonMetadata.tableTypeMd,
      Db2Metadata.aliasNames,
      JdbcCommonMetadata.sqlQueryMd,
      JdbcCommonMetadata.sqlQueryDialectMd
    )
  )

  override def newConnector(connection: PropertyValues, name: String): Try[JdbcConnector] =
    (for {
      // Only the JDBC URL is required: if it is absent, the Try fails and nothing further runs.
      // Username, password and default catalog stay Options.
      jdbcUrl <- connection(JdbcCommonConfiguration.JdbcUrl).toTry
      username = connection(JdbcCommonConfiguration.Username)
      password = connection(JdbcCommonConfiguration.Password)
      defaultCatalog = connection(JdbcCommonConfiguration.defaultCatalogConf)

      // The flavor must be resolved first, because the config, the crawler and the provider choice
      // all depend on it.
      flavor <- discoverFlavor(jdbcUrl, username, password)
      config <- Db2ConnectorConfig.from(name, flavor, connection)
      crawler = flavor.crawler(config)

      provider <- createProvider(flavor, jdbcUrl, username, password, defaultCatalog)
      exceptionHandler = new DefaultJdbcExceptionHandler()
      // The sampler reuses the crawler's type mapper, so sampled values are typed the same way as
      // crawled columns.
      dataSampler = new JdbcDataSampler(crawler.typeMapper, exceptionHandler, QuoteRule.default)
    } yield {
      logger.info("db2_new_connector flavour='{}'", flavor.name)
      JdbcConnector(provider, crawler, dataSampler, config.connectorMode)
    })

  private def discoverFlavor(jdbcUrl: String, username: Option[String], password: Option[String]) = {
    // The probe connection gets its own driver properties, separate from the ones used later for
    // real work.
    val infos = new JavaProperties()
    infos.setProperty("prompt", "false")
    infos.setProperty("use drda metadata version", "true")
    for {
      // Both driver classes in the companion object are handed to the probe provider, so the URL
      // can be served by either of them.
      provider <- JdbcConnectionProvider.dummy(jdbcUrl, username, password, Some(infos), Db2ConnectorFactory.driverClasses)
      // A failure to connect or to parse the version string fails newConnector as a whole.
      flavor <- provider.withDefault(connection => Db2Flavor.parse(connection.getMetaData.getDatabaseProductVersion))
    } yield flavor
  }

  private def createProvider(flavor: Db2Flavor, jdbcUrl: String, username: Option[String], password: Option[String], defaultCatalog: Option[String]) =
    flavor match {
      case QsqDb2Flavor =>
        val infos = new JavaProperties()
        infos.setProperty("prompt", "false")
        // Use Unicode (CCSID 1200) for packages
        infos.setProperty("package ccsid", "1200")
        // Use ISO date, time and timestamp formats
        infos.setProperty("date format", "iso")
        infos.setProperty("time format", "iso")
        infos.setProperty("timestamp format", "iso")

        JdbcConnectionProvider.single(jdbcUrl, username, password, Some(infos), defaultCatalog)

      // Other flavors get neither the extra driver properties nor the default catalog.
      case _ =>
        JdbcConnectionProvider.dummy(jdbcUrl, username, password)
    }

  override protected def connectorManifest = manifest[JdbcConnector]
}

object Db2ConnectorFactory {
  /**
   * The same id also names the property form shown to users.
   */
  val connectorId: ConnectorId = ConnectorId("DB2")

  private val driverClasses = Vector("com.ibm.db2.jcc.DB2Driver", "com.ibm.as400.access.AS400JDBCDriver")
}
