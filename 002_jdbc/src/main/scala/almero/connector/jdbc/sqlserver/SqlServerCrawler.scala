/*
 * Reads metadata from SQL Server's catalog views and system procedures for a generic JDBC crawler.
 * It covers the databases the login can open, user tables and views, columns with their declared
 * types, table details with row counts and view definitions, primary and foreign keys, and stored
 * procedures that reference a table. Each method prepares a statement on a connection the caller
 * supplies, closes it through Using or ResourceUser, and returns its outcome wrapped in Try; the
 * lineage method returns a plain Seq. Listing methods apply the configured filter twice: first as
 * bound SQL criteria, then again in Scala on the parsed rows. Queries that go through OBJECT_ID or
 * db_name() resolve names in the connection's current database, so the caller must point the
 * connection at the table's database first.
 */
package almero.connector.jdbc.sqlserver

import com.microsoft.sqlserver.jdbc.SQLServerException
import org.slf4j.LoggerFactory

import java.sql.{Connection, PreparedStatement}
import java.time.Instant
import java.util.Locale
import scala.util.{Try, Using}
import almero.connector.jdbc.{
  ForeignKeyColumn,
  JdbcCommonMetadata,
  JdbcCrawler,
  JdbcCriteriaConfig,
  JdbcFilters,
  JdbcTypeMapper,
  JdbcViewDefinitionService,
  LineageInfo,
  QuoteRule,
  TableInfo,
  TableInventoryInfo,
  TableRef
}
import almero.connector.libs.scala.Extensions._
import almero.connector.libs.scala.functions.ResourceUser
import almero.connector.source.{
  PropertyValues,
  SourceDescription,
  SourceField,
  SourceItemName,
  SourceLongTextPropertyValue,
  SourcePath,
  SourceStringPropertyValue,
  SourceTagsPropertyValue
}

/**
 * Holds no mutable state. The config supplies the filter, the connection code used in logs, and
 * the two lineage switches.
 */
class SqlServerCrawler(config: SqlServerConnectorConfig) extends JdbcCrawler {
  private val logger = LoggerFactory.getLogger(classOf[SqlServerCrawler])

  /**
   * Brackets quote SQL Server identifiers; this rule is used to build the names passed to
   * OBJECT_ID.
   */
  implicit private val sqlserverQuoteRule: QuoteRule = QuoteRule("[]")
  /**
   * Also labels the error messages logged by primaryKey, foreignKeyColumns and storedProcLineage.
   */
  override val rdbmsName: String = "sqlserver"

  /**
   * listField passes the bare type name (column_type) to this mapper; the sized form goes into
   * native_type unchanged.
   */
  override def typeMapper: JdbcTypeMapper = SqlServerTypeMapper

  /* JDBC Catalog are SQL Server Database */
  private val catalogCriteriaConfig = JdbcCriteriaConfig(
    Map(JdbcFilters.catalogKey -> "name")
  )

  /*
   * Only the databases the current user can access (HAS_DBACCESS) are listed.
   */
  override def listDatabases(connection: Connection): Try[Seq[String]] = {
    // Only the catalog part of the configured filter matters here. The same partial filter drives
    // both the SQL criteria and the final in-memory filter.
    val catalogFilter = config.filter.partial(JdbcFilters.catalogKey)

    // The "and" joiner lets the generated fragment follow the fixed HAS_DBACCESS predicate. Its
    // column names come from catalogCriteriaConfig, which maps the catalog key to the bare column
    // name.
    val criteria = JdbcFilters.criteria(catalogFilter, catalogCriteriaConfig, Some("and"))

    logger.info(
      "sqlserver_list_database_filter connection='{}' catalog_filter='{}' full_filter='{}'",
      config.connectionCode,
      catalogFilter,
      config.filter
    )

    val query =
      s"""
         | SELECT name
         | FROM sys.databases
         | WHERE HAS_DBACCESS([name]) = 1
         |   ${criteria.sql}
         |""".stripMargin

    logger.debug("sqlserver_list_database_query connection='{}' query='{}'", config.connectionCode, query)

    // Using closes the statement on success and on failure alike, and any SQL or parsing exception
    // becomes a Failure.
    Using(connection.prepareStatement(query)) { (statement: PreparedStatement) =>
      // fill prepared statement
      JdbcFilters.setCriteriaValues(statement, criteria)
      // && retrieve the resultset
      statement
        .executeQueryAndParse { rs =>
          // Column 1 is sys.databases.name, the only column selected.
          rs.getString(1)
        }
        // Final filtering stage
        .filter(JdbcFilters.catalogFilter(catalogFilter))
    }
  }

