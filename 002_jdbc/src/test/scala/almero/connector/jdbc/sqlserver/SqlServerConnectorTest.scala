package almero.connector.jdbc.sqlserver

import java.nio.file.Files
import java.sql.SQLException

import almero.connector.jdbc.JdbcCommonMetadata.{rowsMd, sqlQueryDialectMd, sqlQueryMd}
import almero.connector.jdbc.TestDatabases._
import almero.connector.jdbc.{FingerprintJdbcConnector, TableRef}
import almero.connector.source.datatype._
import almero.connector.source.{SourceItemName, SourceProcess, SourceStringPropertyValue, SourceTagsPropertyValue, ZeePath}
import almero.connector.spi.AnalyzeSamplingFromResultSet
import almero.example.ExampleHost
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.{Success, Try}

/**
  * The SQL Server connector on H2 in MSSQLServer mode with the sys tables and functions of stubs/sql/sqlserver.h2.sql.
  * The parts of item extraction are reached through the connector's metadata loader.
  */
class SqlServerConnectorTest {
  private val factory = new SqlServerConnectorFactory
  private val url = "jdbc:h2:mem:sqlserver_test;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;" +
    "NON_KEYWORDS=VALUE,ROWS;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/sql/sqlserver.h2.sql'"
  private def connector(extra: (String, String)*) = connect(factory, settings(url, extra*)).get.asInstanceOf[FingerprintJdbcConnector]
  private def ref(table: String) = TableRef(None, None, "shop", table)
  private def path(parts: String*) = ZeePath.from(parts).get

  @Test def describesTheConnectorAndRejectsBadSettings(): Unit = {
    val configuration = factory.configuration
    assertEquals("SqlServer", configuration.connectorId.name)
    assertEquals(Vector("connection.url", "connection.database", "multi_catalog.enabled", "connection.username", "connection.password",
                        "filter.file", "lineage.view.enabled", "lineage.storedproc.enabled"),
                 configuration.dataStorageForm.sections.flatMap(_.properties).map(_.key.name))
    assertTrue(configuration.features.contains(classOf[AnalyzeSamplingFromResultSet]))
    // each bad flag is a failure
    for (key <- Seq("multi_catalog.enabled", "lineage.view.enabled", "lineage.storedproc.enabled"))
      assertTrue(connect(factory, settings(url, key -> "yes")).isFailure, key)
    assertEquals("connection.url: is mandatory", connect(factory, settings(url) - "connection.url").failed.get.getMessage)
  }

