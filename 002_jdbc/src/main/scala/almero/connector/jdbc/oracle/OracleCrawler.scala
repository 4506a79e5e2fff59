/*
 * Reads Oracle data dictionary views to build the catalog for one connection: which tables and
 * views exist, and for each one its columns, primary key, foreign keys, last DDL time and
 * descriptive info. Each method prepares one SQL statement against the views named in the
 * configured tableset, binds owner and name, parses the rows, and closes the statement afterwards.
 * The methods do not depend on each other and share no mutable state; they read only the config
 * and the caller's connection. Every method turns ORA-00942 into a log message listing the grants
 * needed, but only the table listing then recovers with an empty result.
 */
package almero.connector.jdbc.oracle

import java.sql.{Connection, SQLSyntaxErrorException}
import java.time.Instant

import org.slf4j.LoggerFactory
import almero.connector.jdbc._
import almero.connector.jdbc.oracle.OracleExceptionHandler.Ora00942_table_or_view_does_not_exist
import almero.connector.libs.scala.Extensions._
import almero.connector.libs.scala.functions.ResourceUser
import almero.connector.source.{SourceDescription, SourceField, SourceItemName}

import scala.util.{Try, Using}

class OracleCrawler(config: OracleConnectorConfig) extends JdbcCrawler {
  private val logger = LoggerFactory.getLogger(classOf[OracleCrawler])
  /**
   * Maps the generic schema and table filter keys to the OWNER and OBJECT_NAME columns, so the
   * generated criteria refer to columns of the objects view queried in listAllTable.
   */
  private val tableCriteriaConfig = JdbcCriteriaConfig(Map(JdbcFilters.schemaKey -> "OWNER", JdbcFilters.tableKey -> "OBJECT_NAME"))

  /**
   * Every query interpolates view names from this tableset, so the config decides which dictionary
   * views are read.
   */
  private val ts = config.tableset

  override def listAllTable(account: Option[String], catalog: Option[String], connection: Connection): Try[Seq[TableInventoryInfo]] = {
    // Both filters must pass: system schemas are always excluded, in addition to whatever
    // inventory filter the config supplies.
    val inventoryFilter = almero.connector.filter.Filter.and(OracleFilter.excludeSystemSchemaFilter, config.inventoryFilter)
    logger.info("{}_list_all_tables_filter connection='{}' filter='{}'", rdbmsName, config.connectionCode, config.inventoryFilter)

    // The criteria fragment is appended after the existing OBJECT_TYPE condition, so it is built
    // with an AND connector.
    val criteria = JdbcFilters.criteria(inventoryFilter, tableCriteriaConfig, Some("AND"))

    val query =
      s"""
         |select OWNER,
         |       OBJECT_NAME
         |  from ${ts.objects}
         | where OBJECT_TYPE in ('TABLE', 'VIEW')
         | ${criteria.sql}
         | """.stripMargin

    logger.debug("{}_list_all_tables_query connection='{}' query='{}'", rdbmsName, config.connectionCode, query)
    Using(connection.prepareStatement(query)) { statement =>
      // Values must be bound before execution, in the same order as the placeholders that the
      // criteria fragment put into the query.
      JdbcFilters.setCriteriaValues(statement, criteria)
      // Rows already narrowed in SQL are filtered again in memory with the same combined filter.
      statement
        .executeQueryAndParse { rs =>
          // Catalog and database are left empty; column 1 (OWNER) becomes the schema and column 2
          // (OBJECT_NAME) the table name.
          TableInventoryInfo(TableRef(None, None, rs.getString(1), rs.getString(2)))
        }
        .filter(JdbcFilters.tableInventoryFilter(inventoryFilter))
    }.recover {
      // A missing or unreadable objects view is recovered into an empty inventory after logging
      // the needed grant, so the listing succeeds with no tables; any other exception stays a
      // Failure.
      case ex: SQLSyntaxErrorException if ex.getErrorCode == Ora00942_table_or_view_does_not_exist =>
        logger.error(
          s"""Not enough permission to Inventory Oracle Datasets or invalid
                        |Permissions needed:
                        |    GRANT SELECT ON SYS.${config.tableset.objects} TO ${config.grantExampleUsername};
                        |""".stripMargin)
        Vector.empty
    }
  }

