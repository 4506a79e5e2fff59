/*
 * Builds Snowflake connectors from user-supplied properties: the configuration declares the form
 * sections and the technical metadata keys, and newConnector parses the settings, picks a
 * connection provider for the connector mode, and pairs it with a crawler into a metadata loader.
 * That loader and two samplers are then wrapped in a FingerprintJdbcConnector. In multi-account
 * mode the accounts come either from a whitespace-separated list of "org-locator" entries or, if
 * that list is empty, from a query run over a short-lived connection on the JDBC URL. Per-account
 * credentials are read from secrets keyed by account, and any missing entry falls back to the
 * shared connection values. Every provider gets the same driver properties for key-pair auth,
 * proxy and the application tag.
 */
package almero.connector.jdbc.snowflake

import org.slf4j.LoggerFactory
import almero.connector.ConnectorConfigurationException
import almero.connector.filter.FilterConfiguration.filterConf
import almero.connector.jdbc.JdbcCommonConfiguration._
import almero.connector.jdbc.JdbcCommonMetadata.{sqlQueryDialectMd, sqlQueryMd, tableTypeMd}
import almero.connector.jdbc.client.JdbcClient.RichPreparedStatement
import almero.connector.jdbc.snowflake.SnowflakeConnectorFactory.{connectorId, snowflakeDriver}
import almero.connector.jdbc.snowflake.SnowflakeProperties._
import almero.connector.jdbc.snowflake.SnowflakeTechnicalMetadata._
import almero.connector.jdbc.util.ConnectorMode.MultiAccount
import almero.connector.jdbc.util.{ConnectionDescription, ConnectorMode, JdbcConnectionProvider}
import almero.connector.jdbc.{FingerprintJdbcConnector, JdbcConnectorConfiguration, JdbcConnectorFactory, JdbcDataSampler, JdbcMetadataLoader, QuoteRule}
import almero.connector.property.StandardTechnicalMetadata.{alterTimestamp, catalog, schema, table}
import almero.connector.source.{ConnectorId, PropertyValues, SourcePropertyForm, SourceSection}

import java.sql.Connection
import java.util.regex.Pattern
import java.util.{Locale, Properties, UUID}
import scala.util.{Try, Using}

class SnowflakeConnectorFactory extends JdbcConnectorFactory {

  override type Connector = FingerprintJdbcConnector
  override protected def connectorManifest: Manifest[Connector] = manifest[Connector]

  /**
   * The form groups properties into titled sections for the source form, while technicalMetadata
   * lists the metadata keys declared for connectors built by this factory.
   */
  override protected val jdbcConnectorConfiguration = JdbcConnectorConfiguration(
    connectorId = connectorId,
    dataStorageForm = SourcePropertyForm(
      id = UUID.fromString("6384d8a6-27fd-47bb-9d7f-d3846041770d"),
      name = connectorId.name,
      sections = Vector(
        SourceSection(
          "JDBC",
          Vector(
            optionalJdbcUrl,
            Database,
            multiCatalogEnabledConf,
            multiAccountEnabled,
            AccountList
          )
        ),
        SourceSection(
          "Data Classification",
          Vector(
            DataClassificationEnabled
          )
        ),
        SourceSection(
          "Credentials",
          Vector(
            Username,
            Password,
            PrivateKeyPath,
            PrivateKeyPassphrase
          )
        ),
        SourceSection(
          "Inventory",
          Vector(
            InventoryIncludes,
            InventoryExcludes,
            filterConf
          )
        ),
        SourceSection(
          "Proxy Info",
          Vector(
            ProxyScheme,
            ProxyHost,
            ProxyPort,
            ProxyUser,
            ProxyPassword,
          )
        ),
        SourceSection(
          "Lineage",
          Vector(
            viewLineageEnabledConf,
            PipeLineageEnabled,
            HistoryLineageEnabled,
            HistoryLineagePeriod,
            HistoryLineageWarehouse,
          )
        ),
        SourceSection(
          "Cache",
          Vector(
            cacheEnabledConf,
            cacheFolderConf,
            cacheTtlConf,
          )
        )
      )
    ),
    technicalMetadata = Vector(
      catalog,
      schema,
      table,
      alterTimestamp,
      tableTypeMd,
      privacyCategory,
      semanticCategory,
      isAutoIngestEnabled,
      definition,
      lastForwardedFilePath,
      notificationChannelName,
      account,
      sqlQueryMd,
      sqlQueryDialectMd
    )
  )

