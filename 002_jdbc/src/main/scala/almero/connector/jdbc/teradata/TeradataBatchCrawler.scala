/*
 * Reads Teradata's DBC dictionary views over a JDBC connection to list the current database, its
 * tables and views, their columns and primary-key columns, and the roles granted on each table.
 * Each listing builds parameterised SQL from the configured filters and runs it through
 * prepareQuery. It maps each row to a TableDetail, re-checks the schema/table filter in memory,
 * and groups rows per table where a table yields several. tableList starts the role query first
 * and left-joins its per-table role string onto the table rows, and both queries sort by database
 * then table name. Foreign keys and lineage always come back empty.
 */
package almero.connector.jdbc.teradata

import java.sql.Connection
import java.util.regex.Pattern

import org.slf4j.LoggerFactory
import almero.connector.filter.Filter.Starts
import almero.connector.filter.{Filter, FilterKey}
import almero.connector.jdbc.IteratorOperations._
import almero.connector.jdbc.JdbcOrdering._
import almero.connector.jdbc.client.AutoCloseableIterator
import almero.connector.jdbc.client.AutoCloseableIterator.empty
import almero.connector.jdbc.{ForeignKeyColumn, JdbcBatchCrawler, JdbcCommonMetadata, JdbcCriteria, JdbcCriteriaConfig, JdbcFilters, JdbcViewDefinitionService, LineageInfo, PrimaryKeyColumn, TableDetail, TableInfo, TableRef}
import almero.connector.libs.scala.Extensions._
import almero.connector.source.PropertyValues.from
import almero.connector.source.SourcePath.Collation.CaseInsensitive
import almero.connector.source.{PropertyValues, SourceDescription, SourceField, SourceItemName, SourceStringPropertyValue}

import scala.util.Success

/**
 * Every filter and criteria map below is built once per instance from the connector config and
 * shared by all listing methods.
 */
class TeradataBatchCrawler(config: TeradataConnectorConfig) extends JdbcBatchCrawler {

  /**
   * Drops system databases, meaning a fixed set of names plus any schema starting with SYS. It
   * also drops object kinds P, M and F, which the table query's CASE labels as stored procedure,
   * macro and standard function.
   */
  private val excludeSystemSchemaFilterAndUnwantedTypes =
    Filter.and(
      Filter.not(
        Filter.or(
          Filter.in(JdbcFilters.schemaKey, Set("NULLID", "SQLJ", "TDQCD", "TDStats", "TD_SERVER_DB", "TD_SYSFNLIB", "TD_SYSXML", "dbcmngr")),
          new Starts(JdbcFilters.schemaKey, "SYS"),
        )
      ),
      Filter.not(
        Filter.in(TeradataFilters.tableTypeKey, Set("P", "M", "F"))
      ),
    )

  /**
   * The table-type key points at the raw t.TableKind code, so kind conditions are evaluated in SQL
   * against the code letter, not against the text label the query returns.
   */
  private val tableCriteriaConfig =
    JdbcCriteriaConfig(
      Map(
        JdbcFilters.schemaKey -> "t.DatabaseName",
        JdbcFilters.tableKey -> "t.TableName",
        TeradataFilters.tableTypeKey -> "t.TableKind",
      ),
      regex = criteriaRegex
    )

  /**
   * Combines the system exclusions with the user's inventory filter; the table query is the only
   * one that applies it whole.
   */
  private val inventoryFilter =
    Filter.and(excludeSystemSchemaFilterAndUnwantedTypes, config.inventoryFilter)

  /**
   * The inventory filter narrowed with partial to the schema and table keys. It is used where no
   * raw kind code is available: the column and primary-key queries map only schema and table
   * columns, and the in-memory re-check sees TableKind as a text label.
   */
  private val noTableTypeFilter = inventoryFilter.partial(JdbcFilters.schemaKey, JdbcFilters.tableKey)

  private val logger = LoggerFactory.getLogger(classOf[TeradataBatchCrawler])