  /**
   * These column names must match the aliases o and s in the listAllTable query; renaming an alias
   * there without changing it here breaks the generated criteria.
   */
  private val tableCriteriaConfig = JdbcCriteriaConfig(
    Map(
      JdbcFilters.schemaKey -> "s.name",
      JdbcFilters.tableKey -> "o.name"
    )
  )

  override def listAllTable(
      account: Option[String],
      catalog: Option[String],
      connection: Connection
  ): Try[Seq[TableInventoryInfo]] = {
    // The account argument is not used. The catalog argument only shapes the filter; the query
    // reads the connection's current database, and db_name() fills each row's catalog.
    val currentCatalog = catalog.getOrElse(connection.getCatalog)
    val actualFilter = JdbcFilters.withCatalog(config.filter, currentCatalog)

    logger.info(
      "sqlserver_list_all_tables_filter connection='{}' current_catalog='{}' actual_filter='{}' config_filter='{}'",
      config.connectionCode,
      currentCatalog,
      actualFilter,
      config.filter
    )

    val criteria = JdbcFilters.criteria(actualFilter, tableCriteriaConfig, Some("AND"))
    // is_ms_shipped = 0 drops objects that ship with SQL Server. Type 'U' keeps user tables and
    // 'V' keeps views, so procedures, functions and other object types never appear.
    val query =
      s"""
        | SELECT db_name(),
        |        s.name AS schema_name,
        |        o.name AS relation_name
        |   FROM sys.objects o
        |   JOIN sys.schemas s
        |         ON s.schema_id = o.schema_id
        |  WHERE o.is_ms_shipped = 0
        |    AND o.type in ('U', 'V')
        |    ${criteria.sql}
        |""".stripMargin

    logger.debug("sqlserver_list_all_tables_query connection='{}' query='{}'", config.connectionCode, query)

    Using(
      connection
        .prepareStatement(query)
    ) { statement =>
      JdbcFilters.setCriteriaValues(statement, criteria)
      // Every row is tagged case-insensitive, and the account stays None because SQL Server has no
      // account level here.
      statement.executeQueryAndParse { rs =>
        TableInventoryInfo(
          ref = TableRef(
            account = None,
            catalog = rs.getStringOption(1),
            schema = rs.getString(2),
            table = rs.getString(3)
          ),
          collation = Some(SourcePath.Collation.CaseInsensitive)
        )
      }
        // Final filtering stage
        .filter(JdbcFilters.tableInventoryFilter(config.filter))
    }
  }

