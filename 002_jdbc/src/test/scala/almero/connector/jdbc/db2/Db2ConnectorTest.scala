/*
 * Tests the db2 factory's description, the way the product version picks a flavour or rejects the
 * settings, and then what each flavour extracts: paths, processes, fields, keys and samples.
 * connector casts to JdbcConnector to reach metadataLoader and rdbmsName. failure returns the
 * exception from a connect that failed, and .failed.get throws if the connect succeeded.
 */
package almero.connector.jdbc.db2

import java.nio.file.Files

import almero.connector.jdbc.JdbcCommonMetadata.{sqlQueryDialectMd, sqlQueryMd}
import almero.connector.jdbc.TestDatabases._
import almero.connector.jdbc.util.ConnectorMode
import almero.connector.jdbc.{ForeignKeyColumn, JdbcConnector, TableRef}
import almero.connector.sample.SampleCellValue
import almero.connector.source.datatype._
import almero.connector.source.{SourceDescription, SourceLongTextPropertyValue, SourceProcess, SourceTagsPropertyValue, ZeePath}
import almero.connector.spi.{AnalyzeSamplingFromResultSet, DataSampleCollect}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
  * The db2 connector on H2 behind the stand-in driver almero.stubs.db2.Db2StubDriver, whose URL carries the product
  * version that picks the flavour; stubs/sql/db2.h2.sql holds the catalogs of the three flavours. The parts of item
  * extraction are reached through the connector's metadata loader.
  */
class Db2ConnectorTest {
  private val factory = new Db2ConnectorFactory
  /**
   * MODE=DB2 makes H2 accept DB2 syntax. INIT runs the catalog script whenever a connection opens.
   */
  private val h2 = "jdbc:h2:mem:db2;MODE=DB2;INIT=RUNSCRIPT FROM 'stubs/sql/db2.h2.sql'"
  /**
   * The product version goes in the URL ahead of the H2 URL.
   */
  private def url(version: String) = s"jdbc:db2stub:$version:$h2"
  private def connector(version: String, extra: (String, String)*) =
    // extra* spreads the extra pairs as varargs into settings.
    connect(factory, settings(url(version), extra*)).get.asInstanceOf[JdbcConnector]
  private def path(parts: String*) = ZeePath.from(parts).get
  /**
   * Writes the filter text to a temp file and returns the setting pair that points to it.
   */
  private def filterFile(text: String) = "filter.file" -> Files.writeString(Files.createTempFile("db2", ".filter"), text).toString
  private def failure(settings: Map[String, String]) = connect(factory, settings).failed.get

  @Test def describesTheConnector(): Unit = {
    val configuration = factory.configuration
    assertEquals("DB2", configuration.connectorId.name)
    val keys = configuration.dataStorageForm.sections.flatMap(_.properties).map(_.key.name)
    // The keys are compared in form order, not as a set.
    assertEquals(Seq("connection.url", "connection.default_catalog", "connection.username", "connection.password",
                     "filter.file", "lineage.view.enabled"), keys)
    assertTrue(configuration.technicalMetadata.map(_.label).containsSlice(Seq("System Schema", "System Table")))
    assertTrue(configuration.features.contains(classOf[DataSampleCollect]))
    // Unlike Greenplum, the db2 connector offers data samples but no result-set sampling.
    assertFalse(configuration.features.contains(classOf[AnalyzeSamplingFromResultSet]))
  }

