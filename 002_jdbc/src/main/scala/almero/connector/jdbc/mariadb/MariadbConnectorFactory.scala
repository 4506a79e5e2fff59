/*
 * Builds connectors for MariaDB sources by pairing the MariaDB JDBC driver with the MySQL crawler
 * and exception handler. The property form and reported metadata list match the Ingres factory: a
 * URL, credentials and a view-lineage toggle. newConnector is a for-comprehension over Try, so a
 * missing URL or a failing provider ends it with that Failure before any component is built.
 */
package almero.connector.jdbc.mariadb

import almero.connector.jdbc.*
import almero.connector.jdbc.mysql.*
import JdbcCommonConfiguration.*
import almero.connector.jdbc.QuoteRule
import almero.connector.jdbc.util.JdbcConnectionProvider
import almero.connector.libs.scala.Extensions.OptionExtension
import almero.connector.property.StandardTechnicalMetadata.{alterTimestamp, catalog, schema, table}
import almero.connector.source.{ConnectorId, PropertyValues, SourcePropertyForm, SourceSection}

import java.util.UUID
import scala.util.Try

class MariadbConnectorFactory extends JdbcConnectorFactory {
  override type Connector = JdbcConnector
  // --- Connector Type
  override protected def connectorManifest = manifest[Connector]

  override val jdbcConnectorConfiguration: JdbcConnectorConfiguration = new JdbcConnectorConfiguration(
    MariadbConnectorFactory.connectorId,
    SourcePropertyForm(
      UUID.fromString("5cbee35e-d2c3-46fe-b6a1-bd6b58d4aabb"),
      MariadbConnectorFactory.connectorId.name,
      Vector(
        SourceSection(
          "JDBC",
          Vector(
            JdbcUrl
          )
        ),
        SourceSection(
          "Credentials",
          Vector(
            Username,
            Password,
          )
        ),
        SourceSection(
          "Lineage",
          Vector(
            viewLineageEnabledConf,
          )
        )
      )
    ),
      Vector(
        catalog,
        schema,
        table,
        alterTimestamp,
        JdbcCommonMetadata.tableTypeMd,
        JdbcCommonMetadata.sqlQueryMd,
        JdbcCommonMetadata.sqlQueryDialectMd
      )
  )

  override def newConnector(connection: PropertyValues, name: String): Try[Connector] = {
    for {
      jdbcUrl <- connection(JdbcUrl).toTry

      provider <- JdbcConnectionProvider.dummy(
        url = jdbcUrl,
        username = connection(Username),
        password = connection(Password),
        driverClassName = Vector("org.mariadb.jdbc.Driver")
      )

      // -- Variation Points
      rdbmsName = "mariadb"

      // Crawler
      crawler = new MysqlCrawler(rdbmsName, connection(JdbcCommonConfiguration.viewLineageEnabledConf).getOrElse("true").toBoolean)

      // Exception Handler
      exceptionHandler = new MysqlExceptionHandler(rdbmsName)

      // Data Sampler
      dataSampler = new JdbcDataSampler(
        typeMapper = crawler.typeMapper,
        exceptionHandler = exceptionHandler,
        quoteRule = QuoteRule("`")
      )

    } yield JdbcConnector(provider, crawler, dataSampler)
  }
}

object MariadbConnectorFactory {
  /**
   * Its name also serves as the name of the property form.
   */
  val connectorId = ConnectorId("mariadb")
}
