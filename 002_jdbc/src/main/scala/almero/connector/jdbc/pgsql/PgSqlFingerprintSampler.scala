package almero.connector.jdbc.pgsql

import almero.connector.jdbc.{JdbcExceptionHandler, JdbcFingerprintSampler, TableRef}
import almero.connector.libs.scala.Extensions._

import java.sql.Connection
import scala.util.{Try, Using}

class PgSqlFingerprintSampler(exceptionHandler: JdbcExceptionHandler) extends JdbcFingerprintSampler(exceptionHandler) {

  override protected def sampleDataQuery(
      tableRef: TableRef,
      technicalNames: Seq[String],
      percentageOfRows: Float,
      maxRows: Long // not used by this query
  ): String = {
    // A double quote inside a name is doubled, so a"b is emitted as "a""b". Each column is then
    // read as one identifier.
    s""" SELECT ${technicalNames.map(name => "\"" + name.replace("\"", "\"\"") + "\"").mkString(",\n        ")}
                 |   FROM ${tableRef.queryName} TABLESAMPLE BERNOULLI ($percentageOfRows)""".stripMargin
  }

  /**
   * reltuples is the planner's estimate, refreshed by VACUUM and ANALYZE, so this count is
   * approximate.
   */
  override def rowCount(tableRef: TableRef, connection: Connection): Try[Long] = {
    // The ::regclass cast fails when the relation does not exist. The name is quoted, so that
    // mixed-case names are not folded to lower case.
    Using(connection.prepareStatement("SELECT reltuples::bigint FROM pg_class WHERE oid = ?::regclass")) { statement =>
      statement.setString(1, tableRef.queryName)
      statement.executeQuery().parseOne { rs =>
        rs.getLong(1)
      }
    }.flatMap(_.toTry(() => new IllegalStateException(s"jdbc_${rdbmsName}_sample_row_count_failure")))
  }

}
