/*
 * Reads MySQL catalog metadata through JDBC by querying information_schema: the table inventory,
 * per-table type, comment and view details, columns, primary key columns and foreign key columns.
 * Each method takes a connection from the caller, prepares its own statement, and closes it after
 * use with Using or ResourceUser, reporting errors as a Failure rather than throwing. The
 * per-table methods bind only the schema and table of a TableRef, in that order, to the two query
 * placeholders. Shared state is limited to a logger and two fixed name sets, so the methods can be
 * called independently and in any order.
 */
package almero.connector.jdbc.mysql

import java.sql.Connection
import almero.connector.jdbc._

import almero.connector.libs.scala.functions.ResourceUser
import almero.connector.source._

import scala.util.{Try, Using}

/**
 * viewLineageEnabled is only forwarded to JdbcViewDefinitionService when tableInfo builds its
 * source properties.
 */
class MysqlCrawler(override val rdbmsName: String, val viewLineageEnabled: Boolean) extends JdbcCrawler {

  private val logger = org.slf4j.LoggerFactory.getLogger(classOf[MysqlCrawler])
  /**
   * Matched exactly and case-sensitively against the schema name, and used only by listAllTable.
   */
  private val systemSchemas =
    Set(
      "sys",
      "mysql",
      "information_schema",
      "performance_schema"
    )

  /**
   * Compared with the raw DATA_TYPE string, so a "set" column is flagged multivalued while "enum"
   * or "geometry" is not.
   */
  private val multivaluedTypes =
    Set("set", "multipoint", "multilinestring", "multipolygon", "geometrycollection")

  import almero.connector.libs.scala.Extensions._

  /**
   * Declaring the singleton type lets callers reach members specific to MySqlTypeMapper without a
   * cast.
   */
  override def typeMapper: MySqlTypeMapper.type = MySqlTypeMapper

  /**
   * Every schema's tables are fetched and system schemas are dropped afterwards in memory, only
   * when the query succeeds; a failed query returns its failure unfiltered.
   */
  override def listAllTable(account: Option[String], catalog: Option[String], connection: Connection): Try[Seq[TableInventoryInfo]] = {
    // No where clause, so the result covers every schema the connection's user can see.
    val query = """
        |select table_catalog,
        |       table_schema,
        |       table_name
        |  from information_schema.tables""".stripMargin

    // Using closes the statement even when parsing throws, and wraps any exception into the
    // returned Try.
    Using(connection.prepareStatement(query)) { statement =>
      // Only the catalog is read as an Option, so a null table_catalog becomes None; account is
      // always None here.
      statement
        .executeQueryAndParse { rs => TableInventoryInfo(TableRef(None, rs.getStringOption(1), rs.getString(2), rs.getString(3))) }
    }.map(_.filterNot(tableInfo => systemSchemas.contains(tableInfo.ref.schema))) // Filter out system schemas
  }

  /**
   * If no row matches, TableInfo.empty is returned instead of a failure.
   */
  override def tableInfo(tableRef: TableRef, connection: Connection): Try[TableInfo] =
    // A failure to prepare, bind or execute becomes a Failure; unlike the other per-table methods,
    // nothing is logged.
    Try {
      ResourceUser(
        connection.prepareStatement(
          """
             |select table_type,
             |       table_comment,
             |       view.view_definition as QUERY
             |  from information_schema.tables table_info
             |  LEFT JOIN information_schema.VIEWS view ON view.table_name = table_info.table_name AND view.TABLE_SCHEMA = table_info.table_schema
             | where table_info.table_schema = ?
             |   and table_info.table_name = ? """.stripMargin
        )
      ).use { statement =>
        statement.setString(1, tableRef.schema)
        statement.setString(2, tableRef.table)
        // The left join keeps base tables, whose QUERY column is null; if several rows came back,
        // only the first would be used.
        statement
          .executeQueryAndParse { rs =>
            val tableType = rs.getStringOption("TABLE_TYPE")
            val tableComment = rs.getStringOption("TABLE_COMMENT")
            val properties = JdbcViewDefinitionService
              .getProperties(rs, "mysql", viewLineageEnabled)
            TableInfo(tableType, tableComment, sourceProperties = properties)
          }
          .headOption
          .getOrElse(TableInfo.empty)
      }
    }

