/*
 * Crawls Teradata metadata over a caller-supplied JDBC connection by querying the DBC dictionary
 * views. listAllTable joins the system exclusions with the configured inventory filter and turns
 * the result into SQL criteria through tableCriteriaConfig, where regex filters become
 * regexp_similar calls. It then applies the schema and table parts of the same filter again in
 * memory. tableInfo, listField and primaryKey each take a TableRef and bind its schema and table
 * as the first two parameters of their query. tableInfo also runs roleProperty, which filters
 * roles with roleCriteriaConfig and the configured role filter.
 */
package almero.connector.jdbc.teradata

import org.slf4j.LoggerFactory
import almero.connector.filter.Filter.{and, in, not, or}
import almero.connector.filter.{Filter, FilterKey}
import almero.connector.jdbc.JdbcFilters.tableInventoryFilter
import almero.connector.jdbc._
import almero.connector.libs.scala.Extensions.TryExtension
import almero.connector.libs.scala.functions
import almero.connector.source._

import java.sql.Connection
import java.util.regex.Pattern
import scala.util.{Success, Try, Using}

/**
 * The class keeps no mutable state, only the config and two criteria configs. No method closes the
 * Connection it is given, so its lifetime stays with the caller.
 */
class TeradataCrawler(config: TeradataConnectorConfig) extends JdbcCrawler {

  private val logger = LoggerFactory.getLogger(classOf[TeradataCrawler])

  /**
   * Always ANDed into the inventory filter: drops the listed system databases, any database whose
   * name starts with "SYS", and kinds P, M and F, which the tableInfo labels name as stored
   * procedure, macro and standard function.
   */
  private val excludeSystemSchemaFilterAndUnwantedTypes: Filter = and(
    not(
      or(
        in(JdbcFilters.schemaKey, Set("NULLID", "SQLJ", "TDQCD", "TDStats", "TD_SERVER_DB", "TD_SYSFNLIB", "TD_SYSXML", "dbcmngr")),
        Filter.Starts(JdbcFilters.schemaKey, "SYS")
      )
    ),
    Filter.not(
      Filter.in(TeradataFilters.tableTypeKey, Set("P", "M", "F"))
    )
  )

  /**
   * A pattern with none of the three flags, even with others set, takes the two-argument form with
   * no flag string.
   */
  private def criteriaRegex(config: JdbcCriteriaConfig, key: FilterKey, pattern: Pattern): JdbcCriteria =
    // This behavior is specific to teradata.
    if ((pattern.flags() & (Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL)) != 0) {
      // Only these three Java flags have a regexp_similar letter; any other flag is ignored. For
      // example, CASE_INSENSITIVE | DOTALL gives "in", always in the order i, m, n.
      val sFlags = Vector(
        Pattern.CASE_INSENSITIVE -> "i",
        Pattern.MULTILINE -> "m",
        Pattern.DOTALL -> "n"
      )
        .flatMap { case (f, l) => Option.when((pattern.flags() & f) != 0)(l) }
        .mkString
      // The column comes from the criteria config map, while the pattern and flags are bound as
      // parameters in that order.
      JdbcCriteria(s"regexp_similar(${config(key)}, ?, ?) = 1", Vector(pattern.pattern(), sFlags))
    } else {
      // For example, a table-name filter compiled from "^ORD" with no flags yields
      // "regexp_similar(DBC.TablesV.TableName, ?) = 1" with the single bound value "^ORD".
      JdbcCriteria(s"regexp_similar(${config(key)}, ?) = 1", Vector(pattern.pattern()))
    }

  /**
   * The columns are qualified with both DBC.DatabasesV and DBC.TablesV, so criteria built from
   * this config only fit SQL that joins those two views, as the inventory query does.
   */
  private val tableCriteriaConfig = JdbcCriteriaConfig(
    Map(
      JdbcFilters.schemaKey -> "DBC.DatabasesV.DatabaseName",
      JdbcFilters.tableKey -> "DBC.TablesV.TableName",
      TeradataFilters.tableTypeKey -> "DBC.TablesV.TableKind"
    ),
    regex = criteriaRegex
  )
  /**
   * Only the role key is mapped, and it names a column of DBC.AllRoleRightsV, the view
   * roleProperty reads.
   */
  private val roleCriteriaConfig = JdbcCriteriaConfig(
    Map(
      TeradataFilters.roleKey -> "DBC.AllRoleRightsV.RoleName"
    ),
    regex = criteriaRegex
  )

