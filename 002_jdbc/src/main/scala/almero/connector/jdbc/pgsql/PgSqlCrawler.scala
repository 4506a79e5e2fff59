/*
 * Lists PostgreSQL relations, describes one relation and lists its columns by querying the
 * pg_catalog system tables over a JDBC connection the caller supplies. Every query runs through a
 * prepared statement that is closed after use, and each result comes back as a Try, so SQL errors
 * become failures instead of thrown exceptions. The inventory filter drops system schemas and then
 * applies the configured filter. Column type names are built in SQL and then turned into data
 * types by PgSqlTypeMapper.
 */
package almero.connector.jdbc.pgsql

import org.slf4j.LoggerFactory
import almero.connector.filter.Filter
import almero.connector.jdbc.{JdbcCrawler, JdbcFilters, JdbcTypeMapper, JdbcViewDefinitionService, TableInfo, TableInventoryInfo, TableRef}
import almero.connector.libs.scala.Extensions._
import almero.connector.libs.scala.functions.ResourceUser
import almero.connector.source.{SourceDescription, SourceField, SourceItemName}

import java.sql.Connection
import scala.util.{Try, Using}

/**
 * The config supplies the user filter, the connection code used in logs and the flag that turns
 * view lineage extraction on.
 */
class PgSqlCrawler(override val rdbmsName: String, config: PgSqlConnectorConfig) extends JdbcCrawler {
  protected val logger = LoggerFactory.getLogger(classOf[PgSqlCrawler])

  /**
   * Matches any table whose schema is not one of these system schemas. listAllTable combines it
   * with config.filter, so a table must pass both filters.
   */
  private val excludeSystemSchemaFilter = Filter.not(
    Filter.in(
      JdbcFilters.schemaKey,
      // TODO : pgsqlSystemSchema - à mettre à jour si besoin
      Set("pg_toast", "pg_internal", "pg_temp_1", "pg_catalog", "information_schema")
    )
  )

  override def typeMapper: JdbcTypeMapper = PgSqlTypeMapper

  /**
   * The account and catalog arguments are ignored. Every matching relation is read first and
   * filtered afterwards in memory, so the configured filter does not narrow the SQL query.
   */
  override def listAllTable(account: Option[String], catalog: Option[String], connection: Connection): Try[Seq[TableInventoryInfo]] = {
    val inventoryFilter = Filter.and(excludeSystemSchemaFilter, config.filter)
    logger.info("pgsql_list_all_table_filter connection='{}' filter='{}'", config.connectionCode, inventoryFilter)
    // Using closes the statement when the block ends, and it turns any exception, from preparing
    // the statement onward, into a Failure.
    Using(connection.prepareStatement(
      // relkind:
      // r = ordinary table, i = index, S = sequence, t = TOAST table, v = view, m = materialized view, c = composite type, f = foreign table, p = partitioned table, I = partitioned index
      """
            | select ns.nspname, c.relname, c.relkind
            |   from pg_class c
            |   join pg_namespace ns on ns.oid = c.relnamespace
            |  where relkind in ('r', 'v', 'm', 'f', 'p' )""".stripMargin)) { statement =>
      // Only schema name and relation name are read. The relkind column is selected but not used,
      // so views and tables yield the same TableRef with no catalog or account.
      statement.executeQueryAndParse{ rs =>
        rs.getString(1) -> rs.getString(2)

      }.map { p => TableInventoryInfo(TableRef(None, None, p._1, p._2)) }
        .filter(JdbcFilters.tableInventoryFilter(inventoryFilter))
    }
  }

