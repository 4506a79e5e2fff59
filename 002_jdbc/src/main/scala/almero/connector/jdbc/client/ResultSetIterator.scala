package almero.connector.jdbc.client

import java.sql.{ResultSet, Statement}

import scala.util.Try
import scala.util.chaining._

/** Allow to iterate over a [[java.sql.ResultSet]] using a Scala Iterator.
  * The underlying Statement will be close automatically when the iterator complete
  * or when `close()` is called.
  */
class ResultSetIterator[+A] private (stmt: Statement, rs: ResultSet, f: ResultSet => Option[A]) extends Iterator[A] with AutoCloseable {
  /**
   * Reading the first row here makes an empty result set report no elements at once, and an
   * exception from next() fails construction.
   */
  private var hasMore: Boolean = rs.next()
  private var fetched: Boolean = false

  override def hasNext: Boolean = hasMore

  override def next(): A = {
    if (!hasMore) {
      throw new NoSuchElementException("No more element in this ResultSet")
    }
    val result = f(rs)
    hasMore = rs.next()
    fetched = true
    if (!hasMore) {
      close()
    }
    // Rows mapped to None are skipped by reading on to the next row.
    if (result.isEmpty && hasMore) {
      return next() // recursive call
    }
    result.getOrElse {
      throw new NoSuchElementException("No more element in this ResultSet")
    }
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
