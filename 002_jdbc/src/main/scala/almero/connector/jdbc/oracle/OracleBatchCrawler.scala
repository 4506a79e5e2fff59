/*
 * Reads table, view, column and key metadata out of an Oracle data dictionary in batch, one SQL
 * query per kind of metadata. Each list method ANDs the system-schema exclusion with the
 * configured inventory filter and turns it into a SQL criteria fragment whose values are bound as
 * statement parameters. It then runs the query through prepareQuery, maps each row to a
 * TableDetail keyed by a TableRef and filters the rows again in memory. The column and key lists
 * also pass through groupByTable to give one Seq per table. The dictionary view names all come
 * from config.tableset, and an ORA-00942 failure is logged together with the GRANT statements
 * needed for the views that query reads.
 */
package almero.connector.jdbc.oracle

import org.slf4j.{Logger, LoggerFactory}
import almero.connector.filter.Filter
import almero.connector.jdbc.IteratorOperations.*
import almero.connector.jdbc.JdbcFilters.*
import almero.connector.jdbc.client.AutoCloseableIterator
import almero.connector.jdbc.oracle.OracleExceptionHandler.Ora00942_table_or_view_does_not_exist
import almero.connector.jdbc.{ForeignKeyColumn, *}
import almero.connector.libs.scala.Extensions.TryExtension
import almero.connector.source.{SourceDescription, SourceField, SourceItemName}

import java.sql.{Connection, SQLSyntaxErrorException}
import scala.util.{Success, Try}

/**
 * Batch crawler for Oracle: the database list is the connection's catalog, the table, field and
 * key lists come from dictionary queries, and the lineage list is always empty.
 */
class OracleBatchCrawler(config: OracleConnectorConfig) extends JdbcBatchCrawler {
  private val logger: Logger = LoggerFactory.getLogger(classOf[OracleBatchCrawler])
  /**
   * Maps the schema and table filter keys to unqualified OWNER and TABLE_NAME; the table and field
   * queries can use these bare names because their criteria sit after an outer subselect or a
   * USING join, where the columns are not qualified by an alias.
   */
  private val tableCriteriaConfig = JdbcCriteriaConfig(Map(schemaKey -> "OWNER", tableKey -> "TABLE_NAME"))

  /**
   * Supplies the dictionary view names spliced into every query and every GRANT hint, so the
   * queries and the permission messages always name the same views.
   */
  private val ts = config.tableset

  // ===============================================================================================================
  // === DATABASE LIST
  // ===============================================================================================================

  override def databaseList(connection: Connection): Try[Seq[String]] = {
    // Returns a one-element Vector holding whatever getCatalog gives, null included; a driver
    // exception becomes a Failure instead of being thrown.
    Try(Vector(connection.getCatalog))
  }

  // ===============================================================================================================
  // === TABLE LIST + VIEW LIST + QUERY-ANALYZE
  // ===============================================================================================================

