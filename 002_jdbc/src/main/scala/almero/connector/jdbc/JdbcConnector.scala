/*
 * Turns a JDBC source into catalogue items and data samples. Inventory lists tables through the
 * metadata loader and turns each table reference into a path whose depth depends on the connector
 * mode. extractItems parses such a path back into a table reference, builds a dataset from table
 * info, fields, foreign keys and primary key, then appends lineage processes. Most failures are
 * logged and become empty results rather than errors. Sampling, fingerprinting and row counts get
 * a connection from the loader's connection provider, choosing an account first in MultiAccount
 * mode and then a catalog.
 */
package almero.connector.jdbc

import almero.connector.jdbc.FingerprintJdbcConnector.defaultSampleTargetSize
import almero.connector.jdbc.client.JdbcClient
import almero.connector.jdbc.util.ConnectorMode.{MonoCatalog, MultiAccount, MultiCatalog}
import almero.connector.jdbc.util.{ConnectorMode, JdbcConnectionProvider}
import almero.connector.libs.scala.Extensions._
import almero.connector.libs.time.TimeKeeper
import almero.connector.property.StandardTechnicalMetadata
import almero.connector.sample.DataSample
import almero.connector.source._
import almero.connector.source.datatype.DataType
import almero.connector.spi.{AnalyzeSamplingFromResultSet, DataSampleCollect, DatasetCollect, ResultSetAccumulator}

import scala.util.control.NoStackTrace
import scala.util.{Failure, Success, Try}

/**
  * Jdbc based Connector : To extract metadata from a database via Jdbc.
  */
