/*
 * Reads catalogs, tables, columns and keys from the DB2 catalog views in the QSYS2 schema and
 * turns each row into the connector's inventory and field types. Listing methods build SQL
 * criteria from the configured filter through the two column maps below, bind the values, then run
 * the same filter again in memory on the parsed results. Per-table methods bind schema then table
 * as parameters. Each query opens its own prepared statement inside Using, so the statement is
 * closed when the block ends and any SQL error becomes a Failure.
 */
package almero.connector.jdbc.db2

import org.slf4j.{Logger, LoggerFactory}
import almero.connector.jdbc._
import almero.connector.libs.scala.Extensions._
import almero.connector.property.StandardTechnicalMetadata
import almero.connector.source._
import almero.connector.source.datatype._

import java.sql.{Connection, ResultSet}
import scala.util.{Try, Using}

/**
 * Reuses the shared DB2 crawling logic with QsqDb2Flavor. The logger override makes log lines
 * carry this class's name.
 */
class QsqDb2Crawler(config: Db2ConnectorConfig) extends Db2Crawler(config, QsqDb2Flavor) {
  override protected val logger: Logger = LoggerFactory.getLogger(classOf[QsqDb2Crawler])

  /**
   * Points the catalog filter key at the CATALOG_NAME column, so generated criteria compare
   * against SYSCATALOGS values.
   */
  private val catalogCriteriaConfig = JdbcCriteriaConfig(
    Map(
      JdbcFilters.catalogKey -> "CATALOG_NAME"
    )
  )

  /**
   * Maps the schema and table filter keys to the SYSTABLES columns used by listAllTable.
   */
  private val tableCriteriaConfig = JdbcCriteriaConfig(
    Map(
      JdbcFilters.schemaKey -> "TABLE_SCHEMA",
      JdbcFilters.tableKey -> "TABLE_NAME"
    )
  )

  override def listDatabases(connection: Connection): Try[Seq[String]] = {
    // Only the catalog part of the configured filter matters here, because SYSCATALOGS has no
    // schema or table columns.
    val catalogFilter = config.filter.partial(JdbcFilters.catalogKey)

    logger.info(
      "{}_list_database_filter connection='{}' catalog_filter='{}' full_filter='{}'",
      rdbmsName,
      config.connectionCode,
      catalogFilter,
      config.filter
    )

    // Passing "and" lets the generated fragment be appended after the fixed WHERE conditions in
    // the query below.
    val criteria = JdbcFilters.criteria(catalogFilter, catalogCriteriaConfig, Some("and"))

    val query =
      s"""
         |  SELECT
         |    CATALOG_NAME
         |  FROM
         |    QSYS2.SYSCATALOGS
         |  WHERE
         |    CATALOG_STATUS = 'AVAILABLE'
         |    AND CATALOG_TYPE = 'LOCAL'
         |    ${criteria.sql}""".stripMargin

    logger.debug("{}_list_database_query connection='{}'\n{}", rdbmsName, config.connectionCode, query)

    // Criteria values must be bound before the query runs. Names are trimmed before the in-memory
    // catalog filter runs, so padded values still match.
    Using(connection.prepareStatement(query)) { stmt =>
      JdbcFilters.setCriteriaValues(stmt, criteria)

      stmt.executeQueryAndParse(rs => rs.getString(1).trim).filter(JdbcFilters.catalogFilter(catalogFilter))
    }
  }

  override def listAllTable(
      account: Option[String],
      catalog: Option[String],
      connection: Connection
  ): Try[Seq[TableInventoryInfo]] = {
    // When no catalog is given, the connection's current catalog is used. For example, with
    // catalog None and getCatalog returning "PROD", every TableRef below gets Some("PROD").
    val currentCatalog = catalog.getOrElse(connection.getCatalog)
    // Adds the resolved catalog to the configured filter, so both the SQL criteria and the
    // in-memory check apply to that catalog.
    val actualFilter = JdbcFilters.withCatalog(config.filter, currentCatalog)

    logger.info(
      "{}_list_all_tables_filter connection='{}' catalog='{}' actual_filter='{}' full_filter='{}'",
      rdbmsName,
      config.connectionCode,
      currentCatalog,
      actualFilter,
      config.filter
    )

    val criteria = JdbcFilters.criteria(actualFilter, tableCriteriaConfig, Some("and"))

    val query =
      s"""
         |  SELECT
         |    TABLE_SCHEMA,
         |    TABLE_NAME
         |  FROM
         |    QSYS2.SYSTABLES
         |  WHERE
         |    SYSTEM_TABLE = 'N'
         |    AND TABLE_TYPE in ('T', 'V', 'M', 'P')
         |   ${criteria.sql}""".stripMargin

    // Schema and table names are trimmed before building each TableRef. The account is left empty
    // because the query has no account column.
    Using(connection.prepareStatement(query)) { statement =>
      JdbcFilters.setCriteriaValues(statement, criteria)
      statement
        .executeQueryAndParse { rs =>
          TableInventoryInfo(
            TableRef(None, Some(currentCatalog), rs.getString(1).trim, rs.getString(2).trim)
          )
        }
        .filter(JdbcFilters.tableInventoryFilter(actualFilter))
    }
  }