  override def tableList(
    account: Option[String],
    catalog: Option[String],
    connection: Connection
  ): Try[AutoCloseableIterator[TableDetail[TableInfo]]] = {
    // The system-schema exclusion is combined with the user's filter, so the schemas it matches
    // are dropped even when the inventory filter would match them.
    val inventoryFilter = Filter.and(OracleFilter.excludeSystemSchemaFilter, config.inventoryFilter)
    logger.info(s"{}_batch_table_list connection='{}' filter='{}'", rdbmsName, config.connectionCode, inventoryFilter)

    // Uses the prefix "where" because the outer select over the union has no WHERE clause of its
    // own; criteria.sql is spliced into the text while its values are bound later by
    // setCriteriaValues.
    val criteria = JdbcFilters.criteria(inventoryFilter, tableCriteriaConfig, Some("where"))

    // Gather:
    //  - tables that are not materialized views (prevents duplicate entries)
    //  - views
    //  - materialized views
    //
    //  Also tries to map comment views
    val query =
      // Each branch of the union all tags its rows with an OBJECT_TYPE literal, and QUERY is null
      // for tables, the view TEXT for views and the defining query for materialized views. The
      // left joins keep objects that have no comment row, which then give a null COMMENTS.
      // Materialized view comments come from their own comments view, joined on MVIEW_NAME.
      s"""
         |select OBJECT_TYPE,
         |       OWNER,
         |       TABLE_NAME,
         |       COMMENTS,
         |       QUERY
         |from (select 'table'      as OBJECT_TYPE,
         |             t.OWNER      as OWNER,
         |             t.TABLE_NAME as TABLE_NAME,
         |             c.COMMENTS   as COMMENTS,
         |             null         as QUERY
         |      from ${ts.tables} t
         | left join ${ts.tabComments} c
         |            on t.OWNER = c.OWNER
         |           and t.TABLE_NAME = c.TABLE_NAME
         |      where not exists(select null
         |                       from ${ts.mviews}
         |                       where OWNER = t.OWNER
         |                         and MVIEW_NAME = t.TABLE_NAME)
         |      union all
         |      select 'view',
         |             v.OWNER,
         |             v.VIEW_NAME,
         |             c.COMMENTS,
         |             v.TEXT
         |      from ${ts.views} v
         | left join ${ts.tabComments} c
         |            on v.OWNER = c.OWNER
         |           and v.VIEW_NAME = c.TABLE_NAME
         |      union all
         |      select 'materialized view',
         |             mv.OWNER,
         |             mv.MVIEW_NAME,
         |             c.COMMENTS,
         |             mv.QUERY
         |      from ${ts.mviews} mv
         | left join ${ts.mviewComments} c
         |            on mv.OWNER = c.OWNER
         |           and mv.MVIEW_NAME = c.MVIEW_NAME)
         | ${criteria.sql}
         | """.stripMargin

    // Logs the full SQL text, criteria placeholders included, at debug level.
    logger.debug(s"{}_list_all_tables_query connection='{}' query='{}'", rdbmsName, config.connectionCode, query)

    // The criteria values are bound on the prepared statement before execution, and then each
    // result row is turned into a TableDetail by the mapping function below.
    connection
      .prepareQuery(query)(stmt => setCriteriaValues(stmt, criteria))
      .iterator { rs =>
        // The account is always None and the catalog echoes the argument; OBJECT_TYPE and COMMENTS
        // become Options, so a missing comment gives a description of None, and the
        // view-definition properties are read from the same row with the view-lineage flag.
        TableDetail(
          TableRef(account = None, catalog = catalog, schema = rs.getString("OWNER"), table = rs.getString("TABLE_NAME")),
          TableInfo(
            tableType = rs.getStringOption("OBJECT_TYPE"),
            description = rs.getStringOption("COMMENTS"),
            sourceProperties = JdbcViewDefinitionService.getProperties(rs, "oracle", config.viewLineageEnabled)
          )
        )
      }
      .map(_.filter(tableDetailFilter(inventoryFilter)))
      .mapFailure {
        // Only an SQLSyntaxErrorException whose error code equals the ORA-00942 constant is
        // matched here; the log then lists a GRANT for each of the five dictionary views that this
        // query reads.
        case sqlEx: SQLSyntaxErrorException if sqlEx.getErrorCode == Ora00942_table_or_view_does_not_exist =>
          logger.error(
            s"""${rdbmsName}_batch_table_list_missing_permissions
                        |Not enough permission to Inventory Oracle tables
                        |Permissions needed:
                        |    GRANT SELECT ON SYS.${ts.tables} TO ${config.grantExampleUsername};
                        |    GRANT SELECT ON SYS.${ts.views} TO ${config.grantExampleUsername};
                        |    GRANT SELECT ON SYS.${ts.mviews} TO ${config.grantExampleUsername};
                        |    GRANT SELECT ON SYS.${ts.tabComments} TO ${config.grantExampleUsername};
                        |    GRANT SELECT ON SYS.${ts.mviewComments} TO ${config.grantExampleUsername};
                        |""".stripMargin
          )
          // The same exception object is returned, so the failure itself is passed on with its
          // cause unchanged; only the log message is added.
          sqlEx
      }
  }

  // ===============================================================================================================
  // === FIELD LIST
  // ===============================================================================================================

