/*
 * Holds a connection, SQL text and parameter-binding function, and turns them into a closeable row
 * iterator on demand. Each step runs inside a Try in a fixed order: prepare, bind, execute, then
 * hand the statement and result set to ResultSetIterator.
 */
package almero.connector.jdbc.client

import almero.connector.jdbc.client.JdbcClient.RichStatement

import java.sql.{Connection, PreparedStatement, ResultSet}
import scala.util.{Failure, Success, Try}

class JdbcQuery(val connection: Connection, query: String)(prepareAction: PreparedStatement => Unit) {

  // Runs the prepare action; the statement is closed if it fails
  private def action(stmt: PreparedStatement): Try[Unit] = Try(prepareAction(stmt)) match {
    case Failure(exception) =>
      stmt.closeSafely()
      Failure(exception)
    case success@Success(_) => success
  }

  /**
   * Each call prepares a new statement, so one JdbcQuery can be iterated again.
   */
  def iterator[A](f: ResultSet => A): Try[AutoCloseableIterator[A]] = for {
    stmt <- Try(connection.prepareStatement(query))
    _ <- action(stmt)
    it <- ResultSetIterator.create(stmt, stmt.executeQuery(), f)
  } yield it

  def flatIterator[A](f: ResultSet => Option[A]): Try[AutoCloseableIterator[A]] = for {
    stmt <- Try(connection.prepareStatement(query))
    _ <- action(stmt)
    it <- ResultSetIterator.createFlat(stmt, stmt.executeQuery(), f)
  } yield it

}
