/*
 * Turns a Netezza SQL exception into an optional error for the JDBC connector: error code 29 is
 * logged with the table name and a sample GRANT statement, then dropped, while any other code is
 * handed back for the caller.
 */
package almero.connector.jdbc.netezza

import almero.connector.jdbc.{JdbcExceptionHandler, TableRef}

import java.sql.SQLException
import org.slf4j.LoggerFactory

/**
 * The config is read only for the username shown in the GRANT example.
 */
class NetezzaExceptionHandler(config: NetezzaConnectorConfig) extends JdbcExceptionHandler {
  private val logger = LoggerFactory.getLogger(classOf[NetezzaExceptionHandler])

  /**
   * Returning None swallows the error after logging the GRANT hint; any other error code is passed
   * back unchanged.
   */
  override def handle(e: SQLException, operation: String, tableRef: TableRef): Option[Throwable] = {
    e.getErrorCode match {
      case NetezzaExceptionHandler.error_29 =>
        // The message uses display for the readable table name and queryName inside the GRANT
        // line.
        logger.error(
          s"""The table has been dropped since the last inventory or not enough permission to collect fingerprints on ${tableRef.display}
           |Permissions needed:
           |    GRANT SELECT ON ${tableRef.queryName} TO ${config.grantExampleUsername};
           |""".stripMargin)
        None
      case _ =>
        Some(e)
    }
  }
}

object NetezzaExceptionHandler {
  val error_29 = 29
}
