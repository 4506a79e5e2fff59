/*
 * Builds JDBC connectors for a Sybase IQ source from user-entered connection properties. The
 * companion object holds the connector id and the hostname and port properties. The class's
 * configuration puts these, together with the shared database, username and password properties,
 * into a JDBC section and a Credentials section. newConnector reads the values back, assembles a
 * jdbc:sybase:Tds URL, and wires a connection provider, a SybaseIQCrawler and a data sampler into
 * a JdbcConnector.
 */
package almero.connector.jdbc.sybaseiq

import almero.connector.jdbc.sybaseiq.SybaseIQConnectorFactory.{Host, Port}
import almero.connector.jdbc.util.JdbcConnectionProvider
import almero.connector.jdbc.{
  DefaultJdbcExceptionHandler,
  JdbcCommonConfiguration,
  JdbcCommonMetadata,
  JdbcConnector,
  JdbcDataSampler,
  QuoteRule
}
import almero.connector.config.ConfigPropertyKey
import almero.connector.property.StandardTechnicalMetadata
import almero.connector.source.{
  ConnectorId,
  DatasetType,
  PropertyValues,
  SourceConnectionConfigurationProperty,
  SourcePropertyForm,
  SourceSection
}
import almero.connector.spi.{DatastorageConnectorFactory, ItemCode, SourceConnectorConfiguration}
import almero.connector.ConnectorConfigurationException

import java.util.UUID
import scala.util.Try

object SybaseIQConnectorFactory {

  val connectorId: ConnectorId = ConnectorId("SybaseIQ")

  /**
   * The fixed UUID gives this property a stable identity, and newConnector fails without a host
   * value.
   */
  val Host = SourceConnectionConfigurationProperty
    .requiredString(
      UUID.fromString("a4fab0b0-abb5-4064-8cc0-7fd0b9268aa3"),
      ConfigPropertyKey("connection.hostname"),
      "Hostname"
    )

  /**
   * Declared required, yet newConnector still falls back to 2638 when no value is present.
   */
  val Port = SourceConnectionConfigurationProperty
    .requiredNumber(
      UUID.fromString("913ebcdf-e25d-49ba-a526-573cb3845391"),
      ConfigPropertyKey("connection.port"),
      "Port"
    )

}

class SybaseIQConnectorFactory extends DatastorageConnectorFactory {

  /**
   * Declares schema, table and table type as the technical metadata, and the dataset item code as
   * the only item code.
   */
  override val configuration: SourceConnectorConfiguration = {
    SourceConnectorConfiguration(
      SybaseIQConnectorFactory.connectorId,
      SourcePropertyForm(
        UUID.fromString("2e439172-a95a-48cb-ad8a-ed6042ea4429"),
        SybaseIQConnectorFactory.connectorId.name,
        Vector(
          new SourceSection(
            "JDBC",
            Vector(
              Host,
              JdbcCommonConfiguration.Database,
              SybaseIQConnectorFactory.Port
            )
          ),
          new SourceSection(
            "Credentials",
            Vector(
              JdbcCommonConfiguration.Username,
              JdbcCommonConfiguration.Password
            )
          )
        )
      ),
      Vector(
        StandardTechnicalMetadata.schema,
        StandardTechnicalMetadata.table,
        JdbcCommonMetadata.tableTypeMd
      ),
      DatasetType,
      Vector(ItemCode.datasetCode.code),
      SourceConnectorConfiguration.features[JdbcConnector]
    )
  }

  /**
   * Returns a Failure holding a ConnectorConfigurationException keyed to JdbcUrl when the host is
   * absent. Otherwise any failure from building the provider passes through unchanged.
   */
  override def newConnector(connection: PropertyValues, name: String): Try[JdbcConnector] = {
    import SybaseIQConnectorFactory.{Host, Port}
    import almero.connector.jdbc.JdbcCommonConfiguration.{Database, JdbcUrl, Password, Username}
    import almero.connector.libs.scala.Extensions._

    connection(Host)
      .map(host => {
        // 2638 is used when no port is configured
        val port = connection(Port).getOrElse(2638)
        // With a database, the URL gets a ServiceName parameter. For example, host db1 with no
        // port and database sales gives jdbc:sybase:Tds:db1:2638?ServiceName=sales.
        connection(Database) match {
          case Some(db) => s"jdbc:sybase:Tds:$host:$port?ServiceName=$db"
          case None => s"jdbc:sybase:Tds:$host:$port"
        }
      })
      .toTry(
        new ConnectorConfigurationException(
          JdbcUrl,
          s"You should configure jdbc url or host, password and database"
        )
      )
      .flatMap(url =>
        JdbcConnectionProvider
          .dummy(
            url = url,
            username = connection(Username),
            password = connection(Password)
          )
          .map { provider =>
            // The sampler is given the crawler's type mapper, so sampling uses the same type
            // mapping as crawling.
            val crawler = new SybaseIQCrawler()
            val exceptionHandler = new DefaultJdbcExceptionHandler()

            val dataSampler = new JdbcDataSampler(
              crawler.typeMapper,
              exceptionHandler,
              QuoteRule.default
            )

            (provider, crawler, exceptionHandler, dataSampler)
          }
          .map { case (provider, crawler, _, dataSampler) =>
            // Only the provider, crawler and sampler go into the connector, so the exception
            // handler reaches it only through the sampler.
            JdbcConnector(provider, crawler, dataSampler)
          }
      )
  }
}
