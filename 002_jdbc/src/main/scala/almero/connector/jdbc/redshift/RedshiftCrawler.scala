/*
 * Lists Redshift tables and reads one table's metadata. listAllTable turns the connector filter
 * into a parameterized WHERE clause on SVV_TABLES. It then drops system schemas and applies the
 * same filter again to each row in memory. tableInfo reads the table type, description and view
 * definition from the pg_catalog tables. Both methods share the config and the criteria mapping
 * built when the object is constructed.
 */
package almero.connector.jdbc.redshift

import java.sql.Connection
import org.slf4j.LoggerFactory
import almero.connector.jdbc._
import almero.connector.libs.scala.functions._

import scala.collection.immutable.HashSet
import scala.util.{Try, Using}

class RedshiftCrawler(config: RedshiftConnectorConfig) extends JdbcCrawler {
  private val logger = LoggerFactory.getLogger(classOf[RedshiftCrawler])

  /**
   * Maps the schema and table filter keys to SVV_TABLES column names; regex filters go through
   * criteriaRegex instead of the default.
   */
  private val tableCriteriaConfig = JdbcCriteriaConfig(
    Map(JdbcFilters.schemaKey -> "table_schema", JdbcFilters.tableKey -> "table_name"),
    regex = criteriaRegex
  )

  // Redshift matches regular expressions with the POSIX "~" operator
  private def criteriaRegex(config: JdbcCriteriaConfig, key: almero.connector.filter.FilterKey, pattern: java.util.regex.Pattern): JdbcCriteria =
    // For the table key with pattern ^sales_ this yields "table_name ~ ?" with ^sales_ bound as a
    // parameter, so the pattern text is never spliced into the SQL.
    JdbcCriteria(s"${config(key)} ~ ?", Vector(pattern.pattern()))

  override def listAllTable(account: Option[String], catalog: Option[String], connection: Connection): Try[Seq[TableInventoryInfo]] = {
    logger.info("redshift_list_all_table_filter connection='{}' full_filter='{}'", config.connectionCode, config.filter)

    // The criteria SQL is placed straight after FROM, which is why "where" is passed as its
    // leading keyword.
    val inventoryCriteria = JdbcFilters.criteria(config.filter, tableCriteriaConfig, Some("where"))

    val inventoryQuery =
      s""" select table_schema,
         |       table_name
         | from SVV_TABLES
         |      ${inventoryCriteria.sql}
         | """.stripMargin

    logger.debug("redshift_list_all_table_query connection='{}' query='{}'", config.connectionCode, inventoryQuery)

    Using(connection.prepareStatement(inventoryQuery)) { statement =>
      // Values must be bound before execution and in the order of the ? placeholders in
      // inventoryCriteria.sql.
      JdbcFilters.setCriteriaValues(statement, inventoryCriteria)
      // Using closes the statement even if parsing throws, and any exception becomes a Failure.
      statement
        .executeQueryAndParse { rs => TableInventoryInfo(TableRef(None, None, rs.getString(1), rs.getString(2))) }
        .filterNot(t => isSystemSchema(t.ref.schema))
        .filter(detail => JdbcFilters.tableInventoryFilter(config.filter)(detail))
    }
  }

  /**
   * Binds the table name first and the schema second, matching relname then nspname in the query.
   */
  override def tableInfo(tableRef: TableRef, connection: Connection): Try[TableInfo] =
    // objsubid = 0 keeps only the table-level comment, not column comments. The LEFT JOINs keep
    // the row when there is no description or the relation is not a view. Zero rows give
    // TableInfo.empty, and with several rows the first is used.
    Try {
      connection
        .prepareStatement(
          """    SELECT case c.relkind
            |              when 'r' then 'table'
            |              when 'v' then 'view'
            |              when 'm' then 'materialized view'
            |              when 'i' then 'index'
            |              when 's' then 'sequence'
            |              when 'f' then 'foreign table'
            |              when 't' then 'TOAST table'
            |              when 'c' then 'composite type'
            |              when 'p' then 'partitioned table'
            |              when 'I' then 'partitioned index'
            |              else 'unknown'
            |              end AS table_type,
            |          d.description,
            |          view.definition as QUERY
            |     FROM pg_catalog.pg_namespace ns
            |     JOIN pg_catalog.pg_class c ON c.relnamespace = ns.oid
            |     LEFT JOIN pg_catalog.pg_description d ON d.objoid = c.oid AND d.objsubid = 0
            |     LEFT JOIN pg_views view ON view.schemaname = ns.nspname AND view.viewname = c.relname
            |    WHERE c.relname = ?
            |      AND ns.nspname = ?""".stripMargin
        )
        .use { statement =>
          statement.setString(1, tableRef.table)
          statement.setString(2, tableRef.schema)
          statement
            .executeQueryAndParse { rs =>
              TableInfo(
                rs.getStringOption("table_type"),
                rs.getStringOption("description"),
                None,
                JdbcViewDefinitionService.getProperties(rs, "redshift", config.viewLineageEnabled)
              )
            }
            .headOption
            .getOrElse(TableInfo.empty)
        }
    }

  /**
   * Matched by exact, case-sensitive name against the schema of each inventoried table.
   */
  private val systemSchemas = HashSet(
    "pg_toast",
    "pg_internal",
    "pg_temp_1",
    "pg_catalog",
    "information_schema"
  )

  private def isSystemSchema(schema: String): Boolean = systemSchemas.contains(schema)
}
