/*
 * Filters SQL errors raised while working on a table. The one error code held in the constant is
 * logged with a sample GRANT statement and dropped. Any other exception is handed back to the
 * caller.
 */
package almero.connector.jdbc.teradata

import org.slf4j.LoggerFactory
import almero.connector.jdbc.{JdbcExceptionHandler, TableRef}

import java.sql.SQLException

class TeradataExceptionHandler(config: TeradataConnectorConfig) extends JdbcExceptionHandler {
  import TeradataExceptionHandler.Teradata3523TheUserDoesNotHaveSelectAccess

  private val logger = LoggerFactory.getLogger(classOf[TeradataExceptionHandler])

  override def handle(e: SQLException, operation: String, tableRef: TableRef): Option[Throwable] =
    if (e.getErrorCode == Teradata3523TheUserDoesNotHaveSelectAccess) {
      logger.error(
        s"""The table has been dropped since the last inventory or not enough permission to collect fingerprints on ${tableRef.display}
           |Permissions needed:
           |    GRANT SELECT ON ${tableRef.queryName} TO ${config.grantExampleUsername};
           |""".stripMargin
      )
      // Returning None tells the caller there is no error to raise for this table.
      None
    } else
      Some(e)
}

object TeradataExceptionHandler {
  private val Teradata3523TheUserDoesNotHaveSelectAccess: Int = 3523
}
