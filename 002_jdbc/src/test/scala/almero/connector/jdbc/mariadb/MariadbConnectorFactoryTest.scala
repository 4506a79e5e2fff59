/*
 * Runs the MariaDB factory on the MariaDB test database. It checks the form keys and technical
 * metadata labels the factory declares. It then crawls the test schema, reads the order_line
 * fields and keys, samples the table, and checks that sampling fails once the connector is closed.
 * Paths are built from TestDatabases.database as /database/table.
 */
package almero.connector.jdbc.mariadb

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import almero.connector.jdbc.{JdbcConnector, TestDatabases}
import almero.connector.jdbc.TestDatabases._
import almero.connector.source.ZeePath

/** The mariadb connector, through MariaDB's driver, on the test tables of MariaDB (its crawler is mysql's). */
class MariadbConnectorFactoryTest {
  private val factory = new MariadbConnectorFactory

  @Test def describesItsFormAndMetadata(): Unit = {
    val configuration = factory.configuration
    assertEquals("mariadb", configuration.connectorId.name)
    assertEquals(Vector("connection.url", "connection.username", "connection.password", "lineage.view.enabled"),
                 configuration.dataStorageForm.sections.flatMap(_.properties).map(_.key.name))
    // Labels are compared in order, so adding or moving a metadata entry changes the result.
    assertEquals(Vector("Catalog", "Schema", "Table", "Alter Timestamp", "Type", "SQL Query", "SQL Query dialect"),
                 configuration.technicalMetadata.map(_.label))
  }

  @Test def crawlsSamplesAndCloses(): Unit = {
    val connector = connect(factory, settings(mariadbUrl)).get.asInstanceOf[JdbcConnector]
    // paths is recomputed for each table. The check needs each of the three tables to be present,
    // not that the inventory holds only them.
    assertTrue(Vector("customer", "order_line", "customer_total").forall(t => paths(connector).contains(s"/$database/$t")))

    val orderLine = ZeePath.from(Vector(database, "order_line")).get
    val dataset = TestDatabases.dataset(connector, orderLine)
    assertEquals(Vector("order_no", "line_no", "customer_id", "amount"), dataset.fields.map(_.name.value))
    assertEquals(Vector("order_no", "line_no"), dataset.primaryKey)
    assertEquals(Vector(s"/$database/customer"), dataset.foreignKeys.map(_.target))

    assertEquals(3, connector.collectDataSample(orderLine, 5).get.get.records.size)
    connector.close()
    // The same call made after close must return a failed result, so a closed connector shows up
    // through its return value.
    assertTrue(connector.collectDataSample(orderLine, 5).isFailure)
  }
}