  // Translates a regex filter into Teradata's regexp_similar, passing the supported flags as match argument.
  private def criteriaRegex(config: JdbcCriteriaConfig, key: FilterKey, pattern: Pattern): JdbcCriteria = {
    val flags = pattern.flags()
    // Only case-insensitive, multiline and dotall flags are forwarded; any other Pattern flag is
    // ignored, and when none of these three is set the shorter form without a flag argument is
    // used.
    if ((flags & (Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL)) != 0) {
      // Letters are emitted in a fixed order: CASE_INSENSITIVE | DOTALL yields "in", and MULTILINE
      // alone yields "m". DOTALL is sent as "n".
      val sFlags = Vector(
        Pattern.CASE_INSENSITIVE -> "i",
        Pattern.MULTILINE -> "m",
        Pattern.DOTALL -> "n",
      ).flatMap { case (f, l) => if ((flags & f) != 0) Some(l) else None }.mkString

      // config(key) supplies the mapped column, e.g. t.TableName for the table key; the pattern
      // text and the flag string are bound as two parameters.
      JdbcCriteria(s"regexp_similar(${config(key)}, ?, ?) = 1", Vector(pattern.pattern(), sFlags))
    } else
      // With no forwarded flag the pattern is the only bound value, so this criteria carries one
      // parameter instead of two.
      JdbcCriteria(s"regexp_similar(${config(key)}, ?) = 1", Vector(pattern.pattern()))
  }

  override def databaseList(connection: Connection): scala.util.Try[Seq[String]] =
    // The connection's current catalog is the only database listed. A null catalog gives an empty
    // list, and an exception from getCatalog becomes a Failure.
    scala.util.Try(connection.getCatalog).map(Option(_).toVector)

  /**
   * TableRef leaves account and catalog as None here, while fieldList and primaryKeyList pass the
   * catalog through.
   */
  override def tableList(
      account: Option[String],
      catalog: Option[String],
      connection: Connection,
  ) = {

    // The role query is started before the table query. If the table query fails, onFailure closes
    // this iterator so it is not abandoned.
    val roles = roleList(connection)
    logger.info(
      "teradata_batch_table_list connection='{}' filter='{}'",
      config.connectionCode: Any,
      inventoryFilter: Any,
    )

    // Some("and") prefixes the generated condition so it can follow the fixed d.DBKind = 'D'
    // clause; its values are bound later by setCriteriaValues.
    val criteria = JdbcFilters.criteria(inventoryFilter, tableCriteriaConfig, Some("and"))
    // TableKind codes become text labels, with 'Unknown' for any other code. RequestText, the view
    // SQL, is returned only for kind 'V' and is null otherwise. Rows are sorted by database then
    // table, the same order the role query uses, so the two streams line up for leftJoinByTable.
    val query =
      s"""  select trim(t.DatabaseName) AS DatabaseName,
         |         trim(t.TableName) AS TableName,
         |         CASE t.TableKind
         |             WHEN 'A' THEN 'Aggregate function'
         |             WHEN 'B' THEN 'Combined aggregate and ordered analytical function'
         |             WHEN 'C' THEN 'Table operator parser contract function'
         |             WHEN 'D' THEN 'JAR'
         |             WHEN 'E' THEN 'External stored procedure'
         |             WHEN 'F' THEN 'Standard function'
         |             WHEN 'G' THEN 'Trigger'
         |             WHEN 'H' THEN 'Instance or constructor method'
         |             WHEN 'I' THEN 'Join index'
         |             WHEN 'J' THEN 'Journal'
         |             WHEN 'K' THEN 'Foreign server object'
         |             WHEN 'L' THEN 'User-defined table operator'
         |             WHEN 'M' THEN 'Macro'
         |             WHEN 'N' THEN 'Hash index'
         |             WHEN 'O' THEN 'Table with no primary index and no partitioning'
         |             WHEN 'P' THEN 'Stored procedure'
         |             WHEN 'Q' THEN 'Queue table'
         |             WHEN 'R' THEN 'Table function'
         |             WHEN 'S' THEN 'Ordered analytical function'
         |             WHEN 'T' THEN 'Table'
         |             WHEN 'U' THEN 'User-defined type'
         |             WHEN 'V' THEN 'View'
         |             WHEN 'X' THEN 'Authorization'
         |             WHEN 'Y' THEN 'GLOP set'
         |             WHEN 'Z' THEN 'UIF'
         |             WHEN '1' THEN 'A DATASET schema object created by CREATE SCHEMA.'
         |             WHEN '2' THEN 'Function alias object'
         |             ELSE 'Unknown'
         |         END AS TableKind,
         |         CASE TableKind
         |             WHEN 'V' THEN RequestText
         |             ELSE NULL
         |         END AS RequestText,
         |         trim(t.CommentString) AS CommentString,
         |         t.LastAlterTimeStamp
         |    from DBC.TablesV t
         |    join DBC.DatabasesV d ON t.DatabaseName = d.DatabaseName
         |   where d.DBKind = 'D'
         |     ${criteria.sql}
         |order by t.DatabaseName,
         |         t.TableName
         |""".stripMargin

    logger.debug("teradata_list_all_table_query connection='{}' query='{}'", config.connectionCode: Any, query)

    connection
      .prepareQuery(query)(JdbcFilters.setCriteriaValues(_, criteria))
      .iterator(rs => {
        // Every table is marked case-insensitive. View definition properties come from
        // JdbcViewDefinitionService, using RequestText and the viewLineageEnabled setting.
        TableDetail(
          TableRef(None, None, rs.getString("DatabaseName"), rs.getString("TableName")),
          TableInfo(
            rs.getStringOption("TableKind"),
            rs.getStringOption("CommentString"),
            rs.getInstantOption("LastAlterTimeStamp"),
            JdbcViewDefinitionService
              .getProperties(rs, "teradata", config.viewLineageEnabled, "RequestText"),
            collation = Some(CaseInsensitive),
          )
        )
      })
      .onFailure(_ => roles.close())
      .map(
        _.filter(JdbcFilters.tableDetailFilter(noTableTypeFilter)(_))
          .leftJoinByTable(roles)(
            (tableInfo, roleOpt) => roleOpt match {
              // The role string arrives already joined, e.g. "ETL, READER", and is appended to the
              // existing source properties under the roles metadata key.
              case Some(role) =>
                tableInfo.copy(sourceProperties =
                  tableInfo.sourceProperties ++
                    from(Map(TeradataProperties.rolesMetadata -> SourceStringPropertyValue(role)))
                )
              // Tables with no role row keep their properties unchanged.
              case None => tableInfo
            }
          )
      )
  }

