package almero.connector.jdbc

import java.sql.SQLException

/**
 * Returning None drops the exception; Some carries what is raised.
 */
trait JdbcExceptionHandler {
  /**
   * Handle a JDBC exception and eventually transform it into a meaningful error to the users.
   *
   * @param e         the original exception
   * @param operation a description of the operation being done on the table
   * @param tableRef  a reference to the table being handled.
   * @return Either an Exception (the one passed as a parameter or a new one), or None if the exception
   *         should be ignored.
   */
  def handle(e: SQLException, operation: String, tableRef: TableRef): Option[Throwable]
}

/**
 * Always returns Some(e), never None, so no SQLException is ever skipped and the original
 * exception is kept unchanged.
 */
class DefaultJdbcExceptionHandler extends JdbcExceptionHandler {
  /**
   * The base implementation raise all exception as is and as such will fail at the slightest problem.
   */
  override def handle(e: SQLException, operation: String, tableRef: TableRef): Option[Throwable] = Some(e)
}
