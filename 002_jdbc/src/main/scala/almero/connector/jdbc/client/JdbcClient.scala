/*
 * Adds implicit helpers on JDBC types so callers can start a JdbcQuery from a Connection, run a
 * prepared statement and collect its rows, and read nullable columns as Options. Each
 * row-collecting method advances the cursor with next() and passes every row to a caller function.
 * Using.resource closes the ResultSet even when that function throws. The nullable getters read
 * the column first and then ask wasNull, because JDBC returns 0 for a SQL NULL primitive. Mixing
 * in the trait or importing the companion's members brings these conversions into scope.
 */
package almero.connector.jdbc.client

import org.slf4j.LoggerFactory

import java.sql.{Connection, PreparedStatement, ResultSet, Statement}
import java.time.Instant
import scala.util.{Failure, Success, Try, Using}

trait JdbcClient {

  implicit class RichConnection(val connection: Connection) {
    /**
     * Only keeps the connection, SQL and binding function; nothing is prepared until iterator or
     * flatIterator is called.
     */
    def prepareQuery(query: String)(prepareAction: PreparedStatement => Unit): JdbcQuery =
      new JdbcQuery(connection, query)(prepareAction)
  }

  implicit class RichStatement(val statement: Statement) {
    private val logger = LoggerFactory.getLogger(classOf[RichPreparedStatement])
    /**
     * Close errors are logged and swallowed, so cleanup after a failure doesn't replace the
     * original exception.
     */
    def closeSafely(): Unit = Try(statement.close()) match {
      case Failure(exception) => logger.error("jdbc_close_statement_failure", exception)
      case Success(_)         => ()
    }
  }

  implicit class RichPreparedStatement(val statement: PreparedStatement) {
    /**
     * Rows are gathered eagerly into a Vector; the ResultSet is closed afterwards but the
     * statement stays open.
     */
    def executeQueryAndParse[A](f: ResultSet => A): Seq[A] = Using.resource(statement.executeQuery()) { resultSet =>
      val builder = Vector.newBuilder[A]
      while (resultSet.next()) {
        builder += f(resultSet)
      }
      builder.result()
    }
    /**
     * Rows where f returns None are dropped, e.g. 5 rows with two None results yield a Seq of 3.
     */
    def executeQueryAndFlatParse[A](f: ResultSet => Option[A]): Seq[A] = Using.resource(statement.executeQuery()) { resultSet =>
      val builder = Vector.newBuilder[A]
      while (resultSet.next()) {
        f(resultSet).foreach(builder += _)
      }
      builder.result()
    }
    def foreachRow(f: ResultSet => Unit): Unit = Using.resource(statement.executeQuery())( resultSet =>
      while (resultSet.next()) {
        f(resultSet)
      }
    )
  }

  implicit class RichResultSet(val resultSet: ResultSet) {

    /**
     * Reads to the end and closes this ResultSet, so it can't be read again afterwards.
     */
    def parse[A](f: ResultSet => A): Seq[A] = {
      Using.resource(resultSet) { resultSet =>
        val builder = Vector.newBuilder[A]
        while (resultSet.next()) {
          builder += f(resultSet)
        }
        builder.result()
      }
    }

    /**
     * Reads at most the first row and ignores the rest; Option(...) turns a null result of f into
     * None.
     */
    def parseOne[A](f: ResultSet => A): Option[A] =
      Using.resource(resultSet) { resultSet =>
        if (resultSet.next()) {
          Option(f(resultSet))
        } else {
          None
        }
      }

    def flatParseOne[A](f: ResultSet => Option[A]): Option[A] =
      Using.resource(resultSet) { resultSet =>
        if (resultSet.next()) {
          f(resultSet)
        } else {
          None
        }
      }

    /**
     * wasNull only reports on the last column read, so it must come right after the getter, or a
     * SQL NULL would come back as Some(0.0).
     */
    def getFloatOption(name: String): Option[Float] = {
      val v = resultSet.getFloat(name)
      Option.unless(resultSet.wasNull())(v)
    }

    def getDoubleOption(name: String): Option[Double] = {
      val v = resultSet.getDouble(name)
      Option.unless(resultSet.wasNull())(v)
    }

    def getLongOption(name: String): Option[Long] = {
      val v = resultSet.getLong(name)
      Option.unless(resultSet.wasNull())(v)
    }

    def getBigDecimalOption(name: String): Option[BigDecimal] = {
      val v = resultSet.getBigDecimal(name)
      // Option.unless takes its value by name, so the conversion only runs for a non-null column.
      Option.unless(resultSet.wasNull())(BigDecimal(v))
    }

    def getIntOption(name: String): Option[Int] = {
      val v = resultSet.getInt(name)
      Option.unless(resultSet.wasNull())(v)
    }

    def getByteOption(name: String): Option[Byte] = {
      val v = resultSet.getByte(name)
      Option.unless(resultSet.wasNull())(v)
    }

    def getShortOption(name: String): Option[Short] = {
      val v = resultSet.getShort(name)
      Option.unless(resultSet.wasNull())(v)
    }

    def getStringOption(name: String): Option[String] = {
      val v = resultSet.getString(name)
      // Blank values collapse to None: "  " trims to "" and is filtered out, while " ab " becomes
      // Some("ab").
      Option.unless(resultSet.wasNull())(v).map(_.trim).filter(_.nonEmpty)
    }

    def getStringOptionWithoutTrim(name: String): Option[String] = {
      val v = resultSet.getString(name)
      // Keeps surrounding whitespace but still maps "" to None.
      Option.unless(resultSet.wasNull())(v).filter(_.nonEmpty)
    }

    def getStringOption(idx: Int): Option[String] = {
      val v = resultSet.getString(idx)
      Option.unless(resultSet.wasNull())(v).map(_.trim).filter(_.nonEmpty)
    }

    def getInstantOption(name: String): Option[Instant] = {
      val timestamp = resultSet.getTimestamp(name)
      Option.unless(resultSet.wasNull())(timestamp.toInstant)
    }

    def getInstantOption(idx: Int): Option[Instant] = {
      val timestamp = resultSet.getTimestamp(idx)
      Option.unless(resultSet.wasNull())(timestamp.toInstant)
    }

    /**
     * Expects a non-null column; use getInstantOption for nullable timestamps.
     */
    def getInstant(name: String): Instant = {
      resultSet.getTimestamp(name).toInstant
    }

    private val logger = LoggerFactory.getLogger(classOf[RichResultSet])

    /**
     * Works like RichStatement.closeSafely, logging close errors instead of rethrowing them.
     */
    def closeSafely(): Unit = Try(resultSet.close()) match {
      case Failure(exception) => logger.error("jdbc_close_resultset_failure", exception)
      case Success(_)         => ()
    }
  }

}
object JdbcClient extends JdbcClient
