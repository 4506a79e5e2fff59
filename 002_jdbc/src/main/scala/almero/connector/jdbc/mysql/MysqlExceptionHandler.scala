package almero.connector.jdbc.mysql

import java.sql.SQLException

import almero.connector.jdbc.mysql.MysqlExceptionHandler._
import almero.connector.jdbc.{JdbcExceptionHandler, TableRef}

/**
 * Permission and missing-table errors are logged and swallowed, so the caller can go on past that
 * table. Every other error code is handed back to the caller.
 */
class MysqlExceptionHandler(rdbmsName: String) extends JdbcExceptionHandler {

  private val logger = org.slf4j.LoggerFactory.getLogger(classOf[MysqlExceptionHandler])

  /** Handle an SQLException that occur during an operation on a table.
   *
   * @param e             the exception
   * @param operation     the name of the operation
   * @param tableRef      the concerned table
   * @return None if the exception has been handle, the exception otherwise
   */
  override def handle(e: SQLException, operation: String, tableRef: TableRef): Option[Throwable] = {
    e.getErrorCode match {
      case Error1142NotEnoughPemission =>
        logger.error(
          "jdbc_{}_{}_failure_not_enough_permission table='{}' {}",
          rdbmsName, operation, tableRef.display, e.getMessage
        )
        None
      case Error1146TableDoesntExist =>
        logger.error(
          "jdbc_{}_{}_failure_table_doesnt_exist table='{}' {}",
          rdbmsName, operation, tableRef.display, e.getMessage
        )
        None
      case _ => Some(e)
    }
  }
}

/**
 * These are MySQL vendor codes compared with getErrorCode, not SQLState values.
 */
object MysqlExceptionHandler {
  val Error1142NotEnoughPemission = 1142
  val Error1146TableDoesntExist = 1146
}
