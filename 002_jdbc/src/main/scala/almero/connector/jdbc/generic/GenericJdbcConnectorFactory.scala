/*
 * Builds connectors for arbitrary JDBC databases from user-entered connection properties. The
 * configuration declares a form with URL, driver and credential fields, plus the technical
 * metadata the connector reports. newConnector reads those values, creates a connection provider,
 * then assembles a crawler and a data sampler whose identifier quoting is chosen from the URL
 * prefix.
 */
package almero.connector.jdbc.generic

import almero.connector.jdbc.JdbcCommonConfiguration.{jdbcDriverConf, _}
import almero.connector.jdbc.JdbcCommonMetadata.tableTypeMd
import almero.connector.jdbc.util.JdbcConnectionProvider
import almero.connector.jdbc.{DefaultJdbcExceptionHandler, JdbcConnector, JdbcConnectorConfiguration, JdbcConnectorFactory, JdbcDataSampler, QuoteRule}
import almero.connector.libs.scala.Extensions.OptionExtension
import almero.connector.property.StandardTechnicalMetadata.{alterTimestamp, catalog, schema, table}
import almero.connector.source.{ConnectorId, PropertyValues, SourcePropertyForm, SourceSection}

import java.util.UUID
import scala.util.Try

class GenericJdbcConnectorFactory() extends JdbcConnectorFactory {
  override type Connector = JdbcConnector

  override protected def connectorManifest: Manifest[JdbcConnector] = manifest[JdbcConnector]

  /**
   * The form groups URL and driver under "JDBC" and username and password under "Credentials", and
   * reuses the connector id's name as the form name.
   */
  override val jdbcConnectorConfiguration: JdbcConnectorConfiguration = {
    JdbcConnectorConfiguration(
      connectorId = GenericJdbcConnectorFactory.connectorId,
      new SourcePropertyForm(
        id = UUID.fromString("a14b2f6f-76b6-4f87-af1e-529724a81ccb"),
        name = GenericJdbcConnectorFactory.connectorId.name,
        sections = Vector(
          new SourceSection("JDBC", Vector(JdbcUrl, jdbcDriverConf)),
          new SourceSection("Credentials", Vector(Username, Password))
        )
      ),
      technicalMetadata = Vector(
        catalog,
        schema,
        table,
        alterTimestamp,
        tableTypeMd
      )
    )
  }

  /** guess quoting rule */
  private def guessQuoteRule(jdbcUrl: String): QuoteRule = jdbcUrl.split(":", 3) match {
    case Array("jdbc", "sqlserver", _) => QuoteRule("[]")
    case Array("jdbc", "mysql", _) | Array("jdbc", "mariadb", _) => QuoteRule("`")
    case _ => QuoteRule.default
  }

  override def newConnector(connection: PropertyValues, name: String): Try[JdbcConnector] = {
    for {
      // Try stops at the first Failure, so a missing URL or a provider error is returned as is and
      // no crawler is built.
      jdbcUrl <- connection(JdbcUrl).toTry
      // An absent driver class becomes an empty vector.
      provider <- JdbcConnectionProvider.dummy(
        jdbcUrl,
        connection(Username),
        connection(Password),
        driverClassName = connection(jdbcDriverConf).toVector
      )
      crawler = new GenericJdbcCrawler()
      exceptionHandler = new DefaultJdbcExceptionHandler()
      quoteRule = guessQuoteRule(jdbcUrl)
      // The sampler takes the crawler's type mapper, so the crawler has to exist before the
      // sampler.
      dataSampler = new JdbcDataSampler(crawler.typeMapper, exceptionHandler, quoteRule)
    } yield JdbcConnector(
      provider,
      crawler,
      dataSampler
    )
  }
}

object GenericJdbcConnectorFactory {
  /**
   * This id also names the property form.
   */
  val connectorId: ConnectorId = ConnectorId("generic-jdbc")
}