  /**
   * Yields one TableDetail per table whose detail is the comma-separated role names. A failure is
   * logged and replaced by an empty iterator, so tableList still succeeds, just without role
   * properties.
   */
  private def roleList(connection: Connection): AutoCloseableIterator[TableDetail[String]] = {

    // Role and schema/table conditions apply together; the role filter is checked again in memory
    // on each role name after the query.
    val actualFilter: Filter = Filter.and(config.roleFilter, noTableTypeFilter)

    logger.info(
      "teradata_batch_role_list connection='{}' filter='{}'",
      config.connectionCode: Any,
      actualFilter: Any,
    )

    val roleCriteria = JdbcFilters.criteria(
      actualFilter,
      JdbcCriteriaConfig(
        Map(
          TeradataFilters.roleKey -> "r.RoleName",
          JdbcFilters.schemaKey -> "r.DatabaseName",
          JdbcFilters.tableKey -> "t.TableName",
          TeradataFilters.tableTypeKey -> "t.TableKind",
        ),
        regex = criteriaRegex
      ),
      Some("and")
    )
    // A grant whose TableName is 'All' covers a whole database, so the join repeats it for every
    // table there; any other grant matches only its own table. Sorting by role name within each
    // table fixes the order of names in the joined string.
    val roleQuery =
      s"""  select trim(r.DatabaseName) as DatabaseName,
         |         trim(t.TableName) as TableName,
         |         trim(r.RoleName) as RoleName
         |    from DBC.AllRoleRightsV r
         |    join DBC.DatabasesV d
         |          on r.DatabaseName = d.DatabaseName
         |    join DBC.TablesV t
         |          on r.DatabaseName = t.DatabaseName
         |         and (  r.TableName = 'All'
         |             or r.TableName = t.TableName)
         |   where d.DBKind = 'D'
         |     ${roleCriteria.sql}
         |order by r.DatabaseName,
         |         t.TableName,
         |         r.RoleName""".stripMargin

    logger.debug("teradata_batch_role_list_query connection='{}' query='{}'", config.connectionCode: Any, roleQuery)

    connection
      .prepareQuery(roleQuery)(JdbcFilters.setCriteriaValues(_, roleCriteria))
      .flatIterator { rs =>
        val ref = TableRef(None, None, rs.getString("DatabaseName"), rs.getString("TableName"))
        // Null or empty role names produce no element through flatIterator, so they never reach
        // the joined list.
        rs.getStringOption("RoleName").filter(_.nonEmpty).map { role =>
          TableDetail(ref, role)
        }
      }
      .map(
        _.filter(item => JdbcFilters.tableDetailFilter(noTableTypeFilter)(item) && TeradataFilters.roleFilter(config.roleFilter)(item.detail))
          .groupByTable()
          .map(td => TableDetail(td.ref, td.detail.mkString(", ")))
      )
      .onFailure { e =>
        // SLF4J fills the two placeholders with the connection code and message, and because the
        // trailing argument is a Throwable it also logs the stack trace.
        logger.error("teradata_batch_role_list_failure connection='{}' {}", config.connectionCode, e.getMessage, e: Any)
      }
      .getOrElse(AutoCloseableIterator.empty)
  }

