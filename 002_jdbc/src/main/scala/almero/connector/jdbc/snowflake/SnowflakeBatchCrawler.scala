/*
 * Crawls Snowflake metadata over JDBC: database names, tables, columns with classification tags,
 * primary and foreign keys, and lineage from Snowpipe loads and query history. Table-level
 * listings narrow the configured filter to one catalog (and account) through actualTableFilter and
 * turn it into SQL criteria, with criteriaRegex handling regex conditions. Most listings also
 * re-test each row in memory before grouping rows into one TableDetail per table. lineageList
 * merges pipe lineage (copy history, pipe descriptions and pipe status) with query history
 * lineage. The only state kept between calls is the per-account pipe description cache and the
 * history window end fixed at construction.
 */
package almero.connector.jdbc.snowflake

import org.slf4j.LoggerFactory
import net.snowflake.client.jdbc.SnowflakeSQLException
import almero.connector.filter.*
import almero.connector.jdbc.*
import almero.connector.jdbc.IteratorOperations.{RichAutoCloseableIterator, RichSeq}
import almero.connector.jdbc.snowflake.lineage.*
import almero.connector.jdbc.client.AutoCloseableIterator
import almero.connector.jdbc.snowflake.handler.SnowflakeFieldHandler
import almero.connector.jdbc.snowflake.lineage.snowpipe.{CopyHistoryLineage, IngestedFile, PipeDescription, PipeDescriptionLineage, PipeReference}
import almero.connector.jdbc.util.ConnectorMode
import almero.connector.libs.scala.Extensions.TryExtension
import almero.connector.property.StandardTechnicalMetadata
import almero.connector.source.*

import java.sql.Connection
import java.time.{Duration, Instant}
import java.util.regex.Pattern
import scala.collection.mutable
import scala.util.chaining.*
import scala.util.{Failure, Success, Try, Using}

/**
 * viewLineage is consulted once per table row in tableList to attach view definition properties.
 * The lineage helper fields below are shared by every call on this instance.
 */