  /**
   * native_type rebuilds the declared type string. For example, an nvarchar column with max_length
   * 100 (measured in bytes) becomes nvarchar(50), and -1 becomes nvarchar(max). A decimal with
   * precision 10 and scale 2 becomes decimal(10, 2), and with scale 0 it becomes decimal(10). If
   * the name does not resolve, object_id gives NULL, no column matches, and the result is an empty
   * Seq.
   */
  override def listField(tableRef: TableRef, connection: Connection): Try[Seq[SourceField]] =
    Using(
      connection
        .prepareStatement(
          """
          |    SELECT
          |           c.column_id AS column_id,
          |           c.name AS column_name,
          |           c.is_nullable AS is_nullable,
          |           ep.value AS description,
          |           t.name AS column_type,
          |           CASE
          |               WHEN t.name IN ('varchar', 'varbinary', 'char', 'binary')
          |                   THEN
          |                       CASE c.max_length
          |                           WHEN -1 THEN concat(t.name, '(max)')
          |                           ELSE concat(t.name, '(', c.max_length, ')')
          |                       END
          |               WHEN t.name IN ('nvarchar', 'nchar')
          |        	          THEN
          |            	          CASE c.max_length
          |                           WHEN -1 THEN concat(t.name, '(max)')
          |                           ELSE concat(t.name, '(', c.max_length / 2, ')')
          |                       END
          |               WHEN t.name IN ('numeric', 'decimal')
          |                   THEN
          |                       CASE c.scale
          |                           WHEN 0 THEN concat(t.name, '(', c.precision, ')')
          |                           ELSE concat(t.name, '(', c.precision , ', ', c.scale, ')')
          |                       END
          |               ELSE t.name
          |           END AS native_type
          |      FROM sys.columns c
          | LEFT JOIN sys.types t
          |            ON c.user_type_id = t.user_type_id
          | LEFT JOIN sys.extended_properties ep
          |            ON ep.major_id = c.object_id
          |            AND ep.minor_id = c.column_id
          |            AND ep.name = 'MS_Description'
          |     WHERE c.object_id = object_id(?)
          |""".stripMargin
        )
    ) { statement =>
      // object_id resolves this two-part name in the connection's current database. Brackets keep
      // a dot inside a name from being read as a part separator.
      statement.setString(1, tableRef.queryName(sqlserverQuoteRule))
      // is_nullable is a bit, read here as 1 for nullable. A missing MS_Description property
      // leaves description null through the LEFT JOIN.
      statement
        .executeQuery()
        .parse { rs =>
          SourceField.useNameAsKey(
            SourceItemName(rs.getString("column_name")),
            typeMapper.dataType(rs.getString("column_type")),
            rs.getString("native_type"),
            rs.getInt("column_id"),
            rs.getInt("is_nullable") == 1,
            description = SourceDescription.from(rs.getStringOption("description"))
          )
        }
    }.onFailure(e => logger.error(s"Error while extracting fields of SQL Server table $tableRef", e))

  /**
   * Looks the object up by schema and name columns rather than OBJECT_ID, so bracket quoting plays
   * no part. If no object matches, the result is TableInfo.empty, and Try captures exceptions
   * thrown while preparing or running the query.
   */
  override def tableInfo(tableRef: TableRef, connection: Connection): Try[TableInfo] =
    Try(
      ResourceUser(
        connection.prepareStatement(
          """
          |   SELECT o.type_desc,
          |          o.modify_date,
          |          ep.value description,
          |           m.definition AS query
          |     FROM sys.objects o
          |     JOIN sys.schemas s
          |           ON s.schema_id = o.schema_id
          |     LEFT JOIN sys.extended_properties ep
          |           ON ep.major_id = o.object_id
          |          AND ep.minor_id = 0
          |          AND ep.name = 'MS_Description'
          |     LEFT JOIN sys.sql_modules m on m.object_id = o.object_id
          |    WHERE s.name = ?
          |      AND o.name = ?
          |""".stripMargin
        )
      ).use { statement =>
        statement.setString(1, tableRef.schema)
        statement.setString(2, tableRef.table)
        statement
          .executeQueryAndParse { rs =>
            // Turns the catalog description into lower-case words; for example USER_TABLE becomes
            // "user table" and VIEW becomes "view".
            val tableType = rs.getStringOption("type_desc").map(_.toLowerCase(Locale.ROOT).replace("_", " "))
            val description = rs.getStringOption("description")
            val alterTimestamp = rs.getInstantOption("modify_date")
            // Runs a second query on the same connection for each matched row. A failed count or a
            // missing count both leave out the rows property without failing tableInfo.
            val rowsmetadata = getRowNumber(tableRef, connection) match {
              case scala.util.Success(rowNumber) =>
                rowNumber match {
                  case Some(value) => PropertyValues(JdbcCommonMetadata.rowsMd.id -> SourceStringPropertyValue(value))
                  case None        => PropertyValues.empty
                }
              case _ => PropertyValues.empty
            }

            // The definition column, aliased query, is read from rs by JdbcViewDefinitionService
            // and parsed with the tsql dialect. The catalog reported is the connection's current
            // database.
            TableInfo(
              tableType = tableType,
              description = description,
              alterTimestamp = alterTimestamp,
              sourceProperties = rowsmetadata ++ JdbcViewDefinitionService.getProperties(
                rs = rs,
                dialect = "tsql",
                viewLineageEnabled = config.viewLineageEnabled
              ),
              catalog = Option(connection.getCatalog)
            )
          }
      }
        .headOption
        .getOrElse(TableInfo.empty)
    )

