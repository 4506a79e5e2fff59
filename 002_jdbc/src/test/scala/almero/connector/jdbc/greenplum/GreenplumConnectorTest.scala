/*
 * Tests Greenplum's factory features and its message for a missing URL, then inventory, view
 * extraction, sampling and close on PostgreSQL. It then runs the fingerprint operations on a view:
 * streaming selected columns to an accumulator, resolving field types and counting rows. open
 * casts to FingerprintJdbcConnector to reach those operations.
 */
package almero.connector.jdbc.greenplum

import almero.connector.jdbc.FingerprintJdbcConnector
import almero.connector.jdbc.JdbcCommonMetadata.{sqlQueryMd, tableTypeMd}
import almero.connector.jdbc.TestDatabases._
import almero.connector.source._
import almero.connector.source.datatype._
import almero.connector.spi.AnalyzeSamplingFromResultSet
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Success

/** Greenplum: the PostgreSQL crawler under its own name, with a sampler of its own. */
class GreenplumConnectorTest {
  private val factory = new GreenplumConnectorFactory
  private def open() = connect(factory, settings(postgresUrl)).get.asInstanceOf[FingerprintJdbcConnector]
  private def path(escaped: String) = zeePath(escaped)

  @Test def describeAndCreate(): Unit = {
    val configuration = factory.configuration
    assertEquals("greenplum", configuration.connectorId.name)
    assertTrue(configuration.features.contains(classOf[AnalyzeSamplingFromResultSet]))
    // The exact message is asserted: the key, then ": is mandatory".
    assertEquals("connection.url: is mandatory", connect(factory, settings(postgresUrl) - "connection.url").failed.get.getMessage)
  }

  @Test def inventoryExtractSampleAndClose(): Unit = {
    val connector = open()
    assertTrue(Set("/shop/customer", "/shop/order_line", "/shop/customer_total").subsetOf(paths(connector).toSet))
    val view = dataset(connector, path("/shop/customer_total")).properties.values
    assertEquals(Some(SourceStringPropertyValue("view")), view.get(tableTypeMd.id))
    // The view carries its SQL under sqlQueryMd.
    assertTrue(view.contains(sqlQueryMd.id))
    assertEquals(3, connector.collectDataSample(path("/shop/customer"), 5).get.get.records.size)
    connector.close()
    // Once the connector is closed, inventory returns a Failure.
    assertTrue(connector.inventory().isFailure)
  }

  /** An exact count and random order, so views are fingerprinted too. */
  @Test def fingerprint(): Unit = {
    val connector = open()
    val view = path("/shop/customer_total")
    val accumulator = new CollectingAccumulator
    // Only the named columns are streamed, and each row reaches readRow as its string values.
    connector.accumulateResultSet(view, Seq("name", "total"), accumulator)
    // The rows are compared as a set because the order is random.
    assertEquals(Set(Vector("Ada", "15.75"), Vector("Bob", "99.99")), accumulator.rows.toSet)
    // The accumulator's end() was called once the rows were streamed.
    assertTrue(accumulator.ended)
    // Types are grouped by name: the view's total column resolves to BigDecimalType.
    assertEquals(Map(BigDecimalType -> Seq(SourceItemName("total"))), connector.resolveExistingFieldAndType(view, Seq("total")).get)
    // The view's count is exact, and equals the two rows streamed above.
    assertEquals(Success(2L), connector.estimateCount(view))
    connector.close()
  }
}
