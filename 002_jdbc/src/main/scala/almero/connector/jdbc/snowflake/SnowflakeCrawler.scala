/*
 * Crawls a Snowflake account over JDBC, listing databases and tables and supplying per-table info,
 * columns, classification tags, keys and lineage. Table info, columns, tags and query-history
 * lineage are each loaded by one bulk query per (account, catalog) pair and stored in a
 * ConcurrentHashMap. Later per-table calls are served from that map by a "schema.table" or
 * "catalog.schema.table" key. Each map is filled under a per-key lock with double-checked locking,
 * so concurrent callers for one key run the query once. Bulk-query failures are logged and become
 * empty maps, and that empty result is what gets cached for the key.
 */
package almero.connector.jdbc.snowflake

import net.snowflake.client.jdbc.SnowflakeSQLException
import org.slf4j.LoggerFactory
import almero.connector.filter.{Filter, FilterKey}
import almero.connector.jdbc.JdbcFilters.schemaKey
import almero.connector.jdbc._
import almero.connector.jdbc.snowflake.SnowflakeExceptionHandler.Snowflake2003ObjectDoesntExistOrNotAuthorized
import almero.connector.jdbc.snowflake.handler.SnowflakeFieldHandler
import almero.connector.jdbc.snowflake.lineage.snowpipe._
import almero.connector.jdbc.snowflake.lineage.{HistoryLineage, ViewLineage}
import almero.connector.libs.scala.Extensions._
import almero.connector.libs.scala.functions.ResourceUser
import almero.connector.property.StandardTechnicalMetadata
import almero.connector.source._

import java.sql.Connection
import java.time.{Duration, Instant}
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import scala.util.chaining._
import scala.util.{Failure, Success, Try, Using}

/**
 * Holds the connector config and the view-lineage helper that adds view-definition properties in
 * tableInfo. Every cache below lives as long as the crawler instance and is never cleared here.
 */
class SnowflakeCrawler(config: SnowflakeConnectorConfig, viewLineage: ViewLineage) extends JdbcCrawler {
  /**
   * Used in hydrateListField to turn DATA_TYPE into a data type and to build the native type from
   * the row.
   */
  override def typeMapper: SnowflakeTypeMapper.type = SnowflakeTypeMapper

  private val logger = LoggerFactory.getLogger(classOf[SnowflakeCrawler])
  /**
   * Joined into every table-level filter by actualTableFilter, so tables of the INFORMATION_SCHEMA
   * schema are filtered out of listings and bulk queries.
   */
  private val excludeSystemSchemaFilter = Filter.not(Filter.isEqualTo(schemaKey, "INFORMATION_SCHEMA"))
  /**
   * Turns a regex filter into a Snowflake rlike criterion. If the Java pattern has
   * case-insensitive, multiline or dotall flags, they are passed as rlike parameter letters in a
   * third argument. For example, Pattern.compile("^SALES", CASE_INSENSITIVE) on the table key
   * gives "rlike(table_name, ?, ?)" bound to "^SALES" and "i". Other Java flags are not carried
   * over.
   */
  private def criteriaRegex(config: JdbcCriteriaConfig, key: FilterKey, pattern: Pattern): JdbcCriteria = {
    val flags = pattern.flags
    if ((flags & (Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL)) != 0) {
      // Letters are appended in the fixed order i, m, s, so CASE_INSENSITIVE|DOTALL gives "is".
      val sFlags = Vector(Pattern.CASE_INSENSITIVE -> "i", Pattern.MULTILINE -> "m", Pattern.DOTALL -> "s").flatMap { case (f, l) =>
        if ((flags & f) != 0) Some(l) else None
      }.mkString
      // config(key) resolves the filter key to the column name given in the criteria config below.
      JdbcCriteria(s"rlike(${config(key)}, ?, ?)", Vector(pattern.pattern, sFlags))
    } else {
      JdbcCriteria(s"${config(key)} rlike ?", Vector(pattern.pattern))
    }
  }

  import almero.connector.jdbc.JdbcFilters._

  /**
   * Maps the catalog filter key onto information_schema.databases, used only by listDatabases.
   */
  private val catalogCriteriaConfig = JdbcCriteriaConfig(Map(
    catalogKey -> "database_name"
  ), regex = criteriaRegex)

  /**
   * Maps filter keys onto information_schema column names. It is shared by listAllTable and by the
   * table-info and column hydrations, which all query tables or columns views having these
   * columns.
   */
  private val tableCriteriaConfig = JdbcCriteriaConfig(Map(
    catalogKey -> "table_catalog",
    schemaKey -> "table_schema",
    tableKey -> "table_name"
  ), regex = criteriaRegex)

  /**
   * Same keys mapped onto the upper-case column names of ACCOUNT_USAGE.TAG_REFERENCES, used by
   * hydrateTags.
   */
  private val tagCriteriaConfig = JdbcCriteriaConfig(Map(
    catalogKey -> "OBJECT_DATABASE",
    schemaKey -> "OBJECT_SCHEMA",
    tableKey -> "OBJECT_NAME"
  ), regex = criteriaRegex)

