/*
 * Tests the oracle factory on PostgreSQL, with the search path set to the SYS schema. It checks
 * the form keys and that the live crawler leaves out system schemas and indexes. It also checks
 * Oracle native type names, keys, descriptions, view SQL with its dialect, sampling and the
 * fingerprint calls. It then rejects bad settings, switches the table set and lineage, confirms
 * that cache.enabled installs the batch crawler, and maps a range of column types.
 */
package almero.connector.jdbc.oracle

import almero.connector.jdbc.JdbcCommonMetadata.{sqlQueryDialectMd, sqlQueryMd, tableTypeMd}
import almero.connector.jdbc.TestDatabases._
import almero.connector.jdbc.{FingerprintJdbcConnector, JdbcCachedMetadataLoader}
import almero.connector.source._
import almero.connector.source.datatype._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Using

/** The oracle connector on PostgreSQL, whose dictionary views stand in stubs/sql/oracle.postgresql.sql (schema "SYS"). */
class OracleConnectorTest {
  private val factory = new OracleConnectorFactory
  /**
   * The double quotes keep the upper-case name SYS, which PostgreSQL would otherwise fold to sys.
   */
  private val url     = postgresUrl + "?currentSchema=\"SYS\""
  private def path(p: String) = zeePath(p)
  private def fingerprint(extra: (String, String)*) = connect(factory, settings(url, extra*)).get.asInstanceOf[FingerprintJdbcConnector]

  @Test def jobsOnTheLiveCrawler(): Unit = {
    val keys = factory.configuration.dataStorageForm.sections.flatMap(_.properties).map(_.key.name)
    // keys.toString is the failure message, so a missing key shows the full list.
    assertTrue(Seq("connection.url", "oracle.tableset", "lineage.view.enabled", "cache.enabled").forall(keys.contains), keys.toString)
    val connector = fingerprint()
    try {
      // Tables and views only (no index), and nothing of the system schemas such as SYS.
      val inventory = paths(connector)
      assertTrue(Seq("/shop/customer", "/shop/order_line", "/shop/customer_total").forall(inventory.contains), inventory.toString)
      // PostgreSQL names primary-key indexes with a _pkey suffix, so the absence of such paths
      // shows indexes are not inventoried.
      assertFalse(inventory.exists(p => p.startsWith("/SYS/") || p.endsWith("_pkey")), inventory.toString)

      val customer = dataset(connector, path("/shop/customer"))
      // id is an integer column yet appears as NUMBER and maps to BigDecimalType, because types
      // are mapped from the Oracle names the crawler reads.
      assertEquals(Seq(("id", "NUMBER", BigDecimalType, false), ("name", "VARCHAR2(40 CHAR)", StringType, false),
                       ("created", "TIMESTAMP(6)", TimestampType, true)),
                   customer.fields.map(f => (f.name.value, f.nativeType, f.dataType, f.nullable)))
      assertEquals(Seq(None, Some("Full name"), None), customer.fields.map(_.description.map(_.value)))
      assertEquals((Some("Customers of the shop"), Seq("id")), (customer.description.map(_.value), customer.primaryKey))
      // Table types come back in lower case here, "table" and "view".
      assertEquals(Some(SourceStringPropertyValue("table")), customer.properties.values.get(tableTypeMd.id))
      val orderLine = dataset(connector, path("/shop/order_line"))
      assertEquals(Seq("order_no", "line_no"), orderLine.primaryKey)
      assertEquals(Seq(ForeignKey("/shop/customer", Seq("customer_id"), Seq("id"), Some("order_line_customer_id_fkey"))), orderLine.foreignKeys)
      assertEquals("NUMBER(10, 2)", orderLine.fields.last.nativeType)
      val view = dataset(connector, path("/shop/customer_total"))
      assertEquals(Some(SourceStringPropertyValue("view")), view.properties.values.get(tableTypeMd.id))
      assertTrue(view.properties.values.get(sqlQueryMd.id).exists(_.toString.contains("sum(l.amount)")), view.properties.toString)
      assertEquals(Some(SourceTagsPropertyValue(Vector("oracle"))), view.properties.values.get(sqlQueryDialectMd.id))

      val sample = connector.collectDataSample(path("/shop/customer"), 2).get.get
      assertEquals((Seq("id", "name", "created"), 2), (sample.schema.map(_.name), sample.records.size))
      val rows = new CollectingAccumulator
      connector.accumulateResultSet(path("/shop/customer"), Seq("id", "name"), rows)
      // Rows are sorted by their first value so the comparison does not depend on fetch order. The
      // pair also requires ended to be true.
      assertEquals((Seq(Vector("1", "Ada"), Vector("2", "Bob"), Vector("3", "Cy")), true), (rows.rows.sortBy(_.head), rows.ended))
      assertEquals(Map(BigDecimalType -> Seq(SourceItemName("id")), TimestampType -> Seq(SourceItemName("created"))),
                   connector.resolveExistingFieldAndType(path("/shop/customer"), Seq("id", "created")).get)
      assertEquals(3L, connector.estimateCount(path("/shop/customer")).get)
    } finally connector.close()
    // close runs in the finally even when an assertion fails, and inventory afterwards must fail.
    assertTrue(connector.inventory().isFailure)
  }

