/*
 * Reads the DB2 catalog tables SYSIBM.SYSTABLES, SYSCOLUMNS and SYSVIEWS to list tables, describe
 * their columns, collect table metadata and find primary-key columns. Each public method prepares
 * one statement on the caller's open connection and closes it through Using. Creator and table
 * come from a TableRef whose schema holds the creator, the same shape listAllTable produces.
 * Results come back as a Try. Column rows go through two private helpers that read the same
 * ResultSet row: one gives the portable data type and the other the native type text.
 */
package almero.connector.jdbc.db2

import org.slf4j.LoggerFactory
import almero.connector.filter.FilterValue
import almero.connector.jdbc.{JdbcCriteriaConfig, JdbcFilters, TableInfo, TableInventoryInfo, TableRef}
import almero.connector.libs.scala.Extensions.TryExtension
import almero.connector.property.StandardTechnicalMetadata
import almero.connector.source.datatype._
import almero.connector.source.{PropertyValues, SourceDescription, SourceField, SourceItemName}

import java.sql.{Connection, ResultSet}
import scala.util.{Try, Using}

class DsnDb2Crawler(config: Db2ConnectorConfig) extends Db2Crawler(config, DsnDb2Flavor) {

  override protected val logger = LoggerFactory.getLogger(classOf[DsnDb2Crawler])

  /**
   * Maps the connector's filter keys to SYSTABLES columns, so user filters on creator and table
   * name become SQL predicates on CREATOR and NAME.
   */
  private val tableCriteriaConfig = JdbcCriteriaConfig(
    Map(
      Db2ConnectorConfig.creatorKey -> "CREATOR",
      JdbcFilters.tableKey -> "NAME"
    )
  )

  /**
   * Looks for SYSTABLES rows whose TBCREATOR/TBNAME point at the given table, with TYPE 'A' or
   * NULL. The two placeholders are creator then table name.
   */
  override protected val aliasesQuery =
    """
      |  SELECT
      |    NAME
      |  FROM
      |    SYSIBM.SYSTABLES
      |  WHERE
      |    TBCREATOR = ?
      |    AND TBNAME = ?
      |    AND (TYPE = 'A'
      |      OR TYPE IS NULL)
      |""".stripMargin

  /** listAllTable
    *
    * fetch the list of all tables with the underlying database catalog
    *
    * @param catalog
    *   the optional catalog
    * @param connection
    *   an open connection with the source database
    */
  override def listAllTable(
      account: Option[String],
      catalog: Option[String],
      connection: Connection
  ): Try[Seq[TableInventoryInfo]] = {
    // Some("and") is passed because the criteria SQL is appended after conditions already in the
    // WHERE clause.
    val criteria = JdbcFilters.criteria(config.filter, tableCriteriaConfig, Some("and"))
    // any creator except NULLID, SQLJ and SYS*

    val query =
      // TYPE 'M', 'P', 'T' and 'V' are materialized query tables, XML helper tables, tables and
      // views, matching the labels in tableInfo. Creators starting with SYS, plus NULLID and SQLJ,
      // are excluded.
      s"""
         |  SELECT
         |    CREATOR,
         |    NAME
         |  FROM
         |    SYSIBM.SYSTABLES
         |  WHERE
         |    TYPE IN ('M', 'P', 'T', 'V')
         |    AND NOT (CREATOR like 'SYS%' or CREATOR in ('NULLID', 'SQLJ'))
         |    ${criteria.sql}""".stripMargin
    logger.debug("{}_list_all_tables_query connection='{}' query='{}'", rdbmsName, config.connectionCode, query)
    Using(connection.prepareStatement(query)) { statement =>
      // Binds the filter values into the placeholders that criteria.sql added, before the query
      // runs.
      JdbcFilters.setCriteriaValues(statement, criteria)
      // The catalog stays None and the schema is the trimmed CREATOR. The creator is also stored
      // under creatorKey in extra, so the in-memory tableInventoryFilter that follows can match on
      // it as well as on the table.
      statement
        .executeQueryAndParse(rs => TableInventoryInfo(TableRef(None, None, rs.getString(1).trim, rs.getString(2).trim),
          extra = Map(Db2ConnectorConfig.creatorKey -> FilterValue.text(rs.getString(1).trim))))
        .filter(JdbcFilters.tableInventoryFilter(config.filter)(_))
    }
  }

