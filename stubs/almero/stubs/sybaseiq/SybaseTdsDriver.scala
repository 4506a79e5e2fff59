// Stands in for the Sybase IQ JDBC driver (no registry serves it): takes the URLs SybaseIQConnectorFactory builds,
// jdbc:sybase:Tds:<host>:<port>[?ServiceName=<db>], and hands each connection on to MariaDB as
// jdbc:mariadb://<host>:<port>/<db>, where stubs/sql/sybaseiq.mariadb.sql puts IQ's catalog (sysusers, sysobjects,
// sysremark). It adds ANSI_QUOTES to the session's sql_mode, since the data sampler quotes names with double quotes as
// IQ reads them. Registered in stubs/resources/META-INF/services/java.sql.Driver.
package almero.stubs.sybaseiq

import java.sql.{Connection, Driver, DriverManager, DriverPropertyInfo, SQLException, SQLFeatureNotSupportedException}
import java.util.Properties
import java.util.logging.Logger

import scala.annotation.static
import scala.util.Using

class SybaseTdsDriver extends Driver {
  def acceptsURL(url: String): Boolean = url != null && SybaseTdsDriver.url.matches(url)

  /** None of ours (null) lets DriverManager try its other drivers. */
  def connect(url: String, info: Properties): Connection = url match {
    case SybaseTdsDriver.url(host, port, database) =>
      val connection = DriverManager.getConnection(s"jdbc:mariadb://$host:$port/${Option(database).getOrElse("")}", info)
      try Using.resource(connection.createStatement())(_.execute("set session sql_mode = concat(@@sql_mode, ',ANSI_QUOTES')"))
      catch { case e: SQLException => connection.close(); throw e }
      connection
    case _ => null
  }

  def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = Array.empty
  def getMajorVersion: Int = 1
  def getMinorVersion: Int = 0
  def jdbcCompliant: Boolean = false
  def getParentLogger: Logger = throw new SQLFeatureNotSupportedException("no parent logger")
}

object SybaseTdsDriver {
  /** As JDBC drivers do, it registers itself when its class is loaded (DriverManager's service loader loads it). */
  @static private val registered: Unit = DriverManager.registerDriver(new SybaseTdsDriver)

  private val url = """jdbc:sybase:Tds:([^:/?]+):(\d+)(?:\?ServiceName=([^&]*))?""".r
}
