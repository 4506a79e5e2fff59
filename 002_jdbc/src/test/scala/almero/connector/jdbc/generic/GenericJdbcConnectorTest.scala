/*
 * Tests the generic connector's form and features, then its inventory, dataset extraction and
 * sampling on PostgreSQL, and its quoting and database scoping on MariaDB. open builds a connector
 * from the shared test settings and casts it to JdbcConnector so that tests can close it.
 */
package almero.connector.jdbc.generic

import almero.connector.jdbc.JdbcCommonMetadata.tableTypeMd
import almero.connector.jdbc.JdbcConnector
import almero.connector.jdbc.TestDatabases._
import almero.connector.sample.SampleFieldType._
import almero.connector.source._
import almero.connector.source.datatype._
import almero.connector.spi.{DataSampleCollect, DatasetCollect}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Using

/** The generic connector reads JDBC metadata only, here on PostgreSQL (and MariaDB for its quoting). */
class GenericJdbcConnectorTest {
  private val factory = new GenericJdbcConnectorFactory
  private def open(url: String = postgresUrl) = connect(factory, settings(url)).get.asInstanceOf[JdbcConnector]
  private def path(escaped: String) = zeePath(escaped)

  /** A driver class that does not load is only logged: the URL finds its driver. */
  @Test def describeAndCreate(): Unit = {
    val configuration = factory.configuration
    assertEquals("generic-jdbc", configuration.connectorId.name)
    assertEquals(Vector("connection.url", "connection.jdbc_driver_name", "connection.username", "connection.password"),
                 configuration.dataStorageForm.sections.flatMap(_.properties).map(_.key.name))
    assertEquals(Set(classOf[DatasetCollect], classOf[DataSampleCollect]), configuration.features)
    // connection.url is mandatory, and leaving it out fails the connect.
    assertTrue(connect(factory, settings(postgresUrl) - "connection.url").isFailure)
    // .get would throw if the bad driver name failed the connect, so this line alone checks that
    // it does not.
    connect(factory, settings(postgresUrl, "connection.jdbc_driver_name" -> "no.such.Driver")).get.asInstanceOf[JdbcConnector].close()
  }

  /** Tables and views only: the driver reports the system catalogs as system tables and views. */
  @Test def inventoryAndClose(): Unit = {
    val connector = open()
    // Checks inclusion rather than equality, because the database may hold other tables as well.
    assertTrue(Set("/shop/customer", "/shop/order_line", "/shop/customer_total").subsetOf(paths(connector).toSet))
    assertFalse(paths(connector).exists(p => p.startsWith("/pg_catalog/") || p.startsWith("/information_schema/")))
    connector.close()
    // A closed connector returns a Failure from inventory instead of throwing.
    assertTrue(connector.inventory().isFailure)
  }

  @Test def extractDatasets(): Unit = Using.resource(open()) { c =>
    val customer = dataset(c, path("/shop/customer"))
    // Native types are the driver's own names, such as int4 and varchar, with no length added.
    assertEquals(Vector(("id", IntegerType, "int4", false), ("name", StringType, "varchar", false), ("created", TimestampType, "timestamp", true)),
                 customer.fields.map(f => (f.name.value, f.dataType, f.nativeType, f.nullable)))
    assertEquals(Some("Full name"), customer.fields(1).description.map(_.value))
    // The primary key and the table comment both come from JDBC metadata.
    assertEquals((Seq("id"), Some("Customers of the shop")), (customer.primaryKey, customer.description.map(_.value)))
    val line = dataset(c, path("/shop/order_line"))
    assertEquals(Seq("order_no", "line_no"), line.primaryKey)
    // The foreign key points at the target by escaped path and keeps the constraint name.
    assertEquals(Seq(ForeignKey("/shop/customer", Seq("customer_id"), Seq("id"), Some("order_line_customer_id_fkey"))), line.foreignKeys)
    val view = dataset(c, path("/shop/customer_total"))
    // The view is told apart from the tables only by its table type property.
    assertEquals(Some(SourceStringPropertyValue("view")), view.properties.values.get(tableTypeMd.id))
    assertEquals(Some("Total per customer"), view.description.map(_.value))
  }

  @Test def sample(): Unit = Using.resource(open()) { c =>
    val sample = c.collectDataSample(path("/shop/order_line"), 2).get.get
    // All four columns of order_line sample as NUMBER, and the limit of 2 caps the records.
    assertEquals(Seq(NUMBER, NUMBER, NUMBER, NUMBER), sample.schema.map(_.fieldType))
    assertEquals(2, sample.records.size)
  }

  /** MariaDB's URL picks backquotes; its database stands as the schema, and the lookups keep to it. */
  @Test def sampleQuotedForMariadb(): Unit = Using.resource(open(mariadbUrl)) { c =>
    // Paths take the form /<database>/<table>, with the database in the schema position.
    assertTrue(paths(c).contains(s"/$database/customer"))
    // bin/test's second database has a customer table too
    val customer = dataset(c, path(s"/$database/customer"))
    // Exactly three fields and one key column, so nothing is merged in from the other database's
    // table of the same name.
    assertEquals((Seq("id", "name", "created"), Seq("id")), (customer.fields.map(_.name.value), customer.primaryKey))
    // All 3 rows come back, since the limit of 5 is higher.
    assertEquals(3, c.collectDataSample(path(s"/$database/customer"), 5).get.get.records.size)
  }
}
