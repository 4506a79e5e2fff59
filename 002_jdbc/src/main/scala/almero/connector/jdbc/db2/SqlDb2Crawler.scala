/*
 * Reads DB2's catalog views to list tables, describe one table, list its columns and find its
 * lineage for the DB2 flavor of the JDBC connector. listAllTable filters SYSCAT.TABLES with fixed
 * rules plus the configured filter. The single-table methods bind schema and table name as query
 * parameters. listField turns each SYSCAT.COLUMNS row into both a connector data type and a
 * rebuilt native type declaration. lineage joins view lineage with stored procedures that depend
 * on the table, and each method works on a connection supplied by the caller.
 */
package almero.connector.jdbc.db2

import org.slf4j.{Logger, LoggerFactory}
import almero.connector.jdbc._
import almero.connector.libs.scala.Extensions._
import almero.connector.libs.scala.functions.ResourceUser
import almero.connector.source.{PropertyValues, SourceDescription, SourceField, SourceItemName, SourcePath}

import java.sql.{Connection, ResultSet}
import java.time.Instant
import scala.util.{Try, Using}

class SqlDb2Crawler(config: Db2ConnectorConfig) extends Db2Crawler(config, SqlDb2Flavor) {
  protected override val logger: Logger = LoggerFactory.getLogger(classOf[SqlDb2Crawler])

  /**
   * Maps the generic schema and table filter keys onto SYSCAT column names, so JdbcFilters renders
   * the configured criteria against TABSCHEMA and TABNAME.
   */
  private val tableCriteriaConfig =
    JdbcCriteriaConfig(Map(JdbcFilters.schemaKey -> "TABSCHEMA", JdbcFilters.tableKey -> "TABNAME"))
  /**
   * Finds the names of aliases whose base object is the given table, binding base schema first and
   * base name second; rows with a null TYPE are accepted as well as 'A'.
   */
  protected override val aliasesQuery: String =
    s"""
      |  SELECT
      |	   NAME
      |  FROM
      |	   SYSIBM.SYSTABLES
      |  WHERE
      |	   BASE_SCHEMA = ?
      |	   AND BASE_NAME = ?
      |	   AND (TYPE = 'A'
      |		   OR TYPE IS NULL)
      |""".stripMargin

  override def listAllTable(
      account: Option[String],
      catalog: Option[String],
      connection: Connection
  ): Try[Seq[TableInventoryInfo]] = {
    // The criteria SQL is spliced after the fixed WHERE conditions, so it is built with an "and"
    // joiner; its placeholder values are bound on the statement below.
    val criteria = JdbcFilters.criteria(config.filter, tableCriteriaConfig, Some("and"))
    val query =
      // Only table types S, T, U, V and W are listed, and system schemas are skipped: any schema
      // starting with SYS, plus NULLID and SQLJ.
      s"""
         |  SELECT
         |    TABSCHEMA,
         |    TABNAME
         |  FROM
         |    SYSCAT.TABLES
         |  WHERE
         |    TYPE IN ('S', 'T', 'U', 'V', 'W')
         |    AND NOT (TABSCHEMA like 'SYS%' or TABSCHEMA in ('NULLID', 'SQLJ'))
         |    ${criteria.sql}
         |""".stripMargin
    logger.debug("{}_list_all_tables_query connection='{}' query='{}'", rdbmsName, config.connectionCode, query)
    // Using closes the statement and turns any exception, including one raised while parsing rows,
    // into a failed Try.
    Using(connection.prepareStatement(query)) { statement =>
      JdbcFilters.setCriteriaValues(statement, criteria)
      // Rows that pass the SQL criteria are filtered again in memory by tableInventoryFilter with
      // the same configured filter.
      statement
        .executeQueryAndParse { rs =>
          // Schema and table names are trimmed of surrounding blanks; account and catalog stay
          // None, and the names are marked case-insensitive.
          TableInventoryInfo(
            TableRef(
              None,
              None,
              rs.getString(1).trim,
              rs.getString(2).trim
            ),
            Some(SourcePath.Collation.CaseInsensitive)
          )
        }
        .filter(detail => JdbcFilters.tableInventoryFilter(config.filter)(detail))
    }
  }