  /**
   * Adds up rows only for the heap (index_id 0) or the clustered index (index_id 1), so
   * nonclustered indexes do not count the same rows again. Three partitions holding 100, 200 and
   * 50 rows give "350". Views have no partitions, so the grouped query returns no row.
   */
  protected def getRowNumber(tableRef: TableRef, connection: Connection): Try[Option[String]] = {
    Using(
      connection.prepareStatement("""
            | SELECT
            |    SUM(rows) AS RowNumber
            | FROM
            |    sys.partitions
            | WHERE
            |    index_id IN (0, 1)
            |    AND object_id = OBJECT_ID(?)
            | GROUP BY
            |    object_id;
            |""".stripMargin)
    ) { statement =>
      statement.setString(1, tableRef.queryName(sqlserverQuoteRule))
      statement.executeQuery().parseOne { rs =>
        rs.getString("RowNumber")
      }
    }
  }

  /**
   * headOption.flatten gives None both when no object matches and when modify_date is null.
   */
  override def tableAlterTimestamp(tableRef: TableRef, connection: Connection): Try[Option[Instant]] =
    Using(
      connection
        .prepareStatement(
          """
            |   SELECT o.modify_date
            |     FROM sys.objects o
            |     JOIN sys.schemas s
            |           ON s.schema_id = o.schema_id
            |    WHERE s.name = ?
            |      AND o.name = ?
            |""".stripMargin
        )
    ) { statement =>
      statement.setString(1, tableRef.schema)
      statement.setString(2, tableRef.table)

      statement
        .executeQueryAndParse { rs =>
          rs.getInstantOption(1)
        }
        .headOption
        .flatten
    }

  /** Request database to obtain the primary key column names of a given table. */
  override def primaryKey(tableRef: TableRef, connection: Connection): Try[Seq[String]] =
    // sp_pkeys takes the table name first and the owner (schema) second; the parameter order must
    // stay matched to those names.
    Try {
      ResourceUser(
        connection.prepareStatement(
          "exec sp_pkeys @table_name=?, @table_owner=?"
        )
      ).use { statement =>
        statement.setString(1, tableRef.table)
        statement.setString(2, tableRef.schema)
        statement.executeQuery().parse { rs =>
          rs.getString("COLUMN_NAME")
        }
      }
    }.mapFailure {
      // The exception is logged and handed back unchanged, so callers still see the original
      // Failure.
      case e: Exception =>
        logger.error(s"Error while fetching $rdbmsName table ${tableRef.display} Primary Key", e)
        e
    }

  /**
   * sp_fkeys returns one row per column pair of each foreign key in which this table is the
   * referencing side. A two-column key gives two rows that share FK_NAME, with KEY_SEQ 1 and 2.
   */
  override def foreignKeyColumns(tableRef: TableRef, connection: Connection): Try[Seq[ForeignKeyColumn]] = {
    Using(
      connection.prepareStatement(
        """exec sp_fkeys @fktable_name = ?, @fktable_owner = ?"""
      )
    ) { statement =>
      statement.setString(1, tableRef.table)
      statement.setString(2, tableRef.schema)
      statement.executeQuery().parse { rs =>
        ForeignKeyColumn(
          targetTable = TableRef(
            account = None,
            catalog = rs.getStringOption("PKTABLE_QUALIFIER"),
            schema = rs.getString("PKTABLE_OWNER"),
            table = rs.getString("PKTABLE_NAME")
          ),
          sourceField = rs.getString("FKCOLUMN_NAME"),
          targetField = rs.getString("PKCOLUMN_NAME"),
          idx = rs.getInt("KEY_SEQ"),
          name = rs.getStringOption("FK_NAME")
        )
      }
    }.mapFailure {
      case e: Exception =>
        logger.error(s"Error when infering $rdbmsName Table $tableRef Foreign Keys", e)
        e
    }
  }