  @Test def badSettingsFail(): Unit = {
    // A table set of SCOTT and a non-boolean lineage flag must each make connect fail. The key is
    // the assertion message.
    for ((key, value) <- Seq("oracle.tableset" -> "SCOTT", "lineage.view.enabled" -> "maybe"))
      assertTrue(connect(factory, settings(url, key -> value)).isFailure, key)
    // The message is the key, a colon, then the reason.
    assertEquals("connection.url: is mandatory", connect(factory, settings(url) - "connection.url").failed.get.getMessage)
  }

  @Test def allTablesetViewLineageOffAndCache(): Unit = {
    // With the all table set the view is still found, and lineage off removes its SQL but keeps
    // its description.
    val connector = fingerprint("oracle.tableset" -> "all", "lineage.view.enabled" -> "false")
    try {
      val view = dataset(connector, path("/shop/customer_total"))
      assertEquals(Some("Total per customer"), view.description.map(_.value))
      assertFalse(view.properties.values.contains(sqlQueryMd.id))
    } finally connector.close()
    val cached = fingerprint("cache.enabled" -> "true")
    // The loader must be a JdbcCachedMetadataLoader whose crawler is an OracleBatchCrawler. Any
    // other loader type falls to the false case.
    try assertTrue(cached.metadataLoader match { case l: JdbcCachedMetadataLoader => l.crawler.isInstanceOf[OracleBatchCrawler]; case _ => false })
    finally cached.close()
  }

  /** Oracle's type names, as the dictionary gives them, through OracleMapper on the crawler's fields. */
  @Test def typeMapper(): Unit = Using.resource(postgres()) { pg =>
    // The schema is recreated so each PostgreSQL type appears once. For example, real must map to
    // BINARY_FLOAT, bytea to BLOB, and boolean to UnknownType.
    val ddl = pg.createStatement()
    ddl.execute("drop schema if exists oracle_types cascade; create schema oracle_types; create table oracle_types.t " +
      "(c char(3), b bytea, d date, tz timestamptz, i interval, f real, n numeric, flag boolean)")
    val connector = fingerprint()
    try assertEquals(
      Seq("CHAR(3 CHAR)" -> StringType, "BLOB" -> BinaryType, "DATE" -> DateType, "TIMESTAMP(6) WITH TIME ZONE" -> TimestampType,
          "INTERVAL" -> TimestampType, "BINARY_FLOAT" -> FloatType, "NUMBER" -> BigDecimalType, "BOOLEAN" -> UnknownType),
      dataset(connector, path("/oracle_types/t")).fields.map(f => f.nativeType -> f.dataType))
    finally { connector.close(); ddl.execute("drop schema oracle_types cascade") }
  }
}