  override def fieldList(
    account: Option[String],
    catalog: Option[String],
    connection: Connection
  ): Try[AutoCloseableIterator[TableDetail[Seq[SourceField]]]] = {
    // Uses the same combined filter as the table list, so columns of system schemas are excluded
    // from the SQL.
    val inventoryFilter = Filter.and(OracleFilter.excludeSystemSchemaFilter, config.inventoryFilter)
    logger.info("{}_batch_field_list connection='{}' filter='{}'", rdbmsName, config.connectionCode, inventoryFilter)

    // The unqualified OWNER and TABLE_NAME in the criteria resolve because the USING join merges
    // those columns from both views.
    val criteria = JdbcFilters.criteria(inventoryFilter, tableCriteriaConfig, Some("where"))

    val query =
      // The inner join with the column-comments view keeps a column only when a matching comments
      // row exists. Ordering by OWNER, TABLE_NAME and COLUMN_ID keeps each table's rows next to
      // each other, in declared column order, before they are grouped.
      s""" select OWNER,
        |         TABLE_NAME,
        |         COLUMN_NAME,
        |         COLUMN_ID,
        |         DATA_TYPE,
        |         DATA_LENGTH,
        |         DATA_PRECISION,
        |         DATA_SCALE,
        |         NULLABLE,
        |         CHAR_LENGTH,
        |         CHAR_USED,
        |         COMMENTS
        |    from ${ts.tabColumns}
        |    join ${ts.colComments}
        |          using(OWNER, TABLE_NAME, COLUMN_NAME)
        |   ${criteria.sql}
        |order by OWNER,
        |         TABLE_NAME,
        |         COLUMN_ID""".stripMargin

    // Logs the generated column query at debug level.
    logger.debug(s"{}_batch_field_list_query connection='{}' query='{}'", rdbmsName, config.connectionCode, query)

    connection
      .prepareQuery(query)(stmt => setCriteriaValues(stmt, criteria))
      .iterator { rs =>
        // Only NULLABLE equal to "Y" counts as nullable; DATA_PRECISION is read as an Option, so a
        // NUMBER column with no precision passes None to the type mapping. A null COMMENTS value
        // becomes None before SourceDescription.from is called.
        TableDetail(
          TableRef(account = None, catalog = catalog, schema = rs.getString("OWNER"), table = rs.getString("TABLE_NAME")),
          SourceField.useNameAsKey(
            name = SourceItemName(rs.getString("COLUMN_NAME")),
            dataType = OracleMapper.dataType(rs.getString("DATA_TYPE"), rs.getIntOption("DATA_PRECISION")),
            nativeType = OracleMapper.nativeType(rs),
            position = rs.getInt("COLUMN_ID"),
            nullable = rs.getString("NULLABLE") == "Y",
            description = SourceDescription.from(Option(rs.getString("COMMENTS")))
          )
        )
      }
      .map(_.filter(tableDetailFilter(config.inventoryFilter)).groupByTable())
      .mapFailure {
        // On ORA-00942 the log names the GRANTs for the two views that this query reads, the
        // columns view and the column-comments view.
        case sqlEx: SQLSyntaxErrorException if sqlEx.getErrorCode == Ora00942_table_or_view_does_not_exist =>
          logger.error(
            s"""${rdbmsName}_batch_field_list_missing_permissions
                          |Not enough permission to extract fields of Oracle tables
                          |Permissions needed:
                          |    GRANT SELECT ON SYS.${ts.tabColumns} TO ${config.grantExampleUsername};
                          |    GRANT SELECT ON SYS.${ts.colComments} TO ${config.grantExampleUsername};
                          |""".stripMargin
          )
          sqlEx
        // Any other exception is logged with the connection object and its stack trace, then
        // returned as it was.
        case ex: Exception =>
          logger.error(s"{}_batch_field_list_missing_permissions connection='{}'", rdbmsName, connection, ex)
          ex
      }
  }

  // ===============================================================================================================
  // === PRIMARY KEY LIST
  // ===============================================================================================================