  /**
   * Columns come back in COLUMN_ID order. The join to the comments view is an inner join on owner,
   * table and column, so only columns that have a row in both views are returned.
   */
  override def listField(tableRef: TableRef, connection: Connection): Try[Seq[SourceField]] =
    Using(
      connection.prepareStatement(
        s"""  select COLUMN_NAME,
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
                             |   where OWNER = ?
                             |     and TABLE_NAME = ?
                             |order by COLUMN_ID ASC
        """.stripMargin
      )
    ) { statement =>
      // Parameter 1 is the owner (schema) and parameter 2 the table name, matching the order of
      // the placeholders in the query.
      statement.setString(1, tableRef.schema)
      statement.setString(2, tableRef.table)
      statement
        .executeQuery()
        .parse { rs =>
          val name = SourceItemName(rs.getString("COLUMN_NAME"))
          // The mapped type depends on DATA_PRECISION as well, read as an Option so that a null
          // precision becomes None instead of 0.
          val dataType = OracleMapper.dataType(rs.getString("DATA_TYPE"), rs.getIntOption("DATA_PRECISION"))
          val nativeType = OracleMapper.nativeType(rs)
          val position = rs.getInt("COLUMN_ID")
          // Any value other than "Y", including null, gives false.
          val nullable = rs.getString("NULLABLE") == "Y"
          // Option turns a null COMMENTS value into None before the description is built.
          val description = SourceDescription.from(Option(rs.getString("COMMENTS")))
          SourceField.useNameAsKey(name, dataType, nativeType, position, nullable = nullable, description = description)
        }
    }.mapFailure {
      // Unlike listAllTable, failures are only logged here; each case returns the exception
      // unchanged, so the result stays a Failure.
      case ex: SQLSyntaxErrorException if ex.getErrorCode == Ora00942_table_or_view_does_not_exist =>
        logger.error(
          s"""Not enough permission to extract fields of Oracle table ${tableRef.display}
                        |Permissions needed:
                        |    GRANT SELECT ON SYS.${ts.tabColumns} TO ${config.grantExampleUsername};
                        |    GRANT SELECT ON SYS.${ts.colComments} TO ${config.grantExampleUsername};
                        |""".stripMargin)
        ex
      case ex: Exception =>
        logger.error(s"Error while extracting fields of Oracle table ${tableRef.display}", ex)
        ex
    }

  /**
   * Only constraints of type 'P' are read, and the columns are sorted by POSITION, so a key
   * declared on (B, A) returns Seq("B", "A").
   */
  override def primaryKey(tableRef: TableRef, connection: Connection): Try[Seq[String]] = Try {
    ResourceUser(
      connection.prepareStatement(
        s"""  select c.COLUMN_NAME
                             |    from ${ts.constraints} k
                             |    join ${ts.consColumns} c
                             |          on c.CONSTRAINT_NAME = k.CONSTRAINT_NAME
                             |         and c.OWNER = k.OWNER
                             |         and c.TABLE_NAME = k.TABLE_NAME
                             |   where k.CONSTRAINT_TYPE = 'P'
                             |     and k.OWNER = ?
                             |     and k.TABLE_NAME = ?
                             |order by c.POSITION""".stripMargin
      )
    ).use { statement =>
      statement.setString(1, tableRef.schema)
      statement.setString(2, tableRef.table)
      statement.executeQuery().parse(_.getString("COLUMN_NAME"))
    }
  }.mapFailure {
    case ex: SQLSyntaxErrorException if ex.getErrorCode == Ora00942_table_or_view_does_not_exist =>
      logger.error(
        s"""Not enough permission to infer Oracle table ${tableRef.display} Primary Key
                        |Permissions needed:
                        |    GRANT SELECT ON SYS.${ts.constraints} TO ${config.grantExampleUsername};
                        |    GRANT SELECT ON SYS.${ts.consColumns} TO ${config.grantExampleUsername};
                        |""".stripMargin)
      ex
    case ex: Exception =>
      logger.error(s"Error while infering Oracle table ${tableRef.display} Primary Key", ex)
      ex
  }

  /**
   * The constraint-columns view is joined twice: c holds the local columns of each 'R' constraint,
   * and rc holds the columns of the constraint it references. Rows are matched on equal POSITION,
   * so a key (X, Y) that references (P, Q) yields the pairs X→P at position 1 and Y→Q at position
   * 2.
   */
  override def foreignKeyColumns(tableRef: TableRef, connection: Connection): Try[Seq[ForeignKeyColumn]] =
    Try {
      ResourceUser(
        connection.prepareStatement(
          s"""   select k.CONSTRAINT_NAME,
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
                             |     and k.OWNER = ?
                             |     and k.TABLE_NAME = ?
                             |order by c.POSITION""".stripMargin
        )
      ).use { statement =>
        statement.setString(1, tableRef.schema)
        statement.setString(2, tableRef.table)
        statement
          .executeQuery()
          .parse { rs =>
            // The target table takes its schema from the constraint's R_OWNER and its name from
            // the referenced column row. The constraint name is read as an Option, so a null name
            // becomes None.
            ForeignKeyColumn(
              targetTable = TableRef(None, None, rs.getString("R_OWNER"), rs.getString("R_TABLE_NAME")),
              sourceField = rs.getString("COLUMN_NAME"),
              targetField = rs.getString("R_COLUMN_NAME"),
              idx = rs.getInt("POSITION"),
              name = rs.getStringOption("CONSTRAINT_NAME")
            )
          }
      }
    }.mapFailure {
      case ex: SQLSyntaxErrorException if ex.getErrorCode == Ora00942_table_or_view_does_not_exist =>
        logger.error(
          s"""Not enough permission to infer Oracle Table ${tableRef.display} Foreign Keys
                        |Permissions needed:
                        |    GRANT SELECT ON SYS.${ts.constraints} TO ${config.grantExampleUsername};
                        |    GRANT SELECT ON SYS.${ts.consColumns} TO ${config.grantExampleUsername};
                        |""".stripMargin)
        ex
      case ex: Exception =>
        logger.error(s"Error when infering Oracle Table $tableRef Foreign Keys", ex)
        ex
    }