  /**
   * Gives None both when no catalog row matches (headOption) and when ALTER_TIME is null
   * (flatten).
   */
  override def tableAlterTimestamp(tableRef: TableRef, connection: Connection): Try[Option[Instant]] = Try {
    logger.debug("{}_find_table_alter_timestamp table_ref='{}'", rdbmsName, tableRef)
    ResourceUser(
      connection.prepareStatement(
        """
          |  SELECT
          |    ALTER_TIME
          |  FROM
          |    SYSCAT.TABLES
          |  WHERE
          |    TABSCHEMA = ?
          |    AND TABNAME = ?
      """.stripMargin
      )
    )
      .use { statement =>
        // Schema then table name, matching the order of the two placeholders.
        statement.setString(1, tableRef.schema)
        statement.setString(2, tableRef.table)
        statement
          .executeQueryAndParse { rs =>
            rs.getInstantOption("ALTER_TIME")
          }
          .headOption
          .flatten
      }
  }

  override def tableInfo(
      tableRef: TableRef,
      connection: Connection
  ): Try[TableInfo] = Try {
    // The type code is turned into a readable label in SQL, with unlisted codes reported as
    // 'unknown'. The LEFT JOIN to SYSCAT.VIEWS leaves QUERY null for anything that is not a view.
    ResourceUser(
      connection.prepareStatement(
        """
          |  SELECT
          |    table.ALTER_TIME,
          |    table.REMARKS,
          |    CASE table.TYPE
          |      WHEN 'A' THEN 'Alias'
          |      WHEN 'G' THEN 'Created temporary table'
          |      WHEN 'H' THEN 'Hierarchy table'
          |      WHEN 'L' THEN 'Detached table'
          |      WHEN 'N' THEN 'Nickname'
          |      WHEN 'S' THEN 'Materialized query table'
          |      WHEN 'T' THEN 'Table'
          |      WHEN 'U' THEN 'Typed table'
          |      WHEN 'V' THEN 'View'
          |      WHEN 'W' THEN 'Typed view'
          |      ELSE 'unknown'
          |    END AS TYPE,
          |    view.text AS QUERY
          |  FROM
          |    SYSCAT.TABLES table
          |  LEFT JOIN
          |    SYSCAT.VIEWS view
          |    ON view.viewname = table.TABNAME
          |    AND view.viewschema = table.TABSCHEMA
          |  WHERE
          |    table.TABSCHEMA = ?
          |    AND table.TABNAME = ?
      """.stripMargin
      )
    ).use { statement =>
      statement.setString(1, tableRef.schema)
      statement.setString(2, tableRef.table)
      // The properties merge the view text with alias names, and getTableAliasName runs its own
      // query on the same connection while this result set is still open. A table with no catalog
      // row yields TableInfo.empty instead of a failure.
      statement
        .executeQueryAndParse(rs =>
          TableInfo(
            rs.getStringOption("TYPE"),
            rs.getStringOption("REMARKS"),
            rs.getInstantOption("ALTER_TIME"),
            viewQuery(rs) ++ PropertyValues.fromStringMap(getTableAliasName(tableRef, connection))
          )
        )
        .headOption
        .getOrElse(TableInfo.empty)
    }
  }

  override def listField(
      tableRef: TableRef,
      connection: Connection
  ): Try[Seq[SourceField]] =
    // Any exception is logged with the table and returned unchanged through mapFailure, so the
    // caller still gets a failed Try.
    Try {
      ResourceUser(
        connection.prepareStatement(
          """
            |  SELECT
            |    COLNAME,
            |    COLNO,
            |    TYPENAME,
            |    LENGTH,
            |    SCALE,
            |    NULLS,
            |    CODEPAGE,
            |    TYPESTRINGUNITS,
            |    STRINGUNITSLENGTH,
            |    REMARKS
            |  FROM
            |    SYSCAT.COLUMNS
            |  WHERE
            |    TABSCHEMA = ?
            |    AND TABNAME = ?
            |  ORDER BY
            |    COLNO ASC
        """.stripMargin
        )
      ).use { statement =>
        statement.setString(1, tableRef.schema)
        statement.setString(2, tableRef.table)
        // ORDER BY COLNO keeps the fields in column order; COLNO counts from 0, positions from 1.
        statement.executeQuery().parse { rs =>
          val name = SourceItemName(rs.getString("COLNAME"))
          val dataType = almeroDataType(rs)
          val nativeTypeName = nativeType(rs)
          val position = rs.getInt("COLNO") + 1
          val nulls = rs.getString("NULLS")
          // Only the exact value "Y" makes a column nullable; any other value, or null, gives
          // false.
          val nullable = nulls == "Y"
          // Option guards against a null REMARKS column.
          val description = SourceDescription.from(Option(rs.getString("REMARKS")))
          SourceField
            .useNameAsKey(
              name,
              dataType,
              nativeTypeName,
              position,
              nullable,
              description = description
            )
        }
      }
    }.mapFailure { case e: Exception =>
      logger.error("{}_cannot_infer_table_fields {}", rdbmsName, tableRef.display, e)
      e
    }

