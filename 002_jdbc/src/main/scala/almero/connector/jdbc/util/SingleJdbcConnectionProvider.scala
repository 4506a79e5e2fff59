/*
 * Hands out JDBC connections from a single cached physical connection per provider, opening a new
 * one whenever the cached one is closed or on another catalog. Callers get each connection wrapped
 * in ProxyConnection. Both connection() and close() share the mutable connection and isOpen
 * fields. After close(), requests fail. The companion builds the provider and, when no default
 * catalog is given, discovers it from a temporary connection.
 */
package almero.connector.jdbc.util

import org.slf4j.LoggerFactory
import almero.connector.libs.scala.Extensions._

import java.sql.{Connection, DriverManager}
import java.util.Properties
import scala.util.{Failure, Success, Try, Using}

class SingleJdbcConnectionProvider private (
  url: String,
  infos: Properties,
  defaultCatalog: String
) extends JdbcConnectionProvider {
  private val logger = LoggerFactory.getLogger(classOf[SingleJdbcConnectionProvider])

  override def defaultConnection(): Try[Connection] = connection(defaultCatalog)

  /**
   * Establish a new jdbc connection or return an existing one.
   *
   * @param catalog jdbc catalog that we want to connect to.
   * @return a jdbc connection
   */
  override def connection(catalog: String): Try[Connection] =
    // Reuse happens only when the cached connection is open and already on the requested catalog.
    // Asking for "b" while cached on "a" replaces the connection through open() instead of
    // switching it in place.
    connection
      .filterNot(_.isClosed)
      .filter(_.getCatalog == catalog) match {
      case Some(conn) => Success(ProxyConnection(conn))
      case None       => open(catalog).map(ProxyConnection(_))
    }

  /**
   * Clearing the cache and isOpen together means any later call reaches open() and fails with
   * IllegalStateException.
   */
  override def close(): Unit = {
    connection.foreach(_.close())
    connection = None
    isOpen = false
    logger.info("jdbc_connection_provider_connection_closed")
  }

  private var connection: Option[Connection] = None
  private var isOpen: Boolean = true

  private def open(catalog: String): Try[Connection] = {
    // The old connection is closed before the isOpen check, so at most one physical connection is
    // held.
    closeExistingConnection()
    if (!isOpen) Failure(new IllegalStateException("jdbc_connection_provider_closed"))
    else
      Try(DriverManager.getConnection(url, infos))
        .flatMap(conn =>
          Try {
            JdbcConnectionProvider.logNewConnection(conn, Some(catalog))
            // setCatalog runs only when the driver reports a null or different catalog.
            if (!Option(conn.getCatalog).contains(catalog)) {
              conn.setCatalog(catalog)
            }
            // The connection is cached last, so if logging or setCatalog throws, the cache stays
            // empty and the new connection is closed below.
            connection = Some(conn)
            conn
          }.recoverWith {
            case e: Exception =>
              Try(conn.close()).failed.foreach(closeEx =>
                logger.error("jdbc_connection_provider_cannot_close_connection", closeEx)
              )
              logger.error(s"jdbc_connection_provider_cannot_set_catalog $catalog", e)
              Failure(e)
          }
        )
  }

  private def closeExistingConnection(): Unit =
    connection.foreach { c =>
      // Close errors are logged rather than propagated, and the cache is cleared either way.
      Try(c.close())
        .failed
        .foreach(e => logger.error("jdbc_connection_provider_cannot_close_connection", e))
      connection = None
    }
}

object SingleJdbcConnectionProvider {
  private val logger = LoggerFactory.getLogger(classOf[SingleJdbcConnectionProvider])

  def create(
      url: String,
      username: Option[String],
      password: Option[String],
      properties: Option[Properties] = None,
      defaultCatalog: Option[String] = None,
      driverClassName: Seq[String] = Vector.empty
  ): Try[SingleJdbcConnectionProvider] = {
    // Driver classes are loaded before any DriverManager lookup.
    JdbcConnectionProvider.loadDriverClasses(driverClassName)
    createWithoutDriver(url, username, password, properties, defaultCatalog)
  }

  def createWithoutDriver(
      url: String,
      username: Option[String],
      password: Option[String],
      properties: Option[Properties] = None,
      defaultCatalog: Option[String] = None
  ): Try[SingleJdbcConnectionProvider] = {
    val infos = JdbcConnectionProvider.prepareInfos(username, password, properties)
    // An explicit default catalog skips discovery. Otherwise Using closes the probe connection,
    // and a null catalog becomes the IllegalArgumentException failure.
    defaultCatalog
      .map(Success(_))
      .getOrElse(Using(DriverManager.getConnection(url, infos)) { conn =>
        JdbcConnectionProvider.logNewConnection(conn)
        Option(conn.getCatalog)
      }.flatMap(_.toTry(new IllegalArgumentException("Default catalog is not defined and cannot be discovered from connection"))))
      .map(catalog => new SingleJdbcConnectionProvider(url, infos, catalog))
      .onFailure(exception => logger.error("open_connection_failure", exception))
  }
}
