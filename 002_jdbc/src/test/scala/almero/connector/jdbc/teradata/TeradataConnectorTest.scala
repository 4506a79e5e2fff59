package almero.connector.jdbc.teradata

import java.nio.file.Files
import java.sql.SQLException

import almero.connector.jdbc.JdbcCommonMetadata.{sqlQueryDialectMd, sqlQueryMd}
import almero.connector.jdbc.TestDatabases._
import almero.connector.jdbc.{FingerprintJdbcConnector, JdbcCachedMetadataLoader, TableRef}
import scala.util.{Try, Using}
import almero.connector.sample.SampleCellValue
import almero.connector.source.datatype._
import almero.connector.source.{PropertyValues, SourceStringPropertyValue, SourceTagsPropertyValue, ZeePath}
import almero.connector.spi.AnalyzeSamplingFromResultSet
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
  * The teradata connector on H2 with the DBC views of stubs/sql/teradata.h2.sql. The parts of item extraction are
  * reached through the connector's metadata loader.
  */
class TeradataConnectorTest {
  private val factory = new TeradataConnectorFactory
  private val url = "jdbc:h2:mem:teradata;INIT=RUNSCRIPT FROM 'stubs/sql/teradata.h2.sql'"
  private def connector(extra: (String, String)*) = connect(factory, settings(url, extra*)).get.asInstanceOf[FingerprintJdbcConnector]
  private def file(text: String) = Files.writeString(Files.createTempFile("teradata", ".filter"), text).toString
  private def failure(extra: (String, String)*) = connect(factory, settings(url, extra*)).failed.get.getMessage
  private def path(table: String) = ZeePath.from(Seq("SHOP", table)).get
  private def roles(connector: FingerprintJdbcConnector, table: String) =
    connector.metadataLoader.tableInfo(TableRef(None, None, "SHOP", table)).get.sourceProperties.values
      .get(TeradataProperties.rolesMetadata.id).map { case SourceStringPropertyValue(names) => names.split(", ").toSet }

  @Test def describesTheConnectorAndRejectsBadSettings(): Unit = {
    val configuration = factory.configuration
    assertEquals("Teradata", configuration.connectorId.name)
    val keys = configuration.dataStorageForm.sections.flatMap(_.properties).map(_.key.name)
    assertTrue(Seq("connection.url", "inventory.primary_key", "extract.dbc.use_qvci", "roles", "filter.file", "cache.enabled").forall(keys.contains))
    assertTrue(configuration.features.contains(classOf[AnalyzeSamplingFromResultSet]))
    assertTrue(failure("inventory.primary_key" -> "unique_index").contains("primary key value (should be either primary_key or primary_index): 'unique_index'"))
    assertTrue(failure("extract.dbc.use_qvci" -> "yes").contains("extract.dbc.use_qvci"))
    // a role filter may only name roles
    assertTrue(failure("roles" -> file("schema = \"SHOP\"")).contains("one of role"))
    assertTrue(connect(factory, settings(url) - "connection.url").failed.get.getMessage.contains("connection.url"))
  }