  override def listField(
      tableRef: TableRef,
      connection: Connection
  ): Try[Seq[SourceField]] =
    Using(
      connection.prepareStatement(
        """
            |  SELECT
            |    NAME,
            |    COLNO,
            |    TRIM(COLTYPE) AS COLTYPE,
            |    LENGTH,
            |    LENGTH2,
            |    SCALE,
            |    FOREIGNKEY,
            |    NULLS,
            |    REMARKS
            |  FROM
            |    SYSIBM.SYSCOLUMNS
            |  WHERE
            |    TBCREATOR = ?
            |    AND TBNAME = ?
            |  ORDER BY
            |    COLNO ASC
        """.stripMargin
      )
    ) { statement =>
      // SYSCOLUMNS identifies a table by TBCREATOR and TBNAME, so the TableRef schema is bound as
      // the creator.
      statement.setString(1, tableRef.schema)
      statement.setString(2, tableRef.table)

      statement.executeQuery().parse { rs =>
        val name = SourceItemName(rs.getString("NAME"))
        // Both helpers read COLTYPE, LENGTH and related columns from the current row, so they must
        // run before the cursor advances.
        val dataType = almeroDataType(rs)
        val nativeType_ = nativeType(rs)
        val position = rs.getInt("COLNO")
        val nulls = rs.getString("NULLS")
        // Only the exact value "Y" counts as nullable; any other value, including null, gives
        // false.
        val nullable = nulls == "Y"
        val description = SourceDescription.from(Option(rs.getString("REMARKS")))

        SourceField.useNameAsKey(
          name,
          dataType,
          nativeType_,
          position,
          nullable,
          description = description
        )
      }
    }.mapFailure { case e: Exception =>
      // The failure is logged and then returned unchanged, so callers still see the original
      // exception in the Try.
      logger.error("{}_cannot_infer_db2_table_fields table_ref='{}'", rdbmsName, tableRef, e)
      e
    }

  /**
   * LEFT JOIN keeps tables that are not views, with QUERY null. Only the first row is used, and no
   * matching row yields TableInfo.empty.
   */
  override def tableInfo(tableRef: TableRef, connection: Connection): Try[TableInfo] =
    Using(
      connection.prepareStatement(
        """
            |  SELECT
            |    table.DBNAME AS DBNAME,
            |    table.ALTEREDTS AS ALTEREDTS,
            |    table.REMARKS AS REMARKS,
            |    CASE table.TYPE
            |      WHEN 'A' THEN 'Alias'
            |      WHEN 'C' THEN 'Clone table'
            |      WHEN 'D' THEN 'Accelerator-only table'
            |      WHEN 'G' THEN 'Created global temporary table'
            |      WHEN 'H' THEN 'History table'
            |      WHEN 'M' THEN 'Materialized query table'
            |      WHEN 'P' THEN 'Table that was implicitly created for XML columns'
            |      WHEN 'R' THEN 'Archive table'
            |      WHEN 'T' THEN 'Table'
            |      WHEN 'V' THEN 'View'
            |      WHEN 'X' THEN 'Auxiliary table'
            |      ELSE 'unknown'
            |    END AS TYPE,
            |    view.STATEMENT AS QUERY
            |  FROM
            |    SYSIBM.SYSTABLES table
            |  LEFT JOIN
            |    SYSIBM.SYSVIEWS view
            |    ON view.name = table.NAME
            |    AND view.CREATOR = table.CREATOR
            |  WHERE
            |    table.CREATOR = ?
            |    AND table.NAME = ?
      """.stripMargin
      )
    ) { statement =>
      statement.setString(1, tableRef.schema)
      statement.setString(2, tableRef.table)

      statement
        .executeQueryAndParse(rs =>
          TableInfo(
            rs.getStringOption("TYPE"),
            rs.getStringOption("REMARKS"),
            rs.getInstantOption("ALTEREDTS"),
            PropertyValues.fromStringMap(
              getTableAliasName(tableRef, connection)
                ++ rs
                  .getStringOption("DBNAME")
                  .map(db => StandardTechnicalMetadata.catalog -> db)
                  .toMap
            )
              ++ viewQuery(rs)
          )
        )
        .headOption
        .getOrElse(TableInfo.empty)
    }

  /**
   * Rows with KEYSEQ > 0 are primary-key columns, and ordering by KEYSEQ returns them in key
   * order. On failure the error is logged and the failed Try is still returned.
   */
  override def primaryKey(tableRef: TableRef, connection: Connection): Try[Seq[String]] =
    Using(
      connection.prepareStatement(
        """
            |  SELECT
            |    NAME
            |  FROM
            |    SYSIBM.SYSCOLUMNS
            |  WHERE
            |    TBCREATOR = ?
            |    AND TBNAME = ?
            |    AND KEYSEQ > 0
            |  ORDER BY
            |    KEYSEQ asc
        """.stripMargin
      )
    ) { statement =>
      statement.setString(1, tableRef.schema)
      statement.setString(2, tableRef.table)

      statement
        .executeQuery()
        .parse(rs => {
          rs.getString("NAME")
        })
    }.onFailure(e => logger.error("db2_primary_key_failure table_ref='{}''", tableRef, e))

