// Stands in for the Snowflake functions that SnowflakeCrawler's SQL calls (current_database(), current_account()), on
// the H2 database that stands in for a Snowflake database: stubs/sql/snowflake.h2.sql makes each an H2 alias of these.
package almero.stubs.snowflake

import java.sql.Connection

import scala.util.Using

object SnowflakeFunctions {

  /** current_database(): the current database (H2's catalog). */
  def currentDatabase(connection: Connection): String = connection.getCatalog

  /** current_account(): the account the database belongs to, which the H2 URL names by setting @account. */
  def currentAccount(connection: Connection): String =
    Using.resource(connection.createStatement().executeQuery("select @account"))(rs => if (rs.next()) rs.getString(1) else null)
}
