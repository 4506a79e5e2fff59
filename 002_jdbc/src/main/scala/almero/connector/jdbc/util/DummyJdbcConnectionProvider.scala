package almero.connector.jdbc.util
import org.slf4j.LoggerFactory
import almero.connector.libs.scala.Extensions._

import java.sql.{Connection, DriverManager}
import java.util.Properties
import scala.util.{Failure, Success, Try}

/**
 * Holds a single connection, and every request is served from it.
 */
class DummyJdbcConnectionProvider(
    private val connection: Connection
) extends JdbcConnectionProvider() {
  override def defaultConnection(): Try[Connection] =
    // A closed connection is never reopened, so calls after close() fail.
    if (connection.isClosed) {
      Failure(new IllegalStateException("Connection already closed"))
    } else {
      // Each call wraps the same underlying connection in a new ProxyConnection.
      Success(ProxyConnection(connection))
    }

  /**
   * The catalog is ignored, so every catalog shares the one connection.
   */
  override def connection(catalog: String): Try[Connection] = defaultConnection()

  override def close(): Unit = connection.close()
}

object DummyJdbcConnectionProvider {

  private val logger = LoggerFactory.getLogger(classOf[DummyJdbcConnectionProvider])

  /** Create an instance of [[JdbcConnectionProvider]] configured with the given parameters.
    *
    * @param url
    *   a JDBC database url of the form jdbc:subprotocol:subname
    * @param username
    *   the database user on whose behalf the connection is being made
    * @param password
    *   the user's password
    * @param properties
    *   a list of arbitrary string tag/value pairs as connection arguments; normally at least a "user" and "password"
    *   property should be included
    * @param driverClassName
    *   names of the JDBC driver class to load before using the factory
    * @return
    *   a [[Success]] with the connection provider if the connection was successfully established; a
    *   [[Failure]] otherwise
    */
  def create(
      url: String,
      username: Option[String],
      password: Option[String],
      properties: Option[Properties] = None,
      driverClassName: Seq[String] = Vector.empty
  ): Try[DummyJdbcConnectionProvider] = {
    // Driver classes are loaded first so DriverManager can find a driver for the url.
    JdbcConnectionProvider.loadDriverClasses(driverClassName)

    val infos = JdbcConnectionProvider.prepareInfos(username, password, properties)

    // The new connection is logged only on success; on failure the error is logged and the Failure
    // is returned.
    Try(DriverManager.getConnection(url, infos))
      .onSuccess(JdbcConnectionProvider.logNewConnection(_))
      .map(new DummyJdbcConnectionProvider(_))
      .onFailure(logger.error("open_connection_failure", _))

  }
}