  /**
   * Unknown codes and DISTINCT give UnknownType. DECFLOAT maps to DoubleType whatever its length.
   */
  private def almeroDataType(rs: ResultSet): DataType = {
    val colType    = rs.getString("COLTYPE")
    val length     = rs.getInt("LENGTH")
    val foreignKey = rs.getString("FOREIGNKEY")

    colType match {
      case "BIGINT"   => LongType
      case "BINARY"   => BinaryType
      case "BLOB"     => BinaryType
      case "CHAR"     => StringType
      case "CLOB"     => StringType
      case "DATE"     => DateType
      case "DBCLOB"   => StringType
      case "DECIMAL"  => BigDecimalType
      case "DOUBLE"   => DoubleType
      case "REAL"     => FloatType
      case "TIME"     => TimeType
      case "VARG"     => StringType
      case "INTEGER"  => IntegerType
      case "TIMESTMP" => TimestampType
      case "TIMESTZ"  => TimestampType
      case "VARCHAR" =>
        // FOREIGNKEY "B" marks VARCHAR FOR BIT DATA, so that column holds raw bytes and is
        // reported as binary.
        if (foreignKey == "B") BinaryType else StringType
      case "VARGRAPH"  => StringType
      case "XML"       => StringType
      case "FLOAT"     =>
        // In DB2, FLOAT is either REAL (4 bytes) or DOUBLE (8 bytes).
        if (length == 4) FloatType else if (length == 8) DoubleType else UnknownType
      case "GRAPHIC"  => StringType
      case "LONGVAR"  => StringType
      case "LONGVARG" => StringType
      case "DISTINCT" => UnknownType
      case "ROWID"    => BinaryType
      case "SMALLINT" => ShortType
      case "VARBIN"   => BinaryType
      case "DECFLOAT" => DoubleType
      case _          => UnknownType
    }
  }
  /**
   * Builds readable DDL-style type text from the catalog columns. Any code not listed, such as a
   * future COLTYPE, is returned as is.
   */
  private def nativeType(rs: ResultSet): String = {
    val colType    = rs.getString("COLTYPE")
    val length     = rs.getInt("LENGTH")
    val scale      = rs.getInt("SCALE")
    val length2    = rs.getInt("LENGTH2")
    val foreignKey = rs.getString("FOREIGNKEY")

    colType match {
      case "CHAR"       => s"CHAR($length)"
      case "VARCHAR"    =>
        if (foreignKey == "B") s"VARCHAR($length) FOR BIT DATA" else s"VARCHAR($length)"
      case "LONGVAR"    => s"LONGVAR($length)"
      case "LONGVARG"   => s"LONGVARG($length)"
      case "GRAPHIC"    => s"GRAPHIC($length)"
      case "VARGRAPH"   => s"VARGRAPHIC($length)"
      case "VARG"       => s"VARGRAPHIC($length)"
      // Example: LENGTH 10 and SCALE 2 gives "DECIMAL(10, 2)", while SCALE 0 gives "DECIMAL(10)".
      case "DECIMAL"    => if (scale == 0) s"DECIMAL($length)" else s"DECIMAL($length, $scale)"
      case "INTEGER"    => "INTEGER"
      case "SMALLINT"   => "SMALLINT"
      case "BIGINT"     => "BIGINT"
      case "FLOAT"      => if (length == 8) "FLOAT (DOUBLE)" else if (length == 4) "FLOAT (REAL)" else "FLOAT"
      case "REAL"       => "REAL"
      case "DOUBLE"     => "DOUBLE"
      case "DATE"       => "DATE"
      case "TIME"       => "TIME"
      // SCALE holds the fractional-second digits: 6 prints plain "TIMESTAMP", and 3 prints
      // "TIMESTAMP(3)".
      case "TIMESTMP"   => if (scale == 6) "TIMESTAMP" else s"TIMESTAMP($scale)"
      case "TIMESTZ"    =>
        if (scale == 6) "TIMESTAMP WITH TIME ZONE" else s"TIMESTAMP($scale) WITH TIME ZONE"
      // DECFLOAT LENGTH 8 is shown as DECFLOAT(16) and LENGTH 16 as DECFLOAT(34). Any other length
      // prints bare DECFLOAT.
      case "DECFLOAT"   => if (length == 8) "DECFLOAT(16)" else if (length == 16) "DECFLOAT(34)" else "DECFLOAT"
      case "ROWID"      => "ROWID"
      case "DISTINCT"   => "DISTINCT"
      // LOB types take their size from LENGTH2, not LENGTH, for CLOB, BLOB and DBCLOB alike.
      case "CLOB"       => s"CLOB($length2)"
      case "VARBIN"     => s"VARBIN($length)"
      case "BINARY"     => s"BINARY($length)"
      case "VARBINARY"  => s"VARBINARY($length)"
      case "BLOB"       => s"BLOB($length2)"
      case "DBCLOB"     => s"DBCLOB($length2)"
      case "XML"        => "XML"

      case unhandled => unhandled
    }
  }
}