  /**
   * A config parse failure ends here through flatMap before any provider is built. Exceptions
   * thrown while choosing a provider, such as a missing mandatory URL, are caught by that same
   * flatMap and come back as a Failure.
   */
  override def newConnector(connection: PropertyValues, name: String): Try[Connector] = {
    SnowflakeConnectorConfig.from(connection, name).flatMap { config =>
      connectionProvider(connection, config.connectorMode).map {
        connectionProvider =>
          val snowflakeExceptionHandler = new SnowflakeExceptionHandler()
          val dataSampler = new JdbcDataSampler(SnowflakeTypeMapper, snowflakeExceptionHandler, QuoteRule.default)
          val fingerPrintSampler = new SnowflakeFingerprintSampler(snowflakeExceptionHandler)
          val viewLineage = new lineage.ViewLineage(config.viewLineageEnabled)
          // When a cache config is present, the batch crawler is used together with the cache
          // settings. Without one, the plain crawler loads metadata directly.
          val metadataLoader = config.cacheConfig match {
            case Some(cacheConfig) =>
              JdbcMetadataLoader(
                connectionProvider,
                new SnowflakeBatchCrawler(config, viewLineage),
                cacheConfig,
                config.connectorMode
              )
            case None =>
              JdbcMetadataLoader(
                connectionProvider,
                new SnowflakeCrawler(config, viewLineage),
                config.connectorMode
              )
          }
          (
            connectionProvider,
            snowflakeExceptionHandler,
            dataSampler,
            fingerPrintSampler,
            viewLineage,
            metadataLoader
            )
      }.map {
        // Only the data sampler, fingerprint sampler and metadata loader reach the connector. The
        // exception handler takes part only through the two samplers it was given.
        case (
          _, _, dataSampler,
          fingerPrintSampler, _,
          metadataLoader) => FingerprintJdbcConnector(
          metadataLoader,
          dataSampler,
          fingerPrintSampler,
          config.connectorMode
        )
      }
    }
  }

  /**
   * In MultiAccount mode an AccountList that is blank after splitting, for example "   ", yields
   * no accounts, so the accounts are discovered through the JDBC URL instead. Any other mode uses
   * one connection on the mandatory URL.
   */
  private def connectionProvider(connection: PropertyValues, connectorMode: ConnectorMode): Try[JdbcConnectionProvider] = {
    if (MultiAccount == connectorMode) {
      val accounts = connection(AccountList).filter(_.nonEmpty).map(listFrom).getOrElse(Vector.empty)
      if (accounts.isEmpty) multiAccountProviderFromJdbcUrl(connection, getMandatoryJdbcUrlProperty(connection(optionalJdbcUrl)))
      else multiAccountProviderFromAccounts(connection, accounts)
    } else singleConnectionProvider(connection, getMandatoryJdbcUrlProperty(connection(optionalJdbcUrl)))
  }

  /**
   * This throws instead of returning a Failure. Callers rely on the surrounding Try.flatMap in
   * newConnector to capture the exception.
   */
  private def getMandatoryJdbcUrlProperty(jdbcUrl: Option[String]): String = {
    jdbcUrl match {
      case Some(value) => value
      case None => throw new ConnectorConfigurationException(optionalJdbcUrl, "is mandatory")
    }
  }

  /**
   * A temporary provider on the URL runs listAccounts through withDefault, and the two flattens
   * merge the nested Try layers. The temporary provider is closed after the multi-account provider
   * is built, but only if the temporary one was created successfully.
   */
  private def multiAccountProviderFromJdbcUrl(connection: PropertyValues, url: String) = {
    val listAccountProvider = singleConnectionProvider(connection, url)
    val multipleAccProvider = listAccountProvider.map { provider =>
      provider.withDefault(listAccounts)
    }.flatten.map {
      accounts =>
        JdbcConnectionProvider.multiple(
          accounts.map(connectionDescription(_, connection)),
          Some(jdbcProperties(connection)),
          snowflakeDriver)
    }.flatten
    listAccountProvider.foreach(_.close()) // We don't need this default connection anymore
    multipleAccProvider
  }

  /**
   * Each entry must split on "-" into exactly two parts, so "myorg-ab12345" becomes
   * SnowflakeAccount("myorg", "ab12345"). Any other shape raises a MatchError, which
   * newConnector's flatMap turns into a Failure.
   */
  private def multiAccountProviderFromAccounts(connection: PropertyValues, accounts: Seq[String]) =
    JdbcConnectionProvider.multiple(
      accounts
        .map(account => account.split("-") match {
          case Array(orgName, accountLocator) => SnowflakeAccount(orgName, accountLocator)
        })
        .map(account => connectionDescription(account, connection)),
      Some(jdbcProperties(connection)),
      snowflakeDriver
    )

  /**
   * The database name is uppercased with Locale.ROOT to serve as the default catalog, so
   * "analytics" becomes "ANALYTICS" whatever the JVM locale is.
   */
  private def singleConnectionProvider(connection: PropertyValues, url: String) = {
    JdbcConnectionProvider.single(
      url,
      connection(Username),
      connection(Password),
      Some(jdbcProperties(connection)),
      connection(Database).map(_.toUpperCase(Locale.ROOT)),
      snowflakeDriver)
  }