  override def primaryKeyList(
    account: Option[String],
    catalog: Option[String],
    connection: Connection
  ): Try[AutoCloseableIterator[TableDetail[Seq[PrimaryKeyColumn]]]] = {
    // Builds the same system-schema plus inventory filter for the primary key query.
    val inventoryFilter = Filter.and(OracleFilter.excludeSystemSchemaFilter, config.inventoryFilter)
    logger.info("{}_batch_field_list connection='{}' filter='{}'", rdbmsName, config.connectionCode, inventoryFilter)

    // Uses qualified k.OWNER and k.TABLE_NAME because both joined views have those columns, and
    // the prefix "and" because the query already has a WHERE on CONSTRAINT_TYPE.
    val criteria = JdbcFilters.criteria(
      inventoryFilter,
      JdbcCriteriaConfig(Map(schemaKey -> "k.OWNER", tableKey -> "k.TABLE_NAME")),
      prefix = Some("and")
    )

    val query =
      // Selects the columns of 'P' (primary key) constraints, matching constraint name, owner and
      // table. A composite key on A and B gives two rows, with POSITION 1 and 2, kept in that
      // order by the order by clause.
      s"""  select k.OWNER,
        |         k.TABLE_NAME,
        |         c.COLUMN_NAME,
        |         c.POSITION
        |    from ${ts.constraints} k
        |    join ${ts.consColumns} c
        |          on c.CONSTRAINT_NAME = k.CONSTRAINT_NAME
        |         and c.OWNER = k.OWNER
        |         and c.TABLE_NAME = k.TABLE_NAME
        |   where k.CONSTRAINT_TYPE = 'P'
        |     ${criteria.sql}
        |order by k.OWNER, k.TABLE_NAME, c.POSITION""".stripMargin

    // Logs the generated primary key query at debug level.
    logger.debug(
      s"{}_batch_primary_key_list_query connection='{}' query='{}'",
      rdbmsName,
      config.connectionCode,
      query
    )

    connection
      .prepareQuery(query)(stmt => setCriteriaValues(stmt, criteria))
      .iterator { rs =>
        // Each row carries one key column and its position within the key; the rows of a table are
        // collected into a Seq afterwards.
        TableDetail(
          TableRef(account = None, catalog = catalog, schema = rs.getString("OWNER"), table = rs.getString("TABLE_NAME")),
          PrimaryKeyColumn(rs.getString("COLUMN_NAME"), rs.getInt("POSITION"))
        )
      }
      .map(_.filter(tableDetailFilter(config.inventoryFilter)).groupByTable())
      .mapFailure {
        // On ORA-00942 the log asks for SELECT on the constraints view and the constraint-columns
        // view.
        case sqlEx: SQLSyntaxErrorException if sqlEx.getErrorCode == Ora00942_table_or_view_does_not_exist =>
          logger.error(
            s"""${rdbmsName}_batch_primary_key_list_missing_permissions
                          |Not enough permission to infer Oracle table Primary Keys
                          |Permissions needed:
                          |    GRANT SELECT ON SYS.${ts.constraints} TO ${config.grantExampleUsername};
                          |    GRANT SELECT ON SYS.${ts.consColumns} TO ${config.grantExampleUsername};
                          |""".stripMargin
          )
          sqlEx
        // Any other failure is logged under the failure key with the exception attached, and the
        // exception is returned unchanged.
        case ex: Exception =>
          logger.error(s"{}_batch_primary_key_list_failure connection='{}'", rdbmsName, connection, ex)
          ex
      }
  }

  // ===============================================================================================================
  // === FOREIGN KEY LIST
  // ===============================================================================================================