  @Test def jobs(): Unit = {
    val teradata = connector()
    // no DBC views, no H2 system views, no function
    assertEquals(Set("/SHOP/CUSTOMER", "/SHOP/ORDER_LINE", "/SHOP/CUSTOMER_TOTAL"), paths(teradata).toSet)
    val view = teradata.metadataLoader.tableInfo(TableRef(None, None, "SHOP", "CUSTOMER_TOTAL")).get
    assertEquals((Some("View"), Some("Total per customer")), (view.tableType, view.description))
    assertTrue(view.sourceProperties.values(sqlQueryMd.id).toString.contains("SUM(\"L\".\"AMOUNT\")"))
    assertEquals(SourceTagsPropertyValue(Vector("teradata")), view.sourceProperties.values(sqlQueryDialectMd.id))
    // a role granted on the table, and one granted on its whole database
    assertEquals(Some(Set("ANALYST", "AUDITOR")), roles(teradata, "CUSTOMER"))
    assertEquals(Some(Set("AUDITOR")), roles(teradata, "CUSTOMER_TOTAL"))
    assertEquals(Seq("ORDER_NO", "LINE_NO"), teradata.metadataLoader.primaryKey(TableRef(None, None, "SHOP", "ORDER_LINE")).get)
    // sampled with the JDBC type names, so cells are read
    val sample = teradata.collectDataSample(path("CUSTOMER"), 5).get.get
    assertEquals(Seq(SampleCellValue.Value(java.math.BigDecimal.ONE), SampleCellValue.Value("Ada")), sample.records.head.take(2))
    assertEquals(3L, teradata.estimateCount(path("CUSTOMER")).get)
    val accumulator = new CollectingAccumulator
    // a sample is ended only when it does not fail (H2 refuses the vendor's sampling clause: see README)
    assertEquals(Try(teradata.accumulateResultSet(path("CUSTOMER"), Seq("ID", "NAME"), accumulator)).isSuccess, accumulator.ended)
    teradata.close()
    assertTrue(teradata.estimateCount(path("CUSTOMER")).isFailure)
  }

  @Test def filtersAndCache(): Unit = {
    // the table kind is filtered in SQL only, schema and table again in memory
    assertEquals(Vector("/SHOP/CUSTOMER_TOTAL"), paths(connector("filter.file" -> file("type = \"V\""))))
    assertEquals(Some(Set("ANALYST")), roles(connector("roles" -> file("role = \"ANALYST\"")), "CUSTOMER"))
    assertTrue(connector("inventory.primary_key" -> "primary_index").metadataLoader.primaryKey(TableRef(None, None, "SHOP", "ORDER_LINE")).get.isEmpty)
    // with the cache the inventory is read by the batch crawler
    val cached = connector("cache.enabled" -> "true")
    assertEquals(Set("/SHOP/CUSTOMER", "/SHOP/ORDER_LINE", "/SHOP/CUSTOMER_TOTAL"), paths(cached).toSet)
    // the batch table list groups the roles of each table, then left-joins them to the tables
    def batchRoles(cached: FingerprintJdbcConnector) = {
      val loader = cached.metadataLoader.asInstanceOf[JdbcCachedMetadataLoader]
      loader.connectionProvider.withDefault(c => loader.crawler.tableList(None, None, c).map(it => Using.resource(it)(_.toVector))).get
        .map(t => t.ref.table -> t.detail.sourceProperties.values.get(TeradataProperties.rolesMetadata.id).map(_.toString)).toMap
    }
    assertEquals(Some("SourceStringPropertyValue(ANALYST, AUDITOR)"), batchRoles(cached)("CUSTOMER"))
    assertEquals(Map("CUSTOMER" -> Some("SourceStringPropertyValue(ANALYST)"), "CUSTOMER_TOTAL" -> None, "ORDER_LINE" -> None),
                 batchRoles(connector("cache.enabled" -> "true", "roles" -> file("role = \"ANALYST\""))))
  }

  @Test def handlerAndTypeMapper(): Unit = {
    val handler = new TeradataExceptionHandler(TeradataConnectorConfig.from(PropertyValues.empty, "t").get)
    val ref = TableRef(None, None, "SHOP", "CUSTOMER")
    assertEquals(None, handler.handle(new SQLException("no SELECT access", "42000", 3523), "data_sample", ref))
    val other = new SQLException("other", "42000", 3807)
    assertEquals(Some(other), handler.handle(other, "data_sample", ref))
    assertTrue(connector().collectDataSample(path("MISSING"), 5).isFailure)
    // the ColumnType codes that DBC.ColumnsV gives for the test tables
    assertEquals(Seq(IntegerType, StringType, TimestampType, BigDecimalType, BinaryType), Seq("I ", "CV", "TS", "D ", "??").map(TeradataTypeMapper.dataType))
  }
}
