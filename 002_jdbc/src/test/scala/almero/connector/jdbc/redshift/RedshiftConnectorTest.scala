/*
 * Tests the Redshift factory on the PostgreSQL test database. It covers the form keys in their
 * declared order, the features, and rejection of a missing URL and a bad flag. It also covers an
 * inventory filtered by SQL criteria and then closed, extraction of table and view metadata with a
 * view sample, and the fingerprint calls. Connectors come from the private open helper with extra
 * settings.
 */
package almero.connector.jdbc.redshift

import java.nio.file.Files

import almero.connector.jdbc.FingerprintJdbcConnector
import almero.connector.jdbc.JdbcCommonMetadata.{sqlQueryDialectMd, sqlQueryMd, tableTypeMd}
import almero.connector.jdbc.TestDatabases._
import almero.connector.source._
import almero.connector.source.datatype._
import almero.connector.spi.{AnalyzeSamplingFromResultSet, DataSampleCollect, DatasetCollect}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.{Success, Using}

/** Redshift on PostgreSQL, with the stand-in view svv_tables (stubs/sql/redshift.postgresql.sql). */
class RedshiftConnectorTest {
  private val factory = new RedshiftConnectorFactory
  private def open(extra: (String, String)*) = connect(factory, settings(postgresUrl, extra*)).get.asInstanceOf[FingerprintJdbcConnector]
  private def path(escaped: String) = zeePath(escaped)

  @Test def describeAndCreate(): Unit = {
    val configuration = factory.configuration
    assertEquals("AWSRedshift", configuration.connectorId.name)
    // filter.file comes right after the URL here, and the assertion depends on that order.
    assertEquals(Vector("connection.url", "filter.file", "connection.username", "connection.password", "lineage.view.enabled"),
                 configuration.dataStorageForm.sections.flatMap(_.properties).map(_.key.name))
    assertEquals(Set(classOf[DatasetCollect], classOf[DataSampleCollect], classOf[AnalyzeSamplingFromResultSet]), configuration.features)
    assertEquals("connection.url: is mandatory", connect(factory, settings(postgresUrl) - "connection.url").failed.get.getMessage)
    // A lineage flag that is not a boolean must make connect fail.
    assertTrue(connect(factory, settings(postgresUrl, "lineage.view.enabled" -> "maybe")).isFailure)
  }

  /** The filter runs as SQL criteria (regex as `~`, glob as an escaped like), then system schemas are dropped. */
  @Test def inventoryFilterAndClose(): Unit = {
    val all = open()
    assertTrue(Set("/shop/customer", "/shop/order_line", "/shop/customer_total").subsetOf(paths(all).toSet))
    assertFalse(paths(all).exists(p => p.startsWith("/pg_catalog/") || p.startsWith("/information_schema/")))
    all.close()
    assertTrue(all.inventory().isFailure)
    // The regex lets information_schema through, but it is dropped afterwards. The glob *_* keeps
    // only names with an underscore, so customer goes while customer_total and order_line stay.
    val filter = Files.writeString(Files.createTempFile("redshift", ".filter"), """schema regex "shop|information_schema" and table matches "*_*"""")
    Using.resource(open("filter.file" -> filter.toString))(c => assertEquals(Vector("/shop/customer_total", "/shop/order_line"), paths(c).sorted))
  }

  @Test def extractAndSample(): Unit = Using.resource(open()) { c =>
    val line = dataset(c, path("/shop/order_line"))
    // Only amount is nullable, and the native type names are not checked here.
    assertEquals(Vector(("order_no", IntegerType, false), ("line_no", IntegerType, false), ("customer_id", IntegerType, false), ("amount", BigDecimalType, true)),
                 line.fields.map(f => (f.name.value, f.dataType, f.nullable)))
    assertEquals(Seq("order_no", "line_no"), line.primaryKey)
    assertEquals(Seq(ForeignKey("/shop/customer", Seq("customer_id"), Seq("id"), Some("order_line_customer_id_fkey"))), line.foreignKeys)
    val view = dataset(c, path("/shop/customer_total"))
    assertEquals(Some("Total per customer"), view.description.map(_.value))
    assertEquals(Some(SourceStringPropertyValue("view")), view.properties.values.get(tableTypeMd.id))
    assertTrue(view.properties.values.get(sqlQueryMd.id).exists(_.toString.contains("sum(l.amount) AS total")))
    assertEquals(Some(SourceTagsPropertyValue(Vector("redshift"))), view.properties.values.get(sqlQueryDialectMd.id))
    // Every property on the view must be one the factory declares as technical metadata.
    assertTrue(view.properties.values.keySet.subsetOf(factory.configuration.technicalMetadata.map(_.id).toSet))
    // The view is sampled with the same call as a table; 2 rows come back against a limit of 5.
    assertEquals(2, c.collectDataSample(path("/shop/customer_total"), 5).get.get.records.size)
  }

  @Test def fingerprint(): Unit = Using.resource(open()) { c =>
    val customer = path("/shop/customer")
    val accumulator = new CollectingAccumulator
    c.accumulateResultSet(customer, Seq("id", "name"), accumulator)
    assertEquals(Set(Vector("1", "Ada"), Vector("2", "Bob"), Vector("3", "Cy")), accumulator.rows.toSet)
    assertTrue(accumulator.ended)
    // Only the requested fields appear, id and created, grouped under their mapped types.
    assertEquals(Map(IntegerType -> Seq(SourceItemName("id")), TimestampType -> Seq(SourceItemName("created"))),
                 c.resolveExistingFieldAndType(customer, Seq("id", "created")).get)
    // The estimate of 3 matches the three rows accumulated above.
    assertEquals(Success(3L), c.estimateCount(customer))
  }
}