sealed class JdbcConnector(val metadataLoader: JdbcMetadataLoader,
                           val dataSampler: JdbcDataSampler,
                           val connectorMode: ConnectorMode)
    extends DatasetCollect
    with DataSampleCollect
    with AutoCloseable {

  /**
   * Taken from the loader and used as the prefix of every log key in this class.
   */
  val rdbmsName: String = metadataLoader.rdbmsName

  private val logger = org.slf4j.LoggerFactory.getLogger(classOf[JdbcConnector])

  /**
   * Marker thrown by extractDataset when a table has no fields. extractItems can then tell "no
   * dataset" apart from other failures, and the onFailure handler can skip logging it twice. Being
   * a singleton, it is matched by identity.
   */
  private object NoColumnsFoundException extends Exception with NoStackTrace

  /**
   * If the table listing fails, the whole result is a Failure. A single table whose path cannot be
   * built is logged and dropped, so the other tables are still returned.
   */
  override def inventory(): Try[Iterator[SourcePath]] = {
    val inventory = metadataLoader
      .listAllTable()
      .map(tables =>
        tables.flatMap { tableInfo =>
          zeepath(tableInfo.ref)
          // Some tables might not be representable as a zeepath
            .onFailure(
              logger.error("jdbc_{}_inventory_invalid_zeepath table_ref='{}'", rdbmsName, tableInfo.ref, _: Throwable)
            )
            .toOption
            .map(p => SourcePath(p, None, tableInfo.collation))
      })

    inventory match {
      case Success(items) =>
        logger.info("jdbc_{}_inventory_success count='{}'", rdbmsName, items.size)
        if (logger.isDebugEnabled) {
          items.foreach(
            item =>
              logger.debug("jdbc_{}_inventory_item_found path='{}' collation='{}'",
                           rdbmsName,
                           item.path.escapedValue: Any,
                           item.collation.getOrElse(""): Any))
        }
      case Failure(e) =>
        logger.error("jdbc_{}_inventory_failure", rdbmsName, e)
    }

    inventory.map(_.iterator)
  }

  /**
   * Returns a Failure only when the path cannot be parsed into a TableRef. With a dataset, the
   * result is the dataset followed by lineage. With no columns, it is empty and lineage is not
   * queried. With any other failure, the result is the lineage alone if there is any, otherwise
   * empty.
   */
  override def extractItems(path: ZeePath): Try[Iterable[SourceItem]] = {
    logger.info("jdbc_{}_extract_item_start path='{}'", rdbmsName, path.escapedValue)

    TableRef.fromZeePath(path, connectorMode).map { tableRef =>
      extractDataset(path, tableRef) match {
        case Success(dataset) =>
          dataset +: extractLineage(tableRef)
        case Failure(NoColumnsFoundException) => noItemProduced(path, "no_dataset")
        case _                                =>
          val lineage = extractLineage(tableRef)
          if (lineage.isEmpty) noItemProduced(path, "extraction_failure") else lineage
      }
    }
  }

  /**
   * Logs the reason tag and yields an empty Vector, so callers still get a Success.
   */
  private def noItemProduced(path: ZeePath, reason: String): Seq[SourceItem] = {
    logger.warn("jdbc_{}_extract_item_no_item_produced path='{}' reason='{}'",
                rdbmsName,
                path.escapedValue: Any,
                reason)
    Vector.empty
  }

  /**
   * For example, in MultiCatalog with catalog Some("sales"), schema "public" and table "orders",
   * the path is sales/public/orders. Null segments are removed, so a null schema gives a
   * single-segment path.
   */
  private def zeepath(tableRef: TableRef): Try[ZeePath] = {
    logger.info("jdbc_{}_converting_table_ref_to_zeepath account='{}' catalog='{}' schema='{}' table='{}'",
                rdbmsName,
                tableRef.account: Any,
                tableRef.catalog: Any,
                tableRef.schema: Any,
                tableRef.table: Any)

    val TableRef(account, catalog, schema, table) = tableRef

    // MultiAccount needs both account and catalog. Otherwise it falls to the default case and
    // gives schema/table, even when a catalog is present. MultiCatalog without a catalog also
    // gives two segments.
    val path = (connectorMode, account, catalog) match {
      case (MultiAccount, Some(a), Some(c)) => Vector(a, c, schema, table)
      case (MultiCatalog, _, Some(c))       => Vector(c, schema, table)
      case _                                => Vector(schema, table)
    }

    // TODO : How to handle case sensitive names that can contain '/'
    ZeePath.from(path.filter(_ != null))
  }

  /**
    * Extract a Dataset for the given tableRef. Any error will be logged.
    */
  private def extractDataset(path: ZeePath, tableRef: TableRef): Try[SourceDataset] =
    (for {
      // The lookups run in this order, and the first Failure skips the rest. A foreign-key
      // failure, already logged by foreignKeys, therefore also aborts the dataset.
      tableInfo <- metadataLoader.tableInfo(tableRef)
      fields    <- metadataLoader.listField(tableRef)
      fk        <- foreignKeys(tableRef)
      pk        <- metadataLoader.primaryKey(tableRef)
    } yield {
      // The field check runs only after all four lookups have succeeded.
      if (fields.nonEmpty) {
        val name           = SourceItemName(tableRef.table)
        // The dataset takes the alter time as epoch milliseconds, while the property below keeps
        // the Instant.
        val alterTimestamp = tableInfo.alterTimestamp.map(_.toEpochMilli)

        // Table and schema are always set. The catalog prefers the loader's value over the
        // reference's. Table type and alter timestamp are added only when present, and the
        // loader's own source properties are appended last.
        val propertyValues = PropertyValues(
          StandardTechnicalMetadata.table.id  -> SourceStringPropertyValue(tableRef.table),
          StandardTechnicalMetadata.schema.id -> SourceStringPropertyValue(tableRef.schema)
        ) ++ new PropertyValues(
          Vector(
            tableInfo.catalog.orElse(tableRef.catalog).map(catalog => StandardTechnicalMetadata.catalog.id -> SourceStringPropertyValue(catalog)),
            tableInfo.tableType.map(tt     => JdbcCommonMetadata.tableTypeMd.id                    -> SourceStringPropertyValue(tt)),
            tableInfo.alterTimestamp.map(at => StandardTechnicalMetadata.alterTimestamp.id         -> SourceInstantPropertyValue(at))

          ).flatten.toMap
        ) ++ tableInfo.sourceProperties

        val description = SourceDescription.from(tableInfo.description)

        SourceDataset(name, path, fields, propertyValues, pk, fk, description = description, alterTimestamp = alterTimestamp)
      } else {
        logger.warn("jdbc_{}_extract_dataset_no_columns_found path='{}'", rdbmsName, path.escapedValue)
        // Thrown inside the Try map, so it becomes a Failure rather than escaping.
        throw NoColumnsFoundException
      }
    })
      .onFailure {
        // A missing table is reported at warn level with the message, not as an error with a stack
        // trace.
        case ex: NoSuchElementException =>
          logger.warn("jdbc_{}_extract_dataset_table_not_found path='{}' {}", rdbmsName, path.escapedValue: Any, ex.getMessage)
        case NoColumnsFoundException =>
          // already logged when raised
        case e =>
          logger.error("jdbc_{}_extract_dataset_failure path='{}'", rdbmsName, path.escapedValue: Any, e)
      }

  // TODO : What should we do if 2 links with same name .. We may need a function redName : SourceItemName => SourceItemName to avoid this
  private def extractLineage(tableRef: TableRef): Seq[SourceItem] =
    (for {
      // A loader failure is logged and becomes an empty Vector. A lineage entry with an invalid
      // path is dropped on its own.
      lineageInfoSeq <- metadataLoader.lineage(tableRef)
    } yield
      lineageInfoSeq.flatMap { lineageInfo =>
        ZeePath
          .from(lineageInfo.path)
          .map { processPath =>
            // lastSyncDate is read separately for each process, when it is built.
            SourceProcess(
              name = SourceItemName(lineageInfo.name),
              description = SourceDescription.from(lineageInfo.description),
              processPath = processPath,
              properties = lineageInfo.technicalMetadata,
              source = lineageLinkPath(lineageInfo.in, processPath),
              target = lineageLinkPath(lineageInfo.out, processPath),
              lastSyncDate = TimeKeeper.now()
            )
          }
          .onFailure(
            logger.error("jdbc_{}_extract_lineage_invalid_native_path  table_ref='{}' invalid_path='{}'",
                         rdbmsName,
                         tableRef: Any,
                         lineageInfo.path.mkString("/", "/", ""),
                         _: Throwable))
          .toOption
    })
      .onFailure(logger.error("jdbc_{}_extract_lineage_failure table_ref='{}'", rdbmsName, tableRef: Any, _: Throwable))
      .getOrElse(Vector.empty)

  /**
   * Table links go through zeepath, so they follow the connector mode. Generic links use their raw
   * segments. Invalid or unknown links are logged and left out.
   */
  private def lineageLinkPath(links: Seq[LineageLink], processPath: ZeePath): Seq[InternItemReference] = links.flatMap {
    case TableLineageLink(tableRef) =>
      zeepath(tableRef)
        .map(InternItemReference)
        .onFailure(
          logger.warn("jdbc_{}_invalid_table_lineage_link link_table_ref='{}' process_path='{}'",
                      rdbmsName,
                      tableRef,
                      processPath.escapedValue,
                      _: Throwable))
        .toOption

    case GenericLineageLink(path) =>
      ZeePath
        .from(path)
        .map(InternItemReference)
        .onFailure(
          logger.warn("jdbc_{}_invalid_table_lineage_link link_path='{}' process_path='{}'",
                      rdbmsName,
                      path.mkString("/"): Any,
                      processPath.escapedValue,
                      _: Throwable))
        .toOption

    case unknown =>
      logger.warn("jdbc_{}_unknown_lineage_link_type class='{}'", rdbmsName, unknown.getClass.getName)
      None
  }

  /**
   * Column rows are grouped by target table and constraint name, and each group becomes one
   * ForeignKey. For example, rows (idx 2, b→y) and (idx 1, a→x) in one group give source fields
   * [a, b] and target fields [x, y]. Groups whose target is in another catalog, or whose target
   * path cannot be built, are dropped.
   */
  private def foreignKeys(tableRef: TableRef): Try[Seq[ForeignKey]] =
    metadataLoader
      .foreignKeyColumns(tableRef)
      .map(
        foreignKeysColumns =>
          foreignKeysColumns
            .groupBy(fkc => (fkc.targetTable, fkc.name))
            .flatMap {
              case ((targetTable, name), columns) if catalogMatches(targetTable, tableRef) =>
                zeepath(targetTable)
                  .map { targetZeepath =>
                    val sortedColumns = columns.sortBy(_.idx)
                    val (sourceFields, targetFields) =
                      sortedColumns.unzip(fkc => (fkc.sourceField, fkc.targetField))
                    ForeignKey(targetZeepath.escapedValue, sourceFields, targetFields, name)
                  }
                  .onFailure(
                    e =>
                      logger.warn(
                        "jdbc_{}_foreign_key_invalid_target_zeepath table_ref='{}' target_table='{}' {}",
                        rdbmsName,
                        tableRef,
                        targetTable,
                        e.getMessage
                    )
                  )
                  .toOption

              case _ => None
            }
            .toVector
    )
      .onFailure {
        // Logs only a retrieval failure; the Failure is still returned and aborts extractDataset.
        case e: Exception => logger.warn("jdbc_{}_foreign_key_retrival_failed {}", rdbmsName, e.getMessage, e)
      }

  /**
   * True when either catalog is absent or both are equal. Reference Some("a") with table None
   * gives true; Some("a") with Some("b") gives false.
   */
  private def catalogMatches(table: TableRef, reference: TableRef): Boolean =
    reference.catalog.forall(refCat => table.catalog.forall(cat => refCat == cat))

  /**
   * Errors from path parsing, account selection or sampling are all passed on in the Try.
   */
  override def collectDataSample(nativePath: ZeePath, sampleSize: Int): Try[Option[DataSample]] = {
    logger.info("jdbc_{}_collect_data_sample_start path='{}'", rdbmsName, nativePath.escapedValue)

    TableRef.fromZeePath(nativePath, connectorMode).flatMap { tableRef =>
      if (connectorMode == MultiAccount) {
        metadataLoader.connectionProvider.withAccount(tableRef.account).flatMap { provider =>
          provider.withCatalog(tableRef.catalog)(connection => dataSampler.sampleData(tableRef, sampleSize, connection))
        }
      } else {
        metadataLoader.connectionProvider.withCatalog(tableRef.catalog)(connection =>
          dataSampler.sampleData(tableRef, sampleSize, connection))
      }
    }
  }

  /**
   * Closes only the metadata loader; the data sampler is not closed here.
   */
  override def close(): Unit = metadataLoader.close()
}

