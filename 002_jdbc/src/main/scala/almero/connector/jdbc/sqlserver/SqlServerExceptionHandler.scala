/*
 * Turns SQL Server error 229 (SELECT permission denied) into a logged GRANT hint and returns None,
 * so that error is not passed on. Every other SQLException is returned unchanged in Some.
 */
package almero.connector.jdbc.sqlserver

import almero.connector.jdbc.{JdbcExceptionHandler, TableRef}

import java.sql.SQLException

class SqlServerExceptionHandler(config: SqlServerConnectorConfig) extends JdbcExceptionHandler {

  private val logger = org.slf4j.LoggerFactory.getLogger(classOf[SqlServerExceptionHandler])

  override def handle(e: SQLException, operation: String, tableRef: TableRef): Option[Throwable] = {
    // The hint names the configured user, or a placeholder when no username is set.
    if(SqlServerExceptionHandler.SqlServer229SelectPermissionDenied == e.getErrorCode) {
      logger.error(
        s"""The table has been dropped since the last inventory or not enough permission to collect fingerprints on ${tableRef.display}
         |Permissions needed:
         |    GRANT SELECT ON ${tableRef.queryName} TO ${config.username.getOrElse("<almero_user>")};
         |"""
          .stripMargin)
      None
    } else
      Some(e)
  }
}

object SqlServerExceptionHandler {
  val SqlServer229SelectPermissionDenied = 229
}