  private val historyLineage: HistoryLineage = new HistoryLineage(config)
  private val copyHistoryLineage: CopyHistoryLineage = new CopyHistoryLineage
  private val pipeDescriptionLineage: PipeDescriptionLineage = new PipeDescriptionLineage(config)
  /**
   * Pipe descriptions per account. They are loaded on the first pipe of that account in
   * buildCopyHistoryToLineage and reused for every later pipe.
   */
  private val pipeDescriptionCache: ConcurrentHashMap[Option[String], Map[PipeReference, PipeDescription]] = new ConcurrentHashMap()
  /**
   * Remembers (account, last path segment) of each history-lineage entry already returned, so
   * historyLineage hands each one out at most once per crawler instance.
   */
  private val historyQueryCache: java.util.Set[(Option[String], String)] = ConcurrentHashMap.newKeySet[(Option[String], String)]()

  /**
   * Only the catalog part of the configured filter is pushed into SQL, appended after is_transient
   * = 'NO' so transient databases are skipped. The same partial filter is applied again in memory
   * to the returned names.
   */
  override def listDatabases(connection: Connection): Try[Seq[String]] = {
    val catalogFilter = config.filter.partial(catalogKey)
    logger.info("snowflake_list_database_filter connection='{}' catalog_filter='{}' full_filter='{}'", config.connectionCode, catalogFilter, config.filter)
    // The "and" prefix is needed because the query already has its own where clause.
    val criteria = JdbcFilters.criteria(catalogFilter, catalogCriteriaConfig, Some("and"))
    val query =
      s"""select database_name
         |  from information_schema.databases
         | where is_transient = 'NO'
         |   ${criteria.sql}
         |""".stripMargin
    logger.debug("snowflake_list_database_query connection='{}' query='{}'", config.connectionCode, query)
    // Using closes the statement whether parsing succeeds or fails and wraps the outcome in a Try.
    Using(connection.prepareStatement(query)) { statement =>
      JdbcFilters.setCriteriaValues(statement, criteria)
      statement
        .executeQueryAndParse(_.getString(1))
        .filter(JdbcFilters.catalogFilter(catalogFilter))
    }
  }

  /**
   * Combines the system-schema exclusion with the configured filter, then pins it to one catalog,
   * and to the account when one is given. The bulk queries built from it therefore read one
   * database at a time.
   */
  private def actualTableFilter(account: Option[String], catalog: String): Filter = {
    val fullFilter = Filter.and(excludeSystemSchemaFilter, config.filter)
    account match {
      case Some(currentAccount) =>
        withAccountAndCatalog(fullFilter, currentAccount, catalog)
      case None =>
        withCatalog(fullFilter, catalog)
    }
  }

  override def listAllTable(account: Option[String], catalog: Option[String], connection: Connection): Try[Seq[TableInventoryInfo]] = {
    // A table listing without a catalog falls back to the connection's current database.
    val currentCatalog = catalog.getOrElse(connection.getCatalog)
    val actualFilter = actualTableFilter(account, currentCatalog)
    logger.info(
      "snowflake_list_all_tables_filter connection='{}' current_account='{}' current_catalog='{}' actual_filter='{}'",
      config.connectionCode,
      account,
      currentCatalog,
      actualFilter
    )
    // Rendered with a "where" prefix because the query has no where clause of its own.
    val criteria = JdbcFilters.criteria(actualFilter, tableCriteriaConfig, Some("where"))
    val query =
      s"""
         |select table_catalog,
         |       table_schema,
         |       table_name
         |  from information_schema.tables
         | ${criteria.sql}""".stripMargin
    logger.debug("snowflake_list_all_tables_query connection='{}' query='{}'", config.connectionCode, query)
    Using(connection.prepareStatement(query)) { statement =>
      JdbcFilters.setCriteriaValues(statement, criteria)
      // Parsed rows are checked again in memory against the same filter before being returned.
      statement
        .executeQueryAndParse(rs =>
          TableInventoryInfo(
            TableRef(
              account,
              rs.getStringOption(1),
              rs.getString(2),
              rs.getString(3),
            )
          )
        )
        .filter(tableInventoryFilter(actualFilter))
    }
  }

  /**
   * One information_schema.tables row. Catalog and account come from current_database() and
   * current_account() evaluated by the query, not from the caller.
   */
  private case class TableInfoRow(tableType: Option[String], comment: Option[String], catalog: Option[String], account: Option[String])

  // Used to cache the result of `hydrateTableInfo`
  private val tableInfoByAccountCatalog: ConcurrentHashMap[(Option[String], Option[String]), Map[String, TableInfoRow]] = new ConcurrentHashMap()

  // Locks used to synchronize calls to `hydrateTableInfo`
  private val tableInfoHydrationLocks: ConcurrentHashMap[(Option[String], Option[String]), AnyRef] = new ConcurrentHashMap()