  /**
   * listField passes each column's raw ColumnType code to this mapper, which gives the field's
   * dataType.
   */
  override def typeMapper: JdbcTypeMapper = TeradataTypeMapper

  /**
   * The SQL criteria do the coarse selection on the server, and the in-memory pass then checks the
   * schema and table keys against the trimmed names. Failures while preparing, executing or
   * parsing come back as a Failure from Using.
   */
  override def listAllTable(account: Option[String], catalog: Option[String], connection: Connection): Try[Seq[TableInventoryInfo]] = {
    // The user's inventory filter can only narrow the system exclusions, never bring excluded
    // objects back.
    val inventoryFilter = Filter.and(excludeSystemSchemaFilterAndUnwantedTypes, config.inventoryFilter)

    // Ascribing to Any selects SLF4J's two-argument overload instead of an ambiguous varargs call.
    logger.info("teradata_list_all_table_filter connection='{}' filter='{}'", config.connectionCode: Any, inventoryFilter: Any)
    // The "and" prefix lets the criteria SQL be appended after the fixed DBKind condition.
    val inventoryCriteria = JdbcFilters.criteria(inventoryFilter, tableCriteriaConfig, Some("and"))

    // The join keeps only rows whose database has DBKind 'D'. The criteria text, which may be
    // empty, follows that condition directly.
    val inventoryQuery =
      // Names are trimmed in SQL so the in-memory filter and later lookups by schema and table see
      // them without surrounding blanks.
      s""" SELECT TRIM(DBC.TablesV.DatabaseName) AS DatabaseName,
         |        TRIM(DBC.TablesV.TableName) AS TableName
         | FROM  DBC.TablesV
         | INNER JOIN DBC.DatabasesV ON DBC.TablesV.DatabaseName = DBC.DatabasesV.DatabaseName
         | WHERE DBC.DatabasesV.DBKind = 'D'
         |       ${inventoryCriteria.sql}
         |""".stripMargin

    // The full SQL is logged at debug level only. Criteria values travel as bound parameters, so
    // they do not appear in this text.
    logger.debug("teradata_list_all_table_query connection='{}' query='{}'", config.connectionCode: Any, inventoryQuery: Any)

    // Using closes the prepared statement whether parsing succeeds or throws.
    Using(connection.prepareStatement(inventoryQuery)) { statement =>
      // The inventory query has no placeholders of its own, so only criteria values are bound.
      JdbcFilters.setCriteriaValues(statement, inventoryCriteria)
      // Entries are marked case-insensitive, so matching on their names ignores case.
      statement
        .executeQueryAndParse(rs => TableInventoryInfo(TableRef(None, None, rs.getString(1), rs.getString(2)), Some(SourcePath.Collation.CaseInsensitive)))
        .filter(detail => tableInventoryFilter(inventoryFilter.partial(JdbcFilters.schemaKey, JdbcFilters.tableKey))(detail))
    }
  }

