/*
 * Tests the PgSql factory on the PostgreSQL test database. It covers the declared form and
 * features, and rejection of a missing URL, a bad flag and a wrong password. It also covers an
 * inventory that skips system schemas and applies a filter file, extraction of tables and the view
 * with its SQL, and sampling that tolerates a missing table. The fingerprint calls and a table
 * whose names need quoting are tested too. The companion object opens connectors and builds the
 * Odd schema around the quoting test.
 */
package almero.connector.jdbc.pgsql

import java.nio.file.Files

import almero.connector.jdbc.FingerprintJdbcConnector
import almero.connector.jdbc.JdbcCommonMetadata.{sqlQueryDialectMd, sqlQueryMd, tableTypeMd}
import almero.connector.jdbc.TestDatabases._
import almero.connector.sample.SampleCellValue.{Empty, Value}
import almero.connector.sample.SampleFieldType._
import almero.connector.source._
import almero.connector.source.datatype._
import almero.connector.spi.{AnalyzeSamplingFromResultSet, DataSampleCollect, DatasetCollect}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.{Success, Using}

class PgSqlConnectorTest {
  import PgSqlConnectorTest._

  @Test def describeAndCreate(): Unit = {
    val configuration = factory.configuration
    assertEquals("PgSql", configuration.connectorId.name)
    // Keys are compared in order, so moving filter.file or any other key changes the result.
    assertEquals(Vector("connection.url", "connection.username", "connection.password", "filter.file", "lineage.view.enabled"),
                 configuration.dataStorageForm.sections.flatMap(_.properties).map(_.key.name))
    assertEquals(Set(classOf[DatasetCollect], classOf[DataSampleCollect], classOf[AnalyzeSamplingFromResultSet]), configuration.features)
    // The exact message is checked: the key, a colon, then the reason.
    assertEquals("connection.url: is mandatory", connect(factory, settings(postgresUrl) - "connection.url").failed.get.getMessage)
    assertTrue(connect(factory, settings(postgresUrl, "lineage.view.enabled" -> "maybe")).isFailure)
    // A wrong password must fail at connect, so connect opens the connection instead of waiting
    // for the first call.
    assertTrue(connect(factory, settings(postgresUrl, "connection.password" -> "wrong")).isFailure)
  }

