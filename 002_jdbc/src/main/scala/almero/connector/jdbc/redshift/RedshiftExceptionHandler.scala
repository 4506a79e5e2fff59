/*
 * Handles Redshift SQL errors raised while working on a table. Error code 500310 is logged with a
 * sample GRANT statement and suppressed by returning None. Any other error is returned so it can
 * be raised.
 */
package almero.connector.jdbc.redshift

import org.slf4j.LoggerFactory

import java.sql.SQLException
import almero.connector.jdbc.{JdbcExceptionHandler, TableRef}

class RedshiftExceptionHandler(rdbmsName: String, config: RedshiftConnectorConfig) extends JdbcExceptionHandler {
  private val logger = LoggerFactory.getLogger(classOf[RedshiftExceptionHandler])

  override def handle(e: SQLException, operation: String, tableRef: TableRef): Option[Throwable] =
    if (e.getErrorCode == RedshiftExceptionHandler.Redshift500310_Invalid_Operation) {
      logger.error(s"""[$rdbmsName] The table has been dropped since the last inventory or not enough permission to $operation on ${tableRef.display}
                      |Permissions needed:
                      |    GRANT SELECT ON ${tableRef.queryName} TO ${config.grantExampleUsername};
                      |""".stripMargin)
      // Only 500310 takes this path, because it can mean either a dropped table or missing
      // privileges.
      None
    } else {
      Some(e)
    }
}

object RedshiftExceptionHandler {
  private val Redshift500310_Invalid_Operation: Int = 500310
}
