package almero.connector.jdbc.snowflake

import almero.connector.jdbc.TestDatabases._
import almero.connector.jdbc.snowflake.lineage.HistoryLineage
import almero.connector.jdbc.snowflake.lineage.snowpipe.{IngestedFile, PipeReference}
import almero.connector.jdbc.{FingerprintJdbcConnector, TableLineageLink, TableRef}
import almero.connector.sample.SampleCellValue.Value
import almero.connector.source.datatype._
import almero.connector.source.{SourceItemName, SourceStringPropertyValue, ZeePath}
import almero.connector.spi.AnalyzeSamplingFromResultSet
import almero.example.ExampleHost
import net.snowflake.client.jdbc.SnowflakeSQLException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.{Success, Try}

/**
  * The Snowflake connector on H2 with the information_schema views and functions of stubs/sql/snowflake.h2.sql, one H2
  * database per account. The parts of item extraction are reached through the connector's metadata loader, the
  * lineage helpers directly.
  */
class SnowflakeConnectorTest {
  private val factory = new SnowflakeConnectorFactory
  private def url(database: String, account: String) = s"jdbc:h2:mem:$database;DATABASE_TO_UPPER=FALSE;IGNORE_UNKNOWN_SETTINGS=TRUE;" +
    s"DB_CLOSE_DELAY=-1;INIT=SET @account '$account'\\;RUNSCRIPT FROM 'stubs/sql/snowflake.h2.sql'"
  private val mono = settings(url("ALMERO_TEST", "XY12345"), "lineage.view.enabled" -> "false")
  /** Two accounts of organization ACME, each with its URL in the host's secrets. */
  private val accounts = settings(null, "multi_account.enabled" -> "true", "multi_account.list" -> " ACME-XY11111\n ACME-XY22222",
    "secret.acme-xy11111.url" -> url("SALES", "XY11111"), "secret.acme-xy22222.url" -> url("HR", "XY22222")) - "connection.url"
  private def connector(settings: Map[String, String]) = connect(factory, settings).get.asInstanceOf[FingerprintJdbcConnector]
  private def failure(settings: Map[String, String]) = connect(factory, settings).failed.get.getMessage
  private def path(parts: String*) = ZeePath.from(parts).get
  private def config(settings: (String, String)*) = SnowflakeConnectorConfig.from(ExampleHost.propertyValues(factory, settings.toMap), "test").get

  @Test def describesTheConnectorAndRejectsBadSettings(): Unit = {
    val configuration = factory.configuration
    assertEquals("Snowflake", configuration.connectorId.name)
    val keys = configuration.dataStorageForm.sections.flatMap(_.properties).map(_.key.name)
    assertTrue(Seq("connection.url", "multi_catalog.enabled", "multi_account.list", "lineage.history.period", "cache.enabled").forall(keys.contains))
    assertTrue(configuration.features.contains(classOf[AnalyzeSamplingFromResultSet]))
    for (key <- Seq("lineage.view.enabled", "lineage.history.period", "cache.enabled"))
      assertTrue(connect(factory, mono + (key -> "yes")).isFailure, key)
    assertEquals("connection.url: is mandatory", failure(mono - "connection.url"))
    // accounts are ORG-LOCATOR; without a list they are read over the URL, which is then mandatory
    assertTrue(connect(factory, accounts + ("multi_account.list" -> "ACME-XY1 ACME")).isFailure)
    assertEquals("connection.url: is mandatory", failure(accounts - "multi_account.list"))
  }

