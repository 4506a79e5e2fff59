// Stands in for the DB2 JDBC drivers (no DB2 server can run here). It accepts URLs of the form
// jdbc:db2stub:<product version>:<H2 URL>, e.g. jdbc:db2stub:SQL11058:jdbc:h2:mem:db2;MODE=DB2;INIT=RUNSCRIPT FROM 'stubs/sql/db2.h2.sql',
// hands the connection on to H2 (whose catalog views stubs/sql/db2.h2.sql stands in for the DB2 catalogs), and reports the
// given DB2 product version (SQL… for LUW, DSN… for z/OS, QSQ… for IBM i) from DatabaseMetaData.getDatabaseProductVersion.
// Registered in stubs/resources/META-INF/services/java.sql.Driver.
package almero.stubs.db2

import java.lang.reflect.{InvocationTargetException, Proxy}
import java.sql.{Connection, DatabaseMetaData, Driver, DriverManager, DriverPropertyInfo, SQLFeatureNotSupportedException}
import java.util.Properties
import java.util.logging.Logger

import scala.annotation.static

class Db2StubDriver extends Driver {
  import Db2StubDriver._

  def acceptsURL(url: String): Boolean = url != null && url.startsWith(prefix)

  /** None of ours (null) lets DriverManager try its other drivers. */
  def connect(url: String, info: Properties): Connection =
    if (!acceptsURL(url)) null
    else {
      val (version, h2Url) = url.stripPrefix(prefix).span(_ != ':')
      val connection = DriverManager.getConnection(h2Url.drop(1), info)
      forward(classOf[Connection], connection) {
        case "getMetaData" => forward(classOf[DatabaseMetaData], connection.getMetaData) { case "getDatabaseProductVersion" => version }
      }
    }

  def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = Array.empty
  def getMajorVersion: Int = 1
  def getMinorVersion: Int = 0
  def jdbcCompliant: Boolean = false
  def getParentLogger: Logger = throw new SQLFeatureNotSupportedException()
}

object Db2StubDriver {
  /** As JDBC drivers do, it registers itself when its class is loaded (DriverManager's service loader loads it). */
  @static private val registered: Unit = DriverManager.registerDriver(new Db2StubDriver)

  val prefix = "jdbc:db2stub:"

  /** `target` seen through `iface`, answering the methods named in `answers` itself and handing every other call on. */
  private def forward[T](iface: Class[T], target: T)(answers: PartialFunction[String, AnyRef]): T =
    iface.cast(Proxy.newProxyInstance(iface.getClassLoader, Array(iface), (_, method, args) =>
      answers.applyOrElse(method.getName, _ =>
        try method.invoke(target, Option(args).getOrElse(Array.empty[AnyRef])*)
        catch { case e: InvocationTargetException => throw e.getCause })))
}