  /**
   * Serves table info from a map built once per (account, tableRef.catalog) by hydrateTableInfo.
   * The cache key keeps the catalog Option as given, while hydration uses the catalog resolved
   * from the connection. The map is first read without a lock; only on a miss does the thread take
   * the key's lock, re-read, and hydrate.
   */
  override def tableInfo(tableRef: TableRef, connection: Connection): Try[TableInfo] = Try {
    val catalog = tableRef.catalog.getOrElse(connection.getCatalog)
    val key = (tableRef.account, tableRef.catalog)
    var infoByTable = tableInfoByAccountCatalog.get(key)
    if (infoByTable == null) {
      // computeIfAbsent makes every thread get the same lock object for a key, so they all
      // synchronize on one monitor.
      val lock = tableInfoHydrationLocks.computeIfAbsent(key, _ => new AnyRef)
      lock.synchronized {
        // Re-checked inside the lock because another thread may have filled the entry while this
        // one waited.
        infoByTable = tableInfoByAccountCatalog.get(key)
        if (infoByTable == null) {
          infoByTable = hydrateTableInfo(tableRef.account, catalog, connection)
          tableInfoByAccountCatalog.put(key, infoByTable)
        }
      }
    }

    // Looked up by "schema.table", matching the keys built in hydrateTableInfo. A table absent
    // from the bulk result, including after a failed hydration, yields TableInfo.empty.
    infoByTable.get(s"${tableRef.schema}.${tableRef.table}") match {
      case Some(TableInfoRow(tableType, comment, rowCatalog, account)) =>
        // The account property becomes an empty string when the row has none. The view-definition
        // lookup treats a null table type as "TABLE" and prefers the row's catalog over the
        // resolved one.
        TableInfo(
          tableType,
          comment,
          sourceProperties = PropertyValues(
            SnowflakeTechnicalMetadata.account.id -> SourceStringPropertyValue(account.getOrElse(""))
          ) ++ viewLineage.getViewDefinitionProperties(tableType.getOrElse("TABLE"), tableRef.schema, tableRef.table, rowCatalog.getOrElse(catalog), tableRef.account, connection),
          catalog = rowCatalog
        )
      case None => TableInfo.empty
    }
  }

  /**
   * Runs one information_schema.tables query for the catalog and returns a map from "schema.table"
   * to its row. Any failure is logged, with the Snowflake error code when available, and gives an
   * empty map. If two rows share a key, toMap keeps the last one.
   */
  private def hydrateTableInfo(account: Option[String], catalog: String, connection: Connection) = {
    logger.info("snowflake_table_info_hydrate_start account='{}' catalog='{}'", account, catalog)
    val start = Instant.now()
    val criteria = JdbcFilters.criteria(actualTableFilter(account, catalog), tableCriteriaConfig, Some("where"))
    val query =
      s"""
         |select table_schema,
         |       table_name,
         |       table_type,
         |       comment as table_comment,
         |       current_database() as catalog,
         |       current_account() as account
         |  from information_schema.tables
         | ${criteria.sql}""".stripMargin
    logger.debug("snowflake_table_info_hydrate_query connection='{}' query='{}'", config.connectionCode, query)
    Using(connection.prepareStatement(query)) { statement =>
      JdbcFilters.setCriteriaValues(statement, criteria)
      // Columns are read by upper-case labels because Snowflake upper-cases unquoted identifiers
      // and aliases such as table_comment.
      statement.executeQueryAndParse(rs =>
        s"${rs.getString("TABLE_SCHEMA")}.${rs.getString("TABLE_NAME")}" -> TableInfoRow(
          rs.getStringOption("TABLE_TYPE"),
          rs.getStringOption("TABLE_COMMENT"),
          rs.getStringOption("CATALOG"),
          rs.getStringOption("ACCOUNT")
        )
      )
    }.tap {
      case Success(rows) => logger.debug(
        "snowflake_table_info_hydrate_success account='{}' catalog='{}' duration='{}' row_count={}",
        account,
        catalog,
        Duration.between(start, Instant.now()),
        rows.size
      )
      case Failure(e: SnowflakeSQLException) => logger.error(
        "snowflake_table_info_hydrate_failure code_error='{}' account='{}' catalog='{}'",
        e.getErrorCode,
        account,
        catalog,
        e
      )
      case Failure(e) => logger.error(
        "snowflake_table_info_hydrate_failure account='{}' catalog='{}'",
        account,
        catalog,
        e
      )
    }.getOrElse(Vector.empty).toMap
  }

  // Used to cache the result of `hydrateListField`
  private val listFieldByAccountCatalog: ConcurrentHashMap[(Option[String], Option[String]), Map[String, Seq[SourceField]]] = new ConcurrentHashMap()

  // Locks used to synchronize calls to `hydrateListField`
  private val listFieldHydrationLocks: ConcurrentHashMap[(Option[String], Option[String]), AnyRef] = new ConcurrentHashMap()

  /**
   * Taken once when the crawler is built. hydrateHistoryLineage uses it as the fixed upper bound
   * of its time window, so every catalog's history query covers the same window however late it
   * runs.
   */
  private val currentTimestampSec: Long = System.currentTimeMillis() / 1000
  /**
   * Columns come from the per-(account, catalog) map filled by hydrateListField, using the same
   * double-checked locking as tableInfo. A table missing from the map gets an empty field list,
   * not a failure. When data classification is enabled, the fields are then enriched with tags,
   * and a failure there is logged and returned as Failure.
   */
  override def listField(tableRef: TableRef, connection: Connection): Try[Seq[SourceField]] =
    Try {
      val catalog = tableRef.catalog.getOrElse(connection.getCatalog)
      val key = (tableRef.account, tableRef.catalog)
      var fieldsByTable = listFieldByAccountCatalog.get(key)
      if(fieldsByTable == null) {
        val lock = listFieldHydrationLocks.computeIfAbsent(key, _ => new AnyRef)
        lock.synchronized {
          fieldsByTable = listFieldByAccountCatalog.get(key)
          if (fieldsByTable == null) {
            fieldsByTable = hydrateListField(tableRef.account, catalog, connection)
            listFieldByAccountCatalog.put(key, fieldsByTable)
          }
        }
      }
      // Same "schema.table" key format as built in hydrateListField.
      fieldsByTable.getOrElse(s"${tableRef.schema}.${tableRef.table}", Seq.empty)
    }
      .onFailure {
        case e: Exception =>
          logger.error("{}_list_field_failure table_ref='{}'", rdbmsName, tableRef, e)
      }.flatMap {
      sourceFields =>
        if(config.dataClassificationEnabled) {
          withDataClassification(tableRef, connection, sourceFields)
        } else Success(sourceFields)
    }.onFailure {
      case e: Exception =>
        logger.error(s"Error while extracting fields of $rdbmsName table $tableRef", e)
    }