  /** System schemas stay out whatever the filter lets through; close ends the connector's connection. */
  @Test def inventoryFilterAndClose(): Unit = {
    val all = open()
    assertTrue(Set("/shop/customer", "/shop/order_line", "/shop/customer_total").subsetOf(paths(all).toSet))
    assertFalse(paths(all).exists(p => p.startsWith("/pg_catalog/") || p.startsWith("/information_schema/")))
    all.close()
    assertTrue(all.inventory().isFailure)
    // The filter lets pg_catalog through, yet the inventory still excludes it, and table !=
    // "customer" drops one table. That leaves two shop paths, sorted before comparing.
    val filter = Files.writeString(Files.createTempFile("pgsql", ".filter"), """schema in ("shop", "pg_catalog") and table != "customer"""")
    Using.resource(open("filter.file" -> filter.toString))(c => assertEquals(Vector("/shop/customer_total", "/shop/order_line"), paths(c).sorted))
  }

  @Test def extractDatasets(): Unit = Using.resource(open()) { c =>
    val customer = dataset(c, path("/shop/customer"))
    // Native types are PostgreSQL's internal names, such as int4 rather than integer.
    assertEquals(Vector(("id", IntegerType, "int4", false), ("name", StringType, "varchar(40)", false), ("created", TimestampType, "timestamp", true)),
                 customer.fields.map(f => (f.name.value, f.dataType, f.nativeType, f.nullable)))
    assertEquals(Some("Full name"), customer.fields(1).description.map(_.value))
    assertEquals((Seq("id"), Some("Customers of the shop")), (customer.primaryKey, customer.description.map(_.value)))
    assertEquals(Some(SourceStringPropertyValue("table")), customer.properties.values.get(tableTypeMd.id))
    val line = dataset(c, path("/shop/order_line"))
    assertEquals(Seq("order_no", "line_no"), line.primaryKey)
    assertEquals(Seq(ForeignKey("/shop/customer", Seq("customer_id"), Seq("id"), Some("order_line_customer_id_fkey"))), line.foreignKeys)
    // a view: its SQL and dialect, no lineage process
    val items = c.extractItems(path("/shop/customer_total")).get.toVector
    val view = items.collectFirst { case d: SourceDataset => d }.get
    // extractItems on a view must yield exactly one item, the dataset itself.
    assertEquals(1, items.size)
    assertEquals(Some("Total per customer"), view.description.map(_.value))
    assertEquals(Some(SourceStringPropertyValue("view")), view.properties.values.get(tableTypeMd.id))
    assertTrue(view.properties.values.get(sqlQueryMd.id).exists(_.toString.contains("sum(l.amount) AS total")))
    assertEquals(Some(SourceTagsPropertyValue(Vector("postgres"))), view.properties.values.get(sqlQueryDialectMd.id))
    // Every property set on the view must be one of the technical metadata the factory declares.
    assertTrue(view.properties.values.keySet.subsetOf(factory.configuration.technicalMetadata.map(_.id).toSet))
    // A second connector with lineage off must leave the SQL property out of the same view.
    Using.resource(open("lineage.view.enabled" -> "false"))(off =>
      assertEquals(None, dataset(off, path("/shop/customer_total")).properties.values.get(sqlQueryMd.id)))
  }

  @Test def sampleAndMissingTable(): Unit = Using.resource(open()) { c =>
    val sample = c.collectDataSample(path("/shop/customer"), 2).get.get
    assertEquals(Seq(NUMBER, STRING, TIMESTAMP), sample.schema.map(_.fieldType))
    // id values come back as BigDecimal and text as String.
    assertEquals(Seq(Seq(Value(new java.math.BigDecimal(1)), Value("Ada")), Seq(Value(new java.math.BigDecimal(2)), Value("Bob"))),
                 sample.records.map(_.take(2)))
    // The created cell of the second row comes back as Empty rather than as a value.
    assertEquals(Empty, sample.records(1)(2))
    // "relation ... does not exist": no sample rather than a failure
    assertEquals(Success(None), c.collectDataSample(path("/shop/no_such_table"), 2))
  }

  @Test def fingerprint(): Unit = Using.resource(open()) { c =>
    val customer = path("/shop/customer")
    val accumulator = new CollectingAccumulator
    c.accumulateResultSet(customer, Seq("id", "name"), accumulator)
    assertEquals(Set(Vector("1", "Ada"), Vector("2", "Bob"), Vector("3", "Cy")), accumulator.rows.toSet)
    assertTrue(accumulator.ended)
    assertEquals(Map(IntegerType -> Seq(SourceItemName("id")), StringType -> Seq(SourceItemName("name"))),
                 c.resolveExistingFieldAndType(customer, Seq("id", "name", "missing")).get)
    assertEquals(Success(3L), c.estimateCount(customer))
    // a path that names no table: the failure reaches the host, and the sample is not ended
    val failed = new CollectingAccumulator
    assertThrows(classOf[IllegalArgumentException], () => c.accumulateResultSet(path("/pgsql/shop/customer"), Seq("id"), failed))
    // ended stays false because the error is thrown before any row reaches the accumulator.
    assertFalse(failed.ended)
  }

  /** Names that need quoting, an array column and a domain column. */
  @Test def quotedNamesArraysAndDomains(): Unit = withOddTable(Using.resource(open()) { c =>
    // Path segments are the exact mixed-case names, written without SQL quotes.
    val odd = path("/Odd/Mixed")
    // The last tuple element is the multivalued flag, true only for the array. The domain column
    // shows its domain and base type joined by an arrow and takes the base numeric's type.
    assertEquals(Vector(("Key", IntegerType, "int4", false), ("order", StringType, "text[]", true), ("a\"b", BigDecimalType, "money2 → numeric", false)),
                 dataset(c, odd).fields.map(f => (f.name.value, f.dataType, f.nativeType, f.multivalued)))
    // withOddTable inserts one row and analyzes the table, and the estimate must be 1.
    assertEquals(Success(1L), c.estimateCount(odd))
    val accumulator = new CollectingAccumulator
    c.accumulateResultSet(odd, Seq("Key", "order", "a\"b"), accumulator)
    // The array arrives in PostgreSQL's text form {x,y}, and the domain value 2.5 arrives at its
    // two-decimal scale as 2.50.
    assertEquals(Seq(Vector("1", "{x,y}", "2.50")), accumulator.rows.toSeq)
  })
}

object PgSqlConnectorTest {
  private val factory = new PgSqlConnectorFactory

  private def open(extra: (String, String)*): FingerprintJdbcConnector =
    // The cast gives tests the fingerprint calls; any other connector type throws
    // ClassCastException.
    connect(factory, settings(postgresUrl, extra*)).get.asInstanceOf[FingerprintJdbcConnector]

  private def path(escaped: String): ZeePath = zeePath(escaped)

  /**
   * Creates schema Odd with a numeric domain and a table whose names need quoting. Key is
   * mixed-case, order is a reserved word, and a"b holds a double quote, written a""b in SQL. Any
   * earlier schema is dropped first, body runs, and the schema is dropped again even if body
   * throws.
   */
  private def withOddTable[A](body: => A): A = {
    // Each batch of statements runs on its own connection, which Using closes.
    def run(sql: String) = Using.resource(postgres())(_.createStatement().execute(sql))
    run("""drop schema if exists "Odd" cascade; create schema "Odd"; create domain "Odd".money2 as numeric(10, 2);
          |create table "Odd"."Mixed" ("Key" int primary key, "order" text[], "a""b" "Odd".money2);
          |insert into "Odd"."Mixed" values (1, '{x,y}', 2.5); analyze "Odd"."Mixed"""".stripMargin)
    try body finally run("""drop schema "Odd" cascade""")
  }
}