  /**
   * View lineage comes first, then stored procedure lineage. Neither part adds in or out tables
   * here.
   */
  override def lineage(tableRef: TableRef, connection: Connection): Seq[LineageInfo] = {
    viewLineage(tableRef, connection) ++ storedProcLineage(tableRef, connection)
  }

  // permissions needed: select on sys.procedures, sys.schemas, sys.sql_modules, sys.sql_expression_dependencies
  private def storedProcLineage(tableRef: TableRef, connection: Connection): Seq[LineageInfo] = {
    // When the switch is off, returns an empty Vector without touching the database.
    if (config.storedProcLineageEnabled) {
      // The .get rethrows the inner Using failure into this Try, so one onFailure handler logs
      // every error. getOrElse then turns any failure into no lineage, so this method never throws
      // on SQL errors.
      Try {
        // the query uses sys.sql_expression_dependencies to retrieve the stored procedures referencing the table and their definition
        // it uses OBJECT_ID(?) to filter for a specific table
        Using(
          connection.prepareStatement("""
                |SELECT
                |    db_name() AS catalog_name,
                |    SCHEMA_NAME(p.schema_id) AS procedure_schema,
                |    p.name AS procedure_name,
                |    m.definition AS procedure_definition
                |FROM sys.procedures p
                |LEFT JOIN sys.sql_modules m
                |    ON p.object_id = m.object_id
                |WHERE EXISTS (
                |    SELECT 1
                |      FROM sys.sql_expression_dependencies d
                |     WHERE d.referencing_id = p.object_id
                |       AND d.referenced_id = OBJECT_ID(?)
                |);
              |""".stripMargin)
        ) { statement =>
          // The EXISTS subquery lists each procedure once, even when it references the table in
          // many places.
          statement.setString(1, tableRef.queryName(sqlserverQuoteRule))
          statement.executeQuery().parse { rs =>
            val procedureName = rs.getString("procedure_name")
            val procedureSchema = rs.getString("procedure_schema")
            val procedure = rs.getString("procedure_definition")
            val catalogName = rs.getString("catalog_name")

            val dialect = "tsql"
            val technicalMetadata = PropertyValues(
              JdbcCommonMetadata.sqlQueryMd.id -> SourceLongTextPropertyValue(procedure),
              JdbcCommonMetadata.sqlQueryDialectMd.id -> SourceTagsPropertyValue(Vector(dialect))
            )

            // The path is built from the table's own catalog, or db_name() when that is unset. For
            // example, a procedure dbo.load_orders reading a table in catalog sales gives
            // stored_proc / sales / dbo / load_orders. The procedure text is kept as technical
            // metadata tagged tsql.
            LineageInfo(
              name = procedureName,
              description = None,
              path = "stored_proc" +: tableRef.catalog.getOrElse(catalogName) +: procedureSchema +: procedureName +: Nil,
              in = Seq.empty,
              out = Seq.empty,
              technicalMetadata = technicalMetadata
            )
          }
        }.get
      }
        .onFailure {
          // Denied SELECT on a catalog view gets its own message listing the grants the query
          // needs; table_ref is passed twice to fill both placeholders.
          case e: SQLServerException if e.getErrorCode == SqlServerExceptionHandler.SqlServer229SelectPermissionDenied =>
            logger.error(
              s"""sqlserver_stored_proc_lineage_invalid_permission table_ref='{}'
                |Not enough permission to access the stored procedure lineage of {}.
                |Permission needed:
                |    select on sys.procedures
                |    select on sys.schemas
                |    select on sys.sql_modules
                |    select on sys.sql_expression_dependencies
                |""".stripMargin,
              tableRef,
              tableRef,
              e
            )
          // Covers every other exception, including connection and syntax errors; the message and
          // stack trace are logged and the lineage is dropped.
          case e: Exception =>
            logger.error(
              "{}_cannot_retrieve_lineage_for_table {} - {}",
              rdbmsName,
              tableRef.display,
              e.getMessage,
              e
            )
        }
        .getOrElse(Seq.empty)
    } else {
      logger.debug("sqlserver_skip_stored_proc_lineage_disabled_by_configuration table_ref='{}'", tableRef)
      Vector.empty
    }
  }
}
