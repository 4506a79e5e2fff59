/*
 * Reads table inventory, table details, columns, primary keys and foreign keys of a Netezza
 * database by querying its system catalog tables (_T_OBJECT and related) over a JDBC connection
 * passed in by the caller. listAllTable lists objects in the current database, narrowing them
 * first in SQL through criteriaConfig and then again in memory with the same inventory filter.
 * Each per-table method runs one parameterized query with the TableRef's schema bound to the first
 * placeholder and its table name to the second. All methods share only the immutable config and
 * logger, and none closes the connection. Each wraps its work in Try; a SQLSyntaxErrorException
 * carrying NetezzaExceptionHandler.error_29 is logged with the GRANT statements the query needs,
 * and only listAllTable turns it into an empty result while the others keep it as a failure.
 */
package almero.connector.jdbc.netezza

import java.sql.{Connection, SQLSyntaxErrorException}
import java.time.Instant

import org.slf4j.{Logger, LoggerFactory}
import almero.connector.filter.{FilterKey, FilterValue}
import almero.connector.jdbc.{
  ForeignKeyColumn,
  JdbcCommonMetadata,
  JdbcCriteriaConfig,
  JdbcCrawler,
  JdbcFilters,
  TableInfo,
  TableInventoryInfo,
  TableRef
}
import almero.connector.libs.scala.Extensions._
import almero.connector.libs.scala.functions._
import almero.connector.property.StandardTechnicalMetadata
import almero.connector.source.{PropertyValues, SourceDescription, SourceField, SourceItemName, SourceStringPropertyValue}

import scala.util.{Try, Using}

/**
 * config supplies connectionCode for log lines, inventoryFilter for listAllTable, and
 * grantExampleUsername for the GRANT hints printed when access is refused.
 */
class NetezzaCrawler(config: NetezzaConnectorConfig) extends JdbcCrawler {

  private val logger: Logger                = LoggerFactory.getLogger(classOf[NetezzaCrawler])
  /**
   * Maps each filter key to the SQL column expression it compares against, so the aliases s, r and
   * t here must match the aliases in the inventory query; renaming an alias in one place without
   * the other breaks the generated criteria.
   */
  private val criteriaConfig: JdbcCriteriaConfig = new JdbcCriteriaConfig(
    Map(
      JdbcFilters.schemaKey -> "s.OBJNAME",
      JdbcFilters.tableKey  -> "r.OBJNAME",
      NetezzaFilters.typeKey  -> "t.CLASSNAME",
      NetezzaFilters.classKey -> "r.OBJCLASS"
    )
  )

