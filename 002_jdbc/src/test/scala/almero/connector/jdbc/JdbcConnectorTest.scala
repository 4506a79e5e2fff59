/*
 * Runs item extraction and sampling through the generic connector against an in-memory H2
 * database, then checks how an anonymous SQLAnsiAdaptor maps type names. Tables that are empty or
 * absent yield no items. Malformed paths fail, and so does sampling an absent table. The adaptor's
 * query members are left as ???, which throws when called, so the assertion also shows that
 * getDataType uses none of them.
 */
package almero.connector.jdbc

import almero.connector.jdbc.generic.GenericJdbcConnectorFactory
import almero.connector.source.ZeePath
import almero.connector.source.datatype.{BigDecimalType, BinaryType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.sql.{DriverManager, ResultSet}
import scala.util.Using

/** The branches of JdbcConnector every connector shares, through the generic connector on H2. */
class JdbcConnectorTest {
  @Test def tablesWithoutColumnsMissingTablesAndBadPaths(): Unit = {
    // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after the setup connection
    // closes, so the connector's own connection still sees schema S.
    val url = "jdbc:h2:mem:shared;DB_CLOSE_DELAY=-1"
    // The "if not exists" clauses let the setup run again without failing, because the named
    // database lasts as long as the JVM.
    Using.resource(DriverManager.getConnection(url))(_.createStatement().execute(
      """create schema if not exists s; create table if not exists s.no_columns()"""))
    val connector = TestDatabases.connect(new GenericJdbcConnectorFactory, Map("connection.url" -> url)).get.asInstanceOf[JdbcConnector]
    def path(parts: String*) = ZeePath.from(parts).get
    // H2 stores unquoted names upper-case, so the paths use S and NO_COLUMNS. A table with no
    // columns gives the same empty result as the missing table on the next line.
    assertEquals(Seq.empty, connector.extractItems(path("S", "NO_COLUMNS")).get.toSeq)
    assertEquals(Seq.empty, connector.extractItems(path("S", "MISSING")).get.toSeq)
    // A three-part path gives a Failure rather than an empty result.
    assertTrue(connector.extractItems(path("C", "S", "T")).isFailure)
    // Sampling reports an absent table as a Failure, unlike extractItems, and it does the same for
    // a one-part path.
    assertTrue(connector.collectDataSample(path("S", "MISSING"), 5).isFailure)
    assertTrue(connector.collectDataSample(path("T"), 5).isFailure)
    connector.close()
  }

  /** SQLAnsiAdaptor's type families: a sized decimal is a big decimal, an unknown name binary. */
  @Test def ansiTypeNames(): Unit = {
    val adaptor = new SQLAnsiAdaptor {
      def listDatasetQueryFromSchema(schema: String): String = ???
      def ParseDatasetQueryResponse: ResultSet => List[String] = ???
      val ListSchemaQuery: String = ""
      def ParseSchemaQueryResponse: ResultSet => List[String] = ???
    }
    // Case and parameters do not matter: "decimal(10, 2)" and "NUMERIC(5)" both map to
    // BigDecimalType, and "JSON" maps to BinaryType.
    assertEquals(Seq(BigDecimalType, BigDecimalType, BinaryType), Seq("decimal(10, 2)", "NUMERIC(5)", "JSON").map(adaptor.getDataType))
  }
}