  /**
   * When no DBC.TablesV row matches the schema and table, the result is TableInfo.empty rather
   * than a failure. A failure is logged here and still returned as a Failure.
   */
  override def tableInfo(tableRef: TableRef, connection: Connection): Try[TableInfo] =
    Try {
      // TableKind is turned into a readable label in SQL, and any letter not listed becomes
      // 'Unknown'. RequestText is selected only for views, kind 'V', so other kinds carry NULL
      // into the view-definition lookup.
      functions
        .ResourceUser(
          connection.prepareStatement(s""" SELECT
          |    TableName,
          | 	 CASE TableKind
          |         WHEN 'A' THEN 'Aggregate function'
          | 	    WHEN 'B' THEN 'Combined aggregate and ordered analytical function'
          | 	    WHEN 'C' THEN 'Table operator parser contract function'
          | 	    WHEN 'D' THEN 'JAR'
          | 	    WHEN 'E' THEN 'External stored procedure'
          | 	    WHEN 'F' THEN 'Standard function'
          | 	    WHEN 'G' THEN 'Trigger'
          | 	    WHEN 'H' THEN 'Instance or constructor method'
          | 	    WHEN 'I' THEN 'Join index'
          | 	    WHEN 'J' THEN 'Journal'
          | 	    WHEN 'K' THEN 'Foreign server object'
          | 	    WHEN 'L' THEN 'User-defined table operator'
          | 	    WHEN 'M' THEN 'Macro'
          | 	    WHEN 'N' THEN 'Hash index'
          | 	    WHEN 'O' THEN 'Table with no primary index and no partitioning'
          | 	    WHEN 'P' THEN 'Stored procedure'
          | 	    WHEN 'Q' THEN 'Queue table'
          | 	    WHEN 'R' THEN 'Table function'
          | 	    WHEN 'S' THEN 'Ordered analytical function'
          | 	    WHEN 'T' THEN 'Table'
          | 	    WHEN 'U' THEN 'User-defined type'
          | 	    WHEN 'V' THEN 'View'
          | 	    WHEN 'X' THEN 'Authorization'
          | 	    WHEN 'Y' THEN 'GLOP set'
          | 	    WHEN 'Z' THEN 'UIF'
          | 	    WHEN '1' THEN 'A DATASET schema object created by CREATE SCHEMA.'
          | 	    WHEN '2' THEN 'Function alias object'
          | 		ELSE 'Unknown'
          | 	 END AS TableKind,
          | 	 CASE TableKind
          |		    WHEN 'V' THEN RequestText
          |		    ELSE NULL
          | 	 END AS RequestText,
          | 	 trim(CommentString) AS CommentString,
          | 	 LastAlterTimeStamp
          | FROM
          | 	 DBC.TablesV
          | WHERE
          | 	 DatabaseName = ?
          |    AND TableName = ?""".stripMargin)
        )
        .use { statement =>
          // The order of these two calls must follow the placeholders: DatabaseName first, then
          // TableName.
          statement.setString(1, tableRef.schema)
          statement.setString(2, tableRef.table)
          // roleProperty runs inside the row parser, so a second statement is prepared on the same
          // connection while this result set is still being read. Only the first parsed row is
          // kept.
          statement
            .executeQueryAndParse(rs =>
              TableInfo(tableType = rs.getStringOption("TableKind"),
                        description = rs.getStringOption("CommentString"),
                        alterTimestamp = rs.getInstantOption("LastAlterTimeStamp"),
                        sourceProperties = PropertyValues.from(roleProperty(tableRef, connection)) ++ JdbcViewDefinitionService
                          .getProperties(rs, "teradata", config.viewLineageEnabled, "RequestText")
              )
            )
            .headOption
            .getOrElse(TableInfo.empty)
        }
    }.onFailure(e => logger.error(s"Error while infering metadata from table ${tableRef.table}", e))

  /**
   * Builds at most one property, a comma-separated list of roles. A role counts if it holds rights
   * on this table or on 'All' in its database, passes the SQL role criteria, and also passes the
   * in-memory role filter. For example, rows R_READ and R_ADMIN give "R_READ, R_ADMIN".
   */
  private def roleProperty(tableRef: TableRef, connection: Connection): Map[SourceProperty, SourcePropertyValue] = {
    // This uses the same "and" prefix as the inventory criteria, so the role conditions are
    // appended after the table condition in the WHERE clause.
    val roleCriteria = JdbcFilters.criteria(config.roleFilter, roleCriteriaConfig, Some("and"))
    val roleQuery = s""" SELECT DISTINCT
         |   RoleName
         | FROM
         |   DBC.AllRoleRightsV
         | WHERE
         |   DatabaseName= ?
         |   AND (TableName= ? OR TableName = 'All')
         |   ${roleCriteria.sql}
         |""".stripMargin
    // DISTINCT in the query keeps a role from being listed twice when it has rights both on the
    // table and on 'All'.
    functions
      .ResourceUser(connection.prepareStatement(roleQuery))
      .use { statement =>
        statement.setString(1, tableRef.schema)
        statement.setString(2, tableRef.table)
        // Criteria placeholders start at index 3 because 1 and 2 are taken by the schema and table
        // above.
        JdbcFilters.setCriteriaValues(statement, roleCriteria, 3)
        // Each row becomes the role name string, which the in-memory role filter then checks.
        statement
          .executeQueryAndParse(_.getStringOption("RoleName").get)
      }
      .filter(TeradataFilters.roleFilter(config.roleFilter))
      .mkString(", ") match {
      // An empty string means no role survived both filters, so the map stays empty and the roles
      // property is not set at all.
      case str if str.isEmpty => Map.empty
      case str                => Map(TeradataProperties.rolesMetadata -> SourceStringPropertyValue(str))
    }
  }

