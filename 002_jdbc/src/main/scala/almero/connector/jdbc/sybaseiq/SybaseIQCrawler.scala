/*
 * Reads Sybase IQ system tables over a JDBC connection to list tables and views and to fetch a
 * table's remarks. Each query runs as a prepared statement that Using closes afterwards. Rows are
 * parsed one by one, and any error comes back as a Failure.
 */
package almero.connector.jdbc.sybaseiq

import almero.connector.jdbc.{JdbcCrawler, TableInfo, TableInventoryInfo, TableRef}

import java.sql.Connection
import scala.util.{Try, Using}

class SybaseIQCrawler extends JdbcCrawler {

  override val rdbmsName: String = "sybaseiq"

  override def listAllTable(
                             account: Option[String],
                             catalog: Option[String],
                             connection: Connection
                           ): Try[Seq[TableInventoryInfo]] =
    // Lists user tables (U) and views (V) outside the SYS, dbo and rs_systabgroup owners, sorted
    // by schema and then table. The account and catalog arguments are ignored, and TableRef gets
    // no catalog or account.
    Using(connection.prepareStatement("""                      |
            |select sysusers.name as 'schema', sysobjects.name as 'table'
            |from sysobjects inner join sysusers on sysobjects.uid = sysusers.uid
            |where (type = 'V' or type = 'U')
            |  and sysusers.name not in ('SYS', 'dbo', 'rs_systabgroup')
            |order by 1, 2
            |
            |""".stripMargin)) { statement =>
      statement.executeQueryAndParse { rs =>
        TableInventoryInfo(TableRef(None, None, rs.getString(1), rs.getString(2)))
      }
    }

  override def tableInfo(tableRef: TableRef, connection: Connection): Try[TableInfo] =
    Using(
      connection.prepareStatement("""
            |select remarks
            |from sysobjects
            |inner join sysremark on sysobjects.id = sysremark.object_id
            |inner join sysusers on sysobjects.uid = sysusers.uid
            |where sysusers.name = ?
            |and sysobjects.name = ?
            |""".stripMargin)
    ) { statement =>
      statement.setString(1, tableRef.schema)
      statement.setString(2, tableRef.table)

      // Keeps only the first matching remark row, and no rows yields TableInfo.empty.
      statement
        .executeQueryAndParse(rs => TableInfo(None, rs.getStringOption("remarks")))
        .headOption
        .getOrElse(TableInfo.empty)
    }
}
