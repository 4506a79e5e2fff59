/*
 * Reads table and column metadata through JDBC DatabaseMetaData for this connector. tableInfo and
 * listField first resolve catalog and schema from the TableRef with JdbcCrawler.catalogAndSchema
 * and then query for that one table. listAllTable scans every table and view with no filter. Each
 * method wraps its work in Try and logs a failure with the table reference before handing the
 * Failure back.
 */
package almero.connector.jdbc.zen

import java.sql.{Connection, DatabaseMetaData}

import org.slf4j.LoggerFactory
import almero.connector.jdbc.{JdbcCrawler, TableInfo, TableInventoryInfo, TableRef}
import almero.connector.libs.scala.Extensions._
import almero.connector.source.{SourceDescription, SourceField, SourceItemName}

import scala.util.Try

class ZenCrawler extends JdbcCrawler {
  private val logger = LoggerFactory.getLogger(classOf[ZenCrawler])

  override def tableInfo(tableRef: TableRef, connection: Connection): Try[TableInfo] =
    Try {
      logger.debug(s"{}_table_info_start table_ref='{}'", rdbmsName, tableRef)
      // The catalog is null, and does not narrow the lookup, unless the driver has no schemas;
      // under JDBC, schema and table are patterns, so "_" or "%" in a name act as wildcards.
      val (catalog, schema) = JdbcCrawler.catalogAndSchema(tableRef, connection.getMetaData)
      connection.getMetaData
        .getTables(
          catalog,
          schema,
          tableRef.table,
          Array("TABLE", "VIEW"),
        )
        .parseOne { rs =>
          // TABLE_TYPE is lowercased, so "VIEW" becomes "view"; REMARKS can be null, hence the
          // Option.
          TableInfo(
            tableType = Some(rs.getString("TABLE_TYPE").toLowerCase),
            description = Option(rs.getString("REMARKS")),
          )
        }
        .getOrElse {
          // A table with no matching row is not an error: a warning is logged and an empty
          // TableInfo comes back as a Success.
          logger.warn(s"{}_table_info_not_found table_ref='{}'", rdbmsName, tableRef)
          TableInfo.empty
        }
    }.onFailure {
      case e =>
        logger.error(s"{}_table_info_failure table_ref='{}'", rdbmsName, tableRef, e)
    }

  override def listAllTable(account: Option[String], catalog: Option[String], connection: Connection): Try[Seq[TableInventoryInfo]] =
    Try {
      logger.debug(s"{}_list_all_table_start", rdbmsName)

      // Null catalog, schema and name patterns request every table and view the driver reports;
      // the account and catalog arguments are not used in this query.
      connection.getMetaData
        .getTables(
          null,
          null,
          null,
          Array("TABLE", "VIEW")
        )
        .parse { rs =>
          // Catalog is left None, so a row with TABLE_CAT "db1" and a null TABLE_SCHEM yields
          // schema "db1", with the table name from TABLE_NAME.
          TableInventoryInfo(
            ref = TableRef(
              account = None,
              catalog = None,
              // fall back to the catalog name when no schema is reported
              schema = rs.getStringOption("TABLE_SCHEM").getOrElse(rs.getString("TABLE_CAT")),
              table = rs.getString("TABLE_NAME"),
            )
          )
        }
    }.onFailure {
      case e =>
        logger.error(s"{}_list_all_table_failure", rdbmsName, e)
    }

  override def listField(tableRef: TableRef, connection: Connection): Try[Seq[SourceField]] =
    Try {
      logger.debug(s"{}_list_field table_ref='{}'", rdbmsName, tableRef)
      val (catalog, schema) = JdbcCrawler.catalogAndSchema(tableRef, connection.getMetaData)
      // A null column pattern returns every column of the matched table, one SourceField per row.
      connection.getMetaData
        .getColumns(
          catalog,
          schema,
          tableRef.table,
          null,
        )
        .parse { rs =>
          // A field counts as nullable unless the driver reports columnNoNulls, so
          // columnNullableUnknown is treated as nullable; the native TYPE_NAME is kept and also
          // mapped to a data type.
          SourceField.useNameAsKey(
            name = SourceItemName(rs.getString("COLUMN_NAME")),
            position = rs.getInt("ORDINAL_POSITION"),
            nativeType = rs.getString("TYPE_NAME"),
            dataType = typeMapper.dataType(rs.getString("TYPE_NAME")),
            nullable = rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls,
            description = SourceDescription.from(rs.getStringOption("REMARKS")),
          )
        }
    }.onFailure {
      case e =>
        logger.error(s"{}_cannot_infer_table_fields table_ref='{}'", rdbmsName, tableRef, e)
    }

}
