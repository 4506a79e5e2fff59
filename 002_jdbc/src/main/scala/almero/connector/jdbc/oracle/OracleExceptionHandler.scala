/*
 * Decides which `SQLException`s from sampling are fatal. ORA-00942 (table or view missing, or not
 * readable) is logged along with an example GRANT for the configured user, then dropped by
 * returning `None`. Every other error code is returned wrapped in `Some`.
 */
package almero.connector.jdbc.oracle
import almero.connector.jdbc.{JdbcExceptionHandler, TableRef}

import java.sql.SQLException

class OracleExceptionHandler(config: OracleConnectorConfig) extends JdbcExceptionHandler {
  private val logger = org.slf4j.LoggerFactory.getLogger(classOf[OracleExceptionHandler])

  override def handle(e: SQLException, operation: String, tableRef: TableRef): Option[Throwable] = {
    e.getErrorCode match {
      case OracleExceptionHandler.Ora00942_table_or_view_does_not_exist =>
        logger.error(
          s"""The table has been dropped since the last inventory or not enough permission to collect fingerprints on ${tableRef.display}
           |Permissions needed:
           |    GRANT SELECT ON ${tableRef.queryName} TO ${config.grantExampleUsername};
           |""".stripMargin
        )
        // Returning `None` signals that this error is absorbed rather than passed on.
        None
      case _ => Some(e)
    }
  }

}

object OracleExceptionHandler {
  val Ora00942_table_or_view_does_not_exist: Int = 942
}
