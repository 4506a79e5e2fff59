/*
 * Tests the netezza factory on the PostgreSQL test database. It covers the declared features and
 * cache options, rejection of bad cache values, and inventory and extraction of the shop schema.
 * It also covers filtering by table type with and without the cache, plus sampling and the
 * fingerprint calls. The companion object holds the factory and the helpers NetezzaCacheTest also
 * uses. assertShop holds the dataset checks that both crawlers must pass.
 */
package almero.connector.jdbc.netezza

import java.nio.file.Files

import almero.connector.jdbc.TestDatabases._
import almero.connector.jdbc.{FingerprintJdbcConnector, JdbcCommonMetadata, TestDatabases}
import almero.connector.property.StandardTechnicalMetadata
import almero.connector.sample.SampleFieldType._
import almero.connector.source._
import almero.connector.source.datatype._
import almero.connector.spi.AnalyzeSamplingFromResultSet
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class NetezzaConnectorTest {
  import NetezzaConnectorTest._

  @Test def describeAndCreate(): Unit = {
    val configuration = factory.configuration
    assertEquals("netezza", configuration.connectorId.name)
    assertTrue(configuration.features.contains(classOf[AnalyzeSamplingFromResultSet]))
    assertTrue(configuration.dataStorageForm.sections.flatMap(_.properties).map(_.key.name).contains("cache.ttl"))
    // Opening and closing once shows the default settings connect before the invalid values are
    // tried.
    open().close()
    val folder = Files.createTempDirectory("netezza-cache").toString
    // Each bad value is given with the cache enabled and a valid folder, so the only error is the
    // tested key. The failure message must start with that key, for example cache.ttl for "3
    // hours".
    for ((key, value) <- Seq("cache.enabled" -> "yes", "cache.ttl" -> "3 hours")) {
      val failure = connect(factory, settings("cache.enabled" -> "true", "cache.folder" -> folder, key -> value)).failed.get
      assertTrue(failure.getMessage.startsWith(key), failure.getMessage)
    }
  }

  @Test def inventoryAndExtract(): Unit = {
    val connector = open()
    try {
      assertTrue(Set("/shop/customer", "/shop/order_line", "/shop/customer_total").subsetOf(paths(connector).toSet))
      assertShop(connector)
    } finally connector.close()
  }

  /** A user filter is ANDed with the class restriction, in the SQL and again on each row, by both crawlers. */
  @Test def filterByTypeOnBothCrawlers(): Unit = {
    val filter = Files.writeString(Files.createTempFile("netezza", ".filter"), """schema = "shop" and type = "VIEW"""")
    // The same filter runs once on the live crawler and once on the cached one, and both must
    // return only the shop view.
    for (cache <- Seq("false", "true")) {
      val connector = open("filter.file" -> filter.toString, "cache.enabled" -> cache)
      try assertEquals(Vector("/shop/customer_total"), paths(connector)) finally connector.close()
    }
  }

  @Test def sampleFingerprintAndClose(): Unit = {
    val connector = open()
    val line = path("/shop/order_line")
    val sample = connector.collectDataSample(path("/shop/customer"), 2).get.get
    assertEquals(Seq(NUMBER, STRING, TIMESTAMP), sample.schema.map(_.fieldType))
    assertEquals(2, sample.records.size)
    val accumulator = new CollectingAccumulator
    // Every row of the two columns reaches the accumulator, and it is marked ended. Amounts arrive
    // as text with two decimals, such as 12.50.
    connector.accumulateResultSet(line, Seq("order_no", "amount"), accumulator)
    assertEquals(Set(Vector("10", "12.50"), Vector("10", "3.25"), Vector("11", "99.99")), accumulator.rows.toSet)
    assertTrue(accumulator.ended)
    // The name missing is dropped, and the remaining fields are grouped under their mapped data
    // type.
    assertEquals(Map(IntegerType -> Seq(SourceItemName("order_no")), BigDecimalType -> Seq(SourceItemName("amount"))),
                 connector.resolveExistingFieldAndType(line, Seq("order_no", "amount", "missing")).get)
    // The estimate of 3 matches the three rows accumulated above.
    assertEquals(3L, connector.estimateCount(line).get)
    connector.close()
    // After close, inventory must fail instead of returning datasets.
    assertTrue(connector.inventory().isFailure)
  }
}

object NetezzaConnectorTest {
  val factory = new NetezzaConnectorFactory

  /** The stand-in catalog's names are unqualified, and Netezza compares string parameters with numbers. */
  def settings(extra: (String, String)*): Map[String, String] =
    // Extra pairs go through to TestDatabases.settings unchanged. The URL adds
    // currentSchema=public,definition_schema and stringtype=unspecified to the PostgreSQL URL.
    TestDatabases.settings(s"$postgresUrl?currentSchema=public,definition_schema&stringtype=unspecified", extra*)

  def open(extra: (String, String)*): FingerprintJdbcConnector =
    // The cast gives tests the fingerprint calls. It throws ClassCastException if the factory
    // returns another connector type.
    connect(factory, settings(extra*)).get.asInstanceOf[FingerprintJdbcConnector]

  def path(escaped: String): ZeePath = zeePath(escaped)

  /**
   * Looks up a technical property by the metadata's id, giving None when the crawler did not set
   * it.
   */
  private def property(dataset: SourceDataset, metadata: SourceTechnicalMetadata) = dataset.properties.values.get(metadata.id)

  /** The shop's datasets, as either crawler extracts them. */
  def assertShop(connector: FingerprintJdbcConnector): Unit = {
    val customer = dataset(connector, path("/shop/customer"))
    // Each field is checked as name, mapped type, native type and nullability; only created is
    // nullable.
    assertEquals(Seq(("id", IntegerType, "integer", false), ("name", StringType, "character varying(40)", false),
                     ("created", TimestampType, "timestamp without time zone", true)),
                 customer.fields.map(f => (f.name.value, f.dataType, f.nativeType, f.nullable)))
    assertEquals(Seq(None, Some(SourceDescription("Full name")), None), customer.fields.map(_.description))
    assertEquals((Seq("id"), Seq(), Some(SourceDescription("Customers of the shop"))),
                 (customer.primaryKey, customer.foreignKeys, customer.description))
    assertEquals(Some(SourceStringPropertyValue("TABLE")), property(customer, JdbcCommonMetadata.tableTypeMd))
    // The owner must be the test user from TestDatabases.
    assertEquals(Some(SourceStringPropertyValue(user)), property(customer, StandardTechnicalMetadata.owner))

    val line = dataset(connector, path("/shop/order_line"))
    assertEquals(Seq("order_no", "line_no", "customer_id", "amount"), line.fields.map(_.name.value))
    assertEquals((Seq("order_no", "line_no"), None), (line.primaryKey, line.description))
    // The constraint name is the one PostgreSQL generates for the customer_id reference.
    assertEquals(Seq(ForeignKey("/shop/customer", Seq("customer_id"), Seq("id"), Some("order_line_customer_id_fkey"))), line.foreignKeys)

    val view = dataset(connector, path("/shop/customer_total"))
    assertEquals((Seq("name", "total"), Seq(), Some(SourceDescription("Total per customer"))),
                 (view.fields.map(_.name.value), view.primaryKey, view.description))
    assertEquals(Some(SourceStringPropertyValue("VIEW")), property(view, JdbcCommonMetadata.tableTypeMd))
  }
}