  /**
   * Produces the relation kind as a label, its own comment (objsubid 0) and, for views and
   * materialized views, the stored definition. When no row matches, it returns TableInfo.empty
   * rather than a failure.
   */
  override def tableInfo(tableRef: TableRef, connection: Connection): Try[TableInfo] =
    Try {
      ResourceUser(
        connection.prepareStatement(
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
                          |          COALESCE(mv.definition, view.definition) as QUERY
                          |     FROM pg_catalog.pg_namespace ns
                          |     JOIN pg_catalog.pg_class c ON c.relnamespace = ns.oid
                          |     LEFT JOIN pg_catalog.pg_description d ON d.objoid = c.oid AND d.objsubid = 0
                          |     LEFT JOIN pg_matviews mv ON mv.schemaname = ns.nspname AND mv.matviewname = c.relname
                          |     LEFT JOIN pg_views view ON view.schemaname = ns.nspname AND view.viewname = c.relname
                          |     WHERE c.relname = ? AND ns.nspname = ?""".stripMargin)
      ).use { statement =>
        // The order here is relation name first and schema second, which matches "c.relname = ?
        // AND ns.nspname = ?". It is the reverse of the order used in listField.
        statement.setString(1, tableRef.table)
        statement.setString(2, tableRef.schema)
        // Only the first row is kept. The third TableInfo field is always None, and the QUERY
        // column is handed to JdbcViewDefinitionService with the "postgres" dialect label and the
        // configured lineage flag.
        statement.executeQueryAndParse { rs =>
          TableInfo(
            rs.getStringOption("table_type"),
            rs.getStringOption("description"),
            None,
            JdbcViewDefinitionService.getProperties(rs, "postgres", config.viewLineageEnabled)
          )
        }.headOption
          .getOrElse(TableInfo.empty)
      }
    }

  /**
   * Returns one SourceField per user column in attnum order. The filter "attnum > 0" drops system
   * columns. Domains and arrays resolve through the base type (bt) and the element type (t1)
   * joins.
   */
  override def listField(tableRef: TableRef, connection: Connection): Try[Seq[SourceField]] = {
    Try {
      ResourceUser(
        connection.prepareStatement(
          """
        | select a.attnum  as num,
        |       a.attname as column_name,
        |       case
        |           when t0.typtype = 'd' then
        |               t0.typname
        |           when t0.typcategory = 'A' then
        |               t1.typname
        |                   || coalesce('(' || case when a.atttypmod = -1 then null when t0.typelem in (1042, 1043) then a.atttypmod - 4 when t0.typelem in (1560, 1562) then a.atttypmod else null end || ')', '')
        |                   || repeat('[]', a.attndims)
        |           else
        |               t0.typname
        |                   || coalesce('(' || case when a.atttypmod = -1 then null when a.atttypid in (1042, 1043) then a.atttypmod - 4 when a.atttypid in (1560, 1562) then a.atttypmod else null end || ')', '')
        |       end as native_type,
        |       case
        |           when t0.typtype = 'd' and t0.typcategory = 'A' then
        |                t1.typname 
        |                   || coalesce('(' || case when t0.typtypmod = -1 then null when bt.typelem in (1042, 1043) then t0.typtypmod - 4 when bt.typelem in (1560, 1562) then t0.typtypmod else null end || ')', '')                    
        |                   || repeat('[]', t0.typndims) 
        |           when t0.typtype = 'd' then
        |               bt.typname
        |                   || coalesce('(' || case when t0.typtypmod = -1 then null when t0.typbasetype in (1042, 1043) then t0.typtypmod - 4 when t0.typbasetype in (1560, 1562) then t0.typtypmod else null end || ')', '')                    
        |       end as domain_name,
        |       case when t0.typcategory = 'C'                          then '§struct'
        |            when t0.typcategory = 'A' and t1.typcategory = 'C' then '§struct'
        |            when t0.typcategory = 'A'                          then t1.typname
        |            when t0.typtype = 'd'     and bt.typcategory = 'C' then '§struct'
        |            when t0.typtype = 'd'                              then bt.typname
        |            else t0.typname
        |       end as raw_type,
        |       a.attnotnull as not_null,
        |       t0.typcategory as category,
        |       d.description
        |  from pg_class c
        |  left join pg_namespace n 
        |             on n.oid = c.relnamespace
        |       join pg_attribute a 
        |             on a.attrelid = c.oid
        |  left join pg_catalog.pg_description d
        |             on d.objoid = c.oid
        |            and d.objsubid = a.attnum
        |       join pg_type t0
        |             on t0.oid = a.atttypid
        |  left join pg_type bt 
        |             on t0.typtype = 'd' 
        |            and bt.oid = t0.typbasetype
        |  left join pg_type t1 
        |             on t0.typcategory = 'A'
        |            and t1.oid = coalesce(bt.typelem, t0.typelem)
        | where n.nspname = ?
        |   and c.relname = ?
        |   and a.attnum > 0
        | order by num
        """.stripMargin)
      ).use { statement =>
        // The schema is bound first here because the WHERE clause tests n.nspname before
        // c.relname.
        statement.setString(1, tableRef.schema)
        statement.setString(2, tableRef.table)
        // A native type with a domain appends the domain's base type. For example, native_type
        // "mydom" and domain_name "varchar(10)" become "mydom → varchar(10)". For the type ids
        // listed in the query, a typmod of 14 renders as "(10)" because the query subtracts 4. A
        // typmod of -1 adds no suffix.
        statement.executeQuery().parse { rs =>
          SourceField.useNameAsKey(
            name = SourceItemName(rs.getString("column_name")),
            dataType = typeMapper.dataType(rs.getString("raw_type")),
            nativeType = rs.getString("native_type") + rs.getStringOption("domain_name").map(t => s" → $t").getOrElse(""),
            position = rs.getInt("num"),
            nullable = !rs.getBoolean("not_null"),
            multivalued = rs.getString("category") == "A" || isMultivaluedRawType(rs.getString("raw_type")),
            description = SourceDescription.from(rs.getStringOption("description"))
          )
        }
      }
    }
      .onFailure {
        // Only Exception is logged, and the Failure is still returned to the caller unchanged.
        case e: Exception =>
          logger.error(s"Error while extracting fields of postgresql table ${tableRef.display}", e)
      }
  }

  /**
   * These raw type names are reported as multivalued even though their type category is not "A"
   * (array).
   */
  private val multivaluedRawTypes = Set(
    "int2vector",
    "oidvector"
  )

  /**
   * The match is exact and case-sensitive against the raw_type string that the column query
   * produced.
   */
  private def isMultivaluedRawType(rawType: String): Boolean = multivaluedRawTypes.contains(rawType)

}