  override def lineage(tableRef: TableRef, connection: Connection): Seq[LineageInfo] =
    // A failure in either the view or the procedure query is logged and yields an empty Seq, so
    // one failing part drops both parts.
    Try(
      viewLineage(tableRef, connection) ++
        storedProcedureLineage(connection, tableRef)
    )
      .onFailure { case e: Exception =>
        logger.error("{}_cannot_retrieve_lineage_for_table {} - {}", rdbmsName, tableRef.display, e.getMessage, e)
      }
      .getOrElse(Seq.empty)

  private def storedProcedureLineage(
      connection: Connection,
      tableRef: TableRef
  ): Seq[LineageInfo] =
    // Selects procedures (ROUTINETYPE 'P') recorded in SYSCAT.ROUTINEDEP as depending on the
    // table. The final .get rethrows any failure so that lineage can catch it.
    Using(
      connection.prepareStatement(
        """
            |  SELECT
            |    TEXT,
            |    DIALECT,
            |    ROUTINENAME
            |  FROM
            |    SYSCAT.ROUTINES
            |  WHERE
            |    ROUTINETYPE = 'P'
            |    AND SPECIFICNAME IN (
            |      SELECT SPECIFICNAME
            |      FROM SYSCAT.ROUTINEDEP
            |      WHERE BNAME = ? AND BSCHEMA = ?
            |    )
          """.stripMargin
      )
    ) { statement =>
      // Unlike the other queries, the table name is bound before the schema here, matching BNAME =
      // ? AND BSCHEMA = ?.
      statement.setString(1, tableRef.table)
      statement.setString(2, tableRef.schema)
      statement
        .executeQuery()
        .parse { rs =>
          val routineName = rs.getString("ROUTINENAME")
          val text = rs.getStringOption("TEXT")
          // A null dialect adds no tag, an empty or blank one counts as db2, and any unknown dialect
          // is kept as it is.
          val dialect = Option(rs.getString("DIALECT")).map(_.trim).map {
            case "PL/SQL"     => "oracle"
            case "DB2 SQL PL" => "db2"
            case ""           => "db2"
            case other        => other
          }
          // The procedure body becomes a long-text property and the dialect a single tag; either
          // entry is left out when its value is absent.
          val technicalMetadata = almero.connector.source.PropertyValues(
            text.map(t => JdbcCommonMetadata.sqlQueryMd.id -> almero.connector.source.SourceLongTextPropertyValue(t)).toSeq ++
              dialect.map(d => JdbcCommonMetadata.sqlQueryDialectMd.id -> almero.connector.source.SourceTagsPropertyValue(Vector(d))).toSeq*
          )
          // Each dependent procedure becomes one LineageInfo named after the routine. Its path is
          // built from "stored_proc", the table's schema and the routine name.
          LineageInfo(
            routineName,
            None,
            "stored_proc" +: tableRef.schema +: routineName +: Nil,
            Seq.empty,
            Seq.empty,
            technicalMetadata
          )
        }
    }.get

  /**
   * Guarded cases for code page 0 must stay before the unguarded VARCHAR and CHARACTER cases. For
   * example, CHARACTER with code page 0 gives BinaryType, while code page 1208 gives StringType.
   * Any unlisted type name maps to UnknownType.
   */
  private def almeroDataType(rs: ResultSet): almero.connector.source.datatype.DataType = {
    import almero.connector.source.{datatype => zd}

    val colType = rs.getString("TYPENAME")
    val codePage = rs.getInt("CODEPAGE")
    // a code page of 0 marks character columns declared FOR BIT DATA
    colType match {
      case "INTEGER"          => zd.IntegerType
      case "VARCHAR" if codePage == 0 => zd.BinaryType
      case "VARCHAR"                  => zd.StringType
      case "TIMESTAMP"        => zd.TimestampType
      case "CHARACTER" if codePage == 0 => zd.BinaryType
      case "CHARACTER"                  => zd.StringType
      case "DECIMAL"          => zd.BigDecimalType
      case "BIGINT"           => zd.LongType
      case "SMALLINT"         => zd.ShortType
      case "BOOLEAN"          => zd.BooleanType
      case "REAL"             => zd.FloatType
      case "DOUBLE"           => zd.DoubleType
      case "DECFLOAT"         => zd.BigDecimalType
      case "DATE"             => zd.DateType
      case "TIME"             => zd.TimeType
      case "BINARY"           => zd.BinaryType
      case "VARBINARY"        => zd.BinaryType
      case "BLOB"             => zd.BinaryType
      case "CLOB"             => zd.StringType
      case "GRAPHIC"          => zd.StringType
      case "VARGRAPHIC"       => zd.StringType
      case "DBCLOB"           => zd.StringType
      case "XML"              => zd.StringType
      case "DB2SECURITYLABEL" => zd.BinaryType
      case _                  => zd.UnknownType
    }
  }

