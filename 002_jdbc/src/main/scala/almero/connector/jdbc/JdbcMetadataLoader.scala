/*
 * Loads metadata about a JDBC source: its table list, columns, primary and foreign keys, lineage
 * and alter timestamps. It does this behind one abstract loader with two implementations, chosen
 * by the companion's overloaded factories. The crawler-backed loader queries the database on every
 * call, using a connection scoped to the table reference's account and catalog. The cached loader
 * builds a ZeeCache on first use through a callback that crawls each catalog into five named cache
 * tables, then answers lookups by table reference from that cache. Both walk accounts and catalogs
 * according to the connector mode, skip a catalog whose crawl fails with a warning, and release
 * the connection provider on close.
 */
package almero.connector.jdbc

import org.slf4j.LoggerFactory
import almero.connector.commons.cache.{CacheData, ZeeCache, ZeeCacheConfig, ZeeCacheTableWriter, ZeeCacheWriter}
import almero.connector.jdbc.client.{AutoCloseableIterator, JdbcClient}
import almero.connector.jdbc.util.ConnectorMode.{MultiAccount, MultiCatalog}
import almero.connector.jdbc.util.{ConnectorMode, JdbcConnectionProvider}
import almero.connector.libs.scala.Extensions.{OptionExtension, TraversableOnceTryExtension, TryExtension}
import almero.connector.source.SourceField

import java.sql.Connection
import java.time.Instant
import scala.util.chaining._
import scala.util.{Try, Using}

/**
 * Every lookup returns a Try, so a database or cache failure is handed back to the caller as a
 * value rather than thrown. Being sealed, the two subclasses below are the only implementations.
 */
sealed abstract class JdbcMetadataLoader(
     val connectionProvider: JdbcConnectionProvider,
     val connectorMode: ConnectorMode)
  extends JdbcClient with AutoCloseable {

  private val logger = LoggerFactory.getLogger(classOf[JdbcMetadataLoader])

  def rdbmsName: String

  def listAllTable(): Try[Seq[TableInventoryInfo]]

  def tableAlterTimestamp(tableRef: TableRef): Try[Option[Instant]]

  def listField(tableRef: TableRef): Try[Seq[SourceField]]

  def tableInfo(tableRef: TableRef): Try[TableInfo]

  def primaryKey(tableRef: TableRef): Try[Seq[String]]

  def foreignKeyColumns(tableRef: TableRef): Try[Seq[ForeignKeyColumn]]

  def lineage(tableRef: TableRef): Try[Seq[LineageInfo]]

  /**
   * The provider's close is wrapped in Try, so a failure is only logged and close itself never
   * throws.
   */
  override def close(): Unit = {
    logger.info("jdbc_{}_close_connection_provider", rdbmsName)
    Try(connectionProvider.close()).onFailure(e => logger.error("jdbc_{}_close_connection_provider_failure", rdbmsName, e))
  }
}

object JdbcMetadataLoader {
  /**
   * The overload is chosen by crawler type: a JdbcCrawler gives the live-query loader and a
   * JdbcBatchCrawler gives the cached one.
   */
  def apply(connectionProvider: JdbcConnectionProvider, crawler: JdbcCrawler, connectorMode: ConnectorMode): JdbcCrawlerMetadataLoader =
    new JdbcCrawlerMetadataLoader(connectionProvider, crawler, connectorMode)

  def apply(connectionProvider: JdbcConnectionProvider, crawler: JdbcBatchCrawler, cacheConfig: ZeeCacheConfig, connectorMode: ConnectorMode): JdbcCachedMetadataLoader =
    new JdbcCachedMetadataLoader(connectionProvider, crawler, cacheConfig, connectorMode)
}

