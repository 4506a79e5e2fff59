/*
 * Registers a Greenplum JDBC connector that reuses the PostgreSQL configuration parser, crawler
 * and exception handler. The factory exposes a fixed property form and technical-metadata list
 * through jdbcConnectorConfiguration. newConnector turns a filled-in form into a
 * FingerprintJdbcConnector by chaining Try steps, so the first failing step becomes the result and
 * later parts are never built.
 */
package almero.connector.jdbc.greenplum

import almero.connector.filter.FilterConfiguration._
import almero.connector.jdbc.JdbcCommonConfiguration._
import almero.connector.jdbc.pgsql.{
  PgSqlConnectorConfig,
  PgSqlCrawler,
  PgSqlExceptionHandler
}
import almero.connector.jdbc.util.JdbcConnectionProvider
import almero.connector.jdbc.{
  FingerprintJdbcConnector,
  JdbcCommonMetadata,
  JdbcConnectorConfiguration,
  JdbcConnectorFactory,
  JdbcDataSampler,
  QuoteRule
}
import almero.connector.libs.scala.Extensions._
import almero.connector.property.StandardTechnicalMetadata._
import almero.connector.source.{
  ConnectorId,
  PropertyValues,
  SourcePropertyForm,
  SourceSection
}
import almero.connector.ConnectorConfigurationException

import java.util.UUID
import scala.util.Try

class GreenplumConnectorFactory extends JdbcConnectorFactory {
  override type Connector = FingerprintJdbcConnector

  override protected def connectorManifest
      : Manifest[Connector] = manifest[Connector]

  /**
   * The form has four sections, including an inventory filter and a view-lineage switch; the UUID
   * identifies the form, and the five metadata entries are the technical properties the connector
   * reports.
   */
  override val jdbcConnectorConfiguration: JdbcConnectorConfiguration =
    JdbcConnectorConfiguration(
      GreenplumConnectorFactory.connectorId,
      SourcePropertyForm(
        UUID.fromString("97edb535-d94c-4285-8df1-253ba0201d6e"),
        GreenplumConnectorFactory.connectorId.name,
        sections = Vector(
          SourceSection("JDBC", Vector(JdbcUrl)),
          SourceSection("Credentials", Vector(Username, Password)),
          SourceSection("Inventory", Vector(filterConf)),
          SourceSection("Lineage", Vector(viewLineageEnabledConf))
        )
      ),
      Vector(
        catalog,
        schema,
        table,
        alterTimestamp,
        JdbcCommonMetadata.tableTypeMd
      )
    )

  override def newConnector(connection: PropertyValues,
                            name: String): Try[Connector] = {
    for {
      // The PostgreSQL-style config is parsed first, so an invalid form fails before the URL or
      // credentials are read; a missing URL then fails with a ConnectorConfigurationException.
      config <- PgSqlConnectorConfig.from(connection, name)
      url <- connection(JdbcUrl)
        .toTry(
          new ConnectorConfigurationException(JdbcUrl, "is mandatory"))
      connectionProvider <- JdbcConnectionProvider.dummy(
        url,
        connection(Username),
        connection(Password),
        driverClassName = Vector("org.postgresql.Driver"))
      // The same name goes to the crawler and the exception handler, which otherwise come from the
      // PostgreSQL connector; the data sampler takes its type mapper from this crawler, so both
      // read column types alike.
      rdbmsName = "greenplum"
      crawler = new PgSqlCrawler(rdbmsName, config)
      exceptionHandler = new PgSqlExceptionHandler(rdbmsName, config)
      dataSampler = new JdbcDataSampler(crawler.typeMapper,
                                        exceptionHandler,
                                        QuoteRule.default)
      fpSampler = new GreenplumFingerprintSampler(exceptionHandler)
    } yield
      FingerprintJdbcConnector(connectionProvider,
                               crawler,
                               dataSampler,
                               fpSampler)
  }
}

object GreenplumConnectorFactory {
  val connectorId: ConnectorId = ConnectorId("greenplum")
}