  /**
   * Reads columns from the configured columns view in ColumnId order and builds a readable native
   * type in SQL from the two-letter ColumnType code. For example, 'CV' with ColumnLength 50 gives
   * VARCHAR(50), and 'D ' with 10 total and 2 fractional digits gives DECIMAL(10,2). 'N' with -128
   * total digits gives NUMBER(*), and 'N' with 10 total and 0 fractional digits gives NUMBER(10).
   */
  override def listField(tableRef: TableRef, connection: Connection): Try[Seq[SourceField]] =
    Try {
      functions
        .ResourceUser(
          connection
            .prepareStatement(s""" select
           |	  ColumnId,
           |	  ColumnName,
           |	  ColumnFormat,
           |	  ColumnType,
           |	  ColumnLength,
           |	  CommentString,
           |	  Nullable,
           |	  CASE
           |		  ColumnType
           |       WHEN 'BF' THEN 'BYTE(' || TRIM(ColumnLength (FORMAT '-(9)9')) || ')'
           |		    WHEN 'BV' THEN 'VARBYTE(' || TRIM(ColumnLength (FORMAT 'Z(9)9')) || ')'
           |		    WHEN 'CF' THEN 'CHAR(' || TRIM(ColumnLength (FORMAT 'Z(9)9')) || ')'
           |		    WHEN 'CV' THEN 'VARCHAR(' || TRIM(ColumnLength (FORMAT 'Z(9)9')) || ')'
           |		    WHEN 'D ' THEN 'DECIMAL(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ','
           |                                 || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')'
           |		    WHEN 'DA' THEN 'DATE(' || ColumnFormat || ')'
           |		    WHEN 'F ' THEN 'FLOAT'
           |		    WHEN 'I1' THEN 'BYTEINT'
           |		    WHEN 'I2' THEN 'SMALLINT'
           |		    WHEN 'I8' THEN 'BIGINT'
           |		    WHEN 'I ' THEN 'INTEGER'
           |		    WHEN 'AT' THEN 'TIME(' || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')'
           |		    WHEN 'TS' THEN 'TIMESTAMP(' || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')'
           |		    WHEN 'TZ' THEN 'TIME(' || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')' || ' WITH TIME ZONE'
           |		    WHEN 'SZ' THEN 'TIMESTAMP(' || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')' || ' WITH TIME ZONE'
           |		    WHEN 'YR' THEN 'INTERVAL YEAR(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')'
           |		    WHEN 'YM' THEN 'INTERVAL YEAR(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')' || ' TO MONTH'
           |		    WHEN 'MO' THEN 'INTERVAL MONTH(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')'
           |		    WHEN 'DY' THEN 'INTERVAL DAY(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')'
           |		    WHEN 'DH' THEN 'INTERVAL DAY(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')' || ' TO HOUR'
           |		    WHEN 'DM' THEN 'INTERVAL DAY(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')' || ' TO MINUTE'
           |		    WHEN 'DS' THEN 'INTERVAL DAY(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')' || ' TO SECOND('
           |                                      || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')'
           |		    WHEN 'HR' THEN 'INTERVAL HOUR(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')'
           |		    WHEN 'HM' THEN 'INTERVAL HOUR(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')' || ' TO MINUTE'
           |		    WHEN 'HS' THEN 'INTERVAL HOUR(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')' || ' TO SECOND('
           |                                       || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')'
           |		    WHEN 'MI' THEN 'INTERVAL MINUTE(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')'
           |		    WHEN 'MS' THEN 'INTERVAL MINUTE(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')' || ' TO SECOND('
           |                                         || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')'
           |		    WHEN 'SC' THEN 'INTERVAL SECOND(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ','
           |                                         || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')'
           |		    WHEN 'BO' THEN 'BLOB(' || TRIM(ColumnLength (FORMAT 'Z(9)9')) || ')'
           |		    WHEN 'CO' THEN 'CLOB(' || TRIM(ColumnLength (FORMAT 'Z(9)9')) || ')'
           |		    WHEN 'PD' THEN 'PERIOD(DATE)'
           |		    WHEN 'PM' THEN 'PERIOD(TIMESTAMP(' || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')' || ' WITH TIME ZONE)'
           |		    WHEN 'PS' THEN 'PERIOD(TIMESTAMP(' || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || '))'
           |		    WHEN 'PT' THEN 'PERIOD(TIME(' || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || '))'
           |		    WHEN 'PZ' THEN 'PERIOD(TIME(' || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')' || ' WITH TIME ZONE)'
           |		    WHEN 'UT' THEN COALESCE(ColumnUDTName,'Unknown ' || ColumnType)
           |	    	WHEN '++' THEN 'TD_ANYTYPE'
           |		    WHEN 'N' THEN 'NUMBER(' ||
           |          CASE
           |			        WHEN DecimalTotalDigits = -128 THEN '*'
           |			        ELSE TRIM(DecimalTotalDigits (FORMAT '-(9)9'))
           |		       END
           |       || CASE
           |			        WHEN DecimalFractionalDigits IN (0, -128) THEN ''
           |			        ELSE ',' || TRIM(DecimalFractionalDigits (FORMAT '-(9)9'))
           |		       END
           |       || ')'
           |		    WHEN 'A1' THEN COALESCE('SYSUDTLIB.' || ColumnUDTName,'Unknown ' || ColumnType)
           |		    WHEN 'AN' THEN COALESCE('SYSUDTLIB.' || ColumnUDTName,'Unknown ' || ColumnType)
           |		    WHEN 'JN' THEN 'JSON(' || TRIM(ColumnLength (FORMAT 'Z(9)9')) || ')'
           |		    WHEN 'VA' THEN 'TD_VALIST'
           |		    WHEN 'XM' THEN 'XML'
           |		    ELSE 'Unknown' || ColumnType
           |	   END as NativeType
           | FROM
           |	   ${config.tableset.columnsView}
           | WHERE
           |    DatabaseName = ?
           |    AND TableName = ?
           | ORDER BY
           |    ColumnId""".stripMargin)
        )
        .use { ps =>
          // Schema and table fill the two WHERE placeholders in that order.
          ps.setString(1, tableRef.schema)
          ps.setString(2, tableRef.table)
          ps.executeQueryAndParse { rs =>
              // Name and native type are trimmed, and a NULL native type becomes an empty string.
              // Nullable is true when the column is NULL or its trimmed value is "Y", so "N" gives
              // false. A NULL ColumnLength leaves out the size property instead of storing an
              // empty value.
              SourceField.useNameAsKey(
                name = SourceItemName(rs.getString("ColumnName").trim),
                nativeType = rs.getStringOption("NativeType").map(_.trim).getOrElse(""),
                position = rs.getInt("ColumnId"),
                dataType = typeMapper.dataType(rs.getStringOption("ColumnType").getOrElse("")),
                description = SourceDescription.from(rs.getStringOption("CommentString")),
                nullable = rs.getStringOption("Nullable").forall(_.trim == "Y"),
                properties = rs.getStringOption("ColumnLength") match {
                  // The length is kept as the string the driver returns, so no number parsing
                  // happens here.
                  case Some(value) => PropertyValues.from(Map(JdbcCommonMetadata.sizeMd -> SourceStringPropertyValue(value)))
                  case None => PropertyValues.empty
                }
              )
            }
            .zipWithIndex
            .map(f => f._1.copy(nativeIndex = f._2 + 1)) // 1-based position
        }
    }.mapFailure { case e: Exception =>
      // The same exception is returned inside the Failure after logging, so callers still see the
      // original cause.
      logger.error(s"Error while inferring fields from table ${tableRef.table}", e)
      e
    }