final class JdbcCrawlerMetadataLoader(connectionProvider: JdbcConnectionProvider, val crawler: JdbcCrawler, connectorMode: ConnectorMode)
  extends JdbcMetadataLoader(connectionProvider, connectorMode) {

  private val logger = LoggerFactory.getLogger(classOf[JdbcCrawlerMetadataLoader])
  override val rdbmsName: String = crawler.rdbmsName

  /**
   * In MultiAccount mode each account's provider is listed separately, and sequence turns the Seq
   * of Try into one Try. A single failing account therefore fails the whole result, while flatten
   * merges the per-account lists. The default mode lists over one default connection with neither
   * account nor catalog.
   */
  override def listAllTable(): Try[Seq[TableInventoryInfo]] = {
    connectorMode match {
      case MultiAccount =>
        connectionProvider.accounts()
          .map {
            case (account, provider) =>
              listAllTable(provider, Option(account))
          }.toSeq.sequence.map(_.flatten)

      case MultiCatalog =>
        listAllTable(connectionProvider, None)

      case _ =>
        connectionProvider.withDefault { connection =>
          crawler.listAllTable(None, None, connection)
        }
    }
  }

  /**
   * If listing databases fails, the whole call fails. A failure inside one database is recovered
   * to an empty Seq, so that catalog is skipped and the others still load. The .get after recover
   * cannot throw, since recovery covers every non-fatal failure.
   */
  private def listAllTable(connectionProvider: JdbcConnectionProvider, account: Option[String]): Try[Seq[TableInventoryInfo]] = {
    connectionProvider.withDefault(connection => crawler.listDatabases(connection))
      .map { dbList =>
        dbList.flatMap { db =>
          connectionProvider.withCatalog(db)(connection => crawler.listAllTable(account, Some(db), connection))
            .recover { case e: Throwable =>
              logger.warn("jdbc_{}_catalog_skipped catalog='{}' {}", rdbmsName, db, e.getMessage, e)
              Seq.empty
            }.get
        }
      }
  }

  override def tableAlterTimestamp(tableRef: TableRef): Try[Option[Instant]] = {
    withConnection(tableRef) { connection =>
      crawler.tableAlterTimestamp(tableRef, connection)
    }
  }

  override def listField(tableRef: TableRef): Try[Seq[SourceField]]  = {
    withConnection(tableRef) { connection =>
      crawler.listField(tableRef, connection)
    }
  }

  override def tableInfo(tableRef: TableRef): Try[TableInfo] = {
    withConnection(tableRef) { connection =>
      crawler.tableInfo(tableRef, connection)
    }
  }

  override def primaryKey(tableRef: TableRef): Try[Seq[String]] = {
    withConnection(tableRef) { connection =>
      crawler.primaryKey(tableRef, connection)
    }
  }

  override def foreignKeyColumns(tableRef: TableRef): Try[Seq[ForeignKeyColumn]] = {
    withConnection(tableRef) { connection =>
      crawler.foreignKeyColumns(tableRef, connection)
    }
  }

  override def lineage(tableRef: TableRef): Try[Seq[LineageInfo]] = {
    withConnection(tableRef) { connection =>
      // crawler.lineage returns a plain Seq here, so Try turns any exception it throws into a
      // Failure, as the other lookups do.
      Try(crawler.lineage(tableRef, connection))
    }
  }

  /**
   * In MultiAccount mode the account's provider is resolved first, and a failure there
   * short-circuits before any connection is opened. Every other mode ignores tableRef.account and
   * opens only the catalog.
   */
  private def withConnection[T](tableRef: TableRef)(action: Connection => Try[T]): Try[T] = {
    connectorMode match {
      case MultiAccount =>
        connectionProvider.withAccount(tableRef.account).flatMap { jdbcConnectionProvider =>
          jdbcConnectionProvider.withCatalog(tableRef.catalog)(action)
        }

      case _ =>
        connectionProvider.withCatalog(tableRef.catalog)(action)
    }
  }

}