  @Test def productVersionPicksTheFlavourAndBadSettingsFail(): Unit = {
    // The version prefix chooses the flavour: SQL gives db2_sql, DSN gives db2_zos and QSQ gives
    // db2_i.
    assertEquals(Seq("db2_sql", "db2_zos", "db2_i"), Seq("SQL11058", "DSN12015", "QSQ07050").map(connector(_).rdbmsName))
    // Only this flavour is multi-catalog, so its paths and TableRefs below carry a catalog part.
    assertEquals(ConnectorMode.MultiCatalog, connector("QSQ07050").connectorMode)
    // A well-formed code with an unknown prefix is reported as unsupported, whereas the codes
    // below are reported as illegal.
    assertTrue(failure(settings(url("ARI07010"))).isInstanceOf[UnsupportedDb2ProductCode])
    // H2's own version, and a code too short to hold a prefix
    assertTrue(failure(settings(url("SQ"))).isInstanceOf[IllegalDb2ProductCode])
    // Without the db2stub prefix, the product version reported is H2's own, which starts 2.3.
    assertTrue(failure(settings(h2)).getMessage.startsWith("Illegal DB2 product code: 2.3"))
    // lineage.view.enabled has to parse as a boolean, and connection.url has to be present.
    assertTrue(connect(factory, settings(url("SQL11058"), "lineage.view.enabled" -> "maybe")).isFailure)
    assertTrue(connect(factory, settings(url("SQL11058")) - "connection.url").isFailure)
    // z/OS filters on creator and table only
    assertTrue(failure(settings(url("DSN12015"), filterFile("schema = \"SHOP\""))).getMessage.contains("one of creator, table"))
  }

  @Test def luwJobs(): Unit = {
    // Uses mono-catalog paths of schema and table, with the alias and SYS* schemas left out of the
    // inventory.
    val db2 = connector("SQL11058")
    // aliases (CLIENT) and the SYS* catalog schemas are left out
    assertEquals(Set("/SHOP/CUSTOMER", "/SHOP/ORDER_LINE", "/SHOP/CUSTOMER_TOTAL", "/ARCHIVE/OLD_ORDER", "/ARCHIVE/CUSTOMER"), paths(db2).toSet)
    // the stored procedure that reads the table comes out as a process
    val process = db2.extractItems(path("SHOP", "CUSTOMER")).get.collectFirst { case p: SourceProcess => p }.get
    // A procedure's path has the form /stored_proc/<schema>/<name>.
    assertEquals("/stored_proc/SHOP/PURGE_CUSTOMERS", process.processPath.value)
    // The process carries the procedure's SQL text under sqlQueryMd.
    assertTrue(process.properties.values(sqlQueryMd.id).asInstanceOf[SourceLongTextPropertyValue].value.contains("DELETE FROM SHOP.CUSTOMER"))
    // a blank dialect (a routine not written in SQL) counts as db2
    assertEquals(SourceTagsPropertyValue(Vector("db2")), process.properties.values(sqlQueryDialectMd.id))
    // the procedure reads SHOP's CUSTOMER, not ARCHIVE's
    assertEquals(Seq.empty, db2.extractItems(path("ARCHIVE", "CUSTOMER")).get.collect { case p: SourceProcess => p }.toSeq)
    // A mono-catalog reference has neither an account nor a catalog.
    val customer = TableRef(None, None, "SHOP", "CUSTOMER")
    val fields = db2.metadataLoader.listField(customer).get
    // Each tuple is name, mapped type, native type, 1-based index and nullable. The native type
    // keeps the length of VARCHAR and the precision of TIMESTAMP.
    assertEquals(Seq(("ID", IntegerType, "INTEGER", 1, false), ("NAME", StringType, "VARCHAR(40)", 2, false),
                     ("CREATED", TimestampType, "TIMESTAMP(6)", 3, true)),
                 fields.map(f => (f.name.value, f.dataType, f.nativeType, f.nativeIndex, f.nullable)))
    assertEquals(Some(SourceDescription("Full name")), fields(1).description)
    val orderLine = TableRef(None, None, "SHOP", "ORDER_LINE")
    val amount = db2.metadataLoader.listField(orderLine).get.last
    // The decimal's native type keeps its precision and scale with a space after the comma. Being
    // the fourth column, it has index 4.
    assertEquals(("DECIMAL(10, 2)", BigDecimalType, 4), (amount.nativeType, amount.dataType, amount.nativeIndex))
    // Key columns come back in key order, not column order.
    assertEquals(Seq("ORDER_NO", "LINE_NO"), db2.metadataLoader.primaryKey(orderLine).get)
    // Each tuple is target table, source column and target column.
    assertEquals(Seq(("CUSTOMER", "CUSTOMER_ID", "ID")),
                 db2.metadataLoader.foreignKeyColumns(orderLine).get.map(fk => (fk.targetTable.table, fk.sourceField, fk.targetField)))
    // The first two cells of the first record: ID comes back as a BigDecimal, and NAME as a
    // string.
    val sample = db2.collectDataSample(path("SHOP", "CUSTOMER"), 2).get.get
    assertEquals(Seq(SampleCellValue.Value(java.math.BigDecimal.ONE), SampleCellValue.Value("Ada")), sample.records.head.take(2))
    // The limit of 2 caps the sample.
    assertEquals(2, sample.records.size)
    // the default handler raises every SQLException
    assertTrue(db2.collectDataSample(path("SHOP", "MISSING"), 2).isFailure)
    db2.close()
    // After close, sampling gives a Failure rather than an exception.
    assertTrue(db2.collectDataSample(path("SHOP", "CUSTOMER"), 2).isFailure)
  }

