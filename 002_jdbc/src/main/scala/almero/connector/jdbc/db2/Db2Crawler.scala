/*
 * Base for Db2 crawlers, built from a connector config and a flavor whose rdbmsName it reuses.
 * Subclasses supply the alias SQL text and a logger. viewQuery turns a row's QUERY column into
 * view-SQL properties tagged with the "db2" dialect, but only when view lineage is enabled.
 * getTableAliasName binds schema and table into the alias query and joins the returned names.
 */
package almero.connector.jdbc.db2

import java.sql.{Connection, PreparedStatement}

import org.slf4j.Logger
import almero.connector.jdbc.JdbcCommonMetadata.{sqlQueryDialectMd, sqlQueryMd}
import almero.connector.jdbc.{JdbcCrawler, TableRef}
import almero.connector.libs.scala.Extensions._
import almero.connector.source.{PropertyValues, SourceLongTextPropertyValue, SourceProperty, SourceTagsPropertyValue}

import scala.util.Using

abstract class Db2Crawler(protected val config: Db2ConnectorConfig, protected val flavor: Db2Flavor)
    extends JdbcCrawler {
  override val rdbmsName: String = flavor.rdbmsName

  /**
   * Must hold two placeholders, schema first and table second; stripMargin is applied before
   * preparing it.
   */
  protected val aliasesQuery: String
  protected val logger: Logger

  protected def viewQuery(rs: java.sql.ResultSet): PropertyValues =
    // With lineage disabled the QUERY column is never read.
    if (!config.viewLineageEnabled)
      PropertyValues.empty
    else
      rs
        .getStringOptionWithoutTrim("QUERY")
        .map { query =>
          PropertyValues(
            sqlQueryMd.id -> SourceLongTextPropertyValue(query),
            sqlQueryDialectMd.id -> SourceTagsPropertyValue(Vector("db2"))
          )
        }
        .getOrElse(PropertyValues.empty)

  // Alias names of the table joined by ", "; empty when there are none or the query fails.
  protected def getTableAliasName(tableRef: TableRef, connection: Connection): Map[SourceProperty, String] =
    // Using closes the statement. Any Exception, including one from prepareStatement, is logged
    // under rdbmsName and turned into an empty map.
    Using(connection.prepareStatement(aliasesQuery.stripMargin)) { (statement: PreparedStatement) =>
      statement.setString(1, tableRef.schema.trim)
      statement.setString(2, tableRef.table.trim)
      val aliasesList = statement.executeQueryAndParse { rs =>
        rs.getStringOption("NAME")
      }.collect { case Some(aliasName) => aliasName }
      if (aliasesList.isEmpty)
        Map.empty
      else {
        val aliasNames = aliasesList.mkString(", ")
        Map[SourceProperty, String](Db2Metadata.aliasNames -> aliasNames)
      }
    }.onFailure { case e: Exception => logger.error("{}_get_table_alias_name_failure", rdbmsName, e) }.getOrElse(Map())

}