  /**
   * account and catalog are not used: every TableRef built here has None for both and is scoped by
   * CURRENT_DBID() instead.
   */
  override def listAllTable(account: Option[String], catalog: Option[String], connection: Connection): Try[Seq[TableInventoryInfo]] = {
    logger.info(s"{}_list_all_table_filter connection='{}' filter='{}'", rdbmsName,config.connectionCode, config.inventoryFilter)
    // The "and" prefix lets the generated criteria be appended directly after the fixed where
    // clause of the query below.
    val inventoryCriteria = JdbcFilters.criteria(config.inventoryFilter, criteriaConfig, prefix = Some("and"))
    val inventoryQuery =
      // Unlike the per-table queries, this one does not restrict r.OBJCLASS, so the type and class
      // filter keys decide which object kinds are kept; the s join on a fixed class code is what
      // supplies the SCHEMA column.
      s"""
         |select s.OBJNAME as SCHEMA,
         |       r.OBJNAME as NAME,
         |       r.OBJCLASS as OBJECT_CLASS,
         |       t.CLASSNAME as TABLE_TYPE
         |  from DEFINITION_SCHEMA._T_OBJECT r
         |  join DEFINITION_SCHEMA._T_OBJECT s
         |        on s.OBJID = r.OBJSCHEMAOID
         |       and s.OBJCLASS = 4941
         |  join DEFINITION_SCHEMA._T_OBJECT_CLASSES t
         |        on t.OBJCLASS = r.OBJCLASS
         | where r.OBJDB = CURRENT_DBID()
         |   ${inventoryCriteria.sql}
         |""".stripMargin
    logger.debug("{}_list_all_table_query connection='{}' query='{}'",rdbmsName,config.connectionCode, inventoryQuery)
    // Using closes the statement after parsing and turns any thrown exception into a Failure,
    // which the recover below may then inspect.
    Using(connection.prepareStatement(inventoryQuery)) { statement =>
      // Binds the filter values to the placeholders inside inventoryCriteria.sql; this has to
      // happen before the query runs or the execution fails on unbound parameters.
      JdbcFilters.setCriteriaValues(statement, inventoryCriteria)
      statement
        .executeQueryAndParse { rs =>
          // Both keys are always present in extra: a NULL column gives FilterValue.unset rather
          // than dropping the key.
          val extra: Map[FilterKey, FilterValue] = Map(
            NetezzaFilters.typeKey -> rs
              .getStringOption("TABLE_TYPE")
              .map(v => FilterValue.text(v))
              .getOrElse(FilterValue.unset),
            NetezzaFilters.classKey -> rs
              .getStringOption("OBJECT_CLASS")
              .map(v => FilterValue.text(v))
              .getOrElse(FilterValue.unset)
          )
          // Columns 1 and 2 are read by position and correspond to SCHEMA and NAME, so reordering
          // the select list would swap or corrupt the TableRef.
          TableInventoryInfo(
            TableRef(None, None, rs.getString(1), rs.getString(2)),
            collation = None,
            extra
          )
        }
        .filter(JdbcFilters.tableInventoryFilter(config.inventoryFilter))
    }.recover {
      // Only this error code is recovered, and it becomes Success(Vector.empty) so the crawl
      // continues with no tables; any other SQL error stays a Failure.
      case e: SQLSyntaxErrorException if e.getErrorCode == NetezzaExceptionHandler.error_29 =>
        logger.error(
          s"""Not enough permission to Inventory Netezza Datasets or invalid request.
               |Permissions needed:
               |    GRANT SELECT ON DEFINITION_SCHEMA._T_OBJECT TO ${config.grantExampleUsername};
               |""".stripMargin)
        Vector.empty
    }
  }

