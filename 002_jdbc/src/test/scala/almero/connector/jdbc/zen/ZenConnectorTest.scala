/*
 * Checks the Zen connector factory against a PostgreSQL test database, reading only JDBC metadata.
 * One test checks the configuration the factory describes, and that connecting fails without a
 * URL. The other two open a connector from the shared settings and walk its inventory, extracted
 * datasets and data sample. `open` and `path` keep each test to the asserted values.
 */
package almero.connector.jdbc.zen

import almero.connector.jdbc.JdbcCommonMetadata.tableTypeMd
import almero.connector.jdbc.JdbcConnector
import almero.connector.jdbc.TestDatabases._
import almero.connector.source._
import almero.connector.source.datatype._
import almero.connector.spi.{DataSampleCollect, DatasetCollect}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Using

/** Zen's crawler reads JDBC metadata only, here on PostgreSQL (the Zen driver class is only logged as missing). */
class ZenConnectorTest {
  private val factory = new ZenConnectorFactory
  /**
   * The `.get` rethrows a failed connect, so the test fails with the connector's own error; the
   * cast exposes `inventory` and the dataset helpers.
   */
  private def open() = connect(factory, settings(postgresUrl)).get.asInstanceOf[JdbcConnector]
  private def path(escaped: String) = zeePath(escaped)

  @Test def describeAndCreate(): Unit = {
    val configuration = factory.configuration
    assertEquals("actian-zen", configuration.connectorId.name)
    assertEquals(Vector("connection.url", "connection.username", "connection.password", "lineage.view.enabled"),
                 configuration.dataStorageForm.sections.flatMap(_.properties).map(_.key.name))
    assertEquals(Set(classOf[DatasetCollect], classOf[DataSampleCollect]), configuration.features)
    // Dropping only the URL key must give a Failure, not a connector.
    assertTrue(connect(factory, settings(postgresUrl) - "connection.url").isFailure)
  }

  @Test def inventoryAndClose(): Unit = {
    val connector = open()
    assertTrue(Set("/shop/customer", "/shop/order_line", "/shop/customer_total").subsetOf(paths(connector).toSet))
    // System schemas are kept out of the inventory, so no path may begin with either prefix.
    assertFalse(paths(connector).exists(p => p.startsWith("/pg_catalog/") || p.startsWith("/information_schema/")))
    connector.close()
    // A closed connector answers with a Failure instead of throwing.
    assertTrue(connector.inventory().isFailure)
  }

  @Test def extractAndSample(): Unit = Using.resource(open()) { c =>
    val customer = dataset(c, path("/shop/customer"))
    // Each tuple is name, mapped type, the driver's native type name and nullability, in column
    // order.
    assertEquals(Vector(("id", IntegerType, "int4", false), ("name", StringType, "varchar", false), ("created", TimestampType, "timestamp", true)),
                 customer.fields.map(f => (f.name.value, f.dataType, f.nativeType, f.nullable)))
    assertEquals((Some("Full name"), Some("Customers of the shop")), (customer.fields(1).description.map(_.value), customer.description.map(_.value)))
    assertEquals(Some(SourceStringPropertyValue("table")), customer.properties.values.get(tableTypeMd.id))
    val line = dataset(c, path("/shop/order_line"))
    // The composite key keeps its column order, so order_no comes before line_no.
    assertEquals(Seq("order_no", "line_no"), line.primaryKey)
    assertEquals(Seq(ForeignKey("/shop/customer", Seq("customer_id"), Seq("id"), Some("order_line_customer_id_fkey"))), line.foreignKeys)
    val view = dataset(c, path("/shop/customer_total"))
    assertEquals((Some(SourceStringPropertyValue("view")), Some("Total per customer")), (view.properties.values.get(tableTypeMd.id), view.description.map(_.value)))
    // At most 5 rows are asked for; the view yields 2 in the test data, so the limit is not
    // reached.
    assertEquals(2, c.collectDataSample(path("/shop/customer_total"), 5).get.get.records.size)
  }
}