  /**
   * Lists columns per table from the columns view named by the configured tableset, filtered by
   * schema and table only.
   */
  override def fieldList(
      account: Option[String],
      catalog: Option[String],
      connection: Connection,
  ) = {

    logger.info(
      "teradata_batch_field_list connection='{}' filter='{}'",
      config.connectionCode: Any,
      inventoryFilter: Any,
    )

    // Only schema and table are mapped to c.* columns here, which is why criteria come from
    // noTableTypeFilter rather than the full inventory filter.
    val criteria = JdbcFilters.criteria(
      noTableTypeFilter,
      JdbcCriteriaConfig(
        Map(
          JdbcFilters.schemaKey -> "c.DatabaseName",
          JdbcFilters.tableKey -> "c.TableName",
        ),
        regex = criteriaRegex
      ),
      Some("and")
    )
    // NativeType rebuilds a type declaration from ColumnType plus length, precision or scale. 'CV'
    // with ColumnLength 255 gives VARCHAR(255), and 'D ' with 10 total and 2 fractional digits
    // gives DECIMAL(10,2). For 'N', -128 total digits renders as *, and 0 or -128 fractional
    // digits drop the scale, giving NUMBER(*) or NUMBER(12). Unlisted codes become "Unknown"
    // followed directly by the code.
    val query =
      s"""  select c.DatabaseName,
         |         c.TableName,
         |         c.ColumnId,
         |         c.ColumnName,
         |         c.ColumnFormat,
         |         c.ColumnType,
         |         c.ColumnLength,
         |         c.CommentString,
         |         c.Nullable,
         |         case c.ColumnType
         |             when 'BF' then 'BYTE(' || TRIM(ColumnLength (FORMAT '-(9)9')) || ')'
         |             when 'BV' then 'VARBYTE(' || TRIM(ColumnLength (FORMAT 'Z(9)9')) || ')'
         |             when 'CF' then 'CHAR(' || TRIM(ColumnLength (FORMAT 'Z(9)9')) || ')'
         |             when 'CV' then 'VARCHAR(' || TRIM(ColumnLength (FORMAT 'Z(9)9')) || ')'
         |             when 'D ' then 'DECIMAL(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ','
         |                                  || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')'
         |             when 'DA' then 'DATE(' || ColumnFormat || ')'
         |             when 'F ' then 'FLOAT'
         |             when 'I1' then 'BYTEINT'
         |             when 'I2' then 'SMALLINT'
         |             when 'I8' then 'BIGINT'
         |             when 'I ' then 'INTEGER'
         |             when 'AT' then 'TIME(' || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')'
         |             when 'TS' then 'TIMESTAMP(' || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')'
         |             when 'TZ' then 'TIME(' || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')' || ' WITH TIME ZONE'
         |             when 'SZ' then 'TIMESTAMP(' || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')' || ' WITH TIME ZONE'
         |             when 'YR' then 'INTERVAL YEAR(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')'
         |             when 'YM' then 'INTERVAL YEAR(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')' || ' TO MONTH'
         |             when 'MO' then 'INTERVAL MONTH(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')'
         |             when 'DY' then 'INTERVAL DAY(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')'
         |             when 'DH' then 'INTERVAL DAY(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')' || ' TO HOUR'
         |             when 'DM' then 'INTERVAL DAY(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')' || ' TO MINUTE'
         |             when 'DS' then 'INTERVAL DAY(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')' || ' TO SECOND('
         |                                       || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')'
         |             when 'HR' then 'INTERVAL HOUR(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')'
         |             when 'HM' then 'INTERVAL HOUR(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')' || ' TO MINUTE'
         |             when 'HS' then 'INTERVAL HOUR(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')' || ' TO SECOND('
         |                                        || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')'
         |             when 'MI' then 'INTERVAL MINUTE(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')'
         |             when 'MS' then 'INTERVAL MINUTE(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ')' || ' TO SECOND('
         |                                          || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')'
         |             when 'SC' then 'INTERVAL SECOND(' || TRIM(DecimalTotalDigits (FORMAT '-(9)9')) || ','
         |                                          || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')'
         |             when 'BO' then 'BLOB(' || TRIM(ColumnLength (FORMAT 'Z(9)9')) || ')'
         |             when 'CO' then 'CLOB(' || TRIM(ColumnLength (FORMAT 'Z(9)9')) || ')'
         |             when 'PD' then 'PERIOD(DATE)'
         |             when 'PM' then 'PERIOD(TIMESTAMP(' || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')' || ' WITH TIME ZONE)'
         |             when 'PS' then 'PERIOD(TIMESTAMP(' || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || '))'
         |             when 'PT' then 'PERIOD(TIME(' || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || '))'
         |             when 'PZ' then 'PERIOD(TIME(' || TRIM(DecimalFractionalDigits (FORMAT '-(9)9')) || ')' || ' WITH TIME ZONE)'
         |             when 'UT' then COALESCE(ColumnUDTName,'Unknown ' || ColumnType)
         |             when '++' then 'TD_ANYTYPE'
         |             when 'N' then 'NUMBER(' ||
         |                  case
         |                       when DecimalTotalDigits = -128 then '*'
         |                       else TRIM(DecimalTotalDigits (FORMAT '-(9)9'))
         |                  end
         |               || case
         |                       when DecimalFractionalDigits IN (0, -128) then ''
         |                       else ',' || TRIM(DecimalFractionalDigits (FORMAT '-(9)9'))
         |                  end
         |               || ')'
         |             when 'A1' then coalesce('SYSUDTLIB.' || ColumnUDTName,'Unknown ' || ColumnType)
         |             when 'AN' then coalesce('SYSUDTLIB.' || ColumnUDTName,'Unknown ' || ColumnType)
         |             when 'JN' then 'JSON(' || trim(ColumnLength (FORMAT 'Z(9)9')) || ')'
         |             when 'VA' then 'TD_VALIST'
         |             when 'XM' then 'XML'
         |             else 'Unknown' || ColumnType
         |         end as NativeType
         |    from
         |         ${config.tableset.columnsView} c
         |    join DBC.DatabasesV d on c.DatabaseName = d.DatabaseName
         |   where d.DBKind = 'D'
         |     ${criteria.sql}
         |order by c.DatabaseName,
         |         c.TableName,
         |         c.ColumnId""".stripMargin

    logger.debug("teradata_batch_field_list_query connection='{}' query='{}'", config.connectionCode: Any, query: Any)

    // Column names are trimmed. A null ColumnType reaches the type mapper as "", and a null
    // NativeType becomes "unknown". Nullable is true when the value is null or trims to "Y". After
    // grouping, nativeIndex is renumbered from 1 in ColumnId order while position keeps ColumnId,
    // so ColumnIds 1025, 1026 and 1028 get nativeIndex 1, 2 and 3.
    connection
      .prepareQuery(query)(JdbcFilters.setCriteriaValues(_, criteria))
      .iterator(rs =>
        TableDetail(
          TableRef(None, catalog, rs.getString("DatabaseName"), rs.getString("TableName")),
          SourceField.useNameAsKey(
            name = SourceItemName(rs.getString("ColumnName").trim),
            dataType = TeradataTypeMapper.dataType(rs.getStringOption("ColumnType").getOrElse("")),
            nativeType = rs.getStringOption("NativeType").getOrElse("unknown"),
            position = rs.getInt("ColumnId"),
            nullable = rs.getStringOption("Nullable").forall(_.trim == "Y"),
            description = SourceDescription.from(rs.getStringOption("CommentString")),
            properties =
              rs.getStringOption("ColumnLength") match {
                // ColumnLength is stored as text under the size metadata key; a null length adds
                // no property.
                case Some(value) => from(Map(JdbcCommonMetadata.sizeMd -> SourceStringPropertyValue(value)))
                case None => PropertyValues.empty
              }
          )
        )
      )
      .map(
        _.filter(JdbcFilters.tableDetailFilter(noTableTypeFilter)(_))
          .groupByTable()
          .map(td => TableDetail(td.ref, td.detail.zipWithIndex.map { case (f, i) => f.copy(nativeIndex = i + 1) }))
      )
  }

