/*
 * Builds connectors for Actian Ingres sources over JDBC. The factory exposes one fixed
 * configuration: a property form with JDBC URL, credential and lineage sections, plus the
 * technical metadata kinds the connector reports. newConnector reads the URL and credentials from
 * the submitted values and opens a connection provider for the Ingres driver. It then joins a
 * generic crawler and a data sampler into a JdbcConnector.
 */
package almero.connector.jdbc.ingres

import almero.connector.jdbc.*
import almero.connector.jdbc.JdbcCommonConfiguration.{JdbcUrl, Password, Username, viewLineageEnabledConf}
import almero.connector.jdbc.generic.GenericJdbcCrawler
import almero.connector.jdbc.util.JdbcConnectionProvider
import almero.connector.libs.scala.Extensions.OptionExtension
import almero.connector.property.StandardTechnicalMetadata.*
import almero.connector.source.{ConnectorId, PropertyValues, SourcePropertyForm, SourceSection}

import java.util.UUID
import scala.util.Try

class IngresConnectorFactory extends JdbcConnectorFactory {
  override type Connector = JdbcConnector

  override protected def connectorManifest: Manifest[Connector] = manifest[JdbcConnector]

  /**
   * The form UUID is a literal and the form name comes from connectorId, so every instance of this
   * factory offers the same form.
   */
  override val jdbcConnectorConfiguration: JdbcConnectorConfiguration = JdbcConnectorConfiguration(
    IngresConnectorFactory.connectorId,
    SourcePropertyForm(
      UUID.fromString("cefb44ac-4082-40f5-b2f4-5b19eb3eaebc"),
      IngresConnectorFactory.connectorId.name,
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
    // If the URL lookup yields a Failure, that Failure is the result and no provider is built;
    // username and password are passed on as they come, without being required.
    connection(JdbcUrl).toTry.flatMap { jdbcUrl =>
      JdbcConnectionProvider.dummy(
        jdbcUrl,
        connection(Username),
        connection(Password),
        driverClassName = Vector("com.ingres.jdbc.IngresDriver")
      ).map { provider =>
        // -- Components
        // Crawler
        val crawler = new GenericJdbcCrawler()

        // Exception Handler
        val exceptionHandler = new DefaultJdbcExceptionHandler

        // The sampler reuses the crawler's type mapper, so sampled values are typed like crawled
        // columns; the exception handler reaches the connector only through this sampler, since
        // the next step drops it from the tuple.
        val dataSampler = new JdbcDataSampler(crawler.typeMapper, exceptionHandler, QuoteRule.default)

        (provider, crawler, exceptionHandler, dataSampler)
      }.map { case (provider, crawler, _, dataSampler) =>
        // -- Connector
        JdbcConnector(
          provider,
          crawler,
          dataSampler
        )
      }
    }
  }
}

object IngresConnectorFactory {
  val connectorId: ConnectorId = ConnectorId("actian-ingres")
}
