/*
 * Checks that a filter keeps the same tables whether it is applied in memory with tableRefFilter
 * or rendered as SQL criteria and run on PostgreSQL over a VALUES list of the same names. fromFile
 * writes filter text to a temp file and loads it through fromConfig. Further tests cover
 * catalog-level filtering in multi-catalog mode, the deprecated include and exclude settings, and
 * parse failures.
 */
package almero.connector.jdbc

import almero.connector.filter.{Filter, FilterConfiguration}
import almero.connector.jdbc.JdbcFilters._
import almero.connector.jdbc.JdbcCommonConfiguration.{InventoryExcludes, InventoryIncludes}
import almero.connector.jdbc.util.ConnectorMode.{MonoCatalog, MultiCatalog}
import almero.connector.jdbc.util.{DatasetFilter, NameFilter}
import almero.connector.source.{PropertyValues, SourceStringPropertyValue}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.nio.file.Files
import scala.util.Using

class JdbcFiltersTest {
  private val names = Vector("shop.customer", "shop.tmp_a", "shop.tmpxa", "other.sale50%off", "other.sale50xoff",
    "other.log!1", "other.logx1", "other.q*", "other.qq", "other.a_x", "other.aax", "s1.ab3", "s1.ab", "s3.ab3", "s1.xtmp1", "s_.t")
  /**
   * Points the schema and table keys at the columns s and t of the VALUES table that inSql builds.
   */
  private val columns = Map(schemaKey -> "s", tableKey -> "t")

  private def fromFile(text: String, mode: util.ConnectorMode = MonoCatalog) = {
    val file = Files.writeString(Files.createTempFile("filter", ".txt"), text)
    fromConfig(PropertyValues(FilterConfiguration.filterConf.id -> SourceStringPropertyValue(file.toString)), mode)
  }

  private def inMemory(filter: Filter) =
    // Each name must hold exactly one dot; otherwise the Array(s, t) pattern throws a MatchError.
    names.filter { n => val Array(s, t) = n.split('.'); tableRefFilter(filter, TableRef(None, None, s, t)) }

  /** Runs the criteria on PostgreSQL over the names, bound as parameters ahead of the criteria's own. */
  private def inSql(filter: Filter, config: JdbcCriteriaConfig) = Using.resource(TestDatabases.postgres()) { conn =>
    // The criteria SQL follows the derived table directly, so it carries its own where keyword.
    val criteria = JdbcFilters.criteria(filter, config, Some("where"))
    val values = names.map(_ => "(?, ?)").mkString(", ")
    Using.resource(conn.prepareStatement(s"select s || '.' || t from (values $values) v(s, t) ${criteria.sql}")) { stmt =>
      // Each name binds two parameters, schema then table, at 1-based positions 1 to 2n.
      names.flatMap(_.split('.')).zipWithIndex.foreach((v, i) => stmt.setString(i + 1, v))
      // The criteria's values start after the names' values. With the 16 names, that is 32
      // parameters, so the criteria start at 33.
      JdbcFilters.setCriteriaValues(stmt, criteria, names.size * 2 + 1)
      client.JdbcClient.RichPreparedStatement(stmt).executeQueryAndParse(_.getString(1)).toSet
    }
  }

  @Test def filterFileMatchesTheSameTablesInMemoryAndInSql(): Unit = {
    // "and" binds tighter than "or". shop.tmp_a is dropped while shop.tmpxa stays, so "_" is
    // literal in starts. s1.ab3 passes the regex clause, but s3.ab3 fails schema in and s1.ab
    // fails the regex.
    val filter = fromFile(
      """# inventory
        |schema = "shop" and not table starts "tmp_" or table contains "50%" or table matches "log!*"
        |or table matches "q\\*" or table ends "_x"
        |or schema in ("s1", "s2") and table regex "[a-c]+[0-9]" and schema != "s2"
        |""".stripMargin).get
    val expected = Vector("shop.customer", "shop.tmpxa", "other.sale50%off", "other.log!1", "other.q*", "other.a_x", "s1.ab3")
    assertEquals(expected, inMemory(filter))
    // The anchored renderer turns a regex into PostgreSQL's ~ with the pattern wrapped in
    // ^(?:...)$, so SQL matches whole names. $$ yields a single $ inside the interpolator.
    val anchored = JdbcCriteriaConfig(columns, regex = (c, k, p) => JdbcCriteria(s"${c(k)} ~ ?", Vector(s"^(?:${p.pattern})$$")))
    assertEquals(expected.toSet, inSql(filter, anchored))
  }

  @Test def negatedRegexWithoutARendererKeepsWhatTheInMemoryFilterAccepts(): Unit = {
    val filter = parser(MonoCatalog).parse("""not table regex "tmp.*" and schema != "other"""").get
    // Only inclusion is asserted: without a regex renderer, the SQL may return more rows than the
    // in-memory filter, but never fewer.
    assertTrue(inMemory(filter).toSet.subsetOf(inSql(filter, JdbcCriteriaConfig(columns))))
  }

  @Test def multiCatalogFilterSelectsCatalogsThenTables(): Unit = {
    val filter = fromFile("""catalog = "sales" and schema = "shop"""", MultiCatalog).get
    // partial(catalogKey) keeps only the catalog part of the filter, which lets sales through and
    // stops hr.
    assertEquals(Seq("sales"), Seq("sales", "hr").filter(catalogFilter(filter.partial(catalogKey))))
    // withCatalog binds the filter to one catalog. For sales, the schema clause still applies and
    // picks the shop tables. For hr, nothing matches.
    assertEquals(Set("shop.customer", "shop.tmp_a", "shop.tmpxa"), inSql(withCatalog(filter, "sales"), JdbcCriteriaConfig(columns)))
    assertEquals(Set.empty, inSql(withCatalog(filter, "hr"), JdbcCriteriaConfig(columns)))
  }

  @Test def deprecatedIncludesAndExcludesAreSqlPatternsOnTheSchema(): Unit = {
    // The include setting holds two entries, the exact name shop and the pattern s%; the exclude
    // pattern s_ then removes two-character schemas. Traced: s1 and s3 match s% but also s_, and
    // s_ matches s_, so only shop remains.
    val config = PropertyValues(InventoryIncludes.id -> SourceStringPropertyValue("shop like:s%"),
      InventoryExcludes.id -> SourceStringPropertyValue("like:s_"))
    val filter = from(schemaKey, NameFilter.loadFromConfig(config, InventoryIncludes, Vector()), NameFilter.loadFromConfig(config, InventoryExcludes, Vector()))
    val expected = Vector("shop.customer", "shop.tmp_a", "shop.tmpxa")
    assertEquals(expected, inMemory(filter))
    assertEquals(expected.toSet, inSql(filter, JdbcCriteriaConfig(columns)))
    // the SQL of the same settings: included and not excluded
    val sql = DatasetFilter.of("s", NameFilter.loadFromConfig(config, InventoryIncludes, Vector()), NameFilter.loadFromConfig(config, InventoryExcludes, Vector()))
    // Each include becomes an or-ed term, and the excludes are and-ed in under NOT.
    assertEquals("((s = ?) or (s like ?)) and (NOT((s like ?)))", sql.get.sqlFragment)
  }

  @Test def badFilterFileFails(): Unit =
    // The first text lacks a value after =, and the second names a catalog, which mono-catalog
    // mode rejects.
    for (text <- Seq("""table = """, """catalog = "sales""""))
      assertTrue(fromFile(text).isFailure, text)
}