  /**
   * Rebuilds a declaration-like type string from the catalog row. For example, DECIMAL with LENGTH
   * 10 and SCALE 2 gives "DECIMAL(10, 2)", and with SCALE 0 it gives "DECIMAL(10)". TIMESTAMP
   * takes its precision from SCALE, so SCALE 6 gives "TIMESTAMP(6)".
   */
  private def nativeType(rs: ResultSet): String = {
    val colType = rs.getString("TYPENAME")
    val length = rs.getInt("LENGTH")
    val scale = rs.getInt("SCALE")
    val codePage = rs.getInt("CODEPAGE")
    colType match {
      case "INTEGER"          => "INTEGER"
      case "VARCHAR" if codePage == 0 => s"VARCHAR($length) FOR BIT DATA"
      case "VARCHAR"                  => stringWithLength(colType, rs, length)
      case "TIMESTAMP"        => s"TIMESTAMP($scale)"
      case "CHARACTER" if codePage == 0 => s"CHARACTER($length) FOR BIT DATA"
      case "CHARACTER"                  => stringWithLength(colType, rs, length)
      case "DECIMAL" if scale != 0      => s"DECIMAL($length, $scale)"
      case "DECIMAL"               => s"DECIMAL($length)"
      case "BIGINT"                => "BIGINT"
      case "SMALLINT"              => "SMALLINT"
      case "BOOLEAN"               => "BOOLEAN"
      case "REAL"                  => "REAL"
      case "DOUBLE"                => "DOUBLE"
      // LENGTH 8 gives "DECFLOAT(16)" and LENGTH 16 gives "DECFLOAT(34)"; any other length drops
      // the precision.
      case "DECFLOAT" if length == 8  => "DECFLOAT(16)"
      case "DECFLOAT" if length == 16 => "DECFLOAT(34)"
      case "DECFLOAT"                 => "DECFLOAT"
      case "DATE"                     => "DATE"
      case "TIME"                     => "TIME"
      case "BINARY"                   => s"BINARY($length)"
      case "VARBINARY"                => s"VARBINARY($length)"
      case "BLOB"                     => s"BLOB($length)"
      case "CLOB"                     => stringWithLength(colType, rs, length)
      case "GRAPHIC"                  => stringWithLength(colType, rs, length)
      case "VARGRAPHIC"               => stringWithLength(colType, rs, length)
      case "DBCLOB"                   => stringWithLength(colType, rs, length)
      case "XML"                      => "XML"
      case "DB2SECURITYLABEL"         => "DB2SECURITYLABEL"
      // Unrecognised type names are passed through as they appear in TYPENAME.
      case anythingElse               => anythingElse
    }
  }

  /**
   * A missing unit or OCTETS adds no suffix, and any other unit is appended after a space.
   * STRINGUNITSLENGTH wins over LENGTH when present. For example, TYPESTRINGUNITS "CODEUNITS32"
   * with STRINGUNITSLENGTH "50" gives "VARCHAR(50 CODEUNITS32)", while a null unit, a null string
   * length and LENGTH 20 give "VARCHAR(20)".
   */
  private def stringWithLength(typeName: String, rs: ResultSet, length: Int): String = {
    val unit = rs.getStringOption("TYPESTRINGUNITS") match {
      case None           => ""
      case Some("OCTETS") => ""
      case Some(unit)     => s" $unit"
    }
    val strLength = rs.getStringOption("STRINGUNITSLENGTH").getOrElse(length)
    s"$typeName($strLength$unit)"
  }

}