  override def foreignKeyColumnList(
    account: Option[String],
    catalog: Option[String],
    connection: Connection
  ): Try[AutoCloseableIterator[TableDetail[Seq[ForeignKeyColumn]]]] = {
    // Builds the same filter as the other lists, applied to the owner and table of the referencing
    // constraint.
    val inventoryFilter = Filter.and(OracleFilter.excludeSystemSchemaFilter, config.inventoryFilter)
    logger.info("{}_batch_foreign_key_column_list connection='{}' filter='{}'",
                rdbmsName,
                config.connectionCode,
                inventoryFilter
    )

    // As for primary keys, the qualified names avoid ambiguity and the prefix "and" extends the
    // existing WHERE.
    val criteria = JdbcFilters.criteria(
      inventoryFilter,
      JdbcCriteriaConfig(Map(schemaKey -> "k.OWNER", tableKey -> "k.TABLE_NAME")),
      prefix = Some("and")
    )

    // Selects 'R' (referential) constraints. The cons-columns view is joined a second time, as rc,
    // through R_CONSTRAINT_NAME and R_OWNER to reach the referenced constraint, and rc.POSITION =
    // c.POSITION pairs the columns by position. For example, a key (X, Y) that references (P, Q)
    // gives X→P at position 1 and Y→Q at position 2. CONSTRAINT_NAME in the order by keeps each
    // key's columns together.
    val query = s"""   select k.OWNER,
                   |          k.TABLE_NAME,
                   |          k.CONSTRAINT_NAME,
                   |          k.R_OWNER,
                   |          c.POSITION,
                   |          c.COLUMN_NAME  as COLUMN_NAME,
                   |          rc.TABLE_NAME  as R_TABLE_NAME,
                   |          rc.COLUMN_NAME as R_COLUMN_NAME
                   |   from ${ts.constraints} k
                   |            join ${ts.consColumns} c
                   |                 on c.CONSTRAINT_NAME = k.CONSTRAINT_NAME
                   |                     and c.TABLE_NAME = k.TABLE_NAME
                   |                     and c.OWNER = k.OWNER
                   |            join ${ts.consColumns} rc
                   |                 on rc.CONSTRAINT_NAME = k.R_CONSTRAINT_NAME
                   |                     and rc.OWNER = k.R_OWNER
                   |                     and rc.POSITION = c.POSITION
                   |   where k.CONSTRAINT_TYPE = 'R'
                   |     ${criteria.sql}
                   |order by k.OWNER,
                   |         k.TABLE_NAME,
                   |         k.CONSTRAINT_NAME,
                   |         c.POSITION""".stripMargin

    // Logs the generated foreign key query at debug level.
    logger.debug(
      s"{}_batch_foreign_key_column_list_query connection='{}' query='{}'",
      rdbmsName,
      config.connectionCode,
      query
    )

    connection
      .prepareQuery(query)(stmt => setCriteriaValues(stmt, criteria))
      .iterator { rs =>
        // The target TableRef takes its schema from R_OWNER and its table from the referenced
        // constraint's table, with no catalog, while the source side uses the catalog argument.
        // POSITION becomes idx, and the constraint name is kept as an Option.
        TableDetail(
          TableRef(account = None, catalog = catalog, schema = rs.getString("OWNER"), table = rs.getString("TABLE_NAME")),
          ForeignKeyColumn(
            targetTable = TableRef(account = None,
                                   schema = rs.getString("R_OWNER"),
                                   table = rs.getString("R_TABLE_NAME"),
                                   catalog = None
            ),
            sourceField = rs.getString("COLUMN_NAME"),
            targetField = rs.getString("R_COLUMN_NAME"),
            idx = rs.getInt("POSITION"),
            name = rs.getStringOption("CONSTRAINT_NAME")
          )
        )
      }
      .map(_.filter(tableDetailFilter(config.inventoryFilter)).groupByTable())
      .mapFailure {
        // On ORA-00942 the log lists the same two GRANTs as for primary keys, since both queries
        // read the same pair of views.
        case sqlEx: SQLSyntaxErrorException if sqlEx.getErrorCode == Ora00942_table_or_view_does_not_exist =>
          logger.error(
            s"""${rdbmsName}_batch_foreign_key_column_list_missing_permissions
                          |Not enough permission to infer Oracle Table Foreign Keys
                          |Permissions needed:
                          |    GRANT SELECT ON SYS.${ts.constraints} TO ${config.grantExampleUsername};
                          |    GRANT SELECT ON SYS.${ts.consColumns} TO ${config.grantExampleUsername};
                          |""".stripMargin
          )
          sqlEx
        // Any other exception is logged with the connection and returned as it was.
        case ex: Exception =>
          logger.error(s"{}_batch_foreign_key_column_list_failure connection='{}'", rdbmsName, connection, ex)
          ex
      }
  }

  /**
   * Always succeeds with an empty iterator and never uses the connection, so lineage is not read
   * from the Oracle dictionary.
   */
  override def lineageList(
    account: Option[String],
    catalog: Option[String],
    connection: Connection
  ): Try[AutoCloseableIterator[TableDetail[Seq[LineageInfo]]]] = Success(AutoCloseableIterator.empty)
}
