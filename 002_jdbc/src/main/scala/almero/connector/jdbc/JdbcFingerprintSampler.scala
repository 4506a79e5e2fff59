/*
 * Provides a base for fingerprint sampling of a table. sampleData first counts the rows, then
 * turns the target size into a percentage of rows and asks the subclass for a dialect-specific
 * query. It passes every returned row to the caller's accumulator and reports the table's row
 * count.
 */
package almero.connector.jdbc

import java.sql.ResultSet
import java.{sql => jsql}

import org.slf4j.LoggerFactory
import almero.connector.jdbc.client.JdbcClient
import almero.connector.libs.scala.Extensions._

import scala.util.{Failure, Success, Try, Using}

abstract class JdbcFingerprintSampler(protected val exceptionHandler: JdbcExceptionHandler) extends JdbcClient {

  private val logger = LoggerFactory.getLogger(classOf[JdbcFingerprintSampler])

  protected val rdbmsName: String = JdbcConnector.defaultDbName(this.getClass)

  protected def sampleDataQuery(tableRef: TableRef, technicalNames: Seq[String], percentageOfRows: Float, maxRows: Long): String

  /**
   * For example, 1000 rows with maxRows 50 gives 5000 / 1000 = 5.0. A count of 0 is divided as 1,
   * results above 100 are clamped to 100, and the lower bound keeps the percentage positive.
   */
  final protected def percentageOfRows(rCount: Long, maxRows: Long): Float = {
    math.min(math.max((maxRows * 100L).toFloat / math.max(rCount, 1L), Float.MinPositiveValue), 100f)
  }

  def rowCount(tableRef: TableRef, connection: jsql.Connection): Try[Long] = {
    Using(connection.prepareStatement(s"SELECT COUNT(*) FROM ${tableRef.queryName}")) { stmt =>
      // If no count is parsed, the call fails with an IllegalStateException that names the
      // database.
      stmt.executeQuery().parseOne(_.getLong(1))
    }.flatMap(_.toTry(new IllegalStateException(s"jdbc_${rdbmsName}_sample_row_count_failure")))
  }

  def sampleData(tableRef: TableRef, technicalNames: Seq[String], sampleTargetSize: Long, connection: jsql.Connection)
                (accumulator: ResultSet => Unit): Try[Long] = {
    rowCount(tableRef, connection).flatMap { count =>
      // An empty table skips the sample query and reports 0.
      if (count > 0) {
        val query = sampleDataQuery(tableRef, technicalNames, percentageOfRows(count, sampleTargetSize), sampleTargetSize)
        logger.info("jdbc_{}_sample_data_with_query {}", rdbmsName, query)
        // The returned Long is the table row count, not the number of rows given to the
        // accumulator. An SQLException swallowed by the handler reports 0.
        Using(connection.prepareStatement(query))(_.foreachRow(accumulator))
          .map(_ => count)
          .recoverWith {
            case exception: jsql.SQLException =>
              exceptionHandler.handle(exception, "fingerprint_sample", tableRef) match {
                case Some(e) => Failure(e)
                case None => Success(0L)
              }
          }
      } else {
        Success(0L)
      }
    }
  }
}
