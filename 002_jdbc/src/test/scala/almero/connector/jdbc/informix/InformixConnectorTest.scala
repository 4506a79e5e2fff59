/*
 * Checks the Informix factory's description, then uses it on the PostgreSQL test database. It
 * covers the form keys and features the factory declares, that connecting without a URL fails, and
 * that a working connection inventories, extracts and samples the shop tables. Each test builds
 * its connector from the one factory through the TestDatabases helpers.
 */
package almero.connector.jdbc.informix

import almero.connector.jdbc.JdbcConnector
import almero.connector.jdbc.TestDatabases._
import almero.connector.source.ZeePath
import almero.connector.spi.{DataSampleCollect, DatasetCollect}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Using

/** The generic crawler behind Informix's factory, on PostgreSQL (the Informix driver class is only logged as missing). */
class InformixConnectorTest {
  private val factory = new InformixConnectorFactory

  @Test def describeAndCreate(): Unit = {
    val configuration = factory.configuration
    assertEquals("actian-informix", configuration.connectorId.name)
    assertEquals(Vector("connection.url", "connection.username", "connection.password", "lineage.view.enabled"),
                 configuration.dataStorageForm.sections.flatMap(_.properties).map(_.key.name))
    assertEquals(Set(classOf[DatasetCollect], classOf[DataSampleCollect]), configuration.features)
    // Dropping only connection.url from settings that otherwise connect must make connect return a
    // failed result.
    assertTrue(connect(factory, settings(postgresUrl) - "connection.url").isFailure)
  }

  /**
   * Using.resource closes the connector when the block ends, even if an assertion throws. The cast
   * gives access to collectDataSample. The sample asks for up to 5 rows and gets 3, so the count
   * reflects the table's rows and not the limit.
   */
  @Test def inventoryExtractSample(): Unit = Using.resource(connect(factory, settings(postgresUrl)).get.asInstanceOf[JdbcConnector]) { c =>
    val line = zeePath("/shop/order_line")
    assertTrue(paths(c).contains(line.escapedValue))
    assertEquals(Seq("order_no", "line_no"), dataset(c, line).primaryKey)
    assertEquals(3, c.collectDataSample(line, 5).get.get.records.size)
  }
}