  /**
   * Returns the column names of the index whose IndexType equals the configured primary-key code.
   * The names come in ColumnPosition order, and a table with no such index gives an empty
   * sequence.
   */
  override def primaryKey(tableRef: TableRef, connection: Connection): Try[Seq[String]] =
    Try {
      functions
        .ResourceUser(
          connection
            .prepareStatement(s""" SELECT
             |   DatabaseName,
             |   TableName,
             |   ColumnName
             | FROM
             |   dbc.IndicesV
             | WHERE
             |	 DatabaseName = ?
             |	 AND TableName = ?
             |	 AND IndexType = ?
             | ORDER BY
             |   ColumnPosition""".stripMargin)
        )
        .use { ps =>
          ps.setString(1, tableRef.schema)
          ps.setString(2, tableRef.table)
          // The index type to treat as primary key comes from configuration, and columns come back
          // ordered by ColumnPosition. A table with no matching index gives an empty sequence.
          ps.setString(3, config.primaryKey.code)
          // Column names are returned as the driver gives them, without the trim that listField
          // applies to ColumnName.
          ps.executeQuery().parse(rs => rs.getString("ColumnName"))
        }
    }.mapFailure { case e: Exception =>
      // Only exceptions are logged and passed through. Other throwables fall outside this partial
      // function.
      logger.error(s"Error while infering ${tableRef.schema} table ${tableRef.table} Primary Key", e)
      e
    }

  override def foreignKeyColumns(tableRef: TableRef, connection: Connection): Try[Seq[ForeignKeyColumn]] =
    // This always returns an empty list without querying, so no foreign keys are reported for this
    // source.
    Success(Vector.empty)
}