  @Test def zosJobs(): Unit = {
    // This flavour's filter uses creator rather than schema; creator = "SHOP" leaves out the
    // ARCHIVE tables.
    val db2 = connector("DSN12015", filterFile("creator = \"SHOP\""))
    assertEquals(Set("/SHOP/CUSTOMER", "/SHOP/ORDER_LINE", "/SHOP/CUSTOMER_TOTAL"), paths(db2).toSet)
    val orderLine = TableRef(None, None, "SHOP", "ORDER_LINE")
    // Here the native types carry no length on INTEGER, but the decimal keeps (10, 2).
    assertEquals(Seq("INTEGER", "INTEGER", "INTEGER", "DECIMAL(10, 2)"), db2.metadataLoader.listField(orderLine).get.map(_.nativeType))
    val created = db2.metadataLoader.listField(TableRef(None, None, "SHOP", "CUSTOMER")).get.last
    // TIMESTAMP comes with no precision on this flavour, unlike the TIMESTAMP(6) of db2_sql.
    assertEquals(("TIMESTAMP", TimestampType, 3), (created.nativeType, created.dataType, created.nativeIndex))
    assertEquals(Seq("ORDER_NO", "LINE_NO"), db2.metadataLoader.primaryKey(orderLine).get)
  }

  @Test def ibmIJobs(): Unit = {
    val db2 = connector("QSQ07050")
    // Every path starts with the catalog DB2.
    assertEquals(Set("/DB2/SHOP/CUSTOMER", "/DB2/SHOP/ORDER_LINE", "/DB2/SHOP/CUSTOMER_TOTAL", "/DB2/ARCHIVE/OLD_ORDER", "/DB2/ARCHIVE/CUSTOMER"),
                 paths(db2).toSet)
    // References on this flavour need the catalog to find the table.
    val orderLine = TableRef(None, Some("DB2"), "SHOP", "ORDER_LINE")
    assertEquals(Seq("INTEGER", "INTEGER", "INTEGER", "DECIMAL(10, 2)"), db2.metadataLoader.listField(orderLine).get.map(_.nativeType))
    assertEquals(TimestampType, db2.metadataLoader.listField(TableRef(None, Some("DB2"), "SHOP", "CUSTOMER")).get.last.dataType)
    assertEquals(Seq("ORDER_NO", "LINE_NO"), db2.metadataLoader.primaryKey(orderLine).get)
    // The foreign key's name comes qualified by its schema, and it holds one column at position 1.
    assertEquals(Seq(ForeignKeyColumn(TableRef(None, Some("DB2"), "SHOP", "CUSTOMER"), "CUSTOMER_ID", "ID", 1, Some("SHOP.ORDER_LINE_CUSTOMER_FK"))),
                 db2.metadataLoader.foreignKeyColumns(orderLine).get)
    // A sample path has three parts here, and the table's 3 rows fall under the limit of 5.
    assertEquals(3, db2.collectDataSample(path("DB2", "SHOP", "CUSTOMER"), 5).get.get.records.size)
    // the catalog part of the filter applies to the catalog list
    assertTrue(paths(connector("QSQ07050", filterFile("catalog = \"OTHER\""))).isEmpty)
  }
}
