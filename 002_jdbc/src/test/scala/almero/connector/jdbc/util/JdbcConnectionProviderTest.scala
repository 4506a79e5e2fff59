/*
 * Tests the three ways JdbcConnectionProvider hands out connections, on in-memory H2 databases and
 * the shared MariaDB test server. The dummy provider outlives the close of a connection it gave
 * out, the single provider keeps one connection and swaps it when another catalog is asked for,
 * and the multiple provider looks up a provider by account name. After its own close, each
 * provider fails to give a connection.
 */
package almero.connector.jdbc.util

import almero.connector.jdbc.TestDatabases
import org.h2.jdbc.JdbcConnection
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.sql.{Connection, SQLException}
import scala.util.Try

class JdbcConnectionProviderTest {
  /**
   * Unwraps the provider's proxy to the H2 connection beneath, so that identity can be compared
   * across calls.
   */
  private def wrapped(c: Connection): Connection = c.unwrap(classOf[JdbcConnection])

  @Test def dummySharesOneConnectionThatOnlyTheProviderCloses(): Unit = {
    val provider = JdbcConnectionProvider.dummy("jdbc:h2:mem:c6dummy", None, None, driverClassName = Seq("no.such.Driver")).get
    val first = provider.connection("ANY").get
    first.createStatement().execute("create table t(x int)")
    first.close()
    assertThrows(classOf[SQLException], () => first.createStatement())
    // The in-memory database lives as long as its connection, so the table is still there.
    assertTrue(provider.withDefault(c => Try(c.createStatement().execute("select * from t"))).get)
    provider.close()
    assertTrue(first.isClosed && provider.defaultConnection().isFailure)
  }

  @Test def singleReusesTheConnectionOfTheSameCatalogAndReopensForAnother(): Unit = {
    val provider = JdbcConnectionProvider.single("jdbc:h2:mem:c6single", None, None).get
    val proxy = provider.defaultConnection().get
    val first = wrapped(proxy)
    proxy.close()
    // H2 reports the catalog of c6single as C6SINGLE; asking for it returns the same underlying
    // connection, even after the proxy was closed.
    assertSame(first, wrapped(provider.connection("C6SINGLE").get))
    // A different catalog opens a new connection and closes the one held before.
    val other = wrapped(provider.connection("OTHER").get)
    assertTrue(first.isClosed)
    assertNotSame(first, other)
    provider.close()
    assertTrue(other.isClosed && provider.connection("C6SINGLE").isFailure)
  }

  @Test def singleFailsWithoutACatalog(): Unit = {
    // Without its database name the URL names no catalog, which single rejects.
    val noDatabase = TestDatabases.mariadbUrl.stripSuffix(TestDatabases.database)
    val created = JdbcConnectionProvider.single(noDatabase, Some(TestDatabases.user), Some(TestDatabases.password))
    assertInstanceOf(classOf[IllegalArgumentException], created.failed.get)
  }

  @Test def multipleHasOneProviderPerAccount(): Unit = {
    def account(name: String, url: Option[String]) = ConnectionDescription(name, url, None)
    val provider = JdbcConnectionProvider.multiple(Seq(account("a", Some("jdbc:h2:mem:c6a")), account("b", Some("jdbc:h2:mem:c6b")))).get
    assertEquals("C6B", provider.withAccount(Some("b")).flatMap(_.default(_.getCatalog)).get)
    // Both an unknown name and no account at all fail.
    assertTrue(provider.withAccount(Some("c")).isFailure && provider.withAccount(None).isFailure)
    provider.close()
    assertTrue(provider.defaultConnection().isFailure)
    // One account without a URL makes the whole provider fail.
    assertTrue(JdbcConnectionProvider.multiple(Seq(account("a", None))).isFailure)
  }
}
