package almero.connector.jdbc

import java.sql.{Connection, DatabaseMetaData}
import java.time.Instant

import org.slf4j.Logger
import almero.connector.jdbc.client.JdbcClient
import almero.connector.jdbc.JdbcCrawler.{catalogAndSchema, nullValue}
import almero.connector.libs.scala.Extensions._
import almero.connector.source.{SourceDescription, SourceField, SourceItemName}

import scala.util.{Success, Try}

/** Basis for building an JDBC crawler. */
trait JdbcCrawler extends JdbcClient {

  private val logger: Logger = org.slf4j.LoggerFactory.getLogger(classOf[JdbcCrawler])

  /** return the list of tables contained in the give database using the given connection.
    *
    * In JDBC the catalog is the database, the schema is the schema ¯\_(ツ)_/¯
    */
  def listAllTable(account: Option[String], catalog: Option[String], connection: Connection): Try[Seq[TableInventoryInfo]]

  /** return the list of fields for the given table using the given connection. */
  def listField(tableRef: TableRef, connection: Connection): Try[Seq[SourceField]] = {

    Try {
      val metaData = connection.getMetaData
      val (catalog, schema) = catalogAndSchema(tableRef, metaData)

      metaData
        .getColumns(catalog, schema, tableRef.table, nullValue)
        .parse { rs =>
          SourceField.useNameAsKey(
            name = SourceItemName(rs.getString("COLUMN_NAME")),
            position = rs.getInt("ORDINAL_POSITION"),
            nativeType = rs.getString("TYPE_NAME"),
            dataType = typeMapper.dataType(rs.getString("TYPE_NAME")),
            nullable = rs.getInt("NULLABLE") match {
              // Only an explicit no-nulls answer counts as non-nullable; an unknown nullability is
              // reported as nullable.
              case DatabaseMetaData.attributeNoNulls => false
              case _ => true
            },
            description = SourceDescription from rs.getStringOption("REMARKS")
          )
        }

    }.mapFailure {
      // The failure is logged with its table and passed on as the same exception.
      case e:Exception =>
        logger.error(s"cannot_infer_table_fields, $tableRef", e)
        e
    }
  }

  /** Retrieve informations that do not fit in other methods. */
  def tableInfo(tableRef: TableRef, connection: Connection): Try[TableInfo] = {
    Success(TableInfo.empty)
  }

  /** Retrieve the timestamp of the last known alteration of the given table's data structure, if possible. */
  def tableAlterTimestamp(tableRef: TableRef, connection: Connection): Try[Option[Instant]] =
    tableInfo(tableRef, connection).map(_.alterTimestamp)

  /** Returns the list of columns used in a primary key constraint for the given table, ordered by key sequence. */
  def primaryKey(tableRef: TableRef, connection: Connection): Try[Seq[String]] =
    Try {
      val metaData = connection.getMetaData
      val (catalog, schema) = catalogAndSchema(tableRef, metaData)

      // JDBC returns primary key rows ordered by column name, so they are re-sorted by KEY_SEQ.
      // For example, rows (2, "b") and (1, "a") give Seq("a", "b").
      metaData
        .getPrimaryKeys(catalog, schema, tableRef.table)
        .parse { rs =>
          (rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"))
        }
        .sortBy(_._1)
        .map(_._2)
    }

  /** Returns a list of [[ForeignKeyColumn]] for the given table, describing how foreign keys are composed, where they point at, and a possible foreign key constraint name.
    *
    * Each column of each foreign key for the specified table is described by a [[ForeignKeyColumn]] value.
    */
  def foreignKeyColumns(tableRef: TableRef, connection: Connection): Try[Seq[ForeignKeyColumn]] =
    Try {
      val metaData = connection.getMetaData
      val (catalog, schema) = catalogAndSchema(tableRef, metaData)

      metaData
        .getImportedKeys(catalog, schema, tableRef.table)
        .parse { rs =>
          val schemaOption = rs.getStringOption("PKTABLE_SCHEM")
          // Some drivers report the target under catalog only, leaving schema null. The catalog
          // then stands in as schema and the catalog is dropped. For example, PKTABLE_SCHEM null
          // and PKTABLE_CAT "sales" give schema "sales" and catalog None.
          val targetSchema = schemaOption.getOrElse(rs.getString("PKTABLE_CAT"))
          val targetCatalog = if (schemaOption.isDefined) rs.getStringOption("PKTABLE_CAT") else None

          ForeignKeyColumn(
            TableRef(tableRef.account, targetCatalog, targetSchema, rs.getString("PKTABLE_NAME")),
            rs.getString("FKCOLUMN_NAME"),
            rs.getString("PKCOLUMN_NAME"),
            rs.getInt("KEY_SEQ"),
            rs.getStringOption("FK_NAME")
          )
        }
    }.mapFailure {
      case e: Exception =>
        // The message goes out at warn and the stack trace only at debug; the failure itself is
        // returned unchanged.
        logger.warn(s"${rdbmsName}_foreign_key_retrival_failed ${e.getMessage}")
        logger.debug(s"${rdbmsName}_foreign_key_retrival_failed ${e.getMessage}", e)
        e
    }

  /** Produce lineage information for the given table (if possible). */
  def lineage(tableRef: TableRef, connection: Connection): Seq[LineageInfo] = viewLineage(tableRef, connection)

  /** Override this method to implement lineage on DBMS views. */
  protected def viewLineage(tableRef: TableRef, connection: Connection): Seq[LineageInfo] = {
    // A view without a catalog falls back to the connection's current catalog, which may be null
    // and then stays None.
    val viewRef = if (tableRef.catalog.isDefined) tableRef else tableRef.copy(catalog = Option(connection.getCatalog))
    val inputs = viewLineageLinks(viewRef, connection)

    // A view with no input links yields no lineage entry at all.
    if (inputs.nonEmpty)
      Vector(
        LineageInfo(
          "CREATEVIEW " + viewRef.table,
          None,
          "view" +: viewRef.toSeq,
          inputs,
          Vector(LineageLink(viewRef))
        )
      )
    else
      Vector.empty
  }

  protected def viewLineageLinks(viewRef: TableRef, connection: Connection): Seq[LineageLink] = Vector.empty

  /** Return the list of databases (or catalogs) for this specific DBMS connection. */
  def listDatabases(connection: Connection): Try[Seq[String]] = {
    Try(connection.getCatalog).map { cat=>
      // A null current catalog gives an empty list rather than a null entry.
      Option(cat).toVector
    }
  }

  /** Override this value with a connector-specific name for logging and connector registration. */
  val rdbmsName = JdbcConnector.defaultDbName(getClass)

  /** Override this value to provide the JDBC type to data type correspondence. */
  def typeMapper: JdbcTypeMapper = JdbcTypeMapper.Default
}

object JdbcCrawler {
  /**
   * A Null-typed value that lets arguments be passed as null to the JDBC metadata calls.
   */
  private val nullValue: Null = None.orNull

  /**
   * The catalog and schema arguments of a table's metadata lookups. A driver without schemas has
   * its catalog listed as the schema (TABLE_CAT stands in for a null TABLE_SCHEM), so that name is
   * looked up as the catalog again; otherwise the catalog is null and not filtered.
   */
  def catalogAndSchema(tableRef: TableRef, metaData: DatabaseMetaData): (String, String) =
    if (metaData.supportsSchemasInTableDefinitions) (nullValue, tableRef.schema) else (tableRef.schema, nullValue)
}