object JdbcConnector {

  /**
   * Zero-width split points: between a lower-case and an upper-case letter, or before an
   * upper-case letter that starts a capitalised word after another capital. "SAPHana" splits
   * between P and H, giving "SAP" and "Hana".
   */
  private val camelRegex = "(?<=\\p{Lower})(?=\\p{Upper})|(?<=\\p{Upper})(?=\\p{Upper}\\p{Lower})".r
  /**
   * Anchored at the end, so at most one trailing suffix is removed. "VerticaBatchCrawler" becomes
   * "Vertica".
   */
  private val nameSuffix = "(?:BatchCrawler|Crawler|DataSampler)$".r

  /** Compute the default datasource name of a dbms from a class name.
    *
    * example :
    *   - "VerticaBatchCrawler" -> "vertica"
    *   - "SAPHanaCrawler" -> "sap_hana"
    *
    * @param klass the class to compute name from
    * @return the computed name
    */
  def defaultDbName(klass: Class[_]): String = {
    val name   = klass.getSimpleName
    val prefix = nameSuffix.replaceAllIn(name, "")
    // "SAPHana" → ["SAP", "Hana"] → "sap_hana"; a name with no split point just becomes
    // lower-case.
    camelRegex.split(prefix).map(_.toLowerCase).mkString("_")
  }