final class JdbcCachedMetadataLoader(connectionProvider: JdbcConnectionProvider,
                               val crawler: JdbcBatchCrawler, val cacheConfig: ZeeCacheConfig, connectorMode: ConnectorMode)
  extends JdbcMetadataLoader(connectionProvider, connectorMode) {

  private val logger = LoggerFactory.getLogger(classOf[JdbcCachedMetadataLoader])
  private val cacheVersion = 1
  /**
   * Both loadCache and the lookups address the cache tables by these names, so writer and reader
   * must use the same constants.
   */
  private val tableCacheName = "table"
  private val fieldCacheName = "field"
  private val pkCacheName = "pk"
  private val fkCacheName = "fk"
  private val lineageCacheName = "lineage"
  override val rdbmsName: String = crawler.rdbmsName
  /**
   * Memoises the first cache build, including a failed one. After a Failure is stored, every later
   * lookup returns that same Failure without retrying.
   */
  private var cacheOpt: Option[Try[ZeeCache]] = None

  /**
   * Reads straight from the crawler, not the cache. Each detail is reduced to its ref and
   * collation and drained into a Vector before foreachCatalog moves to the next catalog.
   */
  override def listAllTable(): Try[Seq[TableInventoryInfo]] = {
    foreachCatalog { (account, catalog, connection) =>
      crawler.tableList(account, catalog, connection)
        .map { tables =>
          tables.map { detail =>
            TableInventoryInfo(
              ref = detail.ref,
              collation = detail.detail.collation
            )
          }.toVector
        }
    }
  }

  /**
   * Derived from the cached table entry, so a table missing from the cache gives a Failure rather
   * than None.
   */
  def tableAlterTimestamp(tableRef: TableRef): Try[Option[Instant]] = {
    tableInfo(tableRef).map(_.alterTimestamp)
  }

  /**
   * Option guards against a null result for an absent key. Unlike the list lookups below, a
   * missing table becomes a Failure carrying the table reference.
   */
  def tableInfo(tableRef: TableRef): Try[TableInfo] = {
    cache.flatMap(c =>
      Option(c.getTable(tableCacheName).get(CacheDataMapper.fromTableRef(tableRef)))
        .map(CacheDataMapper.toTableInfo)
        .toTry(s"jdbc_${rdbmsName}_table_info_not_found table_ref='$tableRef'")
    )
  }

  /**
   * A missing entry yields an empty Seq. Columns are sorted by nativeIndex, so stored indices 3,
   * 1, 2 come back as 1, 2, 3.
   */
  def listField(tableRef: TableRef): Try[Seq[SourceField]] = {
    cache.map(c =>
      Option(c.getTable(fieldCacheName)
        .get(CacheDataMapper.fromTableRef(tableRef)))
        .map(CacheDataMapper.toSourceFieldSeq)
        .getOrElse(Vector.empty)
        .sortBy(_.nativeIndex)
    )
  }

  /**
   * Only the column names of the cached primary-key entries are returned; a table with no entry
   * has an empty key.
   */
  def primaryKey(tableRef: TableRef): Try[Seq[String]] = {
    cache.map(c =>
      Option(c.getTable(pkCacheName)
        .get(CacheDataMapper.fromTableRef(tableRef)))
        .map(raw => CacheDataMapper.toPrimaryKeyColumnSeq(raw).map(_.field))
        .getOrElse(Vector.empty)
    )
  }

  def foreignKeyColumns(tableRef: TableRef): Try[Seq[ForeignKeyColumn]] = {
    cache.map(c =>
      Option(c.getTable(fkCacheName)
        .get(CacheDataMapper.fromTableRef(tableRef)))
        .map(CacheDataMapper.toForeignKeyColumnSeq)
        .getOrElse(Vector.empty)
    )
  }

  def lineage(tableRef: TableRef): Try[Seq[LineageInfo]] = {
    cache.map { c =>
      logger.debug("jdbc_{}_metadataloader_lineage table_ref='{}'", rdbmsName, tableRef)

      Option(c.getTable(lineageCacheName)
        .get(CacheDataMapper.fromTableRef(tableRef)))
        .map(CacheDataMapper.toLineageInfoSeq)
        .getOrElse(Vector.empty)
        .tap { res =>
          if (res.isEmpty)
            logger.debug("jdbc_{}_metadataloader_lineage_not_found table_ref='{}'", rdbmsName, tableRef)
          else {
            res.foreach { info =>
              logger.debug("jdbc_{}_metadataloader_lineage_found table_ref='{}' info='{}'", rdbmsName, tableRef, info)
            }
          }
        }
    }
  }

  /**
   * The first call builds the cache, passing loadCache as the fill callback, and a thrown
   * exception is captured by Try.
   */
  private def cache: Try[ZeeCache] =
    cacheOpt match {
      case Some(c) =>
        c
      case None =>
        val c = Try(ZeeCache.of(cacheVersion, cacheConfig, (writer: ZeeCacheWriter) => loadCache(writer)))
        cacheOpt = Some(c)
        c
    }

  /**
   * tableList and fieldList are chained with <-, so a failure in the first skips the second for
   * that catalog. The three assignments with = run once both succeed, and their failures are only
   * logged. Vector.empty fits foreachCatalog's Try[Seq[A]]. The final .get rethrows what
   * foreachCatalog does not recover, so the cache build fails: a database-listing failure, or any
   * failure in the default single-connection mode.
   */
  private def loadCache(writer: ZeeCacheWriter): Unit = {
    foreachCatalog { (account, catalog, connection) =>
      val tableTable = writer.table(tableCacheName)
      val fieldTable = writer.table(fieldCacheName)
      val primaryKeyTable = writer.table(pkCacheName)
      val foreignKeyTable = writer.table(fkCacheName)
      val lineageTable = writer.table(lineageCacheName)

      for {
        _ <- loadCacheTable(account, catalog, connection, tableTable, crawler.tableList, CacheDataMapper.fromTableInfo)
        _ <- loadCacheTable(account, catalog, connection, fieldTable, crawler.fieldList, CacheDataMapper.fromSourceFieldSeq)
        // failures on these tables are only logged, they don't stop the load
        _ = loadCacheTable(account, catalog, connection, primaryKeyTable, crawler.primaryKeyList, CacheDataMapper.fromPrimaryKeyColumnSeq)
        _ = loadCacheTable(account, catalog, connection, foreignKeyTable, crawler.foreignKeyColumnList, CacheDataMapper.fromForeignKeyColumnSeq)
        _ = loadCacheTable(account, catalog, connection, lineageTable, crawler.lineageList, CacheDataMapper.fromLineageInfoSeq)
      } yield Vector.empty[Unit]
    }.get
  }

  /**
   * Calls action once per reachable catalog, passing the account and catalog as they apply to the
   * mode, and concatenates the results. In MultiAccount and MultiCatalog modes a failing catalog
   * is logged and contributes nothing. A failing account or database listing fails the whole call.
   * The default mode runs action once with neither account nor catalog.
   */
  private def foreachCatalog[A](action: (Option[String], Option[String], Connection) => Try[Seq[A]]): Try[Seq[A]] = {
    connectorMode match {
      case MultiAccount =>
        connectionProvider.accounts()
          .map { case (account, connectionProvider) =>
            connectionProvider.withDefault { connection =>
              crawler.databaseList(connection)
            }.map { dbList =>
              dbList.flatMap { db =>
                connectionProvider.withCatalog(db)(action(Some(account), Some(db), _))
                  .recover { case e =>
                    logger.warn("jdbc_{}_catalog_skipped catalog='{}' {}", rdbmsName, db, e.getMessage, e)
                    Seq.empty
                  }.get
              }
            }
          }
          .toSeq
          .sequence
          .map(_.flatten)

      case MultiCatalog =>
        connectionProvider.withDefault(connection => crawler.databaseList(connection))
          .map { dbList =>
            dbList.flatMap { db =>
              connectionProvider.withCatalog(db)(action(None, Some(db), _))
                .recover { case e =>
                  logger.warn("jdbc_{}_catalog_skipped catalog='{}' {}", rdbmsName, db, e.getMessage, e)
                  Seq.empty
                }.get
            }
          }

      case _ =>
        connectionProvider.withDefault(action(None, None, _))
    }
  }

  /**
   * Using closes the iterator whether adding entries succeeds or fails. Each detail is stored
   * under its table reference, with the value converted by mapper. A failure is logged and still
   * returned, so the caller decides whether it stops the load.
   */
  private def loadCacheTable[A](account: Option[String],
                                catalog: Option[String],
                                connection: Connection,
                                cacheTable: ZeeCacheTableWriter,
                                loader: (Option[String], Option[String], Connection) => Try[AutoCloseableIterator[TableDetail[A]]],
                                mapper: A => CacheData): Try[Unit] = {
    loader(account, catalog, connection).flatMap { detailList =>
      Using(detailList) { list =>
        list.foreach { detail =>
          logger.debug("jdbc_{}_cache_data table='{}' ref='{}'", rdbmsName, cacheTable.tableKey, detail.ref)
          cacheTable.add(
            CacheDataMapper.fromTableRef(detail.ref),
            mapper(detail.detail)
          )
        }
      }
    }.onFailure { e =>
      logger.error("jdbc_{}_cache_data_failure table='{}' {}", rdbmsName, cacheTable.tableKey, e.getMessage, e)
    }
  }

  /**
   * The provider is closed first. The cache is closed only if it was requested and built
   * successfully: the outer foreach skips None and the inner one skips a Failure.
   */
  override def close(): Unit = {
    super.close()
    Try(cacheOpt.foreach(_.foreach(_.close()))).onFailure(e => logger.error("jdbc_{}_close_cache_failure", rdbmsName, e))
  }
}
