package almero.connector.jdbc.util

import java.sql.Connection
import java.util.Properties

import org.slf4j.LoggerFactory
import almero.connector.libs.scala.Extensions._

import scala.util.{Failure, Success, Try, Using}

abstract class JdbcConnectionProvider extends AutoCloseable {
  def defaultConnection(): Try[Connection] // JDBC Connection to the configured default database

  /**
   * Ignores the catalog and returns the default connection unless a subclass overrides it.
   */
  def connection(catalog: String): Try[Connection] = defaultConnection()

  /**
   * List of available account if more than one account
   */
  def accounts(): Map[String, JdbcConnectionProvider] = Map()

  /**
   * The connection is closed once f returns, so f must not keep it or return results that still
   * read from it.
   */
  final def withDefault[T](f: Connection => Try[T]): Try[T] = flatUse(defaultConnection())(f)
  final def default[T](f: Connection => T): Try[T] = use(defaultConnection())(f)

  /**
   * Select the given account.
   */
  final def withAccount(account: String): Try[JdbcConnectionProvider] = {
    accounts()
      .get(account)
      .map(Success(_))
      .getOrElse(Failure(new IllegalStateException(s"No provider found for account '$account'")))
  }
  /**
   * None always yields a Failure, whose message shows the Option itself, e.g. "Account None not
   * found".
   */
  final def withAccount(account: Option[String]): Try[JdbcConnectionProvider] = {
    account.map(withAccount)
      .getOrElse(Failure(new IllegalStateException(s"Account $account not found")))
  }

  final def withCatalog[T](catalog: String)(f: Connection => Try[T]): Try[T] =
    flatUse(connection(catalog))(f)

  /**
   * None falls back to the default connection instead of failing.
   */
  final def withCatalog[T](catalog: Option[String])(f: Connection => Try[T]): Try[T] =
    flatUse(catalog.map(connection).getOrElse(defaultConnection()))(f)

  final def catalog[T](catalog: String)(f: Connection => T): Try[T] =
    use(connection(catalog))(f)

  final def catalog[T](catalog: Option[String])(f: Connection => T): Try[T] =
    use(catalog.map(connection).getOrElse(defaultConnection()))(f)

  private def use[T](conn: Try[Connection])(f: Connection => T) = {
    // Using.resource closes the connection even when f throws, and Try.map turns that throw into a
    // Failure.
    conn.map(Using.resource(_)(f))
  }

  private def flatUse[T](conn: Try[Connection])(f: Connection => Try[T]) = {
    conn.flatMap(c => Using.resource(c)(f))
  }
}

object JdbcConnectionProvider {
  private val logger = LoggerFactory.getLogger(classOf[JdbcConnectionProvider])

  private[util] def logNewConnection(connection: Connection, catalogOpt: Option[String] = None): Unit = {
    val metaData = connection.getMetaData
    // Absent catalogs are logged as the text "null".
    val catalog = catalogOpt.getOrElse("null")
    logger.info(
      "jdbc_connector_provider_connection_opened database_product_name='{}' database_product_version='{}' driver_version='{}'  catalog='{}'",
      metaData.getDatabaseProductName,
      metaData.getDatabaseProductVersion,
      metaData.getDriverVersion,
      catalog
    )
  }

  private[util] def loadDriverClasses( driverClassName: Seq[String]): Unit =
    driverClassName.foreach { name =>
      // A driver that fails to load is only logged and never stops the caller. The stack trace is
      // written only when debug is enabled, still at info level.
      Try(Class.forName(name))
        .onFailure {
          case e =>
            if (logger.isDebugEnabled) {
              logger.info("jdbc_connector_provider_cannot_load_driver class='{}'", name, e)
            } else {
              logger.info("jdbc_connector_provider_cannot_load_driver class='{}' {}", name, e.getMessage)
            }
        }
    }

  private[util] def prepareInfos(username: Option[String], password: Option[String], properties: Option[Properties]) = {
    val infos = new Properties()
    // Username and password are put after the copied properties, so they replace any "user" or
    // "password" keys given there.
    properties.foreach(infos.putAll)
    username.foreach(infos.put("user", _))
    password.foreach(infos.put("password", _))
    infos
  }

  def multiple(connectionDescriptions: Seq[ConnectionDescription],
               properties: Option[Properties] = None,
               driverClassName: Seq[String] = Vector.empty): Try[JdbcConnectionProvider] = {
    MultipleJdbcConnectionProvider.create(connectionDescriptions, properties, driverClassName)
  }

  /**
   * Instantiate a [[JdbcConnectionProvider]] using the given informations
   * @param url JDBC connection string
   * @param username JDBC connection username
   * @param password JDBC connection password
   * @param properties JDBC connection properties
   * @param defaultCatalog Optional default catalog
   * @param driverClassName JDBC driver class to load
   */
  def single(url: String,
             username: Option[String],
             password: Option[String],
             properties: Option[Properties] = None,
             defaultCatalog: Option[String] = None,
             driverClassName: Seq[String] = Vector.empty): Try[JdbcConnectionProvider] = {
    SingleJdbcConnectionProvider.create(url, username, password, properties, defaultCatalog, driverClassName)
  }

  /**
   * Instantiate a [[DummyJdbcConnectionProvider]] using the given informations
   * @param url JDBC connection string
   * @param username JDBC connection username
   * @param password JDBC connection password
   * @param properties JDBC connection properties
   * @param driverClassName JDBC driver class to load
   */
  def dummy(url: String,
            username: Option[String],
            password: Option[String],
            properties: Option[Properties] = None,
            driverClassName: Seq[String] = Vector.empty): Try[JdbcConnectionProvider] = {
    DummyJdbcConnectionProvider.create(url, username, password, properties, driverClassName)
  }
}