  /**
   * LEFT JOIN keeps tables that have no view row, which leaves QUERY null for them. If no
   * SYSTABLES row matches, headOption yields None and TableInfo.empty is returned instead of a
   * failure.
   */
  override def tableInfo(
      tableRef: TableRef,
      connection: Connection
  ): Try[TableInfo] = {
    Using(
      connection.prepareStatement(
        """
            |  SELECT table.TABLE_OWNER AS TABLE_OWNER,
            |    CASE table.TABLE_TYPE
            |      WHEN 'A' THEN 'Alias'
            |      WHEN 'L' THEN 'Logical file'
            |      WHEN 'M' THEN 'Materialized query table'
            |      WHEN 'P' THEN 'Physical file'
            |      WHEN 'T' THEN 'Table'
            |      WHEN 'V' THEN 'View'
            |      ELSE 'Unknown type ' || table.TABLE_TYPE
            |    END AS TYPE,
            |    table.TABLE_TEXT AS TABLE_TEXT,
            |    table.LONG_COMMENT AS LONG_COMMENT,
            |    table.LAST_ALTERED_TIMESTAMP AS LAST_ALTERED_TIMESTAMP,
            |    table.SYSTEM_TABLE_NAME AS SYSTEM_TABLE_NAME,
            |    table.SYSTEM_TABLE_SCHEMA AS SYSTEM_TABLE_SCHEMA,
            |    view.VIEW_DEFINITION AS QUERY
            |  FROM
            |    QSYS2.SYSTABLES table
            |  LEFT JOIN
            |    QSYS2.SYSVIEWS view
            |    ON view.TABLE_NAME = table.TABLE_NAME
            |    AND view.TABLE_SCHEMA = table.TABLE_SCHEMA
            |  WHERE
            |    table.TABLE_SCHEMA = ?
            |    AND table.TABLE_NAME = ?
      """.stripMargin
      )
    ) { statement =>
      statement.setString(1, tableRef.schema)
      statement.setString(2, tableRef.table)

      statement.executeQueryAndParse { rs =>
        // Property values combine the alias names from getTableAliasName with the catalog, owner
        // and system table and schema names. Each of these is an Option, and flattening drops the
        // missing ones. The catalog falls back to the connection's catalog like in listAllTable.
        TableInfo(
          rs.getStringOption("TYPE"),
          buildDescription(rs, "TABLE_TEXT", "LONG_COMMENT"),
          rs.getInstantOption("LAST_ALTERED_TIMESTAMP"),
          PropertyValues.fromStringMap(
            getTableAliasName(tableRef, connection) ++
              Iterator(
                tableRef.catalog
                  .orElse(Option(connection.getCatalog))
                  .map(StandardTechnicalMetadata.catalog -> _),
                rs.getStringOption("TABLE_OWNER").map(StandardTechnicalMetadata.owner -> _),
                rs.getStringOption("SYSTEM_TABLE_NAME").map(Db2Metadata.systemTable -> _),
                rs.getStringOption("SYSTEM_TABLE_SCHEMA").map(Db2Metadata.systemSchema -> _)
              ).flatten.toMap
          ) ++ viewQuery(rs)
        )
      }.headOption
        .getOrElse(TableInfo.empty)
    }
  }

  /**
   * The first parameter is the base table's schema and the second is its table name. The query
   * returns the name of each matching row as NAME.
   */
  override protected val aliasesQuery: String =
    """
      | SELECT
      |   TABLE_NAME as NAME
      | FROM
      |   QSYS2.SYSTABLES
      | WHERE
      |   BASE_TABLE_SCHEMA = ?
      |   AND BASE_TABLE_NAME = ?
      |   AND (TYPE = 'A' OR TYPE IS NULL)
      |"""