  /**
   * Returns the type, description, last alter time and owner of one table, matched by exact schema
   * and table name within the current database.
   */
  override def tableInfo(tableRef: TableRef, connection: Connection): Try[TableInfo] = {
    Try {
      // The inner join on _T_USER means an object whose owner has no user row yields no row at
      // all; the left join on _T_DESCRIPTION means a missing comment only leaves DESCRIPTION NULL,
      // which becomes None.
      connection
        .prepareStatement(
          s"""   select r.OBJMODIFIED as ALTER_TIME, 
          |          t.CLASSNAME as TABLE_TYPE,
          |          d.DESCRIPTION,
          |          u.USENAME as OWNER
          |     from _T_OBJECT r
          |     join _T_OBJECT s
          |           on s.OBJDB = r.OBJDB
          |          and s.OBJID = r.OBJSCHEMAOID 
          |          and s.OBJCLASS = 4941
          |     join _T_USER u
          |           on u.USESYSID = r.OBJOWNER
          |     join _T_OBJECT_CLASSES t
          |           on t.OBJCLASS = r.OBJCLASS
          |left join _T_DESCRIPTION d
          |           on d.OBJOID = r.OBJID
          |    where r.OBJDB = CURRENT_DBID()
          |      and r.OBJCLASS in (4905, 4961, 4906, 4908)
          |      and s.OBJNAME = ?
          |      and r.OBJNAME = ?
      """.stripMargin)
        .use { statement =>
          statement.setString(1, tableRef.schema)
          statement.setString(2, tableRef.table)
          // Only the first row is used, and if nothing matches, .head throws
          // NoSuchElementException, which the Try records as a Failure that the error_29 case
          // below does not match.
          statement
            .executeQueryAndParse { rs =>
              // The owner is stored as a string property under the standard owner id, while the
              // other values stay Options because their columns may be NULL.
              TableInfo(
                tableType = rs.getStringOption("TABLE_TYPE"),
                description = rs.getStringOption("DESCRIPTION"),
                alterTimestamp = rs.getInstantOption("ALTER_TIME"),
                sourceProperties = PropertyValues(StandardTechnicalMetadata.owner.id -> SourceStringPropertyValue(rs.getString("OWNER"))
                ))
            }
            .head
        }
    }.mapFailure {
      // The case logs and returns the same exception, so the result is still a Failure; it only
      // adds the permission hint to the log.
      case e: SQLSyntaxErrorException if e.getErrorCode == NetezzaExceptionHandler.error_29 =>
        logger.error(
          s"""Not enough permission to Inventory Netezza Datasets or invalid request.
                      |Permissions needed:
                      |    GRANT SELECT ON DEFINITION_SCHEMA._T_OBJECT TO ${config.grantExampleUsername};
                      |    GRANT SELECT ON DEFINITION_SCHEMA._T_USER TO ${config.grantExampleUsername};
                      |    GRANT SELECT ON DEFINITION_SCHEMA._T_OBJECT_CLASSES TO ${config.grantExampleUsername};
                      |    GRANT SELECT ON DEFINITION_SCHEMA._T_DESCRIPTION TO ${config.grantExampleUsername};
                      |""".stripMargin)
        e
    }
  }

  /**
   * Returns None both when no object matches and when the matching object has a NULL OBJMODIFIED.
   */
  override def tableAlterTimestamp(tableRef: TableRef, connection: Connection): Try[Option[Instant]] = {
    logger.debug(s"{}_find_table_alter_timestamp table_ref='{}'",rdbmsName , tableRef)
    Try {
      connection
        .prepareStatement(
          s"""   select r.OBJMODIFIED as ALTER_TIME
            |     from _T_OBJECT r
            |     join _T_OBJECT s
            |           on s.OBJDB = r.OBJDB
            |          and s.OBJID = r.OBJSCHEMAOID
            |          and s.OBJCLASS = 4941
            |    where r.OBJDB = CURRENT_DBID()
            |      and r.OBJCLASS in (4905, 4961, 4906, 4908)
            |      and s.OBJNAME = ?
            |      and r.OBJNAME = ?
      """.stripMargin)
        .use { statement =>
          statement.setString(1, tableRef.schema)
          statement.setString(2, tableRef.table)
          statement
            .executeQueryAndParse { rs =>
              // Example: no rows gives headOption None; one row with NULL gives Some(None), which
              // flatten collapses to None; a set time gives Some(instant).
              rs.getInstantOption("ALTER_TIME")
            }
            .headOption
            .flatten
        }
    }.mapFailure {
      // As in tableInfo, this is logged and then returned unchanged, so callers still see the
      // failure.
      case e: SQLSyntaxErrorException if e.getErrorCode == NetezzaExceptionHandler.error_29 =>
        logger.error(
          s"""Not enough permission to Inventory Netezza table ${tableRef.display} last alter time
                        |Permissions needed:
                        |    GRANT SELECT ON DEFINITION_SCHEMA._T_OBJECT TO ${config.grantExampleUsername};
                        |""".stripMargin)
        e
    }
  }