  /**
   * One information_schema.columns query for the whole catalog, ordered by schema, table and
   * ordinal_position, then grouped into "schema.table" -> fields. groupBy keeps the element order
   * within each group, so each table's fields stay in ordinal order.
   */
  private def hydrateListField(account: Option[String], catalogName: String, connection: Connection) = {
      logger.info("snowflake_list_field_hydrate_start account='{}' catalog='{}'", account, catalogName)
      val start = Instant.now()
      val criteria = JdbcFilters.criteria(actualTableFilter(account, catalogName), tableCriteriaConfig, Some("where"))
      val query =
        s"""
           |select table_schema,
           |       table_name,
           |       column_name,
           |       ordinal_position,
           |       data_type,
           |       character_maximum_length,
           |       numeric_precision,
           |       numeric_scale,
           |       is_nullable,
           |       comment
           |  from information_schema.columns
           | ${criteria.sql}
           |order by table_schema, table_name, ordinal_position""".stripMargin
      logger.debug("snowflake_list_field_hydrate_query connection='{}' query='{}'", config.connectionCode, query)
      Using(connection.prepareStatement(query)) { statement =>
        JdbcFilters.setCriteriaValues(statement, criteria)
        statement.executeQueryAndParse { rs =>
          val tableSchema = rs.getString("TABLE_SCHEMA")
          val tableName = rs.getString("TABLE_NAME")
          val ordinalPosition = rs.getInt("ORDINAL_POSITION")
          // The raw column name goes through SnowflakeFieldHandler together with the table's
          // display name and the ordinal position; the result becomes the field name.
          val columnName = SnowflakeFieldHandler.resolveColumnName(TableRef(account, Some(catalogName), tableSchema, tableName).display, rs.getString("COLUMN_NAME"), ordinalPosition)
          val name = SourceItemName(columnName)
          val dataType = typeMapper.dataType(rs.getString("DATA_TYPE"))
          // Receives the whole row, so the length, precision and scale columns selected above are
          // available to it.
          val nativeType = typeMapper.nativeType(rs)
          val isNullable = rs.getString("IS_NULLABLE")

          // Each row becomes a pair keyed by "schema.table". The field is nullable only when
          // IS_NULLABLE is exactly "YES", and the comparison is written so a null does not throw.
          // The following flag is true when DATA_TYPE is ARRAY. Catalog and schema are stored as
          // properties.
          s"$tableSchema.$tableName" -> SourceField.useNameAsKey(
            name,
            dataType,
            nativeType,
            ordinalPosition,
            "YES" == isNullable,
            rs.getString("DATA_TYPE") == "ARRAY",
            rs.getStringOption("COMMENT").map(SourceDescription.apply),
            PropertyValues(
              StandardTechnicalMetadata.catalog.id -> SourceStringPropertyValue(catalogName),
              StandardTechnicalMetadata.schema.id -> SourceStringPropertyValue(tableSchema)
            )
          )
        }
      }.tap {
        case Success(rows) => logger.debug(
          "snowflake_list_field_hydrate_success account='{}' catalog='{}' duration='{}' row_count={}",
          account,
          catalogName,
          Duration.between(start, Instant.now()),
          rows.size
        )
        case Failure(e: SnowflakeSQLException) => logger.error(
          "snowflake_list_field_hydrate_failure code_error='{}' account='{}' catalog='{}'",
          e.getErrorCode,
          account,
          catalogName,
          e
        )
        case Failure(e) => logger.error(
          "snowflake_list_field_hydrate_failure account='{}' catalog='{}'",
          account,
          catalogName,
          e
        )
      }.getOrElse(Vector.empty).groupBy(_._1).map {
        // Drops the repeated key from each pair, leaving just the fields per table.
        case (key, value) => key -> value.map(_._2)
      }
    }