  @Test def jobs(): Unit = {
    val sqlserver = connector("lineage.storedproc.enabled" -> "true")
    assertEquals(Set("/shop/customer", "/shop/order_line", "/shop/customer_total", "/shop/order.archive"), paths(sqlserver).toSet)
    val loader = sqlserver.metadataLoader
    // types rebuilt from sys.types and max_length (bytes), precision and scale; comments from MS_Description
    assertEquals(Vector(("id", IntegerType, "int", false, None), ("name", StringType, "nvarchar(40)", false, Some("Full name")),
                        ("created", TimestampType, "datetime2", true, None)),
                 loader.listField(ref("customer")).get.map(f => (f.name.value, f.dataType, f.nativeType, f.nullable, f.description.map(_.value))))
    val amount = loader.listField(ref("order_line")).get.last
    assertEquals(("decimal(10, 2)", BigDecimalType), (amount.nativeType, amount.dataType))
    // OBJECT_ID is given the name in brackets, so a dot inside the table name is no part separator
    assertEquals(Seq("order_no", "archived"), loader.listField(ref("order.archive")).get.map(_.name.value))
    assertEquals(Some(SourceStringPropertyValue("0")), loader.tableInfo(ref("order.archive")).get.sourceProperties.values.get(rowsMd.id))
    val table = loader.tableInfo(ref("customer")).get
    assertEquals((Some("user table"), Some("Customers of the shop"), Some("sqlserver_test")), (table.tableType, table.description, table.catalog))
    assertEquals(Some(SourceStringPropertyValue("3")), table.sourceProperties.values.get(rowsMd.id))
    val view = loader.tableInfo(ref("customer_total")).get.sourceProperties.values
    assertEquals((None, Some(SourceTagsPropertyValue(Vector("tsql")))), (view.get(rowsMd.id), view.get(sqlQueryDialectMd.id)))
    assertTrue(view(sqlQueryMd.id).toString.contains("SUM(\"l\".\"amount\")"))
    // order_line gives the procedure that writes it, found by OBJECT_ID
    val processes = sqlserver.extractItems(path("shop", "order_line")).get.toVector.collect { case p: SourceProcess => p }
    assertEquals(Vector("/stored_proc/sqlserver_test/shop/add_order_line"), processes.map(_.processPath.escapedValue))
    assertTrue(processes.head.properties.values(sqlQueryMd.id).toString.contains("insert into shop.order_line"))
    // H2 reports its own type names (INTEGER, ...), which are no SQL Server names: rows without values
    val sample = sqlserver.collectDataSample(path("shop", "customer"), 2).get.get
    assertEquals((Seq("id", "name", "created"), 2), (sample.schema.map(_.name), sample.records.size))
    assertEquals(Success(3L), sqlserver.estimateCount(path("shop", "customer")))
    assertEquals(Map(IntegerType -> Seq(SourceItemName("id"))), sqlserver.resolveExistingFieldAndType(path("shop", "customer"), Seq("id", "x")).get)
    val accumulator = new CollectingAccumulator
    // a sample is ended only when it does not fail (H2 refuses the vendor's sampling clause: see README)
    assertEquals(Try(sqlserver.accumulateResultSet(path("shop", "customer"), Seq("id"), accumulator)).isSuccess, accumulator.ended)
    sqlserver.close()
    assertTrue(sqlserver.estimateCount(path("shop", "customer")).isFailure)
  }

  @Test def multiCatalog(): Unit = {
    val multi = connector("multi_catalog.enabled" -> "TRUE", "lineage.view.enabled" -> "false")
    assertEquals(Set("/sqlserver_test/shop/customer", "/sqlserver_test/shop/order_line", "/sqlserver_test/shop/customer_total",
                     "/sqlserver_test/shop/order.archive"), paths(multi).toSet)
    val view = TableRef(None, Some("sqlserver_test"), "shop", "customer_total")
    assertEquals(None, multi.metadataLoader.tableInfo(view).get.sourceProperties.values.get(sqlQueryMd.id))
    // stored procedure lineage is off unless asked for
    assertFalse(multi.extractItems(path("sqlserver_test", "shop", "order_line")).get.exists(_.isInstanceOf[SourceProcess]))
    assertEquals(Success(3L), multi.estimateCount(path("sqlserver_test", "shop", "order_line")))
    multi.close()
    // the catalog part of a filter is applied to sys.databases, the rest to sys.objects
    val filter = Files.writeString(Files.createTempFile("sqlserver", ".filter"), """catalog = "sqlserver_test" and table = "customer"""")
    assertEquals(Vector("/sqlserver_test/shop/customer"), paths(connector("multi_catalog.enabled" -> "true", "filter.file" -> filter.toString)))
  }

  /** Only error 229 (SELECT permission denied) gives "no sample"; other errors fail the job. */
  @Test def exceptionHandlerAndTypeMapper(): Unit = {
    val sqlserver = connector()
    val handler = new SqlServerExceptionHandler(SqlServerConnectorConfig.from(ExampleHost.propertyValues(factory, settings(url)), "test").get)
    assertEquals(None, handler.handle(new SQLException("The SELECT permission was denied", "S0005", 229), "data_sample", ref("customer")))
    assertTrue(sqlserver.collectDataSample(path("shop", "no_such_table"), 2).isFailure)
    sqlserver.close()
    // names are matched as sys.types spells them
    // timestamp is SQL Server's 8-byte row version, no date
    assertEquals(Seq(DoubleType, FloatType, UnknownType, BinaryType), Seq("float", "real", "INT", "timestamp").map(SqlServerTypeMapper.dataType))
  }
}
