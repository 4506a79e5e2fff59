package almero.connector.jdbc.client

import java.sql.{ResultSet, Statement}

import scala.util.Try
import scala.util.chaining._

/** Allow to iterate over a [[java.sql.ResultSet]] using a Scala Iterator.
  * The underlying Statement will be close automatically when the iterator complete
  * or when `close()` is called.
  */
class ResultSetIterator[+A] private (stmt: Statement, rs: ResultSet, f: ResultSet => Option[A]) extends AutoCloseableIterator[A] {
  /**
   * Reading the first row here makes an empty result set report no elements at once, and an
   * exception from next() fails construction.
   */
  private var hasMore: Boolean = rs.next()
  // The next element is read ahead, so hasNext is false when the remaining rows all map to None.
  private var pending: Option[A] = fetch()

  override def hasNext: Boolean = pending.isDefined

  override def next(): A = {
    val result = pending.getOrElse(throw new NoSuchElementException("No more element in this ResultSet"))
    pending = fetch()
    result
  }

  // Rows mapped to None are skipped by reading on to the next row.
  private def fetch(): Option[A] = {
    var result: Option[A] = None
    while (result.isEmpty && hasMore) {
      result = f(rs)
      hasMore = rs.next()
      if (!hasMore) close()
    }
    result
  }

  override def close(): Unit = {
    rs.close()
    stmt.close()
  }
}

object ResultSetIterator {

  def create[A](stmt: Statement, rs: => ResultSet, f: ResultSet => A): Try[ResultSetIterator[A]] =
    // rs is by-name, so a query that throws is caught by Try and the statement is closed. Null
    // results from f become None and are skipped.
    Try(new ResultSetIterator(stmt, rs, f.andThen(Option.apply))).tap { r =>
      if (r.isFailure) {
        stmt.close()
      }
    }

  def createFlat[A](stmt: Statement, rs: => ResultSet, f: ResultSet => Option[A]): Try[ResultSetIterator[A]] =
    Try(new ResultSetIterator(stmt, rs, f)).tap { r =>
      if (r.isFailure) {
        stmt.close()
      }
    }

}