  /**
   * Adds classification tags to fields, matching sourceField.name.value exactly against the tag's
   * column name. Tags per (account, catalog) are cached and locked the same way as the other maps.
   * Fields without a matching entry, and every field after a failed tag load, are returned
   * unchanged.
   */
  private def withDataClassification(tableRef: TableRef, connection: Connection, sourceFields: Seq[SourceField]) = {
    Try {
      val catalog = tableRef.catalog.getOrElse(connection.getCatalog)
      val key = (tableRef.account, tableRef.catalog)
      var tagsByTable = tagsByAccountCatalog.get(key)
      if(tagsByTable == null) {
        val lock = tagsHydrationLocks.computeIfAbsent(key, _ => new AnyRef)
        lock.synchronized {
          tagsByTable = tagsByAccountCatalog.get(key)
          if(tagsByTable == null) {
            tagsByTable = hydrateTags(tableRef.account, catalog, connection)
            tagsByAccountCatalog.put(key, tagsByTable)
          }
        }
      }
      val classificationTags = tagsByTable.getOrElse(s"${tableRef.schema}.${tableRef.table}", Map.empty)
      sourceFields.map {
        sourceField =>
          classificationTags.get(sourceField.name.value) match {
            // The tag properties are added to the field's property values, such as the catalog and
            // schema set in hydrateListField.
            case Some(tagValues) => sourceField.copy(sourceProperties = sourceField.sourceProperties ++ PropertyValues.from(tagValues.tags.toMap))
            case None => sourceField
          }
      }
    }
  }

  /**
   * Per (account, catalog): "schema.table" -> column name -> that column's merged tags.
   */
  private val tagsByAccountCatalog: ConcurrentHashMap[(Option[String], Option[String]), Map[String, Map[String, SnowflakeTags]]] = new ConcurrentHashMap()

  /**
   * Per-key lock objects guarding hydration of tagsByAccountCatalog.
   */
  private val tagsHydrationLocks: ConcurrentHashMap[(Option[String], Option[String]), AnyRef] = new ConcurrentHashMap()