class SnowflakeBatchCrawler(config: SnowflakeConnectorConfig, viewLineage: ViewLineage)
    extends JdbcBatchCrawler {

  private val logger = LoggerFactory.getLogger(classOf[SnowflakeBatchCrawler])
  
  /**
   * actualTableFilter adds this to the filter of every table, field, key and lineage listing.
   */
  private val excludeSystemSchemaFilter = Filter.not(Filter.isEqualTo(JdbcFilters.schemaKey, "INFORMATION_SCHEMA"))
  /**
   * Maps filter keys to the TABLE_CATALOG, TABLE_SCHEMA and TABLE_NAME columns, which
   * INFORMATION_SCHEMA.TABLES and INFORMATION_SCHEMA.COLUMNS both have, so tableList,
   * tableListWithoutDetails and fieldList share this one config. Regex conditions are rendered by
   * criteriaRegex.
   */
  private val tableCriteriaConfig = JdbcCriteriaConfig(
    Map(
      JdbcFilters.catalogKey -> "TABLE_CATALOG",
      JdbcFilters.schemaKey -> "TABLE_SCHEMA",
      JdbcFilters.tableKey -> "TABLE_NAME"
    ),
    regex = criteriaRegex
  )
  /**
   * HistoryLineage parses the object name arrays from history rows (lineageLinksFromJson) and
   * builds a LineageInfo for one table from a row (buildLineage).
   */
  private val historyLineage = new HistoryLineage(config)
  /**
   * copyHistoryLineage groups the files loaded into a table by the pipe that loaded them.
   * pipeDescriptionLineage loads all pipe descriptions of an account in one call, and its results
   * are kept in pipeDescriptionCache below.
   */
  private val copyHistoryLineage = new CopyHistoryLineage
  private val pipeDescriptionLineage = new PipeDescriptionLineage(config)
  /**
   * Keyed by account, with None for refs that carry no account.
   */
  private val pipeDescriptionCache = new mutable.HashMap[Option[String], Map[PipeReference, PipeDescription]]

  /**
   * Only the catalog part of the configured filter applies here. It is used once as SQL criteria
   * and again as an in-memory check on each returned name. Using closes the statement, and any
   * JDBC exception comes back as a Failure.
   */
  override def databaseList(connection: Connection): Try[Seq[String]] = {
    val catalogFilter = config.filter.partial(JdbcFilters.catalogKey)
    logger.info(
      "snowflake_batch_database_list connection='{}' filter='{}'",
      config.connectionCode,
      catalogFilter
    )

    // Only catalogKey is mapped, to DATABASE_NAME, because the partial filter holds nothing but
    // catalog conditions.
    val criteria = JdbcFilters.criteria(catalogFilter, JdbcCriteriaConfig(
      Map(
        JdbcFilters.catalogKey -> "DATABASE_NAME"
      ),
      regex = criteriaRegex
    ), Some("and"))
    val query =
      // Transient databases are left out. The criteria start with "and" because this where clause
      // is already present.
      s"""select DATABASE_NAME
         |  from INFORMATION_SCHEMA.DATABASES
         | where IS_TRANSIENT = 'NO'
         |   ${criteria.sql}
         |""".stripMargin

    logger.debug(
      "snowflake_batch_database_list_query connection='{}' query='{}'",
      config.connectionCode,
      query
    )
    Using(connection.prepareStatement(query)) { statement =>
      // This binds the values for the placeholders that criteria.sql added to the query. It has to
      // run before the query is executed.
      JdbcFilters.setCriteriaValues(statement, criteria)
      // Each row gives its first column, the database name. The catalog filter then drops any name
      // the SQL criteria let through, so regex or other conditions are applied in both places.
      statement
        .executeQueryAndParse(rs => rs.getString(1))
        .filter(catalog => JdbcFilters.catalogFilter(catalogFilter)(catalog))
    }
  }

  /**
   * Flags other than i, m and s are not passed on, and letters always appear in i, m, s order.
   * Example: "^A.*" with CASE_INSENSITIVE and DOTALL becomes rlike(TABLE_NAME, ?, ?), bound to
   * "^A.*" and "is". Without those flags it becomes TABLE_NAME rlike ?, bound to the pattern only.
   */
  private def criteriaRegex(config: JdbcCriteriaConfig, key: FilterKey, pattern: Pattern): JdbcCriteria =
    // Without the i, m or s flags the rlike operator is used,
    // otherwise these flags are passed as regex parameters of the rlike function.
    if ((pattern.flags() & (Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL)) != 0) {
      // The three pairs are visited in a fixed order, and each one contributes its letter only
      // when its bit is set. Example: a pattern compiled with MULTILINE and UNICODE_CASE gives
      // "m", and UNICODE_CASE is dropped.
      val sFlags = Vector(
        Pattern.CASE_INSENSITIVE -> "i",
        Pattern.MULTILINE -> "m",
        Pattern.DOTALL -> "s"
      ).flatMap {
        case (f, l) =>
          if ((pattern.flags() & f) != 0) {
            Some(l)
          } else {
            None
          }
      }.mkString
  
      // config(key) supplies the column name this criteria config maps the key to, for example
      // TABLE_NAME for tableKey in tableCriteriaConfig. The pattern text is bound as a parameter
      // and is never spliced into the SQL.
      JdbcCriteria(s"rlike(${config(key)}, ?, ?)", Vector(pattern.pattern(), sFlags))
    } else {
      JdbcCriteria(s"${config(key)} rlike ?", Vector(pattern.pattern()))
    }

  /**
   * The configured filter is narrowed to one catalog, and to one account when one is given.
   */
  private def actualTableFilter(account: Option[String], catalog: String): Filter = {
    // Both filters must pass, so no setting in config.filter can bring INFORMATION_SCHEMA back
    // into a listing.
    val fullFilter: Filter = Filter.and(excludeSystemSchemaFilter, config.filter)
    account match {
      // In multi-account use the account condition is added as well, so tables of other accounts
      // fail the filter even when their catalog name matches.
      case Some(currentAccount) => JdbcFilters.withAccountAndCatalog(fullFilter, currentAccount, catalog)
      case None => JdbcFilters.withCatalog(fullFilter, catalog)
    }
  }

  /**
   * Lists the tables and views of one catalog with type, comment and view definition properties.
   * The query also returns current_database() as CATALOG, and that value, not the catalog
   * argument, is what viewLineage receives.
   */
  override def tableList(account: Option[String], catalog: Option[String], connection: Connection): Try[AutoCloseableIterator[TableDetail[TableInfo]]] =
    {
      // With no catalog given, the connection's current catalog drives the filter, but the
      // TableRef below keeps the catalog argument as passed, which may be None.
      val currentCatalog = catalog.getOrElse(connection.getCatalog())
      val actualFilter: Filter = actualTableFilter(account, currentCatalog)

      logger.info(
        "snowflake_batch_table_list connection='{}' account='{}' catalog='{}' filter='{}'",
        config.connectionCode,
        account,
        currentCatalog,
        actualFilter
      )

      // The prefix is "where" because this query has no where clause of its own. Other queries
      // that already have one use "and".
      val criteria = JdbcFilters.criteria(actualFilter, tableCriteriaConfig, Some("where"))
      val query =
        s"""
         |select TABLE_CATALOG,
         |       TABLE_SCHEMA,
         |       TABLE_NAME,
         |       TABLE_TYPE,
         |       COMMENT,
         |       current_database() as CATALOG
         |  from INFORMATION_SCHEMA.TABLES
         | ${criteria.sql}""".stripMargin

      logger.debug("snowflake_batch_table_list_query connection='{}' query='{}'", config.connectionCode, query)
      connection
        .prepareQuery(query)(statement => JdbcFilters.setCriteriaValues(statement, criteria))
        .iterator { rs =>
          // Schema and table come from columns 2 and 3. TableInfo.catalog holds the row's own
          // TABLE_CATALOG, which can differ from the ref's catalog when the argument is None.
          val ref = TableRef(account, catalog, rs.getString(2), rs.getString(3))
          // A null TABLE_TYPE is passed to viewLineage as "TABLE".
          TableDetail(
            ref,
            TableInfo(
              tableType = rs.getStringOption(4),
              description = rs.getStringOption(5),
              catalog = rs.getStringOption(1),
              sourceProperties = viewLineage.getViewDefinitionProperties(rs.getStringOption("TABLE_TYPE").getOrElse("TABLE"), rs.getString(2), rs.getString(3), rs.getString("CATALOG"), ref.account, connection)
            )
          )
        }
        .map(_.filter { detail =>
          // Each row is also tested in memory against the full filter, on top of the SQL criteria.
          JdbcFilters.tableDetailFilter(actualFilter)(detail)
        })
    }

  /**
   * Runs the same query and filter as tableList but builds only refs, so viewLineage is never
   * called. Unlike tableList, it applies no in-memory filter after the SQL criteria. pipeLineage
   * and historyLineage use it to decide which tables get lineage.
   */
  private def tableListWithoutDetails(account: Option[String], catalog: Option[String], connection: Connection): Try[AutoCloseableIterator[TableRef]] = {

    val currentCatalog = catalog.getOrElse(connection.getCatalog())
    val actualFilter: Filter = actualTableFilter(account, currentCatalog)
    logger.info(
      "snowflake_batch_table_list connection='{}' account='{}' catalog='{}' filter='{}'",
      config.connectionCode,
      account,
      currentCatalog,
      actualFilter
    )

    val criteria = JdbcFilters.criteria(actualFilter, tableCriteriaConfig, Some("where"))
    val query =
      s"""
         |select TABLE_CATALOG,
         |       TABLE_SCHEMA,
         |       TABLE_NAME,
         |       TABLE_TYPE,
         |       COMMENT,
         |       current_database() as CATALOG
         |  from INFORMATION_SCHEMA.TABLES
         | ${criteria.sql}""".stripMargin

    logger.debug("snowflake_batch_table_list_query connection='{}' query='{}'", config.connectionCode, query)
    connection
      .prepareQuery(query)(statement => JdbcFilters.setCriteriaValues(statement, criteria))
      .iterator { rs =>
        TableRef(account, catalog, rs.getString(2), rs.getString(3))
      }
  }

  /**
   * Lists the columns of every table in one catalog, grouped by table, with classification tags
   * merged into each column's properties. The query sorts by schema and then table name, and the
   * tags query uses the same order. leftJoinByTable receives tableRefOrdering to compare refs from
   * both sides.
   */
  override def fieldList(account: Option[String], catalog: Option[String], connection: Connection): Try[AutoCloseableIterator[TableDetail[Seq[SourceField]]]] =
    {
      val currentCatalog = catalog.getOrElse(connection.getCatalog())
      val actualFilter: Filter = actualTableFilter(account, currentCatalog)
      // Tags are fetched with the same catalog and filter before the columns query. When
      // classification is disabled or its query fails, this iterator is empty and every column
      // simply keeps its own properties.
      val tags: AutoCloseableIterator[TableDetail[Map[String, SnowflakeTags]]] =
        classificationList(account, currentCatalog, actualFilter, connection)

      logger.info(
        "snowflake_batch_field_list connection='{}' account='{}' catalog='{}' filter='{}'",
        config.connectionCode,
        account,
        currentCatalog,
        actualFilter
      )

      val criteria = JdbcFilters.criteria(actualFilter, tableCriteriaConfig, Some("where"))
      val query =
        s"""  select TABLE_SCHEMA,
         |         TABLE_NAME,
         |         COLUMN_NAME,
         |         ORDINAL_POSITION,
         |         DATA_TYPE,
         |         CHARACTER_MAXIMUM_LENGTH,
         |         NUMERIC_PRECISION,
         |         NUMERIC_SCALE,
         |         IS_NULLABLE,
         |         COMMENT
         |    from INFORMATION_SCHEMA.COLUMNS
         |   ${criteria.sql}
         |order by TABLE_SCHEMA,
         |         TABLE_NAME""".stripMargin

      logger.debug("snowflake_batch_field_list_query connection='{}' query='{}'", config.connectionCode, query)

      connection
        .prepareQuery(query)(
          JdbcFilters.setCriteriaValues(_, criteria)
        )
        .iterator { rs =>
          val tableRef = TableRef(account, catalog, rs.getString("TABLE_SCHEMA"), rs.getString("TABLE_NAME"))
          val ordinalPosition = rs.getInt("ORDINAL_POSITION")
          // The raw COLUMN_NAME is passed through SnowflakeFieldHandler.resolveColumnName together
          // with the table's display name and the column's ordinal position. The resulting name is
          // also the key for the tag lookup below.
          val name = SourceItemName(SnowflakeFieldHandler.resolveColumnName(tableRef.display, rs.getString("COLUMN_NAME"), ordinalPosition))
          // The field is nullable only when IS_NULLABLE is exactly "YES", and it is flagged as a
          // list only when DATA_TYPE is exactly "ARRAY". The catalog property falls back to
          // currentCatalog when the ref carries no catalog.
          val field = SourceField.useNameAsKey(
            name,
            SnowflakeTypeMapper.dataType(rs.getString("DATA_TYPE")),
            SnowflakeTypeMapper.nativeType(rs),
            ordinalPosition,
            rs.getString("IS_NULLABLE") == "YES",
            rs.getString("DATA_TYPE").equals("ARRAY"),
            rs.getStringOption("COMMENT").map(SourceDescription.apply),
            PropertyValues(
              StandardTechnicalMetadata.catalog.id -> SourceStringPropertyValue(tableRef.catalog.getOrElse(currentCatalog)),
              StandardTechnicalMetadata.schema.id -> SourceStringPropertyValue(tableRef.schema)
            )
          )
          TableDetail(tableRef, field)
        }
        .map(
          _.filter { it =>
            JdbcFilters.tableDetailFilter(actualFilter)(it)
          }.leftJoinByTable(tags) {
            (field, tags) =>
              // Tags for a table form a map from column name to SnowflakeTags. A column is matched
              // by its resolved name. Columns without an entry, and tables without any tags, pass
              // through unchanged.
              tags match {
                case Some(m) =>
                  m.get(field.name.value) match {
                    // Tag properties are appended to the field's existing technical properties and
                    // replace none of them.
                    case Some(moreProps) => field.copy(sourceProperties = field.sourceProperties ++ PropertyValues.from(moreProps.tags.toMap))
                    case None => field
                  }
                case None => field
              }
          }(JdbcOrdering.tableRefOrdering).groupByTable()
        )
    }

  /**
   * Reads the Snowflake classification tags (PRIVACY_CATEGORY, SEMANTIC_CATEGORY) on columns of
   * one catalog from ACCOUNT_USAGE.TAG_REFERENCES. For each table it returns a map from column
   * name to that column's merged tags. It returns a plain iterator rather than a Try, and gives an
   * empty iterator when classification is disabled or anything fails.
   */
  private def classificationList(account: Option[String], catalog: String, actualFilter: Filter, connection: Connection): AutoCloseableIterator[TableDetail[Map[String, SnowflakeTags]]] = {
    if (config.dataClassificationEnabled)
      {
        logger.info(
          "snowflake_batch_classification_list connection='{}' account='{}' catalog='{}' filter='{}'",
          config.connectionCode,
          account,
          catalog,
          actualFilter
        )
        // Filter keys map to the OBJECT_ columns of TAG_REFERENCES. The prefix is "and" because
        // the fixed where clause is already present.
        val criteria = JdbcFilters.criteria(actualFilter, JdbcCriteriaConfig(
          Map(
            JdbcFilters.catalogKey -> "OBJECT_DATABASE",
            JdbcFilters.schemaKey -> "OBJECT_SCHEMA",
            JdbcFilters.tableKey -> "OBJECT_NAME"
          ),
          regex = criteriaRegex
        ), Some("and"))
        val query =
          s"""  select OBJECT_SCHEMA,
           |         OBJECT_NAME,
           |         COLUMN_NAME,
           |         TAG_NAME,
           |         TAG_VALUE
           |    from SNOWFLAKE.ACCOUNT_USAGE.TAG_REFERENCES
           |   where TAG_DATABASE = 'SNOWFLAKE'
           |     and TAG_SCHEMA = 'CORE'
           |     and TAG_NAME in ('PRIVACY_CATEGORY', 'SEMANTIC_CATEGORY')
           |     and DOMAIN = 'COLUMN'
           |     and OBJECT_DATABASE = ?
           |     ${criteria.sql}
           |order by OBJECT_SCHEMA,
           |         OBJECT_NAME
           |""".stripMargin

        logger.debug(
          "snowflake_batch_classification_list_query connection='{}' query='{}'",
          config.connectionCode,
          query
        )

        connection
          .prepareQuery(query)(
            (statement) => { statement.setString(1, catalog); JdbcFilters.setCriteriaValues(statement, criteria, 2) }
          )
          .flatIterator { rs =>
            // This ref must compare equal to the one fieldList builds for the same table, or the
            // left join finds no tags for that table.
            val tableRef = config.connectorMode match {
              // MultiAccount keeps both account and catalog, MultiCatalog keeps only the catalog,
              // and every other mode keeps neither.
              case ConnectorMode.MultiAccount => TableRef(account, Some(catalog), rs.getString("OBJECT_SCHEMA"), rs.getString("OBJECT_NAME"))
              case ConnectorMode.MultiCatalog => TableRef(None, Some(catalog), rs.getString("OBJECT_SCHEMA"), rs.getString("OBJECT_NAME"))
              case _ => TableRef(None, None, rs.getString("OBJECT_SCHEMA"), rs.getString("OBJECT_NAME"))
            }

            // Unknown tag names and null or empty values produce no element, so flatIterator skips
            // those rows.
            val snowflakeTags = SnowflakeTags.propertyByTagName(rs.getString("TAG_NAME")).flatMap{ tag =>
              rs.getStringOption("TAG_VALUE")
                .filter(_.nonEmpty)
                .map{value => SnowflakeTags(rs.getString("COLUMN_NAME"), Vector(tag -> SourcePropertyValue(value)))}
            }
            // Each surviving row becomes a TableDetail holding one column's single tag. Rows are
            // merged per table and per column below.
            snowflakeTags.map(tags => TableDetail(tableRef, tags))
          }
          .map(
            _.filter { it =>
              // After grouping by table, groupMapReduce merges entries that share a column name by
              // concatenating their tags. Example: two rows for column EMAIL, one PRIVACY_CATEGORY
              // and one SEMANTIC_CATEGORY, become one SnowflakeTags("EMAIL", both pairs).
              JdbcFilters.tableDetailFilter(actualFilter)(it)
            }.groupByTable()
              .map(detail => 
                val ref = detail.ref
                val fields = detail.detail
                new TableDetail(ref, fields.groupMapReduce(_.targetName)(identity){(it1, it2) => SnowflakeTags(it1.targetName, it1.tags ++ it2.tags)})
              )
          )
      }.onFailure{ error =>
        // The error is logged with its message, and getOrElse then replaces the failure with an
        // empty iterator, so fieldList still lists columns without tags.
        logger.error("snowflake_batch_classification_list_failure connection='{}' account='{}' catalog='{}' {}",
          config.connectionCode,
          account,
          catalog,
          error.getMessage,
          error
        )
      }.getOrElse(AutoCloseableIterator.empty)
    else AutoCloseableIterator.empty
  }

  /**
   * SHOW PRIMARY KEYS returns the keys of the whole database, so the filter is applied only in
   * memory. All rows are collected into a Vector and sorted by table ref so rows of one table sit
   * together for groupByTable. Each table's columns are then ordered with pkOrdering.
   */
  override def primaryKeyList(account: Option[String], catalog: Option[String], connection: Connection): Try[AutoCloseableIterator[TableDetail[Seq[PrimaryKeyColumn]]]] = {
      val currentCatalog = catalog.getOrElse(connection.getCatalog())
      val actualFilter: Filter = actualTableFilter(account, currentCatalog)
      logger.info(
        "snowflake_batch_primary_key_list connection='{}' account='{}' catalog='{}' filter='{}'",
        config.connectionCode,
        account,
        currentCatalog,
        actualFilter
      )
      // The catalog is bound wrapped in double quotes, so identifier() treats it as a quoted name
      // and keeps its exact case. Example: catalog Sales is bound as "Sales", not resolved to
      // SALES.
      val query =
        s"show primary keys in database identifier(?)"

      logger.debug(
        "snowflake_batch_primary_key_list_query connection='{}' account='{}' catalog='{}' query='{}'",
        config.connectionCode,
        account,
        currentCatalog,
        query
      )

      connection
        .prepareQuery(query)(stmt => stmt.setString(1, s""""${currentCatalog}""""))
        .iterator { rs =>
          // The ref's catalog is the argument as passed, which can be None. The filter still tests
          // it against the catalog that actualFilter was built for.
          val tableRef = TableRef(account, catalog, rs.getString("schema_name"), rs.getString("table_name"))
          TableDetail(
            tableRef,
            PrimaryKeyColumn(rs.getString("column_name"), rs.getInt("key_sequence"))
          )
        }
        .map(
          _.filter { it =>
            JdbcFilters.tableDetailFilter(actualFilter)(it)
          }.toVector
            .sortBy(_.ref)(JdbcOrdering.tableRefOrdering)
            .closeableIterator
            .groupByTable()
            .map { detail =>
              TableDetail(detail.ref, detail.detail.sorted(JdbcOrdering.pkOrdering))
            }
        )
  }

  /**
   * Lists foreign key columns for the whole database through SHOW IMPORTED KEYS. Rows are keyed by
   * the referencing (fk_) table, filtered in memory and collected and sorted like primaryKeyList.
   * Each table's columns are then ordered with fkcOrdering.
   */
  override def foreignKeyColumnList(account: Option[String], catalog: Option[String], connection: Connection): Try[AutoCloseableIterator[TableDetail[Seq[ForeignKeyColumn]]]] = {
      val currentCatalog = catalog.getOrElse(connection.getCatalog())
      val actualFilter: Filter = actualTableFilter(account, currentCatalog)
      logger.info(
        "snowflake_batch_foreign_key_column_list connection='{}' account={}'' catalog='{}' filter='{}'",
        config.connectionCode,
        account,
        currentCatalog,
        actualFilter
      )
      val query =
        s"show imported keys in database identifier(?)"

      logger.debug(
        "snowflake_batch_foreign_key_column_list_query connection='{}' account='{}' catalog='{}' query='{}'",
        config.connectionCode,
        account,
        currentCatalog,
        query
      )

      connection
        .prepareQuery(query)(stmt => stmt.setString(1, s""""${currentCatalog}""""))
        .iterator { rs =>
          val tableRef = TableRef(account, catalog, rs.getString("fk_schema_name"), rs.getString("fk_table_name"))
          TableDetail(
            tableRef,
            ForeignKeyColumn(
              TableRef(account, rs.getStringOption("pk_database_name"), rs.getString("pk_schema_name"), rs.getString("pk_table_name")),
              rs.getString("fk_column_name"),
              rs.getString("pk_column_name"),
              rs.getInt("key_sequence"),
              rs.getStringOption("fk_name")
            )
          )
        }
        .map(
          _.filter { it =>
            JdbcFilters.tableDetailFilter(actualFilter)(it)
          }.toVector
            .sortBy(_.ref)(JdbcOrdering.tableRefOrdering)
            .closeableIterator
            .groupByTable()
            .map { detail =>
              TableDetail(detail.ref, detail.detail.sorted(JdbcOrdering.fkcOrdering))
            }
        )
  }

  override def lineageList(account: Option[String], catalog: Option[String], connection: Connection): Try[AutoCloseableIterator[TableDetail[Seq[LineageInfo]]]] =
      // Each helper runs its own table listing and returns a fully built Seq. A disabled source
      // contributes an empty Seq.
      val pipes = pipeLineage(account, catalog, connection)
      val histories = historyLineage(account, catalog, connection)
      // Pipes come before histories, so when both produce the same path for a table, the pipe
      // entry is the one kept. groupBy returns a Map, so tables do not keep their input order.
      // Each table's extra comes from its first detail.
      val fullLineage: Seq[TableDetail[Seq[LineageInfo]]] = (pipes ++ histories).groupBy(_.ref).map({ case (tableRef, tableDetails) =>
        val allLineageInfo = tableDetails.flatMap(_.detail)

        // Keep a single lineage info per path within the same table.
        val uniqueLineageInfo = allLineageInfo.groupBy(_.path).map({ case (_, seqLineageInfo) =>
          seqLineageInfo.head
        }).toSeq

        TableDetail(tableRef, uniqueLineageInfo, tableDetails.headOption.map(_.extra).getOrElse(Map.empty))
      }).toSeq
      logger.debug("snowflake_history_lineage_success connection='{}' account='{}' catalog='{}' fullLineage={}",
        config.connectionCode,
        account,
        catalog,
        fullLineage)
      // This is always a Success, because every step above logs its failures and contributes an
      // empty list instead.
      Success(fullLineage.closeableIterator)

  /**
   * Builds pipe lineage for every table in the catalog that passes the filter. Each table yields a
   * TableDetail, even one whose lineage list is empty. A failure to list tables is logged and
   * gives an empty result.
   */
  def pipeLineage(account: Option[String], catalog: Option[String], connection: Connection): Seq[TableDetail[Seq[LineageInfo]]] =
    if (config.pipeLineageEnabled)
      logger.info(
        "snowflake_pipe_lineage_start connection='{}'",
        config.connectionCode
      )
      // toSeq reads the whole table list here, and the per-table overload runs once for each
      // table.
      tableListWithoutDetails(account, catalog, connection)
        .map(_.map(tableRef => TableDetail(tableRef, pipeLineage(tableRef, connection))).toSeq) match
        case Success(lineageInfo) =>
          lineageInfo
        case Failure(exception) =>
          logger.error("snowflake_pipe_lineage_failure connection='{}' {}",
            connection,
            exception.getMessage,
            exception
          )
          Vector.empty
    else
      logger.debug(
        "snowflake_skip_pipeline_lineage_disabled_by_configuration connection='{}'",
        connection
      )
      Vector.empty

  /**
   * Returns one LineageInfo per pipe that loaded files into the table, built from copy history
   * grouped by pipe. The configuration check is repeated so this overload also works when it is
   * called directly.
   */
  def pipeLineage(tableRef: TableRef, connection: Connection): Seq[LineageInfo] =
    if (config.pipeLineageEnabled)
      logger.info(
        "snowflake_pipe_lineage_start table_ref='{}'",
        tableRef
      )
      val startTime = Instant.now()
      // A ref without a catalog is completed with the connection's current catalog, so the output
      // lineage link is fully qualified. The copy history lookup still receives the original ref.
      val (tableCatalog, absoluteTableRef) = tableRef.catalog match {
        case Some(catalog) =>
          (catalog, tableRef)

        case None =>
          val catalog = connection.getCatalog
          (catalog, tableRef.copy(catalog = Some(connection.getCatalog)))
      }

      copyHistoryLineage
        .getCopyHistoryByPipe(tableRef, connection)
        .map {
          _.map {
            // Each pipe together with its ingested files becomes one LineageInfo, and the output
            // link is the fully qualified ref.
            case (pipe: PipeReference, ingestedFiles: Seq[IngestedFile]) => buildCopyHistoryToLineage(absoluteTableRef, connection, pipe, ingestedFiles)
        }}.tap {
          // tap only logs. The Try passes through unchanged to getOrElse, which turns any failure
          // into an empty Vector.
          case Success(_) =>
            logger.debug(
              "snowflake_copy_history_success table_ref='{}' duration='{}'",
              tableRef,
              Duration.between(startTime, Instant.now)
            )

          // Every failure is logged and yields no lineage for this table. Error 2003 adds a hint
          // about access to copy_history.
          case Failure(e : SnowflakeSQLException) if e.getErrorCode == SnowflakeExceptionHandler.Snowflake2003ObjectDoesntExistOrNotAuthorized =>
            logger.error(
              """snowflake_copy_history_not_found_or_not_authorized table_ref='{}' {}
              |    Please check the scanner's role has access to 'snowflake.information_schema.copy_history' function.""".stripMargin,
              tableRef,
              e.getMessage
            )

          case Failure(e : SnowflakeSQLException) =>
            logger.error(
              "snowflake_copy_history_failure code_error='{}' table_ref='{}'",
              e.getErrorCode,
              tableRef,
              e
            )

          case Failure(e) =>
            logger.error(
              "snowflake_copy_history_failure table_ref='{}'",
              tableRef,
              e
            )
        }
        .getOrElse(
          Vector.empty
        )
    else
      logger.debug(
        "snowflake_skip_pipeline_lineage_disabled_by_configuration table_ref='{}'",
        tableRef
      )
      Vector.empty

  /**
   * Builds one pipe's LineageInfo. Each ingested file becomes an input link from its path
   * segments, and the table becomes the single output link. The description and technical metadata
   * come from the cached pipe description when one is found for this pipe.
   */
  private def buildCopyHistoryToLineage(tableRef: TableRef, connection: Connection, pipe: PipeReference, ingestedFiles: Seq[IngestedFile]) = {
    val pipeName = pipe.name
    val path =
      // When the table carries an account, the path includes the pipe's account, so pipe.account
      // must be defined then or get throws NoSuchElementException. Example: ("pipe", acct, DB,
      // SCH, P) with an account, ("pipe", DB, SCH, P) without.
      if (tableRef.account.isDefined)
        Vector(
          "pipe",
          pipe.account.get,
          pipe.catalog,
          pipe.schema,
          pipeName
        )
      else
        Vector(
          "pipe",
          pipe.catalog,
          pipe.schema,
          pipeName
        )

    // Descriptions are loaded once per account and kept for the life of this crawler. A load
    // failure is stored as an empty map, so that account is not retried and its pipes get no
    // technical metadata.
    val pipeDescription = pipeDescriptionCache
      .getOrElseUpdate(tableRef.account, getPipeDescriptions(tableRef, connection))
      .get(pipe)

    // When a description exists, auto-ingest and definition are always set, while the notification
    // channel and the last forwarded file path are added only when present. The pipe status query
    // runs only in that case, once per pipe per call. Example: a description with no channel and
    // an empty status gives two properties.
    val technicalMetadata = pipeDescription.map(desc => PropertyValues.from(
      Map(
        SnowflakeTechnicalMetadata.isAutoIngestEnabled -> SourceStringPropertyValue(desc.isAutoIngestEnabled),
        SnowflakeTechnicalMetadata.definition -> SourceLongTextPropertyValue(desc.definition)
      )
    ) ++ PropertyValues.from(
      Vector(
        desc.notificationChannelName.map(v => SnowflakeTechnicalMetadata.notificationChannelName -> SourceStringPropertyValue(v)),
        getLastForwardedFilePath(connection, pipe).map(v => SnowflakeTechnicalMetadata.lastForwardedFilePath -> SourceStringPropertyValue(v))
      ).flatten.toMap
    )).getOrElse(PropertyValues.empty)

    LineageInfo(
      name = pipeName,
      description = pipeDescription.flatMap(desc => desc.comment),
      path = path,
      in = ingestedFiles.map { f => LineageLink(f.filePathSegments) },
      out = Vector(LineageLink(tableRef)),
      technicalMetadata = technicalMetadata
    )
  }

  /**
   * recover handles only Exception, and anything else is rethrown by get. Every handled failure
   * becomes an empty map.
   */
  private def getPipeDescriptions(tableRef: TableRef, connection: Connection): Map[PipeReference, PipeDescription] = {
    // Runs only on a cache miss in buildCopyHistoryToLineage, once for each account key for the
    // life of the crawler. The 2003 case adds a hint about access to the pipes view.
    pipeDescriptionLineage
      .getDescriptions(tableRef.account, connection)
      .recover {
        case e: SnowflakeSQLException if e.getErrorCode == SnowflakeExceptionHandler.Snowflake2003ObjectDoesntExistOrNotAuthorized =>
          logger.warn(
            """snowflake_get_pipe_descriptions_not_found_or_not_authorized account='{}' {}
              |    Please check the scanner's role has access to 'snowflake.account_usage.pipes' view.""".stripMargin,
            tableRef.account,
            e.getMessage
          )
          Map.empty

        case e: SnowflakeSQLException =>
          logger.warn(
            "snowflake_get_pipe_descriptions_failure code_error='{}' account='{}'",
            e.getErrorCode,
            tableRef.account,
            e
          )
          Map.empty

        case e: Exception =>
          logger.warn(
            "snowflake_get_pipe_descriptions_failure account='{}'",
            tableRef.account,
            e
          )
          Map.empty
      }.get
  }

  /**
   * Reads a pipe's last forwarded file path from SYSTEM$PIPE_STATUS, given the pipe's qualified
   * name. Using closes the statement. Every outcome is logged, and the method returns an Option
   * rather than a Try.
   */
  private def getLastForwardedFilePath(connection: Connection, pipeReference: PipeReference) : Option[String] = {
    logger.debug(
      "snowflake_pipe_last_forwarded_file_start pipe_reference='{}'",
      pipeReference.qualifiedName
    )

    val startTime = Instant.now()
    // The status comes back as JSON text and only its lastForwardedFilePath member is read. A
    // missing or empty value becomes None, and any failure is logged and also gives None.
    Using(connection.prepareStatement("SELECT cast(get_path(parse_json(SYSTEM$PIPE_STATUS(?)), 'lastForwardedFilePath') as varchar)")) { stmt =>
      // The qualified name is bound as a parameter and is never spliced into the SQL.
      stmt.setString(1, pipeReference.qualifiedName)
      stmt.executeQuery()
        .flatParseOne({_.getStringOption(1)})
        .filter(_.nonEmpty)
    } tap {
      case Success(_) =>
        logger.debug(
          "snowflake_pipe_last_forwarded_file_success pipe='{}' duration='{}'",
          pipeReference.qualifiedName,
          Duration.between(startTime, Instant.now)
        )

      // Error 2003 adds a hint naming the MONITOR grant for this pipe, and other SQL errors are
      // logged with their code. Non-SQL failures are logged at warn level, while SQL failures go
      // to error.
      case Failure(e: SnowflakeSQLException) if e.getErrorCode == SnowflakeExceptionHandler.Snowflake2003ObjectDoesntExistOrNotAuthorized =>
        logger.error(
          """snowflake_pipe_last_forwarded_file_not_found_or_not_authorized pipe='{}' {}
              |    please add monitor privilege to role 'GRANT MONITOR ON PIPE {} TO ROLE SCANNER'.""".stripMargin,
          pipeReference.qualifiedName,
          e.getMessage,
          pipeReference.qualifiedName
        )

      case Failure(e: SnowflakeSQLException) =>
        logger.error(
          "snowflake_pipe_last_forwarded_file_failure code_error='{}' pipe='{}'",
          e.getErrorCode,
          pipeReference.qualifiedName,
          e
        )

      case Failure(e) =>
        logger.warn(
          "An unknown error occurred while retrieving pipe {} status.",
          pipeReference.qualifiedName,
          e
        )
    } getOrElse None
  }

  /**
   * Builds lineage from query history. One query reads the write statements of the configured
   * period for the catalog, and then each listed table keeps the rows whose modified objects
   * include that table. Each kept row gives one LineageInfo, and tables without any produce no
   * TableDetail.
   */
  def historyLineage(account: Option[String], catalog: Option[String], connection: Connection): Seq[TableDetail[Seq[LineageInfo]]] =
    if (config.historyLineageEnabled)
      logger.info("snowflake_history_lineage_batch_start")
      // The extra placeholder exists only when a warehouse is configured, which keeps the number
      // of placeholders equal to the number of values bound below.
      val warehouseFilter = config.historyLineageWarehouse
        .map(_ => "and qh.warehouse_name = ?")
        .getOrElse("")

      // Queries that modified nothing drop out, because a lateral flatten over an empty
      // OBJECTS_MODIFIED yields no rows. Grouping by query text and type folds repeated runs of
      // the same statement into one row with distinct input and output names. A failure gives no
      // history lineage instead of failing the crawl.
      val sqlResultLineages: Seq[SqlResultLineage] =
        Using(
          connection.prepareStatement(
            s"""
               |with row_data as (
               |  select
               |    tmp.QUERY_TEXT as QUERY_TEXT,
               |    tmp.QUERY_TYPE as QUERY_TYPE,
               |    array_agg(distinct input.value:"objectName"::varchar) AS INPUT_TABLE_NAMES,
               |    array_agg(distinct output.value:"objectName"::varchar) AS OUTPUT_TABLE_NAMES
               |  from
               |    (
               |      select qh.query_text as QUERY_TEXT,
               |          qh.query_type as QUERY_TYPE,
               |          ah.DIRECT_OBJECTS_ACCESSED,
               |          ah.OBJECTS_MODIFIED
               |      from snowflake.account_usage.access_history ah
               |      join snowflake.account_usage.query_history qh
               |          on ah.query_id = qh.query_id
               |      where qh.query_type in ('INSERT', 'MERGE', 'UPDATE', 'CREATE_TABLE_AS_SELECT')
               |          and ah.DIRECT_OBJECTS_ACCESSED != []
               |          and qh.start_time >= dateadd('day', -?, to_timestamp_ltz($currentTimestampSec))
               |          and qh.start_time < to_timestamp_ltz($currentTimestampSec)
               |          and ah.QUERY_START_TIME >= dateadd('day', -?, to_timestamp_ltz($currentTimestampSec))
               |          and ah.QUERY_START_TIME < to_timestamp_ltz($currentTimestampSec)
               |          and qh.database_name = ?
               |          $warehouseFilter
               |      order by qh.start_time desc
               |    ) tmp,
               |    lateral flatten(input => tmp.DIRECT_OBJECTS_ACCESSED) input,
               |    lateral flatten(input => tmp.OBJECTS_MODIFIED) output
               |  group by QUERY_TEXT, QUERY_TYPE
               |)
               |select QUERY_TEXT,
               |       QUERY_TYPE,
               |       INPUT_TABLE_NAMES,
               |       OUTPUT_TABLE_NAMES
               |from row_data""".stripMargin
          )
        ) { statement =>
          // Bind order follows the placeholders in the SQL text. Indexes 1 and 2 are the day
          // counts for the two dateadd bounds, 3 is the database name and 4 is the warehouse. An
          // Option holds at most one element, so zipWithIndex binds only index 4, and only when
          // warehouseFilter has added its placeholder.
          statement.setInt(1, config.historyLineagePeriod)
          statement.setInt(2, config.historyLineagePeriod)
          statement.setString(3, catalog.getOrElse(connection.getCatalog()))
          config.historyLineageWarehouse.zipWithIndex.foreach { case (warehouse, idx) =>
            statement.setString(4 + idx, warehouse)
          }
          statement
            .executeQueryAndParse { rs =>
              // The two array columns are read as JSON text, which historyLineage parses later:
              // output names for matching here, and both arrays when the lineage is built.
              SqlResultLineage(
                inputTableNames = rs.getString("INPUT_TABLE_NAMES"),
                outputTableNames = rs.getString("OUTPUT_TABLE_NAMES"),
                queryType = rs.getString("QUERY_TYPE"),
                queryText = rs.getString("QUERY_TEXT")
              )
            }
        } match
          case Success(rows) =>
            rows

          case Failure(exception) =>
            logger.error("snowflake_history_lineage_when_converting_result_to_lineage_info", exception)
            Vector.empty
      end sqlResultLineages

      // The row count is logged even when the query failed, in which case it is 0.
      logger.debug("snowflake_history_lineage_number_of_row lineage_row_count={}", sqlResultLineages.size)

      // Every table is tested against every history row, so parsing work grows with tables times
      // rows. Example: with 3 rows, a table named only in row 2's output names gets one
      // LineageInfo, built from row 2.
      tableListWithoutDetails(account, catalog, connection) match
        case Success(iterator) =>
          iterator.toSeq.flatMap(tableRef =>
            val lineages = sqlResultLineages
              .filter(sqlResult => historyLineage.lineageLinksFromJson(sqlResult.outputTableNames).exists(tabRef => {
                logger.debug(
                  "snowflake_history_test tableRef.catalog={}, tableRef.schema={}, tableRef.table={}, tabRef.catalog={}, tabRef.schema={}, tabRef.table={}",
                  tableRef.catalog, tableRef.schema, tableRef.table,
                  tabRef.catalog, tabRef.schema, tabRef.table
                )
                // Catalog, schema and table must all be equal. The ref's catalog is the argument
                // as passed, so a None catalog matches only parsed names that also lack a catalog.
                // A row whose buildLineage fails is logged and skipped, and the table's other rows
                // are still used.
                tabRef.catalog.equals(tableRef.catalog) && tabRef.schema.equals(tableRef.schema) && tabRef.table.equals(tableRef.table)
              }))
              .flatMap(sqlResult =>
                historyLineage.buildLineage(tableRef, sqlResult.inputTableNames, sqlResult.outputTableNames, sqlResult.queryType, sqlResult.queryText) match
                  case Success(lineageInfo) => Some(lineageInfo)
                  case Failure(exception) =>
                    logger.error("Failed to build lineage for tableRef {}: {}", tableRef, exception.getMessage, exception)
                    None
              )
            if (lineages.nonEmpty)
              logger.debug(
                "snowflake_history_writing_in_cache tableRef.catalog={}, tableRef.schema={}, tableRef.table={} lineages={}",
                tableRef.catalog, tableRef.schema, tableRef.table,
                lineages
              )
              Some(TableDetail(tableRef, lineages))
            else
              None
          )
        // A failure to list tables is logged and gives no history lineage. lineageList then still
        // returns the pipe lineage.
        case Failure(exception) =>
          logger.error("Failed to process tables: {}", exception.getMessage, exception)
          Seq.empty
    else
      logger.debug("snowflake_skip_history_lineage_disabled_by_configuration")
      Vector.empty

  /**
   * The window end is fixed once, when the crawler is built, so every historyLineage call on this
   * instance queries the same period, ending at construction time rather than at call time. It is
   * spliced into the SQL as a whole number of epoch seconds.
   */
  private val currentTimestampSec = System.currentTimeMillis() / 1000
}
