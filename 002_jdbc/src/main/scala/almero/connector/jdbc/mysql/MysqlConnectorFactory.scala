/*
 * Builds MySQL JDBC connectors and describes the settings form and technical metadata they expose.
 * newConnector reads the URL and credentials from PropertyValues and wraps them in a connection
 * provider tied to the MySQL driver class. It then builds a crawler, exception handler and data
 * sampler that share one rdbmsName, and assembles them into a JdbcConnector inside a single Try.
 * jdbcConnectorConfiguration groups into form sections the same four properties that newConnector
 * reads.
 */
package almero.connector.jdbc.mysql

import almero.connector.jdbc.util.JdbcConnectionProvider
import almero.connector.jdbc.{JdbcCommonConfiguration, JdbcCommonMetadata, JdbcConnector, JdbcConnectorConfiguration, JdbcConnectorFactory, JdbcDataSampler, QuoteRule}
import almero.connector.libs.scala.Extensions._
import almero.connector.property.StandardTechnicalMetadata
import almero.connector.source.{ConnectorId, PropertyValues, SourcePropertyForm, SourceSection}

import java.util.UUID
import scala.util.Try

class MysqlConnectorFactory() extends JdbcConnectorFactory() {
  override type Connector = JdbcConnector

  /**
   * Must name the same class as the Connector type above.
   */
  override protected def connectorManifest: Manifest[JdbcConnector] = manifest[JdbcConnector]

  override def newConnector(connection: PropertyValues, name: String) : Try[JdbcConnector] = {
    // A for-comprehension over Try: the first failing step ends the chain, and its Failure becomes
    // the result.
    for {
      // A missing JDBC URL fails the whole Try, so no connector is built.
      jdbcUrl <- connection(JdbcCommonConfiguration.JdbcUrl).toTry
      provider <- JdbcConnectionProvider.dummy(
        jdbcUrl,
        connection(JdbcCommonConfiguration.Username),
        connection(JdbcCommonConfiguration.Password),
        driverClassName = Vector("com.mysql.cj.jdbc.Driver")
      )
      rdbmsName = "mysql"
      // An absent lineage setting defaults to enabled. Any value other than "true" or "false"
      // (case ignored) makes toBoolean throw, which Try.map turns into a Failure.
      crawler = new MysqlCrawler(
        rdbmsName,
        viewLineageEnabled = connection(JdbcCommonConfiguration.viewLineageEnabledConf).getOrElse("true").toBoolean
      )
      // Given the same rdbmsName as the crawler.
      exceptionHandler = new MysqlExceptionHandler(rdbmsName)
      // Reuses the crawler's type mapper so sampled columns get the same types as crawled ones.
      // MySQL quotes identifiers with backticks.
      dataSampler = new JdbcDataSampler(crawler.typeMapper, exceptionHandler, QuoteRule("`"))
    } yield JdbcConnector(provider, crawler, dataSampler)
  }

  /**
   * Each section lists properties that newConnector reads, so a value entered on the form reaches
   * the matching lookup.
   */
  override val jdbcConnectorConfiguration: JdbcConnectorConfiguration =
    JdbcConnectorConfiguration(
      connectorId = MysqlConnectorFactory.connectorId,
      dataStorageForm = SourcePropertyForm(
        id = UUID.fromString("d15c5048-5e07-42f7-8ad9-94502129cccc"),
        name = MysqlConnectorFactory.connectorId.name,
        sections = Vector(
          SourceSection(
            name = "JDBC",
            properties = Vector(
              JdbcCommonConfiguration.JdbcUrl
            )
          ),
          SourceSection(
            name = "Credentials",
            properties = Vector(
              JdbcCommonConfiguration.Username,
              JdbcCommonConfiguration.Password
            )
          ),
          SourceSection(
            name = "Lineage",
            properties = Vector(
              JdbcCommonConfiguration.viewLineageEnabledConf
            )
          )
        )
      ),
      technicalMetadata = Vector(
        StandardTechnicalMetadata.catalog,
        StandardTechnicalMetadata.schema,
        StandardTechnicalMetadata.table,
        StandardTechnicalMetadata.alterTimestamp,
        JdbcCommonMetadata.tableTypeMd,
        JdbcCommonMetadata.sqlQueryMd,
        JdbcCommonMetadata.sqlQueryDialectMd
      )
    )
}

/**
 * Holds the id shared by the factory's configuration and its form name.
 */
object MysqlConnectorFactory {
  /**
   * Also used as the form's connectorName.
   */
  val connectorId: ConnectorId = ConnectorId("Mysql")
}
