/*
 * Reads table, table-list and column metadata through the JDBC DatabaseMetaData of a
 * caller-supplied connection. Each overridden method wraps its work in a Try, logs a debug event
 * on entry and an error on failure, and returns the failure rather than throwing. The single-table
 * and column lookups first resolve the catalog and schema for the reference through
 * JdbcCrawler.catalogAndSchema, while the full listing scans every table and view. The inherited
 * rdbmsName prefixes each log event, and the inherited typeMapper maps native type names.
 */
package almero.connector.jdbc.generic

import org.slf4j.LoggerFactory
import almero.connector.jdbc.{JdbcCrawler, TableInfo, TableInventoryInfo, TableRef}
import almero.connector.libs.scala.Extensions.TryExtension
import almero.connector.source.{SourceDescription, SourceField, SourceItemName}

import java.sql.{Connection, DatabaseMetaData}
import scala.util.Try

class GenericJdbcCrawler() extends JdbcCrawler {
  private val logger = LoggerFactory.getLogger(classOf[GenericJdbcCrawler])

  override def tableInfo(tableRef: TableRef, connection: Connection): Try[TableInfo] = {
    Try {
      logger.debug("{}_table_info_start table_ref='{}'", rdbmsName, tableRef)
      // The schema, or the catalog of a driver without schemas, and the table are passed as JDBC
      // patterns, and only the TABLE and VIEW types are kept.
      val (catalog, schema) = JdbcCrawler.catalogAndSchema(tableRef, connection.getMetaData)
      val maybeInfo = connection.getMetaData
        .getTables(catalog, schema, tableRef.table, Array("TABLE", "VIEW"))
        .parseOne { rs =>
          // TABLE_TYPE is lowercased, so a view yields Some("view"), and a null REMARKS becomes
          // None.
          TableInfo(Some(rs.getString("TABLE_TYPE").toLowerCase()), Option(rs.getString("REMARKS")))
        }
      // A table that is not found is not an error: a warning is logged and TableInfo.empty is
      // returned inside a Success.
      maybeInfo.getOrElse {
        logger.warn("{}_table_info_not_found table_ref='{}'", rdbmsName, tableRef)
        TableInfo.empty
      }
    }.onFailure(logger.error("{}_table_info_failure table_ref='{}'", rdbmsName, tableRef, _))
  }

  /**
   * The account and catalog arguments are not used: passing null for catalog, schema and name asks
   * the driver for every table and view the connection can see.
   */
  override def listAllTable(account: Option[String], catalog: Option[String], connection: Connection): Try[Seq[TableInventoryInfo]] = {
    Try {
      logger.debug("{}_list_all_table_start", rdbmsName)
      connection.getMetaData
        .getTables(null, null, null, Array("TABLE", "VIEW"))
        .parse { rs =>
          // When TABLE_SCHEM gives no value, TABLE_CAT fills the schema field, while account and
          // catalog stay None on every reference.
          TableInventoryInfo(
            TableRef(
              account = None,
              catalog = None,
              schema = rs.getStringOption("TABLE_SCHEM").getOrElse(rs.getString("TABLE_CAT")),
              table = rs.getString("TABLE_NAME")
            )
          )
        }
    }.onFailure(logger.error("{}_list_all_table_failure", rdbmsName, _))
  }

  override def listField(tableRef: TableRef, connection: Connection): Try[Seq[SourceField]] =
    Try {
      logger.debug("{}_list_field table_ref='{}'", rdbmsName, tableRef)
      // Passing null for the column pattern means every column of the table.
      val (catalog, schema) = JdbcCrawler.catalogAndSchema(tableRef, connection.getMetaData)
      connection.getMetaData
        .getColumns(catalog, schema, tableRef.table, None.orNull)
        .parse { rs =>
          // The raw TYPE_NAME is kept as nativeType and also mapped through typeMapper to the
          // connector's data type.
          SourceField.useNameAsKey(
            name = SourceItemName(rs.getString("COLUMN_NAME")),
            position = rs.getInt("ORDINAL_POSITION"),
            nativeType = rs.getString("TYPE_NAME"),
            dataType = typeMapper.dataType(rs.getString("TYPE_NAME")),
            nullable =
              rs.getInt("NULLABLE") match {
                // Only columnNoNulls marks a column as non-nullable, so columnNullableUnknown is
                // treated as nullable.
                case DatabaseMetaData.columnNoNulls => false
                case _ => true
              },
            description = SourceDescription.from(rs.getStringOption("REMARKS"))
          )
        }
    }.onFailure(
        logger.error("{}_cannot_infer_table_fields table_ref='{}'", rdbmsName, tableRef, _)
      )

}