  /**
   * Lists the visible columns of one table as SourceFields, in ATTNUM order.
   */
  override def listField(tableRef: TableRef, connection: Connection): Try[Seq[SourceField]] = {
    Try {
      // Six named system columns are excluded from the result; the left join on _T_ATTRDEF matches
      // by relation and column number, so a column without a default still appears, with
      // COL_DEFAULT NULL.
      connection
        .prepareStatement(
          s"""   select a.ATTNAME                            as COLUMN_NAME,
                            |          a.ATTNUM                             as COLUMN_NUM,
                            |          format_type(A.ATTTYPID, A.ATTTYPMOD) as COL_TYPE,
                            |          t.TYPNAME                            as COL_RAW_TYPE,
                            |          a.ATTNOTNULL                         as COL_NOT_NULL,
                            |          d.DESCRIPTION,
                            |          ad.ADSRC                             as COL_DEFAULT
                            |     from _T_OBJECT r
                            |     join _T_OBJECT s
                            |           on s.OBJDB = r.OBJDB
                            |          and s.OBJID = r.OBJSCHEMAOID
                            |          and s.OBJCLASS = 4941
                            |     join _T_ATTRIBUTE a
                            |           on a.ATTRELID = r.OBJBASEOID
                            |     join _T_TYPE t
                            |           on t.OID = a.ATTTYPID
                            |left join _T_ATTRDEF ad
                            |           on ad.ADRELID = a.ATTRELID
                            |          and ad.ADNUM = a.ATTNUM
                            |left join _T_DESCRIPTION d
                            |           on d.OBJOID = a.OID
                            |    where r.OBJDB = CURRENT_DBID()
                            |      and r.OBJCLASS in (4905, 4961, 4906, 4908)
                            |      and a.ATTNAME not in (
                            |               'CREATEXID',
                            |               'DATASLICEID',
                            |               'DELETEXID',
                            |               'ROWID',
                            |               '_EXTENTID',
                            |               '_PAGEID'
                            |          )
                            |      and s.OBJNAME = ?
                            |      and r.OBJNAME = ?
                            | order by COLUMN_NUM
        """.stripMargin)
        .use { statement =>
          statement.setString(1, tableRef.schema)
          statement.setString(2, tableRef.table)
          // Each result row becomes one SourceField; because of the order by, positions come out
          // in ascending ATTNUM order.
          statement.executeQuery().parse { rs =>
            val itemName = SourceItemName(rs.getString("COLUMN_NAME"))
            // The raw type name from _T_TYPE is what gets mapped to the generic data type, while
            // the format_type text, which may include length or precision, is kept as nativeType.
            val dataType = NetezzaTypeMapper.dataType(rs.getString("COL_RAW_TYPE"))
            val nativeType = rs.getString("COL_TYPE")
            val position = rs.getInt("COLUMN_NUM")
            // True when ATTNOTNULL is 'f' or NULL, and false only for 't'.
            val nullable = rs.getStringOption("COL_NOT_NULL").getOrElse("f") == "f"
            val description = SourceDescription.from(rs.getStringOption("DESCRIPTION"))
            // A default such as '0' becomes a single defaultValue property; a NULL default leaves
            // the properties empty instead of storing an empty string.
            val properties = rs.getStringOption("COL_DEFAULT") match {
              case Some(defaultValue) =>
                PropertyValues(JdbcCommonMetadata.defaultValueMd.id -> SourceStringPropertyValue(defaultValue))
              case None => PropertyValues.empty
            }

            // The column name serves as the field key, so two columns with the same name in one
            // result would produce equal keys.
            SourceField.useNameAsKey(
              itemName,
              dataType,
              nativeType,
              position,
              nullable = nullable,
              description = description,
              properties = properties
            )
          }
        }
    }.mapFailure {
      case e: SQLSyntaxErrorException if e.getErrorCode == NetezzaExceptionHandler.error_29 =>
        logger.error(
          s"""Not enough permission to Inventory Netezza Datasets or invalid request.
                        |Permissions needed:
                        |    GRANT SELECT ON DEFINITION_SCHEMA._T_OBJECT TO ${config.grantExampleUsername};
                        |    GRANT SELECT ON DEFINITION_SCHEMA._T_USER TO ${config.grantExampleUsername};
                        |    GRANT SELECT ON DEFINITION_SCHEMA._T_OBJECT_CLASSES TO ${config.grantExampleUsername};
                        |    GRANT SELECT ON DEFINITION_SCHEMA._T_DESCRIPTION TO ${config.grantExampleUsername};
                        |""".stripMargin)
        e
      // Every other exception is logged with the table name and returned unchanged, so the method
      // still fails rather than returning a partial list.
      case e: Exception =>
        logger.error(s"Error while extracting fields of Netezza table ${tableRef.display}", e)
        e
    }
  }