  @Test def jobs(): Unit = {
    val snowflake = connector(mono)
    // information_schema stays out
    assertEquals(Set("/SHOP/CUSTOMER", "/SHOP/ORDER_LINE", "/SHOP/CUSTOMER_TOTAL"), paths(snowflake).toSet)
    val customer = TableRef(None, None, "SHOP", "CUSTOMER")
    val fields = snowflake.metadataLoader.listField(customer).get
    assertEquals(Vector(("ID", BigDecimalType, "NUMBER(38,0)", false), ("NAME", StringType, "TEXT(40)", false), ("CREATED", TimestampType, "TIMESTAMP_NTZ", true)),
                 fields.map(f => (f.name.value, f.dataType, f.nativeType, f.nullable)))
    assertEquals(Some("Full name"), fields(1).description.map(_.value))
    assertEquals("NUMBER(10,2)", snowflake.metadataLoader.listField(customer.copy(table = "ORDER_LINE")).get.last.nativeType)
    val info = snowflake.metadataLoader.tableInfo(customer).get
    assertEquals((Some("BASE TABLE"), Some("Customers of the shop"), Some("ALMERO_TEST")), (info.tableType, info.description, info.catalog))
    assertEquals(Some(SourceStringPropertyValue("XY12345")), info.sourceProperties.values.get(SnowflakeTechnicalMetadata.account.id))
    assertEquals(Some("VIEW"), snowflake.metadataLoader.tableInfo(customer.copy(table = "CUSTOMER_TOTAL")).get.tableType)
    val sample = snowflake.collectDataSample(path("SHOP", "CUSTOMER"), 2).get.get
    assertEquals(Seq(Value(java.math.BigDecimal.ONE), Value("Ada")), sample.records.head.take(2))
    assertEquals(Success(3L), snowflake.estimateCount(path("SHOP", "CUSTOMER")))
    assertEquals(Map(BigDecimalType -> Seq(SourceItemName("ID"))), snowflake.resolveExistingFieldAndType(path("SHOP", "CUSTOMER"), Seq("ID", "X")).get)
    val accumulator = new CollectingAccumulator
    // a sample is ended only when it does not fail (H2 refuses the vendor's sampling clause: see README)
    assertEquals(Try(snowflake.accumulateResultSet(path("SHOP", "CUSTOMER"), Seq("ID"), accumulator)).isSuccess, accumulator.ended)
    snowflake.close()
    assertTrue(snowflake.estimateCount(path("SHOP", "CUSTOMER")).isFailure)
  }

  @Test def multiCatalogAndMultiAccount(): Unit = {
    val multi = connector(mono + ("multi_catalog.enabled" -> "true"))
    assertEquals(Set("/ALMERO_TEST/SHOP/CUSTOMER", "/ALMERO_TEST/SHOP/ORDER_LINE", "/ALMERO_TEST/SHOP/CUSTOMER_TOTAL"), paths(multi).toSet)
    assertEquals(Success(3L), multi.estimateCount(path("ALMERO_TEST", "SHOP", "ORDER_LINE")))
    multi.close()
    val both = connector(accounts)
    assertEquals(Set("/acme-xy11111/SALES/SHOP/CUSTOMER", "/acme-xy22222/HR/SHOP/CUSTOMER"), paths(both).filter(_.endsWith("/CUSTOMER")).toSet)
    // each account's own database answers
    for ((account, catalog, locator) <- Seq(("acme-xy11111", "SALES", "XY11111"), ("acme-xy22222", "HR", "XY22222"))) {
      val info = both.metadataLoader.tableInfo(TableRef(Some(account), Some(catalog), "SHOP", "CUSTOMER")).get
      assertEquals(Some(SourceStringPropertyValue(locator)), info.sourceProperties.values.get(SnowflakeTechnicalMetadata.account.id))
      assertEquals(Success(3L), both.estimateCount(path(account, catalog, "SHOP", "CUSTOMER")))
    }
    assertTrue(both.collectDataSample(path("acme-xy22222", "HR", "SHOP", "CUSTOMER"), 1).get.isDefined)
    both.close()
  }