  /**
   * Columns come back ordered by ORDINAL_POSITION. NATIVE_TYPE is built in SQL: DECIMAL with
   * precision 10 and scale 2 gives "DECIMAL(10, 2)", scale 0 gives "DECIMAL(10)", and VARCHAR with
   * LENGTH 50 gives "VARCHAR(50)". Any other type is just the trimmed type name.
   */
  override def listField(
      tableRef: TableRef,
      connection: Connection
  ): Try[Seq[SourceField]] = {
    (Using(
      connection.prepareStatement(
        """
            |  SELECT
            |    COLUMN_NAME,
            |    ORDINAL_POSITION,
            |    DATA_TYPE,
            |    LENGTH,
            |    CHARACTER_MAXIMUM_LENGTH,
            |    NUMERIC_PRECISION,
            |    NUMERIC_SCALE,
            |    CASE
            |      WHEN DATA_TYPE in ('DECIMAL', 'NUMERIC') and NUMERIC_SCALE = 0 THEN rtrim(DATA_TYPE) || '(' || NUMERIC_PRECISION || ')'
            |      WHEN DATA_TYPE in ('DECIMAL', 'NUMERIC')                       THEN rtrim(DATA_TYPE) || '(' || NUMERIC_PRECISION || ', ' || NUMERIC_SCALE || ')'
            |      WHEN DATA_TYPE in ('CHAR', 'VARCHAR', 'CLOB', 'GRAPHIC', 'VARGRAPHIC', 'DBCLOB', 'BINARY', 'VARBIN', 'BLOB') THEN rtrim(DATA_TYPE) || '(' || LENGTH || ')'
            |      ELSE rtrim(DATA_TYPE)
            |    END AS NATIVE_TYPE,
            |    IS_NULLABLE,
            |    COLUMN_TEXT,
            |    LONG_COMMENT
            |  FROM
            |    QSYS2.SYSCOLUMNS2
            |  WHERE
            |    TABLE_SCHEMA = ?
            |    AND TABLE_NAME = ?
            |  ORDER BY
            |    ORDINAL_POSITION
        """.stripMargin
      )
    ) { statement =>
      statement.setString(1, tableRef.schema)
      statement.setString(2, tableRef.table)

      statement.executeQuery().parse { rs =>
        // Column names are trimmed, so padding from the catalog does not end up in the field key.
        val sourceItemName = SourceItemName(rs.getString("COLUMN_NAME").trim)
        val sourceDataType = almeroDataType(rs)
        val nativeType = rs.getString("NATIVE_TYPE")
        val position = rs.getInt("ORDINAL_POSITION")
        // Only the exact value "Y" counts as nullable. Any other value, including null, gives
        // false.
        val nullable = rs.getString("IS_NULLABLE") == "Y"
        val description = SourceDescription.from(buildDescription(rs, "COLUMN_TEXT", "LONG_COMMENT"))

        SourceField.useNameAsKey(
          sourceItemName,
          sourceDataType,
          nativeType,
          position,
          nullable,
          description = description
        )
      }
    }).mapFailure {
      // Errors are logged with the table reference and then returned unchanged, so callers still
      // see the original failure.
      case e: Exception =>
        logger.error("{}_cannot_infer_db2_table_fields table_ref='{}'", rdbmsName, tableRef, e)
        e
    }
  }

  /**
   * Collects the trimmed, non-empty values of the given columns and joins them with a blank line.
   * For example, TABLE_TEXT "Orders " with a null LONG_COMMENT gives Some("Orders"). If both
   * values are empty or null, the result is None.
   */
  private def buildDescription(rs: ResultSet, columns: String*): Option[String] =
    Option(
      columns
        .flatMap(c => rs.getStringOption(c).map(_.trim).filter(_.nonEmpty))
        .mkString("\n\n")
    ).filter(_.nonEmpty)

  /**
   * Returns key column names ordered by their position in the primary key. A table without a
   * primary key constraint gives an empty sequence, not a failure. A failure is logged and passed
   * through.
   */
  override def primaryKey(
      tableRef: TableRef,
      connection: Connection
  ): Try[Seq[String]] =
    (Using(
      connection.prepareStatement(
        """
            |  SELECT
            |    pk.column_name
            |  FROM
            |    qsys2.syscst cst
            |  JOIN
            |    qsys2.syskeycst pk
            |    ON pk.constraint_schema = cst.constraint_schema
            |    AND pk.constraint_name = cst.constraint_name
            |  WHERE
            |    cst.table_schema = ?
            |    AND cst.table_name = ?
            |    AND cst.constraint_type = 'PRIMARY KEY'
            |  ORDER BY
            |    pk.ordinal_position
        """.stripMargin
      )
    ) { statement =>
      statement.setString(1, tableRef.schema)
      statement.setString(2, tableRef.table)

      statement.executeQuery().parse(_.getString(1).trim)
    }).onFailure(logger.error("db2_primary_key_failure table_ref='{}''", tableRef, _))

