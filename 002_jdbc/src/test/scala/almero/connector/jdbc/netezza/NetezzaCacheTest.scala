/*
 * Checks the cached mode of the netezza connector. With cache.enabled, the shop datasets must
 * match what the live crawl gives. With a cache folder, the catalog saved on first use is read
 * back by later connectors even after the database changes. The helpers come from
 * NetezzaConnectorTest's companion object.
 */
package almero.connector.jdbc.netezza

import java.nio.file.Files

import almero.connector.jdbc.{JdbcCommonMetadata, TestDatabases}
import almero.connector.source.{SourceDataset, SourceStringPropertyValue}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** With cache.enabled the batch crawler loads the whole catalog into the cache, which then answers every extraction. */
class NetezzaCacheTest {
  import NetezzaConnectorTest._

  @Test def batchCrawlerFillsTheMemoryCache(): Unit = {
    val connector = open("cache.enabled" -> "true")
    try assertShop(connector) finally connector.close()
  }

  @Test def cacheFileIsReadBack(): Unit = {
    val folder = Files.createTempDirectory("netezza-cache")
    val filter = Files.writeString(folder.resolve("filter"), """schema = "nz_cache"""").toString
    val cached = Seq("cache.enabled" -> "true", "cache.folder" -> folder.toString, "filter.file" -> filter)
    // Each call opens a new connector, extracts the items under one table path, keeps only
    // datasets, and closes the connector. Every extraction therefore depends on the cache folder,
    // not on an earlier connector's memory.
    def item(table: String, extra: (String, String)*) = {
      val connector = open(extra*)
      try connector.extractItems(path(s"/nz_cache/$table")).get.collect { case d: SourceDataset => d }.toVector
      finally connector.close()
    }
    val scratch = TestDatabases.postgres()
    def sql(statements: String): Unit = scratch.createStatement().execute(statements)
    try {
      // The schema is dropped first, so leftovers from an interrupted run cannot change the
      // result. The default 7 is what defaultValueMd must carry.
      sql("drop schema if exists nz_cache cascade; create schema nz_cache; create table nz_cache.item (id integer default 7)")
      val first = item("item", cached*).head.fields
      assertEquals(Seq("id"), first.map(_.name.value))
      assertEquals(Some(SourceStringPropertyValue("7")), first.head.sourceProperties.values.get(JdbcCommonMetadata.defaultValueMd.id))
      assertTrue(Files.isRegularFile(folder.resolve("test.cache")))

      // The column and table added here must not appear, because later connectors read test.cache.
      // So item keeps one field and later yields no dataset.
      sql("alter table nz_cache.item add column label text; create table nz_cache.later (id integer)")
      assertEquals(Seq("id"), item("item", cached*).head.fields.map(_.name.value))
      assertEquals(Vector(), item("later", cached*))
    } finally {
      // The schema is dropped and the scratch connection closed even when an assertion fails.
      sql("drop schema if exists nz_cache cascade")
      scratch.close()
    }
  }
}