  /**
   * Returns the primary-key column names ordered by pk.CONSEQ, so for a composite key the order
   * follows the constraint definition; a table without a 'p' constraint gives an empty Seq.
   */
  override def primaryKey(tableRef: TableRef, connection: Connection): Try[Seq[String]] =
    Try {
      // Each key column is resolved by joining the constraint's CONATTRNUM to the attribute number
      // of the table.
      connection
        .prepareStatement(
          s"""   select a.ATTNAME as COLUMN_NAME
                            |     from _T_OBJECT r
                            |     join _T_OBJECT s
                            |           on s.OBJDB = r.OBJDB
                            |          and s.OBJID = r.OBJSCHEMAOID 
                            |          and s.OBJCLASS = 4941
                            |     join _T_CONSTRAINT c
                            |           on c.CONRELID = r.OBJBASEOID
                            |     join _T_CONST_RELATTR pk
                            |           on pk.CONID = c.OID      
                            |     join _T_ATTRIBUTE a
                            |           on a.ATTRELID = r.OBJID
                            |          and a.ATTNUM = pk.CONATTRNUM 
                            |    where r.OBJDB = CURRENT_DBID()
                            |      and c.CONTYPE = 'p'
                            |      and s.OBJNAME = ?
                            |      and r.OBJNAME = ?
                            | order by pk.CONSEQ
                            |""".stripMargin)
        .use { statement =>
          statement.setString(1, tableRef.schema)
          statement.setString(2, tableRef.table)
          statement
            .executeQuery()
            .parse { rs =>
              // Only the name is kept, with one string per key column.
              rs.getString("COLUMN_NAME")
            }
        }
    }.mapFailure {
      case e: SQLSyntaxErrorException if e.getErrorCode == NetezzaExceptionHandler.error_29 =>
        logger.error(
          s"""Not enough permission to infer Netezza table ${tableRef.display} Primary Key
                        |Permissions needed:
                        |    GRANT SELECT ON DEFINITION_SCHEMA._T_OBJECT TO ${config.grantExampleUsername};
                        |    GRANT SELECT ON DEFINITION_SCHEMA._T_CONSTRAINT TO ${config.grantExampleUsername};
                        |    GRANT SELECT ON DEFINITION_SCHEMA._T_ATTRIBUTE TO ${config.grantExampleUsername};
                        |    GRANT SELECT ON DEFINITION_SCHEMA._T_CONST_RELATTR TO ${config.grantExampleUsername};
                        |""".stripMargin)
        e
      // Any other failure is logged with the table name and passed through unchanged as the
      // Failure.
      case e: Exception =>
        logger.error(s"Error while infering Netezza table ${tableRef.display} Primary Key", e)
        e
    }