  /**
   * Reads one SnowflakeAccount per row of the organization accounts view. Using closes the
   * statement and wraps any error in a Try.
   */
  private def listAccounts(connection: Connection) = {

    val query =
      """
         | SELECT ORGANIZATION_NAME, ACCOUNT_LOCATOR
         | FROM SNOWFLAKE.ORGANIZATION_USAGE.ACCOUNTS
         |""".stripMargin

    Using(connection.prepareStatement(query)) {
      statement => statement.executeQueryAndParse(rs => SnowflakeAccount(
        rs.getString("ORGANIZATION_NAME"),
        rs.getString("ACCOUNT_LOCATOR")
      ))
    }
  }

  /**
   * Runs of any whitespace separate entries in the account list.
   */
  private val accountListSeparator = Pattern.compile("\\s+")

  /**
   * Empty pieces are dropped, so " org1-a\n org2-b " yields Vector("org1-a", "org2-b").
   */
  private def listFrom(list: String): Vector[String] = accountListSeparator.split(list).filterNot(_.isEmpty).toVector

  /**
   * The passphrase is added only when a private key path is set. Proxy settings are added only
   * when both host and port are present, and the protocol defaults to "http" when no scheme is
   * given. The application tag is always set.
   */
  private def jdbcProperties(connection: PropertyValues): Properties = {
    val props = new Properties()
    connection(PrivateKeyPath).foreach{ pkPath =>
      props.put("private_key_file", pkPath)
      connection(PrivateKeyPassphrase).foreach(props.put("private_key_file_pwd", _))
    }
    connection(ProxyHost).foreach { proxyHost =>
      connection(ProxyPort).foreach { proxyPort =>
        props.put("useProxy", "true")
        props.put("proxyHost", proxyHost)
        props.put("proxyPort", proxyPort.toString)
        props.put("proxyProtocol", connection(ProxyScheme).getOrElse("http"))
        connection(ProxyUser).foreach(props.put("proxyUser", _))
        connection(ProxyPassword).foreach(props.put("proxyPassword", _))
      }
    }
    props.put("application", JdbcUrlApplicationParameter)
    props
  }

  /**
   * Each value is looked up in the secret as "<account.key>.<field>"; a missing one logs a warning
   * and falls back. The URL falls back to the account's own jdbcUrl, and the credentials fall back
   * to the shared connection values, which may themselves be empty. The default catalog always
   * comes from the shared Database property.
   */
  private def connectionDescription(account: SnowflakeAccount, connection: PropertyValues) = {

    val jdbcUrl = connection.secret.get(account.key + ".url").orElse {
      logger.warn("snowflake_missing_secret_url JDBC URL is missing from secret, falling back to account value")
      Some(account.jdbcUrl)
    }
    val username = connection.secret.get(account.key + ".username").orElse {
      logger.warn("snowflake_missing_secret_username Username is missing from secret, falling back to connection value")
      connection(Username)
    }
    val password = connection.secret.get(account.key + ".password").orElse{
      logger.warn("snowflake_missing_secret_password Password is missing from secret, falling back to connection value")
      connection(Password)
    }
    val privateKeyPath = connection.secret.get(account.key + ".privateKeyPath").orElse{
      logger.warn("snowflake_missing_secret_private_key_path Private key path is missing from secret, falling back to connection value")
      connection(PrivateKeyPath)
    }
    val passphrase = connection.secret.get(account.key + ".passphrase").orElse{
      logger.warn("snowflake_missing_secret_passphrase Passphrase is missing from secret, falling back to connection value")
      connection(PrivateKeyPassphrase)
    }

    // The password and passphrase are left out of this debug line.
    logger.debug(s"Connection parameters for account ${account.key}: url=$jdbcUrl, username=$username, privateKeyPath=$privateKeyPath")

    ConnectionDescription(
      account.key,
      jdbcUrl,
      username,
      password,
      privateKeyPath,
      passphrase,
      defaultCatalog = connection(Database).map(_.toUpperCase(Locale.ROOT))
    )

  }

  private val logger = LoggerFactory.getLogger(classOf[SnowflakeConnectorFactory])

  /**
   * Sent as the "application" driver property on every connection this factory opens.
   */
  private val JdbcUrlApplicationParameter =
    "Almero-Actian"

}

/**
 * Holds the connector id used for the form name and the driver class list passed to every provider
 * created by the factory.
 */
object SnowflakeConnectorFactory {
  val connectorId: ConnectorId = ConnectorId("Snowflake")

  val snowflakeDriver = Vector("net.snowflake.client.jdbc.SnowflakeDriver")
}