  def apply(metadataLoader: JdbcMetadataLoader, dataSampler: JdbcDataSampler, connectorMode: ConnectorMode): JdbcConnector =
    new JdbcConnector(metadataLoader, dataSampler, connectorMode)

  def apply(metadataLoader: JdbcMetadataLoader, dataSampler: JdbcDataSampler): JdbcConnector =
    // Defaults to MonoCatalog, so paths are schema/table.
    apply(metadataLoader, dataSampler, MonoCatalog)

  def apply(connectionProvider: JdbcConnectionProvider,
            crawler: JdbcCrawler,
            dataSampler: JdbcDataSampler,
            connectorMode: ConnectorMode): JdbcConnector =
    // The loader is built with the same mode, so the connector and the loader agree on the path
    // layout.
    apply(JdbcMetadataLoader(connectionProvider, crawler, connectorMode), dataSampler, connectorMode)

  def apply(connectionProvider: JdbcConnectionProvider, crawler: JdbcCrawler, dataSampler: JdbcDataSampler): JdbcConnector =
    apply(connectionProvider, crawler, dataSampler, MonoCatalog)

}

/**
 * Adds fingerprint analysis to the JDBC connector. It streams sampled rows into an accumulator,
 * resolves requested field names by data type and counts rows, using the same account/catalog
 * routing as collectDataSample.
 */