  /**
   * Joins each foreign key constraint to its own columns, to its referential row, and to the
   * columns of the referenced unique constraint. Matching pk.ordinal_position to
   * fk.ordinal_position pairs source and target columns by position. Sorting by the full
   * constraint name, then position, keeps each constraint's columns together and in order.
   */
  override def foreignKeyColumns(
      tableRef: TableRef,
      connection: Connection
  ): Try[Seq[ForeignKeyColumn]] =
    (Using(
      connection.prepareStatement(
        """
        |  SELECT
        |    fk.column_name AS fk_column,
        |    pk.table_schema AS pk_schema,
        |    pk.table_name AS pk_table,
        |    pk.column_name AS pk_column,
        |    fk.ordinal_position AS ordinal_position,
        |    cst.constraint_schema || '.' || cst.constraint_name AS constraint_full_name
        |  FROM
        |    qsys2.syscst cst
        |  JOIN
        |    qsys2.syskeycst fk
        |    ON fk.constraint_schema = cst.constraint_schema
        |    AND fk.constraint_name = cst.constraint_name
        |  JOIN
        |    qsys2.sysrefcst ref
        |    ON ref.constraint_schema = cst.constraint_schema
        |    AND ref.constraint_name = cst.constraint_name
        |  JOIN qsys2.syskeycst pk
        |    ON pk.constraint_schema = ref.unique_constraint_schema
        |    AND pk.constraint_name = ref.unique_constraint_name
        |  WHERE
        |    cst.table_schema = ?
        |    AND cst.table_name = ?
        |    AND cst.constraint_type = 'FOREIGN KEY'
        |    AND pk.ordinal_position = fk.ordinal_position
        |  ORDER BY
        |    constraint_full_name,
        |    fk.ordinal_position
        |""".stripMargin
      )
    ) { statement =>
      statement.setString(1, tableRef.schema)
      statement.setString(2, tableRef.table)
      statement.executeQuery().parse { rs =>
        // The referenced table is given the source table's catalog, or the connection's catalog if
        // none is set, since the query returns only schema and table. The constraint name is
        // "schema.name" from the SQL.
        ForeignKeyColumn(
          TableRef(
            account = None,
            catalog = tableRef.catalog.orElse(Option(connection.getCatalog)),
            schema = rs.getString("pk_schema").trim,
            table = rs.getString("pk_table").trim
          ),
          sourceField = rs.getString("fk_column").trim,
          targetField = rs.getString("pk_column").trim,
          idx = rs.getInt("ordinal_position"),
          name = rs.getStringOption("constraint_full_name").map(_.trim)
        )
      }
    }).mapFailure {
      case e: Exception =>
        logger.error("cannot_infer_db2_table_foreignkeys table_ref='{}'", tableRef, e)
        e
    }

  /**
   * Maps the trimmed DATA_TYPE text to a connector DataType. The match is exact and
   * case-sensitive, so only the listed spellings are recognized.
   */
  private def almeroDataType(rs: ResultSet): DataType = {
    val colType = rs.getString("DATA_TYPE").trim
    // LENGTH is read for every column but used only for FLOAT. A LENGTH of 4 or less gives
    // FloatType; for example, LENGTH 8 gives DoubleType.
    val length = rs.getInt("LENGTH")

    colType match {
      case "CHAR"     => StringType
      case "VARCHAR"  => StringType
      case "CLOB"     => StringType
      case "GRAPHIC"  => StringType
      case "VARG"     => StringType
      case "DBCLOB"   => StringType
      case "XML"      => StringType
      case "DECIMAL"  => BigDecimalType
      case "NUMERIC"  => BigDecimalType
      case "DECFLOAT" => DoubleType
      case "INTEGER"  => IntegerType
      case "BIGINT"   => LongType
      case "SMALLINT" => ShortType
      case "FLOAT" =>
        if (length <= 4) {
          FloatType
        } else {
          DoubleType
        }
      case "DATE"     => DateType
      case "TIME"     => TimeType
      case "TIMESTMP" => TimestampType
      case "BINARY"   => BinaryType
      case "VARBIN"   => BinaryType
      case "BLOB"     => BinaryType
      case "DATALINK" => BinaryType
      case "ROWID"    => BinaryType
      case "DISTINCT" => BinaryType
      // Any type name not listed above maps to UnknownType instead of throwing.
      case _          => UnknownType
    }
  }
}