  /**
   * Rows come ordered by ordinal_position, so the field order follows the column rank.
   */
  override def listField(tableRef: TableRef, connection: Connection): Try[Seq[SourceField]] = {
    Try {
      ResourceUser(
        connection.prepareStatement(
          """
           |  select ordinal_position,
           |         column_name,
           |         data_type,
           |         character_maximum_length,
           |         numeric_precision,
           |         numeric_scale,
           |         is_nullable,
           |         column_comment
           |    from information_schema.columns
           |   where table_schema = ?
           |     and table_name = ?
           |order by ordinal_position""".stripMargin
        )
      ).use { statement =>
        statement.setString(1, tableRef.schema)
        statement.setString(2, tableRef.table)
        // nativeType receives the whole row, so the type mapper can read the length, precision and
        // scale columns itself.
        statement.executeQueryAndParse { rs =>
          // nullable is true only for the exact string "YES"; "NO", any other value or a null
          // column gives false.
          SourceField.useNameAsKey(
            name = SourceItemName(rs.getString("COLUMN_NAME")),
            dataType = typeMapper.dataType(rs.getString("DATA_TYPE")),
            nativeType = typeMapper.nativeType(rs),
            position = rs.getInt("ORDINAL_POSITION"),
            nullable = rs.getString("IS_NULLABLE") == "YES",
            multivalued = multivaluedTypes.contains(rs.getString("DATA_TYPE")),
            description = rs.getStringOption("COLUMN_COMMENT").map(SourceDescription(_))
          )
        }
      }
    }.onFailure { case t: Exception =>
      // SLF4J fills the two placeholders and logs the trailing throwable with its stack trace.
      logger.error("{}_list_field_failure table_ref='{}'", rdbmsName, tableRef, t)
    }
  }

  /**
   * Joining on name, schema and table together is needed because MySQL names every primary key
   * constraint PRIMARY, so the name alone matches keys of other tables. The ordering keeps
   * composite key columns in declaration order.
   */
  override def primaryKey(tableRef: TableRef, connection: Connection): Try[Seq[String]] =
    Try {
      ResourceUser(
        connection.prepareStatement(
          """  select k.column_name
             |    from information_schema.table_constraints t
             |          join information_schema.key_column_usage k
             |          using (constraint_name, table_schema, table_name)
             |   where t.constraint_type = 'PRIMARY KEY'
             |     and t.table_schema = ?
             |     and t.table_name = ?
             |order by k.ordinal_position""".stripMargin
        )
      ).use { statement =>
        statement.setString(1, tableRef.schema)
        statement.setString(2, tableRef.table)
        statement.executeQuery().parse { rs =>
          rs.getString("COLUMN_NAME")
        }
      }
    }.mapFailure { case t: Exception =>
      logger.error("{}_primary_key_failure table_ref='{}'", rdbmsName, tableRef, t)
      t
    }

  /**
   * Ordering by constraint then position keeps each composite foreign key's columns together and
   * in order. idx is the position within its constraint.
   */
  override def foreignKeyColumns(tableRef: TableRef, connection: Connection): Try[Seq[ForeignKeyColumn]] =
    Try {
      ResourceUser(
        connection.prepareStatement(
          """  select constraint_name,
             |         ordinal_position,
             |         column_name,
             |         referenced_table_schema,
             |         referenced_table_name,
             |         referenced_column_name
             |    from information_schema.table_constraints t
             |          join information_schema.key_column_usage k
             |         using (constraint_name, table_schema, table_name)
             |   where t.constraint_type = 'FOREIGN KEY'
             |     and table_schema = ?
             |     and table_name = ?
             |order by constraint_name, ordinal_position""".stripMargin
        )
      ).use { statement =>
        statement.setString(1, tableRef.schema)
        statement.setString(2, tableRef.table)
        statement.executeQuery().parse { rs =>
          // The referenced table has no account or catalog, only the schema and table from the key
          // usage row.
          ForeignKeyColumn(
            targetTable = TableRef(
              account = None,
              catalog = None,
              schema = rs.getString("REFERENCED_TABLE_SCHEMA"),
              table = rs.getString("REFERENCED_TABLE_NAME")
            ),
            sourceField = rs.getString("COLUMN_NAME"),
            targetField = rs.getString("REFERENCED_COLUMN_NAME"),
            idx = rs.getInt("ORDINAL_POSITION"),
            name = rs.getStringOption("CONSTRAINT_NAME")
          )
        }
      }
    }.mapFailure { case t: Exception =>
      logger.error("{}_foreign_key_columns_failure table_ref='{}'", rdbmsName, tableRef, t)
      t
    }
}
