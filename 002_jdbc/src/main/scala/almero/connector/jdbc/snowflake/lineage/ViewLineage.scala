/*
 * Produces SQL-text properties for Snowflake views by running SHOW VIEWS once per schema and
 * picking the row named like the requested table. getViewDefinitionProperties is the entry point;
 * on a cache miss it calls getViewInformation with the caller's open connection, and later calls
 * for the same database, schema and account reuse the stored rows.
 */
package almero.connector.jdbc.snowflake.lineage

import java.sql.Connection

import org.slf4j.LoggerFactory
import almero.connector.jdbc.JdbcCommonMetadata
import almero.connector.jdbc.client.JdbcClient.RichPreparedStatement
import almero.connector.libs.scala.functions.ResourceUser
import almero.connector.source.{PropertyValues, SourceLongTextPropertyValue, SourceTagsPropertyValue}

class ViewLineage(viewLineageEnabled: Boolean) {

  private val logger = LoggerFactory.getLogger(classOf[ViewLineage])

  /**
   * Cache of Schema to avoid requesting many times
   */
  private val showViewCache = scala.collection.mutable.HashMap[KeyCacheLineage, Seq[ShowViewRow]]()

  def getViewDefinitionProperties(tableType: String,
                                   schema: String,
                                   table: String,
                                   database: String,
                                   account: Option[String],
                                   connection: Connection): PropertyValues = {
    // Non-view table types and a disabled flag return empty properties without touching the cache
    // or the connection.
    if (!viewLineageEnabled || tableType != "VIEW") {
      logger.debug("snowflake_get_view_definition_properties_skipped account='{}' database='{}' schema='{}' table_type='{}' view_lineage_enabled='{}' ",
        account, database, schema, tableType, viewLineageEnabled)
      PropertyValues.empty
    } else {
      // getOrElseUpdate runs the query only on a miss, and a schema without views stores an empty
      // Seq, so it is not queried again; a table with no matching row yields empty properties.
      showViewCache.getOrElseUpdate(KeyCacheLineage(schema, database, account), getViewInformation(connection, database, schema, account))
        .find(viewRow => viewRow.table.equals(table) && viewRow.database.equals(database) && viewRow.schema.equals(schema) && viewRow.account.equals(account))
        .map(viewRow => PropertyValues(Seq(
          JdbcCommonMetadata.sqlQueryMd.id -> SourceLongTextPropertyValue(viewRow.queryDefinition),
          JdbcCommonMetadata.sqlQueryDialectMd.id -> SourceTagsPropertyValue(Vector("snowflake"))
        )*)).getOrElse(PropertyValues.empty)
    }
  }

  private def getViewInformation(connection: Connection, database: String, schema: String, account: Option[String]): Seq[ShowViewRow] = {
    logger.info("snowflake_retrieve_view_lineage account='{}' database='{}' schema='{}'", account, database, schema)
    ResourceUser(connection.prepareStatement("SHOW VIEWS IN SCHEMA identifier(?)")).use {
      statement =>
        // Binds a quoted pair, e.g. DB and PUBLIC become "DB"."PUBLIC", which identifier(?) reads
        // as database.schema with letter case kept.
        statement.setString(1, s""""$database"."$schema"""")
        statement.executeQueryAndParse { rs =>
          // Account is not read from the result set; the caller's value is copied into each row,
          // so the account check in getViewDefinitionProperties compares against the same value.
          ShowViewRow(
            rs.getString("name"),
            rs.getString("text"),
            rs.getString("database_name"),
            rs.getString("schema_name"),
            account
          )
        }
    }
  }

}
