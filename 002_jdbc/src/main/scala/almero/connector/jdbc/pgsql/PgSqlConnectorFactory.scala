/*
 * Describes the PgSql connector's property form and technical metadata, and builds a
 * FingerprintJdbcConnector from connection properties. newConnector chains config parsing, the
 * mandatory URL lookup and connection-provider creation in one Try comprehension, so the first
 * Failure stops construction. The crawler and exception handler share the same config and
 * "postgresql" name, and both samplers receive that one exception handler.
 */
package almero.connector.jdbc.pgsql

import java.util.UUID

import almero.connector.ConnectorConfigurationException
import almero.connector.filter.FilterConfiguration
import almero.connector.jdbc.JdbcCommonConfiguration._
import almero.connector.jdbc._
import almero.connector.jdbc.util.JdbcConnectionProvider
import almero.connector.property.StandardTechnicalMetadata._
import almero.connector.source._

import scala.util.Try
import almero.connector.libs.scala.Extensions._

class PgSqlConnectorFactory extends JdbcConnectorFactory {

  override type Connector = FingerprintJdbcConnector
  /**
   * The form shows four sections in this order: JDBC URL, credentials, inventory filter and
   * lineage. The form name reuses the connector id's name.
   */
  override protected val jdbcConnectorConfiguration: JdbcConnectorConfiguration = JdbcConnectorConfiguration(
    connectorId = PgSqlConnectorFactory.connectorId,
    dataStorageForm = SourcePropertyForm(
      id = UUID.fromString("8e562af5-6163-4ccb-a852-81523e678bf0"),
      name = PgSqlConnectorFactory.connectorId.name,
      sections = Vector(
        SourceSection(
          name = "JDBC",
          properties = Vector(
            JdbcUrl
          )
        ),
        SourceSection(
          name = "Credentials",
          properties = Vector(
            Username,
            Password,
          )
        ),
        SourceSection(
          name = "Inventory",
          properties = Vector(
            FilterConfiguration.filterConf
          )
        ),
        SourceSection(
          name = "Lineage",
          properties = Vector(
            JdbcCommonConfiguration.viewLineageEnabledConf
          ),
        ),
      )
    ),
    technicalMetadata = Vector(
      catalog,
      schema,
      table,
      alterTimestamp,
      JdbcCommonMetadata.tableTypeMd,
      JdbcCommonMetadata.sqlQueryMd,
      JdbcCommonMetadata.sqlQueryDialectMd
    ),
  )

  override protected def connectorManifest: Manifest[Connector] = manifest[FingerprintJdbcConnector]

  override def newConnector(connection: PropertyValues, name: String): Try[FingerprintJdbcConnector] =
    for {
      config <- PgSqlConnectorConfig.from(connection, name)
      // The URL is the only property rejected here when absent. Username and password go to the
      // provider as Options, so either may be missing.
      url <- connection(JdbcUrl)
        .toTry(new ConnectorConfigurationException(JdbcUrl, "is mandatory"))
      connectionProvider <- JdbcConnectionProvider.dummy(
        url,
        connection(Username),
        connection(Password),
        driverClassName = Vector("org.postgresql.Driver")
      )
      rdbmsName = "postgresql"
      crawler = new PgSqlCrawler(rdbmsName = rdbmsName, config = config)
      exceptionHandler = new PgSqlExceptionHandler(rdbmsName = rdbmsName, config = config)
      // The data sampler takes its typeMapper from the crawler built just above, so the crawler
      // must be created first.
      dataSampler = new JdbcDataSampler(
        typeMapper = crawler.typeMapper,
        exceptionHandler = exceptionHandler,
        quoteRule = QuoteRule.default
      )
      fpSampler = new PgSqlFingerprintSampler(
        exceptionHandler = exceptionHandler,
      )
    } yield FingerprintJdbcConnector(
      connectionProvider = connectionProvider,
      crawler = crawler,
      dataSampler = dataSampler,
      fingerprintSampler = fpSampler
    )
}

object PgSqlConnectorFactory {
  /**
   * This id is shared by the configuration's connectorId and the form name.
   */
  val connectorId: ConnectorId = ConnectorId("PgSql")
}
