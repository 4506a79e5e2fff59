/*
 * Checks how TableRef.fromZeePath reads a path for each connector mode: four parts give account,
 * catalog, schema and table in multi-account mode, three give catalog, schema and table in
 * multi-catalog mode, and two give schema and table in mono-catalog mode. Any other depth fails.
 * queryName quotes with the given rule or the default.
 */
package almero.connector.jdbc

import almero.connector.jdbc.util.ConnectorMode
import almero.connector.jdbc.util.ConnectorMode.{MonoCatalog, MultiAccount, MultiCatalog}
import almero.connector.source.ZeePath
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TableRefTest {
  private def ref(mode: ConnectorMode, parts: String*) = TableRef.fromZeePath(ZeePath.from(parts).get, mode)

  @Test def pathsGiveTableReferencesPerModeAndOthersFail(): Unit = {
    assertEquals(TableRef(Some("acc"), Some("cat"), "s", "t"), ref(MultiAccount, "acc", "cat", "s", "t").get)
    assertEquals(TableRef(None, Some("cat"), "s", "t"), ref(MultiCatalog, "cat", "s", "t").get)
    assertEquals(TableRef(None, None, "s", "t"), ref(MonoCatalog, "s", "t").get)
    // Each mode accepts only its own depth, so one part too many or too few fails.
    assertTrue(ref(MonoCatalog, "cat", "s", "t").isFailure && ref(MultiCatalog, "s", "t").isFailure && ref(MonoCatalog, "t").isFailure)
  }

  @Test def queryNameQuotesOnce(): Unit = {
    // QuoteRule("[]") takes its opening and closing characters from the two-character string.
    assertEquals("[s].[t]", TableRef(None, None, "s", "t").queryName(QuoteRule("[]")))
    // The default rule uses double quotes. A part that is already quoted is left as is, and
    // account and catalog do not appear in the name.
    assertEquals("\"s\".\"t\"", TableRef(Some("acc"), Some("cat"), "\"s\"", "t").queryName)
  }
}