  /**
   * Returns one ForeignKeyColumn per local column of each 'f' constraint on the table, sorted by
   * constraint name and then by position in the constraint.
   */
  override def foreignKeyColumns(tableRef: TableRef, connection: Connection): Try[Seq[ForeignKeyColumn]] =
    Try {
      // The referenced table is found through c.CONFRELID and then OBJVISIBLEOID, with its schema
      // taken from fs; k and fk are paired on CONSEQ, so for a key (a, b) that references (x, y),
      // CONSEQ 1 pairs a with x and CONSEQ 2 pairs b with y.
      connection
        .prepareStatement(
          s"""select
            |          co.OBJNAME   as CONSTRAINT_NAME,
            |          a.ATTNAME    as COLUMN_NAME,
            |          k.CONSEQ     as IDX,
            |          fs.OBJNAME   as F_SCHEMA,
            |          f.OBJNAME    as F_TABLE_NAME,
            |          fa.ATTNAME   as F_COLUMN_NAME
            |     from _T_OBJECT r
            |     join _T_OBJECT s
            |           on s.OBJDB = r.OBJDB
            |          and s.OBJID = r.OBJSCHEMAOID
            |          and s.OBJCLASS = 4941
            |     join _T_CONSTRAINT c
            |           on c.CONRELID = r.OBJBASEOID
            |     join _T_OBJECT co
            |           on co.OBJID = c.OID
            |          and co.OBJCLASS = 4912
            |     join _T_CONST_RELATTR k
            |           on k.CONID = c.OID
            |     join _T_ATTRIBUTE a
            |           on a.ATTRELID = r.OBJID
            |          and a.ATTNUM = k.CONATTRNUM
            |     join _T_OBJECT fb
            |           on fb.OBJID = c.CONFRELID
            |     join _T_OBJECT f
            |           on f.OBJID = fb.OBJVISIBLEOID
            |     join _T_OBJECT fs
            |           on fs.OBJDB = f.OBJDB
            |          and fs.OBJID = f.OBJSCHEMAOID
            |          and fs.OBJCLASS = 4941
            |     join _T_CONST_REFATTR fk
            |           on fk.CONID = c.OID
            |          and fk.CONSEQ = k.CONSEQ
            |     join _T_ATTRIBUTE fa
            |           on fa.ATTRELID = f.OBJID
            |          and fa.ATTNUM = fk.CONATTRNUM
            |    where r.OBJDB = CURRENT_DBID()
            |      and c.CONTYPE = 'f'
            |      and s.OBJNAME = ?
            |      and r.OBJNAME = ?
            | order by CONSTRAINT_NAME,
            |          IDX
            |""".stripMargin
        )
        .use { statement =>
          statement.setString(1, tableRef.schema)
          statement.setString(2, tableRef.table)
          statement
            .executeQuery()
            .parse { rs =>
              // The referenced table's TableRef carries no account or catalog, matching the refs
              // produced by listAllTable; the constraint name is kept as an Option.
              ForeignKeyColumn(
                TableRef(None, None, rs.getString("F_SCHEMA"), rs.getString("F_TABLE_NAME")),
                rs.getString("COLUMN_NAME"),
                rs.getString("F_COLUMN_NAME"),
                rs.getInt("IDX"),
                rs.getStringOption("CONSTRAINT_NAME")
              )
            }
        }
    }.mapFailure {
      case e: SQLSyntaxErrorException if e.getErrorCode == NetezzaExceptionHandler.error_29 =>
        logger.error(
          s"""Not enough permission to infer Netezza Table ${tableRef.display} Foreign Keys
                        |Permissions needed:
                        |    GRANT SELECT ON DEFINITION_SCHEMA._T_OBJECT TO ${config.grantExampleUsername};
                        |    GRANT SELECT ON DEFINITION_SCHEMA._T_CONSTRAINT TO ${config.grantExampleUsername};
                        |    GRANT SELECT ON DEFINITION_SCHEMA._T_ATTRIBUTE TO ${config.grantExampleUsername};
                        |    GRANT SELECT ON DEFINITION_SCHEMA._T_CONST_RELATTR TO ${config.grantExampleUsername};
                        |    GRANT SELECT ON DEFINITION_SCHEMA._T_CONST_REFATTR TO ${config.grantExampleUsername};
                        |""".stripMargin)
        e
      // Failures other than error_29 are logged with the full TableRef and returned unchanged.
      case e: Exception =>
        logger.error(s"Error when infering Netezza Table $tableRef Foreign Keys", e)
        e
    }
}