  /**
   * Lists columns of indexes whose type equals the configured primary-key code, grouped per table
   * in ColumnPosition order.
   */
  override def primaryKeyList(
      account: Option[String],
      catalog: Option[String],
      connection: Connection,
  ): scala.util.Try[AutoCloseableIterator[TableDetail[Seq[PrimaryKeyColumn]]]] = {

    logger.info(
      "teradata_batch_primary_key_list connection='{}' filter='{}'",
      config.connectionCode: Any,
      inventoryFilter: Any,
    )

    val criteria = JdbcFilters.criteria(
      noTableTypeFilter,
      JdbcCriteriaConfig(
        Map(
          JdbcFilters.schemaKey -> "i.DatabaseName",
          JdbcFilters.tableKey -> "i.TableName",
        ),
        regex = criteriaRegex
      ),
      Some("and")
    )
    // The IndexType placeholder precedes the criteria placeholders in the SQL text, which fixes
    // the parameter numbering used below.
    val query =
      s"""  select trim(i.DatabaseName) as DatabaseName,
        |          trim(i.TableName) as TableName,
        |          trim(i.ColumnName) as ColumnName,
        |          i.ColumnPosition
        |    from dbc.IndicesV i
        |    join DBC.DatabasesV d on i.DatabaseName = d.DatabaseName
        |   where i.IndexType = ?
        |     and d.DBKind = 'D'
        |     ${criteria.sql}
        |order by i.DatabaseName,
        |         i.TableName,
        |         i.ColumnPosition""".stripMargin
    logger.debug("teradata_batch_primary_key_list_query connection='{}' query='{}'", config.connectionCode: Any, query: Any)

    // Parameter 1 is the index type code, so setCriteriaValues starts at index 2. Moving the
    // criteria ahead of IndexType in the query would require changing both indexes.
    connection
      .prepareQuery(query)(stmt => { stmt.setString(1, config.primaryKey.code); JdbcFilters.setCriteriaValues(stmt, criteria, 2) })
      .iterator(
        rs =>
          TableDetail(
            TableRef(None, catalog, rs.getString("DatabaseName"), rs.getString("TableName")),
            PrimaryKeyColumn(rs.getString("ColumnName"), rs.getInt("ColumnPosition"))
          )
      )
      .map(
        _.filter(JdbcFilters.tableDetailFilter(noTableTypeFilter)(_))
          .groupByTable()
      )
  }

  override def foreignKeyColumnList(
      account: Option[String],
      catalog: Option[String],
      connection: Connection,
  ): scala.util.Try[AutoCloseableIterator[TableDetail[Seq[ForeignKeyColumn]]]] =
    // No foreign-key columns are read; the listing always succeeds with no rows.
    Success(empty)

  override def lineageList(
      account: Option[String],
      catalog: Option[String],
      connection: Connection,
  ): scala.util.Try[AutoCloseableIterator[TableDetail[Seq[LineageInfo]]]] =
    // Lineage is likewise never queried and always succeeds with no rows.
    Success(empty)
}
