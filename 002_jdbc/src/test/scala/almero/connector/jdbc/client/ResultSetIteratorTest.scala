/*
 * Checks that flatIterator drops each row mapped to None, including the final row, and yields an
 * empty iterator when every row maps to None. The query sets no parameters, and order by n fixes
 * the row order the assertion relies on.
 */
package almero.connector.jdbc.client

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.sql.DriverManager
import scala.util.Using

class ResultSetIteratorTest extends JdbcClient {
  @Test def flatIteratorSkipsRowsMappedToNoneUpToTheLastRow(): Unit =
    Using.resource(DriverManager.getConnection("jdbc:h2:mem:d4")) { conn =>
      val query = conn.prepareQuery("select x from (values (1, 'a'), (2, null), (3, 'b'), (4, null)) t(n, x) order by n")(_ => ())
      assertEquals(Vector("a", "b"), query.flatIterator(rs => Option(rs.getString("x"))).get.toVector)
      assertFalse(query.flatIterator(_ => None).get.hasNext)
    }
}
