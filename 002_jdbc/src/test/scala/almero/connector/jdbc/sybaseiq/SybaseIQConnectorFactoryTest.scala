package almero.connector.jdbc.sybaseiq

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import almero.connector.jdbc.{JdbcConnector, TestDatabases}
import almero.connector.jdbc.TestDatabases._
import almero.connector.sample.SampleCellValue.Value
import almero.connector.source.ZeePath
import almero.connector.source.datatype.{BigDecimalType, IntegerType}

/**
  * The sybaseiq connector on MariaDB: IQ's catalog is stubs/sql/sybaseiq.mariadb.sql, and the jdbc:sybase:Tds: URL goes
  * through the stand-in driver almero.stubs.sybaseiq.SybaseTdsDriver.
  */
class SybaseIQConnectorFactoryTest {
  private val factory = new SybaseIQConnectorFactory
  private val server = new java.net.URI(mariadbUrl.stripPrefix("jdbc:"))
  private val form = Map("connection.hostname" -> server.getHost, "connection.port" -> server.getPort.toString,
                         "connection.database" -> database, "connection.username" -> user, "connection.password" -> password)
  private def path(table: String) = ZeePath.from(Vector(database, table)).get

  @Test def describesItsForm(): Unit = {
    val configuration = factory.configuration
    assertEquals("SybaseIQ", configuration.connectorId.name)
    assertEquals(Vector("connection.hostname", "connection.database", "connection.port", "connection.username", "connection.password"),
                 configuration.dataStorageForm.sections.flatMap(_.properties).map(_.key.name))
  }

  @Test def missingHostFails(): Unit =
    assertTrue(connect(factory, form - "connection.hostname").isFailure)

  @Test def crawlsSamplesAndCloses(): Unit = {
    val connector = connect(factory, form).get.asInstanceOf[JdbcConnector]
    val inventory = paths(connector)
    assertTrue(Vector("customer", "order_line", "customer_total").forall(t => inventory.contains(s"/$database/$t")), inventory.toString)
    // the catalog's own views are owned by dbo, which the inventory leaves out
    assertFalse(inventory.contains(s"/$database/sysobjects"), inventory.toString)

    // description from sysremark; fields and keys from the driver's metadata
    val customer = TestDatabases.dataset(connector, path("customer"))
    assertEquals(Some("Customers of the shop"), customer.description.map(_.value))
    // bin/test's second database has a customer table too
    assertEquals((Vector("id", "name", "created"), Vector("id")), (customer.fields.map(_.name.value), customer.primaryKey))
    val orderLine = TestDatabases.dataset(connector, path("order_line"))
    assertEquals(Vector(("order_no", IntegerType), ("line_no", IntegerType), ("customer_id", IntegerType), ("amount", BigDecimalType)),
                 orderLine.fields.map(f => (f.name.value, f.dataType)))
    assertEquals(Vector("order_no", "line_no"), orderLine.primaryKey)
    assertEquals(Vector(s"/$database/customer"), orderLine.foreignKeys.map(_.target))
    assertEquals(None, TestDatabases.dataset(connector, path("customer_total")).description)

    // select * from "db"."customer": names quoted as IQ reads them
    val sample = connector.collectDataSample(path("customer"), 5).get.get
    assertEquals(Vector(Value("Ada"), Value("Bob"), Value("Cy")), sample.records.map(_(1)))
    connector.close()
    assertTrue(connector.inventory().isFailure)
  }
}