final class FingerprintJdbcConnector(metadataLoader: JdbcMetadataLoader,
                                     dataSampler: JdbcDataSampler,
                                     val fingerprintSampler: JdbcFingerprintSampler,
                                     connectorMode: ConnectorMode = ConnectorMode.MonoCatalog)
    extends JdbcConnector(metadataLoader, dataSampler, connectorMode)
    with AnalyzeSamplingFromResultSet
    with JdbcClient {
  /**
   * init runs before sampling and end after it. Rows reach the accumulator through the readRow
   * callback, with defaultSampleTargetSize as the target. Because of .get, a failure is thrown
   * before end() is called.
   */
  override def accumulateResultSet(zeePath: ZeePath, technicalNames: Seq[String], resultSetAccumulator: ResultSetAccumulator): Unit = {
    resultSetAccumulator.init()
    TableRef.fromZeePath(zeePath, connectorMode).flatMap { tableRef =>
      if (connectorMode == MultiAccount) {
        metadataLoader.connectionProvider.withAccount(tableRef.account).flatMap { provider =>
          provider.withCatalog(tableRef.catalog) { conn =>
            fingerprintSampler.sampleData(tableRef, technicalNames, defaultSampleTargetSize, conn)(resultSetAccumulator.readRow)
          }
        }
      } else {
        metadataLoader.connectionProvider.withCatalog(tableRef.catalog) { conn =>
          fingerprintSampler.sampleData(tableRef, technicalNames, defaultSampleTargetSize, conn)(resultSetAccumulator.readRow)
        }
      }
    }.get // a failure is thrown to the host rather than ended as an empty sample
    resultSetAccumulator.end()
  }

  /**
   * Keeps only the table fields whose names exactly match a requested name, and groups their names
   * by data type. Looking up a type that has no field gives an empty Vector instead of throwing.
   * Requested names missing from the table are silently left out.
   */
  override def resolveExistingFieldAndType(zeePath: ZeePath, technicalNames: Seq[String]): Try[Map[DataType, Seq[SourceItemName]]] = {
    for {
      tableRef <- TableRef.fromZeePath(zeePath, connectorMode)
      fields <- metadataLoader.listField(tableRef)
    } yield {
      fields
        .filter(f => technicalNames.contains(f.name.value))
        .groupMap(_.dataType)(_.name).withDefault(_ => Vector.empty)
    }
  }

  /**
   * Same routing as accumulateResultSet, but the Try is returned rather than thrown.
   */
  override def estimateCount(zeePath: ZeePath): Try[Long] = {
    TableRef.fromZeePath(zeePath, connectorMode).flatMap { tableRef =>
      if (connectorMode == MultiAccount) {
        metadataLoader.connectionProvider.withAccount(tableRef.account).flatMap { provider =>
          provider.withCatalog(tableRef.catalog) { conn =>
            fingerprintSampler.rowCount(tableRef, conn)
          }
        }
      } else {
        metadataLoader.connectionProvider.withCatalog(tableRef.catalog) { conn =>
          fingerprintSampler.rowCount(tableRef, conn)
        }
      }
    }
  }
}

object FingerprintJdbcConnector {

  /**
   * Passed as the target size to every fingerprint sampling call made by accumulateResultSet.
   */
  val defaultSampleTargetSize = 10000

  def apply(metadataLoader: JdbcMetadataLoader, dataSampler: JdbcDataSampler, fingerprintSampler: JdbcFingerprintSampler, connectorMode: ConnectorMode): FingerprintJdbcConnector =
    new FingerprintJdbcConnector(metadataLoader, dataSampler, fingerprintSampler, connectorMode)

  def apply(metadataLoader: JdbcMetadataLoader, dataSampler: JdbcDataSampler, fingerprintSampler: JdbcFingerprintSampler): FingerprintJdbcConnector =
    // Defaults to MonoCatalog, like the JdbcConnector factories.
    apply(metadataLoader, dataSampler, fingerprintSampler, ConnectorMode.MonoCatalog)

  def apply(connectionProvider: JdbcConnectionProvider,
            crawler: JdbcCrawler,
            dataSampler: JdbcDataSampler,
            fingerprintSampler: JdbcFingerprintSampler,
            connectorMode: ConnectorMode): FingerprintJdbcConnector =
    // Builds the loader with the same mode as the connector, so path parsing and listing stay
    // consistent.
    apply(JdbcMetadataLoader(connectionProvider, crawler, connectorMode), dataSampler, fingerprintSampler, connectorMode)

  def apply(connectionProvider: JdbcConnectionProvider, crawler: JdbcCrawler, dataSampler: JdbcDataSampler, fingerprintSampler: JdbcFingerprintSampler): FingerprintJdbcConnector =
    apply(connectionProvider,
      crawler,
      dataSampler,
      fingerprintSampler,
      ConnectorMode.MonoCatalog)

}