  /**
   * Several object rows can share an owner and name. They are sorted by OBJECT_TYPE and only the
   * first row's time is used; no rows, or a null LAST_DDL_TIME, gives None.
   */
  override def tableAlterTimestamp(tableRef: TableRef, connection: Connection): Try[Option[Instant]] = {
    logger.debug(s"find_table_alter_timestamp, $tableRef")
    Try {
      ResourceUser(
        connection.prepareStatement(
          s"""   select LAST_DDL_TIME
             |    from ${ts.objects}
             |   where OWNER = ?
             |     and OBJECT_NAME = ?
             |order by OBJECT_TYPE asc""".stripMargin
        )
      ).use { stmt =>
        stmt.setString(1, tableRef.schema)
        stmt.setString(2, tableRef.table)
        stmt.executeQueryAndParse(_.getInstantOption("LAST_DDL_TIME")).headOption.flatten
      }
    }
    .mapFailure {
      // Only ORA-00942 is logged here; other failures pass through unlogged.
      case ex: SQLSyntaxErrorException if ex.getErrorCode == Ora00942_table_or_view_does_not_exist =>
        logger.error(
          s"""Not enough permission to Inventory Oracle table ${tableRef.display} last alter time
                        |Permissions needed:
                        |    GRANT SELECT ON SYS.${ts.objects} TO ${config.grantExampleUsername};
                        |""".stripMargin)
        ex
    }
  }

  /**
   * Left joins keep the object row whether it is a table, view or materialized view. The coalesce
   * calls take the table comment, falling back to the materialized-view comment, and the view
   * text, falling back to the materialized-view query.
   */
  override def tableInfo(tableRef: TableRef, connection: Connection): Try[TableInfo] =
    Try {
      ResourceUser(
        connection.prepareStatement(
          s"""     select o.LAST_DDL_TIME,
           |            lower(o.OBJECT_TYPE) as OBJECT_TYPE,
           |            coalesce(c.COMMENTS, mvc.COMMENTS) as COMMENTS,
           |            coalesce(v.TEXT, mv.QUERY) as QUERY
           |       from ${ts.objects} o
           |  left join ${ts.tabComments} c
           |             on o.OWNER = c.OWNER
           |            and o.OBJECT_NAME = c.TABLE_NAME
           |  left join ${ts.mviewComments} mvc
           |             on o.OWNER = mvc.OWNER
           |            and o.OBJECT_NAME = mvc.MVIEW_NAME
           |  left join ${ts.views} v
           |             on o.OWNER = v.OWNER
           |            and o.OBJECT_NAME = v.VIEW_NAME
           |  left join ${ts.mviews} mv
           |             on o.OWNER = mv.OWNER
           |            and o.OBJECT_NAME = mv.MVIEW_NAME
           |      where o.OWNER = ?
           |        and o.OBJECT_NAME = ?
           |   order by OBJECT_TYPE asc""".stripMargin
        )
      ).use { stmt =>
        stmt.setString(1, tableRef.schema)
        stmt.setString(2, tableRef.table)
        stmt
          .executeQueryAndParse { rs =>
            // OBJECT_TYPE arrives lowercased by the query, so TABLE becomes "table". Only the
            // first row, in OBJECT_TYPE order, is used, and TableInfo.empty is returned when no
            // object matches. Source properties are built from the same row together with the
            // configured view-lineage flag.
            TableInfo(
              tableType = rs.getStringOption("OBJECT_TYPE"),
              description = rs.getStringOption("COMMENTS"),
              alterTimestamp = rs.getInstantOption("LAST_DDL_TIME"),
              sourceProperties = JdbcViewDefinitionService.getProperties(rs, "oracle", config.viewLineageEnabled)
            )
          }
          .headOption
          .getOrElse(TableInfo.empty)
      }
    }.mapFailure {
      // The grant hint lists all five views, because a failure on any of them in this single
      // joined query raises the same error.
      case ex: SQLSyntaxErrorException if ex.getErrorCode == Ora00942_table_or_view_does_not_exist =>
        logger.error(
          s"""Not enough permission to Inventory Oracle table ${tableRef.display} information
                      |Permissions needed:
                      |    GRANT SELECT ON SYS.${ts.objects} TO ${config.grantExampleUsername};
                      |    GRANT SELECT ON SYS.${ts.views} TO ${config.grantExampleUsername};
                      |    GRANT SELECT ON SYS.${ts.mviews} TO ${config.grantExampleUsername};
                      |    GRANT SELECT ON SYS.${ts.tabComments} TO ${config.grantExampleUsername};
                      |    GRANT SELECT ON SYS.${ts.mviewComments} TO ${config.grantExampleUsername};
                      |""".stripMargin)
        ex
    }
}
