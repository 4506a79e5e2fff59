package almero.connector.jdbc

import almero.connector.jdbc.generic.GenericJdbcConnectorFactory
import almero.connector.source.ZeePath
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.sql.DriverManager
import scala.util.Using

/** The branches of JdbcConnector every connector shares, through the generic connector on H2. */
class JdbcConnectorTest {
  @Test def tablesWithoutColumnsMissingTablesAndBadPaths(): Unit = {
    val url = "jdbc:h2:mem:shared;DB_CLOSE_DELAY=-1"
    Using.resource(DriverManager.getConnection(url))(_.createStatement().execute(
      """create schema if not exists s; create table if not exists s.no_columns()"""))
    val connector = TestDatabases.connect(new GenericJdbcConnectorFactory, Map("connection.url" -> url)).get.asInstanceOf[JdbcConnector]
    def path(parts: String*) = ZeePath.from(parts).get
    assertEquals(Seq.empty, connector.extractItems(path("S", "NO_COLUMNS")).get.toSeq)
    assertEquals(Seq.empty, connector.extractItems(path("S", "MISSING")).get.toSeq)
    assertTrue(connector.extractItems(path("C", "S", "T")).isFailure)
    assertTrue(connector.collectDataSample(path("S", "MISSING"), 5).isFailure)
    assertTrue(connector.collectDataSample(path("T"), 5).isFailure)
    connector.close()
  }
}