  /**
   * Reads the PRIVACY_CATEGORY and SEMANTIC_CATEGORY tags of the SNOWFLAKE.CORE schema on columns
   * of one database from ACCOUNT_USAGE.TAG_REFERENCES. The database is bound as parameter 1, and
   * the filter criteria follow with an "and" prefix.
   */
  private def hydrateTags(account: Option[String], catalogName: String, connection: Connection) = {
      logger.info("snowflake_tags_hydrate_start account='{}' catalog='{}'", account, catalogName)
      val start = Instant.now()
      val criteria = JdbcFilters.criteria(actualTableFilter(account, catalogName), tagCriteriaConfig, Some("and"))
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
           |order by OBJECT_SCHEMA, OBJECT_NAME""".stripMargin
      logger.debug("snowflake_tags_hydrate_query connection='{}' query='{}'", config.connectionCode, query)
      Using(connection.prepareStatement(query)) { statement =>
        statement.setString(1, catalogName)
        // Criteria values start at index 2 because parameter 1 is the OBJECT_DATABASE placeholder
        // in the fixed part of the query.
        JdbcFilters.setCriteriaValues(statement, criteria, 2)
        // Each row maps to an Option, and a row gives nothing when its tag name has no property in
        // SnowflakeTags or its value is null or empty.
        statement.executeQueryAndFlatParse { rs =>
          val tableKey = s"${rs.getString("OBJECT_SCHEMA")}.${rs.getString("OBJECT_NAME")}"
          SnowflakeTags.propertyByTagName(rs.getString("TAG_NAME")).flatMap {
            tag =>
              rs.getStringOption("TAG_VALUE").filter(_.nonEmpty).map {
                value =>
                  tableKey -> SnowflakeTags(rs.getString("COLUMN_NAME"), Vector(tag -> SourcePropertyValue(value)))
              }
          }
        }
      }.tap {
        case Success(rows) => logger.debug(
          "snowflake_tags_hydrate_success account='{}' catalog='{}' duration='{}' row_count={}",
          account,
          catalogName,
          Duration.between(start, Instant.now()),
          rows.size
        )
        // The object-missing-or-unauthorized code gets a dedicated message naming the grant needed
        // on the SNOWFLAKE database instead of a stack trace.
        case Failure(e: SnowflakeSQLException) if e.getErrorCode == Snowflake2003ObjectDoesntExistOrNotAuthorized => logger.error(
          """Data classification is only available for the enterprise edition.
                       |The scanner cannot access to the view 'snowflake.account_usage.tag_references'.
                       |Please add permissions to the scanner's role :
                       |    grant imported privileges on database snowflake to role scanner;
                       |""".stripMargin)
        case Failure(e: SnowflakeSQLException) => logger.error(
          "snowflake_tags_hydrate_failure code_error='{}' account='{}' catalog='{}'",
          e.getErrorCode,
          account,
          catalogName,
          e
        )
        case Failure(e) => logger.error(
          "snowflake_tags_hydrate_failure account='{}' catalog='{}'",
          account,
          catalogName,
          e
        )
      }.getOrElse(Vector.empty).groupBy(_._1).map {
        // Within one table, rows for the same column are merged by concatenating their tag pairs.
        // For example, two rows for column EMAIL, one PRIVACY_CATEGORY and one SEMANTIC_CATEGORY,
        // become a single SnowflakeTags("EMAIL", both pairs).
        case (key, value) => key -> value.map(_._2).groupMapReduce(_.targetName)(identity) {
          case (SnowflakeTags(targetName, t1), SnowflakeTags(_, t2)) =>
            SnowflakeTags(targetName, t1 ++ t2)
        }
      }
    }

  /**
   * SHOW PRIMARY KEYS takes the table through identifier(?), so the qualified name is bound as a
   * parameter rather than spliced into SQL. Columns are sorted by key_sequence, so rows (2, "B")
   * and (1, "A") give Seq("A", "B"). Failures are logged and passed on unchanged.
   */
  override def primaryKey(tableRef: TableRef, connection: Connection): Try[Seq[String]] =
    Try {
      ResourceUser(connection.prepareStatement("show primary keys in table identifier(?)")).use { statement =>
        statement.setString(1, tableRef.queryName)
        statement
          .executeQueryAndParse { rs =>
            rs.getInt("key_sequence") -> rs.getString("column_name")
          }
      }.sortBy(_._1).map(_._2)
    }
    .mapFailure {
      case e: Exception =>
        logger.error(s"Error while infering $rdbmsName table ${tableRef.display} Primary Key", e)
        e
    }

  /**
   * SHOW IMPORTED KEYS returns one row per column of each foreign key on this table. Each row
   * gives the referenced table, taking its account from tableRef, plus the column pair,
   * key_sequence and constraint name. Rows keep result order and are not sorted by key_sequence.
   */
  override def foreignKeyColumns(tableRef: TableRef, connection: Connection): Try[Seq[ForeignKeyColumn]] =
    Try {
      ResourceUser(connection.prepareStatement("show imported keys in table identifier(?)")).use { statement =>
        statement.setString(1, tableRef.queryName)
        statement
          .executeQuery()
          .parse( rs =>
            ForeignKeyColumn(
              TableRef(
                tableRef.account,
                rs.getStringOption("pk_database_name"),
                rs.getString("pk_schema_name"),
                rs.getString("pk_table_name"),
              ),
              rs.getString("fk_column_name"),
              rs.getString("pk_column_name"),
              rs.getInt("key_sequence"),
              rs.getStringOption("fk_name"),
            )
          )
      }
    }.mapFailure {
      case e: Exception =>
        logger.error(s"Error when inferring $rdbmsName table $tableRef foreign keys.", e)
        e
    }

  /**
   * Pipe lineage comes first, then history lineage; each contributes nothing when disabled by
   * config or when it fails.
   */
  override def lineage(tableRef: TableRef, connection: Connection): Seq[LineageInfo] =
    pipeLineage(tableRef, connection) ++ historyLineage(tableRef, connection)

  /**
   * When enabled, gets copy history grouped by pipe and builds one LineageInfo per pipe. A table
   * without a catalog is made absolute with the connection's current database, so the lineage
   * target is fully qualified. Any failure is logged, with a specific hint for the
   * not-found-or-unauthorized code, and yields no pipe lineage.
   */
  def pipeLineage(tableRef: TableRef, connection: Connection): Seq[LineageInfo] = {
    if(config.pipeLineageEnabled) {
      logger.info("snowflake_pipe_lineage_start table_ref='{}'", tableRef)
      val start = Instant.now()
      val (catalog, absoluteTableRef) = tableRef.catalog match {
        case Some(catalog) => (catalog, tableRef)
        case None => (connection.getCatalog, tableRef.copy(catalog = Some(connection.getCatalog)))
      }

      copyHistoryLineage
        .getCopyHistoryByPipe(tableRef, connection)
        .map {
          _.map {
            case (pipe, ingestedFiles) =>
              buildCopyHistoryToLineage(absoluteTableRef, connection, pipe, ingestedFiles)
          }
        }.tap {
          case Success(_) => logger.debug(
            "snowflake_copy_history_success table_ref='{}' duration='{}'",
            tableRef,
            Duration.between(start, Instant.now())
          )
          case Failure(e: SnowflakeSQLException) if e.getErrorCode == Snowflake2003ObjectDoesntExistOrNotAuthorized => logger.error(
            s"""snowflake_copy_history_not_found_or_not_authorized table_ref='{}' {}
              |    Please check the scanner's role has access to 'snowflake.information_schema.copy_history' function.""".stripMargin,
            tableRef,
            e.getMessage
          )
          case Failure(e: SnowflakeSQLException) => logger.error(
            "snowflake_copy_history_failure code_error='{}' table_ref='{}'",
            e.getErrorCode,
            tableRef,
            e
          )
          case Failure(e) => logger.error(
            "snowflake_copy_history_failure table_ref='{}'",
            tableRef,
            e
          )
        }.getOrElse(Vector.empty)
    } else {
      logger.debug("snowflake_skip_pipeline_lineage_disabled_by_configuration table_ref='{}'", tableRef)
      Vector.empty
    }
  }

  /**
   * Builds one pipe's lineage entry. The path includes the pipe's account only when the table has
   * an account; for example, account A, catalog DB, schema S, pipe P gives [pipe, A, DB, S, P],
   * and without an account [pipe, DB, S, P].
   */
  private def buildCopyHistoryToLineage(
                                         tableRef: TableRef,
                                         connection: Connection,
                                         pipe: PipeReference,
                                         ingestedFiles: Seq[IngestedFile],
                                       ): LineageInfo = {
    val pipeName = pipe.name
    val path = if (tableRef.account.isDefined) {
      Vector("pipe", pipe.account.get, pipe.catalog, pipe.schema, pipeName)
    } else {
      Vector("pipe", pipe.catalog, pipe.schema, pipeName)
    }

    // The account's pipe descriptions are loaded once and reused. A pipe absent from them gets no
    // comment and no technical metadata, and its status is then never queried.
    val pipeDescription: Option[PipeDescription] = pipeDescriptionCache.computeIfAbsent(tableRef.account, _ => getPipeDescriptions(tableRef, connection)).get(pipe)
    // Auto-ingest flag and definition are always set when a description exists. Notification
    // channel and last forwarded file path are added only when present.
    val technicalMetadata: PropertyValues = pipeDescription.map {
      desc =>
        PropertyValues.from(Map(
          SnowflakeTechnicalMetadata.isAutoIngestEnabled -> SourceStringPropertyValue(desc.isAutoIngestEnabled),
          SnowflakeTechnicalMetadata.definition -> SourceLongTextPropertyValue(desc.definition),
        )) ++ PropertyValues.from(
          Vector(
            desc.notificationChannelName.map(SnowflakeTechnicalMetadata.notificationChannelName -> SourceStringPropertyValue(_)),
            getLastForwardedFilePath(connection, pipe).map(SnowflakeTechnicalMetadata.lastForwardedFilePath -> SourceStringPropertyValue(_))
          ).flatten.toMap
        )
    }.getOrElse(PropertyValues.empty)

    // Sources are the ingested files, each as its path segments, and the single target is the
    // table.
    LineageInfo(
      pipeName,
      pipeDescription.flatMap(_.comment),
      path,
      ingestedFiles.map {
        ingestedFile =>
          LineageLink(ingestedFile.filePathSegments)
      },
      Vector(LineageLink(tableRef)),
      technicalMetadata
    )
  }

  /**
   * Failures of Exception type are logged as warnings and turned into an empty map. Through
   * computeIfAbsent in buildCopyHistoryToLineage, that empty map stays cached for the account.
   */
  private def getPipeDescriptions(tableRef: TableRef, connection: Connection): Map[PipeReference, PipeDescription] =
    pipeDescriptionLineage
      .getDescriptions(tableRef.account, connection)
      .recover {
        case e: SnowflakeSQLException if e.getErrorCode == Snowflake2003ObjectDoesntExistOrNotAuthorized =>
          logger.warn(
            s"""snowflake_get_pipe_descriptions_not_found_or_not_authorized account='{}' {}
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
      }
      .get

  /**
   * Runs SYSTEM$PIPE_STATUS for the pipe, whose JSON result is parsed and its
   * lastForwardedFilePath read as varchar. A null or empty value gives None. The literal is not
   * interpolated, so the dollar sign reaches Snowflake as written. Failures are logged and also
   * give None.
   */
  private def getLastForwardedFilePath(connection: Connection, pipeReference: PipeReference): Option[String] = {
    logger.debug("snowflake_pipe_last_forwarded_file_start pipe_reference='{}'", pipeReference.qualifiedName)
    val start = Instant.now()
    Using(connection.prepareStatement("SELECT cast(get_path(parse_json(SYSTEM$PIPE_STATUS(?)), 'lastForwardedFilePath') as varchar)")) { stmt =>
      stmt.setString(1, pipeReference.qualifiedName)
      stmt.executeQuery().flatParseOne(_.getStringOption(1)).filter(_.nonEmpty)
    }.tap {
      case Success(_) => logger.debug(
        "snowflake_pipe_last_forwarded_file_success pipe='{}' duration='{}'",
        pipeReference.qualifiedName,
        Duration.between(start, Instant.now())
      )
      case Failure(e: SnowflakeSQLException) if e.getErrorCode == Snowflake2003ObjectDoesntExistOrNotAuthorized => logger.error(
        s"""snowflake_pipe_last_forwarded_file_not_found_or_not_authorized pipe='{}' {}
              |    please add monitor privilege to role 'GRANT MONITOR ON PIPE {} TO ROLE SCANNER'.""".stripMargin,
        pipeReference.qualifiedName,
        e.getMessage,
        pipeReference.qualifiedName
      )
      case Failure(e: SnowflakeSQLException) => logger.error(
        "snowflake_pipe_last_forwarded_file_failure code_error='{}' pipe='{}'",
        e.getErrorCode,
        pipeReference.qualifiedName,
        e
      )
      case Failure(e) => logger.warn(
        "An unknown error occurred while retrieving pipe {} status.",
        pipeReference.qualifiedName,
        e
      )
    }.getOrElse(None)
  }

  /**
   * Per (account, catalog): output table as "catalog.schema.table" -> its history-lineage entries.
   */
  private val historyByAccountCatalog: ConcurrentHashMap[(Option[String], Option[String]), Map[String, Seq[LineageInfo]]] = new ConcurrentHashMap()

  /**
   * Per-key lock objects guarding hydration of historyByAccountCatalog.
   */
  private val hydrationLocks: ConcurrentHashMap[(Option[String], Option[String]), AnyRef] = new ConcurrentHashMap()


  /**
   * When enabled, serves query-history lineage from a map filled once per (account,
   * tableRef.catalog) by hydrateHistoryLineage. The lookup key includes the catalog, matching the
   * output keys built there. Each entry is returned only the first time its (account, last path
   * segment) pair is seen in this crawler, so asking twice for the same table returns nothing the
   * second time.
   */
  def historyLineage(tableRef: TableRef, connection: Connection): Seq[LineageInfo] = {
    if(config.historyLineageEnabled) {
      val catalog = tableRef.catalog.getOrElse(connection.getCatalog)
      val key = (tableRef.account, tableRef.catalog)
      var historyByTable = historyByAccountCatalog.get(key)
      if(historyByTable == null) {
        val lock = hydrationLocks.computeIfAbsent(key, _ => new AnyRef)
        lock.synchronized {
          historyByTable = historyByAccountCatalog.get(key)
          if (historyByTable == null) {
            historyByTable = hydrateHistoryLineage(tableRef.account, catalog, connection)
            historyByAccountCatalog.put(key, historyByTable)
          }
        }
      }
      val tableKey = s"$catalog.${tableRef.schema}.${tableRef.table}"
      historyByTable.getOrElse(tableKey, Seq.empty).flatMap {
        info =>
          // Set.add returns false when the pair is already present, which drops the entry; the
          // check and insert are one atomic step on the concurrent set.
          if(!historyQueryCache.add((tableRef.account, info.path.last))) None
          else Some(info)
      }

    } else {
      logger.debug("snowflake_skip_history_lineage_disabled_by_configuration tableRef={}", tableRef)
      Vector.empty
    }
  }

  /**
   * Joins access_history with query_history for INSERT, MERGE, UPDATE and CREATE_TABLE_AS_SELECT
   * queries on this database in the last historyLineagePeriod days before currentTimestampSec. It
   * flattens accessed and modified objects and aggregates distinct input and output names per
   * query text and type. Each result row is then expanded into one entry per output table and
   * grouped by "catalog.schema.table".
   */
  private def hydrateHistoryLineage(account: Option[String], catalog: String, connection: Connection) = {
      logger.info("snowflake_history_lineage_start account='{}' catalog='{}'", account, catalog)
      val start = Instant.now()
      Using(connection.prepareStatement(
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
             |          ${config.historyLineageWarehouse.map(_ => "and qh.warehouse_name = ?").getOrElse("")}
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
             |from row_data""".stripMargin)) { statement =>
        // Parameters 1 and 2 are the day counts for the two negated dateadd lower bounds; with a
        // period of 7, both histories cover the seven days before currentTimestampSec.
        statement.setInt(1, config.historyLineagePeriod)
        statement.setInt(2, config.historyLineagePeriod)
        // Parameter 3 restricts query_history to the crawled database.
        statement.setString(3, catalog)
        // The Option yields zero or one value, so parameter 4 is bound only when a warehouse is
        // configured, matching the condition added to the SQL.
        config.historyLineageWarehouse.toSeq.zipWithIndex.foreach {
          case (value, idx) => statement.setString(4 + idx, value)
        }
        statement.executeQueryAndParse { rs =>
          // Input and output names are read as the text of the aggregated arrays, which
          // lineageLinksFromJson and excludeSelf consume below.
          SqlResultLineage(
            inputTableNames =  rs.getString("INPUT_TABLE_NAMES"),
            outputTableNames = rs.getString("OUTPUT_TABLE_NAMES"),
            queryType = rs.getString("QUERY_TYPE"),
            queryText = rs.getString("QUERY_TEXT"),
          )
        }
      }.tap {
        case Success(rows) => logger.debug(
          "snowflake_history_lineage_success account='{}' catalog='{}' duration='{}' row_count={}",
          account,
          catalog,
          Duration.between(start, Instant.now()),
          rows.size
        )
        case Failure(e: SnowflakeSQLException) if e.getErrorCode == Snowflake2003ObjectDoesntExistOrNotAuthorized => logger.error(
          s"""snowflake_history_lineage_not_found_or_not_authorized account='{}' catalog='{}' {}
            |Snowflake History lineage failed, please check the scanner's role has access to following views :
            | - snowflake.account_usage.access_history
            | - snowflake.account_usage.query_history""".stripMargin,
          account,
          catalog,
          e.getMessage
        )
        case Failure(e: SnowflakeSQLException) => logger.error(
          "snowflake_history_lineage_failure code_error='{}' account='{}' catalog='{}'",
          e.getErrorCode,
          account,
          catalog,
          e
        )
        case Failure(e) => logger.error(
          "snowflake_history_lineage_failure account='{}' catalog='{}'",
          account,
          catalog,
          e
        )
      }.getOrElse(Vector.empty)
        .flatMap {
          line =>
            historyLineage.lineageLinksFromJson(line.outputTableNames).flatMap {
              outputTableRef =>
                // Output names without a database default to the crawled catalog, so the key
                // matches the one historyLineage builds.
                val outputCatalog = outputTableRef.catalog.getOrElse(catalog)
                val tableKey = s"$outputCatalog.${outputTableRef.schema}.${outputTableRef.table}"
                // excludeSelf receives the inputs and the output's own key before the lineage is
                // built.
                val filteredInput = historyLineage.excludeSelf(line.inputTableNames, tableKey)
                historyLineage.buildLineage(TableRef(account = account, catalog = Some(outputCatalog), schema = outputTableRef.schema, table = outputTableRef.table), filteredInput, line.outputTableNames, line.queryType, line.queryText) match {
                  case Success(lineageInfo) => Some(tableKey -> lineageInfo)
                  // An entry that fails to build is logged and skipped, while other output tables
                  // of the same row still contribute.
                  case Failure(e) =>
                    logger.error("Snowflake History lineage line interpretation failed", e)
                    None
                }
            }
        }.groupBy(_._1).map {
        // Drops the repeated key, leaving all entries for each output table.
        case (key, value) => key -> value.map(_._2)
      }
    }

}
