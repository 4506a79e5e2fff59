/*
 * Builds Teradata connectors. It declares the settings form and the technical metadata fields,
 * then turns a set of property values into a FingerprintJdbcConnector. newConnector is a single
 * Try comprehension, so the first failing step (config parsing, missing URL, connection provider)
 * becomes the result and later steps never run. The parsed config feeds both the exception handler
 * and the crawler. Whether a cache is configured decides which crawler the metadata loader uses.
 */
package almero.connector.jdbc.teradata

import almero.connector.ConnectorConfigurationException
import almero.connector.filter.FilterConfiguration
import almero.connector.jdbc.*
import almero.connector.jdbc.teradata.TeradataConnectorFactory.connectorId
import almero.connector.jdbc.util.{ConnectorMode, JdbcConnectionProvider}
import almero.connector.libs.scala.Extensions.*
import almero.connector.property.StandardTechnicalMetadata
import almero.connector.source.{ConnectorId, PropertyValues, SourcePropertyForm, SourceSection}

import java.util.UUID
import scala.util.Try

class TeradataConnectorFactory extends JdbcConnectorFactory {
  /**
   * Fixes the type of connector this factory produces; the manifest below must name the same
   * class.
   */
  override type Connector = FingerprintJdbcConnector

  override protected def connectorManifest: Manifest[Connector] = manifest[FingerprintJdbcConnector]

  /**
   * The form reuses connectorId for its name, so form and connector share the name "Teradata". The
   * Teradata-specific keys and the roles filter sit in the JDBC section beside the common JDBC
   * settings. rolesMetadata is reported alongside the common metadata fields.
   */
  override val jdbcConnectorConfiguration = {
    JdbcConnectorConfiguration(
      connectorId = connectorId,
      dataStorageForm = SourcePropertyForm(
        id = UUID.fromString("b8996dee-c1e1-4fad-b82c-6cc15afb85cf"),
        name = connectorId.name,
        sections = Vector(
          SourceSection(
            name = "JDBC",
            properties = Vector(
              JdbcCommonConfiguration.JdbcUrl,
              JdbcCommonConfiguration.InventoryExcludes,
              JdbcCommonConfiguration.InventoryIncludes,
              JdbcCommonConfiguration.InventoryTypes,
              TeradataProperties.primaryKeyConfig,
              TeradataProperties.useQvci,
              TeradataProperties.roles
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
            name = "Inventory",
            properties = Vector(
              FilterConfiguration.filterConf
            )
          ),
          SourceSection(
            name = "Lineage",
            properties = Vector(
              JdbcCommonConfiguration.viewLineageEnabledConf
            )
          ),
          SourceSection(
            name = "Cache",
            properties = Vector(
              JdbcCommonConfiguration.cacheEnabledConf,
              JdbcCommonConfiguration.cacheFolderConf,
              JdbcCommonConfiguration.cacheTtlConf
            )
          )
        )
      ),
      technicalMetadata = Vector(
        StandardTechnicalMetadata.schema,
        StandardTechnicalMetadata.table,
        StandardTechnicalMetadata.alterTimestamp,
        JdbcCommonMetadata.tableTypeMd,
        TeradataProperties.rolesMetadata,
        JdbcCommonMetadata.sizeMd,
        JdbcCommonMetadata.sqlQueryMd,
        JdbcCommonMetadata.sqlQueryDialectMd
      )
    )
  }

  /**
   * name is used only by TeradataConnectorConfig.from, while the connection values are read both
   * there and directly below.
   */
  override def newConnector(connection: PropertyValues, name: String): Try[Connector] =
    for {
      config <- TeradataConnectorConfig.from(connection, name)
      // A missing URL becomes a Failure carrying a ConnectorConfigurationException. Username and
      // password are passed on without any such check.
      url <- connection(JdbcCommonConfiguration.JdbcUrl).toTry(
        new ConnectorConfigurationException(JdbcCommonConfiguration.JdbcUrl, "is mandatory")
      )
      connectionProvider <- JdbcConnectionProvider.dummy(
        url,
        connection(JdbcCommonConfiguration.Username),
        connection(JdbcCommonConfiguration.Password),
        driverClassName = Vector("com.teradata.jdbc.TeraDriver")
      )
      // Built once and handed to both samplers, so table-level SQL errors are treated the same way
      // in data sampling and fingerprint sampling.
      exceptionHandler = new TeradataExceptionHandler(config)
      dataSampler = new JdbcDataSampler(
        typeMapper = JdbcTypeMapper.Default,
        exceptionHandler = exceptionHandler,
        quoteRule = QuoteRule.default
      )
      fpSampler = new TeradataFingerprintSampler(exceptionHandler)
      // With a cache config, the batch crawler is used together with that config; without one, the
      // plain TeradataCrawler is used. Both loaders, and the connector itself, run in MonoCatalog
      // mode.
      metadataLoader = config.cacheConfig match {
        case Some(cacheConfig) =>
          JdbcMetadataLoader(
            connectionProvider = connectionProvider,
            crawler = new TeradataBatchCrawler(config),
            cacheConfig = cacheConfig,
            connectorMode = ConnectorMode.MonoCatalog
          )
        case None =>
          JdbcMetadataLoader(
            connectionProvider = connectionProvider,
            crawler = new TeradataCrawler(config),
            ConnectorMode.MonoCatalog
          )
      }
    } yield FingerprintJdbcConnector(metadataLoader, dataSampler, fpSampler, ConnectorMode.MonoCatalog)
}

object TeradataConnectorFactory {
  /**
   * Shared by the form name and the connector configuration.
   */
  val connectorId: ConnectorId = ConnectorId("Teradata")
}
