/*
 * Turns an SQLException raised during a table operation into either a logged, swallowed error
 * (None) or the original exception handed back (Some). The message text is matched against three
 * regular expressions held in the companion object. Permission-denied, missing-relation and
 * TABLESAMPLE errors are logged at error, debug and warn level. Any other message is returned
 * unchanged for the caller to deal with.
 */
package almero.connector.jdbc.pgsql
import org.slf4j.LoggerFactory
import almero.connector.jdbc.pgsql.PgSqlExceptionHandler.{PgSqlPermissionDeniedForSchema, PgSqlRelationDoesNotExist, PgSqlTableSampleCannotBeApplied}
import almero.connector.jdbc.{JdbcExceptionHandler, TableRef}

import java.sql.SQLException

class PgSqlExceptionHandler(rdbmsName: String, config: PgSqlConnectorConfig) extends JdbcExceptionHandler {
  private val logger = LoggerFactory.getLogger(classOf[PgSqlExceptionHandler])
  override def handle(e: SQLException, operation: String, tableRef: TableRef): Option[Throwable] = {
    e.getMessage match {
      case PgSqlPermissionDeniedForSchema() =>
        logger.error(
          s"""[$rdbmsName] Not enough permission to $operation on ${tableRef.display}
           |    GRANT SELECT ON ${tableRef.queryName} TO ${config.grantExampleUsername};
           |""".stripMargin
        )
        None
      case PgSqlRelationDoesNotExist() =>
        logger.debug(s"[${rdbmsName}] The table $tableRef was deleted between the last inventory and this $operation, we ignore that error.")
        None
      case PgSqlTableSampleCannotBeApplied() =>
        logger.warn(s"[${rdbmsName}] $operation cannot be applied to the table $tableRef because of his type. TABLESAMPLE clause can only be applied to TABLES and MATERIALIZED VIEWS.")
        None
      // Any message the three patterns miss, including one with different wording or letter case,
      // lands here and is returned intact.
      case _ => Some(e)
    }
  }
}

object PgSqlExceptionHandler {
  /**
   * With no capture groups, each extractor matches only when the whole message fits. (?s) lets .*
   * cross line breaks, so a message with extra lines after the first still matches.
   */
  private val PgSqlPermissionDeniedForSchema = """(?s)ERROR: permission denied for schema .*""".r
  private val PgSqlRelationDoesNotExist = """(?s)ERROR: relation .* does not exist.*""".r
  private val PgSqlTableSampleCannotBeApplied = """(?s)ERROR: TABLESAMPLE clause can only be applied to tables and materialized views.*""".r
}
