/*
 * Turns a Snowflake JDBC failure into either a logged message or an error handed back to the
 * caller. Error code 2003 covers a table that was dropped or cannot be read. It is logged and
 * mapped to None, and every other SQLException is returned unchanged in Some.
 */
package almero.connector.jdbc.snowflake

import org.slf4j.LoggerFactory
import almero.connector.jdbc.snowflake.SnowflakeExceptionHandler._
import almero.connector.jdbc.{JdbcExceptionHandler, TableRef}

import java.sql.SQLException

class SnowflakeExceptionHandler extends JdbcExceptionHandler {

  private val logger = LoggerFactory.getLogger(classOf[SnowflakeExceptionHandler])

  override def handle(e: SQLException, operation: String, tableRef: TableRef): Option[Throwable] = {
    e.getErrorCode match {
      case Snowflake2003ObjectDoesntExistOrNotAuthorized =>
        logger.error(s"""The table has been dropped since the last inventory or not enough permission to $operation on $tableRef.
           |  If this is a permission problem, you need to grant select to the role.
           |""".stripMargin)
        // Returning None means no throwable is passed back for this table, so this handler reports
        // the failure only through the log.
        None
      case _ =>
        Some(e)
    }
  }

}

object SnowflakeExceptionHandler {
  val Snowflake2003ObjectDoesntExistOrNotAuthorized = 2003
}
