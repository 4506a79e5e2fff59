/*
 * Exercises the mysql factory by pointing MySQL's driver at the MariaDB test database through a
 * rewritten URL. The tests cover the declared form, features and metadata, and the failure without
 * a URL for both this factory and the MariaDB one. They also cover the crawl of tables with types,
 * nullability, keys and comments, the view SQL that lineage.view.enabled toggles, and sampling.
 * Each test opens a fresh connector through the connector helper and closes it, and two tests
 * check that calls after close fail.
 */
package almero.connector.jdbc.mysql

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import almero.connector.jdbc.{JdbcCommonMetadata, JdbcConnector, TestDatabases}
import almero.connector.jdbc.TestDatabases._
import almero.connector.jdbc.mariadb.MariadbConnectorFactory
import almero.connector.sample.SampleCellValue.Value
import almero.connector.source._
import almero.connector.source.datatype.{BigDecimalType, IntegerType}
import almero.connector.spi.{DataSampleCollect, DatasetCollect}

/** The mysql connector, through MySQL's driver (jdbc:mysql: URL), on the test tables of MariaDB. */
class MysqlConnectorFactoryTest {
  private val factory = new MysqlConnectorFactory
  private val url = TestDatabases.mariadbUrl.replace("jdbc:mariadb:", "jdbc:mysql:")
  /**
   * Extra pairs pass through to settings, so a test can add or override one option such as
   * lineage.view.enabled.
   */
  private def connector(extra: (String, String)*) = connect(factory, settings(url, extra*)).get.asInstanceOf[JdbcConnector]
  /**
   * Builds the two-level path database/table, so path("order_line") names the dataset the
   * inventory lists as /database/order_line.
   */
  private def path(table: String) = ZeePath.from(Vector(database, table)).get

  @Test def describesItsForm(): Unit = {
    val configuration = factory.configuration
    assertEquals("Mysql", configuration.connectorId.name)
    assertEquals(Vector("connection.url", "connection.username", "connection.password", "lineage.view.enabled"),
                 configuration.dataStorageForm.sections.flatMap(_.properties).map(_.key.name))
    assertTrue(configuration.technicalMetadata.contains(JdbcCommonMetadata.sqlQueryMd))
    assertEquals(Set(classOf[DatasetCollect], classOf[DataSampleCollect]), configuration.features)
  }

  @Test def missingUrlFails(): Unit =
    for (factory <- Vector(factory, new MariadbConnectorFactory))
      // The loop variable shadows the field, and its toString is the assertion message, so a
      // failure names the factory that accepted the missing URL.
      assertTrue(connect(factory, settings(url) - "connection.url").isFailure, factory.toString)

  @Test def crawlsTablesKeysAndTypes(): Unit = {
    val connector = this.connector()
    val inventory = paths(connector)
    assertTrue(Vector("customer", "order_line", "customer_total").forall(t => inventory.contains(s"/$database/$t")), inventory.toString)
    // System schemas must be absent. The inventory string is the failure message, so a leak shows
    // which paths appeared.
    assertFalse(inventory.exists(p => p.startsWith("/information_schema/") || p.startsWith("/mysql/")), inventory.toString)

    val orderLine = dataset(connector, path("order_line"))
    // line_no is a mediumint (24 bits): an IntegerType
    assertEquals(Vector(("order_no", IntegerType, "int(10,0)"), ("line_no", IntegerType, "mediumint(7,0)"),
                        ("customer_id", IntegerType, "int(10,0)"), ("amount", BigDecimalType, "decimal(10,2)")),
                 orderLine.fields.map(f => (f.name.value, f.dataType, f.nativeType)))
    // Only amount is nullable. The three integer columns are asserted not null.
    assertEquals(Vector(false, false, false, true), orderLine.fields.map(_.nullable))
    assertEquals(Vector("order_no", "line_no"), orderLine.primaryKey)
    // The foreign key carries the target path, the local and referenced columns in order, and the
    // constraint name the server assigned.
    assertEquals(Vector(ForeignKey(s"/$database/customer", Vector("customer_id"), Vector("id"), Some("order_line_ibfk_1"))),
                 orderLine.foreignKeys)

    val customer = dataset(connector, path("customer"))
    assertEquals(Some("Customers of the shop"), customer.description.map(_.value))
    // fields(1) is the second column, whose comment is read back as its description.
    assertEquals(Some("Full name"), customer.fields(1).description.map(_.value))
    assertEquals(Some(SourceStringPropertyValue("BASE TABLE")), customer.properties.values.get(JdbcCommonMetadata.tableTypeMd.id))
    connector.close()
  }

  @Test def viewSqlUnlessLineageIsOff(): Unit =
    // Both runs use the same checks against enabled.toBoolean. With true, the SQL text and the
    // mysql dialect tag must both be present; with false, both must be absent.
    for (enabled <- Vector("true", "false")) {
      val connector = this.connector("lineage.view.enabled" -> enabled)
      val properties = dataset(connector, path("customer_total")).properties.values
      assertEquals(enabled.toBoolean, properties.get(JdbcCommonMetadata.sqlQueryMd.id).exists {
        // The view SQL must be a long-text value containing the server's backquoted form of the
        // sum. Any other value kind counts as absent.
        case SourceLongTextPropertyValue(sql) => sql.contains("sum(`l`.`amount`)")
        case _                                => false
      })
      assertEquals(enabled.toBoolean, properties.get(JdbcCommonMetadata.sqlQueryDialectMd.id).contains(SourceTagsPropertyValue(Vector("mysql"))))
      connector.close()
    }

  @Test def samplesAndSkipsMissingTableThenCloses(): Unit = {
    val connector = this.connector()
    val sample = connector.collectDataSample(path("order_line"), 2).get.get
    assertEquals(Vector("order_no", "line_no", "customer_id", "amount"), sample.schema.map(_.name))
    // records(1) is the second sampled row. Its first two cells, order_no and line_no, come back
    // as BigDecimal 10 and 2 even though the columns are integers.
    assertEquals(Vector(Value(new java.math.BigDecimal("10")), Value(new java.math.BigDecimal("2"))), sample.records(1).take(2))
    assertEquals(2, sample.records.size)
    // error 1146 (no such table): no sample rather than a failure
    assertEquals(None, connector.collectDataSample(path("no_such_table"), 2).get)
    connector.close()
    // After close, inventory must return a failure rather than a result.
    assertTrue(connector.inventory().isFailure)
  }
}