  /** Object 2003 (does not exist or not authorized) gives "no sample"; other errors fail the job. */
  @Test def exceptionHandlerAndTypeMapper(): Unit = {
    val handler = new SnowflakeExceptionHandler
    val ref = TableRef(None, None, "SHOP", "CUSTOMER")
    assertEquals(None, handler.handle(new SnowflakeSQLException("q1", "Object does not exist", "02000", 2003), "data_sample", ref))
    val other = new SnowflakeSQLException("q2", "SQL compilation error", "42000", 1003)
    assertEquals(Some(other), handler.handle(other, "data_sample", ref))
    // Snowflake's FLOAT is a double, DATE and TIME are no timestamps; semi-structured types are structs
    assertEquals(Seq(DoubleType, DateType, TimeType, TimestampType, StructType, StructType, GeoShapeType, StringType),
                 Seq("FLOAT", "DATE", "time", "TIMESTAMPLTZ", "VARIANT", "ARRAY", "GEOGRAPHY", "TEXT").map(SnowflakeTypeMapper.dataType))
  }

  @Test def lineageHelpers(): Unit = {
    val history = new HistoryLineage(config())
    val insert = history.buildLineage(TableRef(None, None, "S", "T"), """["DB.S.A"]""", """["DB.S.T"]""", "INSERT", "insert into t select * from a").get
    assertEquals(("INSERT S.T", Some("insert into t select * from a")), (insert.name, insert.description))
    assertEquals((Seq(TableLineageLink(TableRef(None, None, "S", "A"))), Seq(TableLineageLink(TableRef(None, None, "S", "T")))), (insert.in, insert.out))
    // the process is named by the SHA-256 (base64url) of its sorted output paths, after the account
    assertEquals(Seq("INSERT", "xto_9kxK0cuCzEny4up1pBGIYQJIw7RhODImzr-60Zg"), insert.path)
    val accountHistory = new HistoryLineage(config("multi_account.enabled" -> "true"))
    val merge = (outputs: String) => accountHistory.buildLineage(TableRef(Some("acme-x"), Some("DB"), "S", "T"), "[]", outputs, "MERGE", "merge").get.path
    assertEquals(Seq("MERGE", "acme-x", "fRxOsVxWHSdRxG5R179L01rF23jP2stpAKQuBXgNo1M"), merge("""["DB.S.U","DB.S.T"]"""))
    assertEquals(merge("""["DB.S.U","DB.S.T"]"""), merge("""["DB.S.T","DB.S.U"]"""))
    // no output, a list that is no JSON array of strings, or a name without its database: a failure, not a throw
    for ((in, out) <- Seq(("[]", "[]"), ("""[1]""", """["DB.S.T"]"""), ("""["@~"]""", """["DB.S.T"]"""), ("", """["DB.S.T"]""")))
      assertTrue(history.buildLineage(TableRef(None, None, "S", "T"), in, out, "INSERT", "q").isFailure, in)
    assertEquals("""["DB.S.A"]""", history.excludeSelf("""["DB.S.A","DB.S.T"]""", "DB.S.T"))
    // a list that is no JSON at all: unchanged, or no links
    assertEquals("", history.excludeSelf("", "DB.S.T"))
    assertEquals(Seq.empty, history.lineageLinksFromJson(null))
    assertEquals(Seq(TableRef(None, Some("DB"), "S", "T")), new HistoryLineage(config("multi_catalog.enabled" -> "true")).lineageLinksFromJson("""["DB.S.T"]"""))
    // pipes: plain upper-case names stay bare, others are quoted with inner quotes doubled
    assertEquals("\"db\".PUBLIC._P$1", PipeReference(None, "db", "PUBLIC", "_P$1").qualifiedName)
    assertEquals("DB.\"1S\".\"a\"\"b\"", PipeReference(None, "DB", "1S", "a\"b").qualifiedName)
    // ingested files: the stage URL loses its scheme, then the path is split
    assertEquals(Seq("bucket", "in", "2024", "f.csv"), IngestedFile("s3://bucket/in/", "2024/f.csv").filePathSegments)
    assertEquals(Seq("STAGE", "f.csv"), IngestedFile("STAGE/", "f.csv").filePathSegments)
    assertEquals(Seq(Some(SnowflakeTechnicalMetadata.privacyCategory), Some(SnowflakeTechnicalMetadata.semanticCategory), None),
                 Seq("PRIVACY_CATEGORY", "SEMANTIC_CATEGORY", "privacy_category").map(SnowflakeTags.propertyByTagName))
  }
}
