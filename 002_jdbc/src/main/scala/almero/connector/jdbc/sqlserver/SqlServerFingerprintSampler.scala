/*
 * Builds the SQL Server sampling query using TABLESAMPLE with the requested percentage.
 */
package almero.connector.jdbc.sqlserver

import almero.connector.jdbc.{JdbcFingerprintSampler, TableRef}

class SqlServerFingerprintSampler(exceptionHandler: SqlServerExceptionHandler) extends JdbcFingerprintSampler(exceptionHandler) {
  override protected def sampleDataQuery(tableRef: TableRef,
                                         technicalNames: Seq[String],
                                         percentageOfRows: Float,
                                         maxRows: Long): String =
    // For columns a and b, table t and 10.0, this yields "SELECT a,\n b FROM t TABLESAMPLE
    // (10.0)". The comma-newline join puts each column on its own line.
    s"""
       |SELECT ${technicalNames.mkString(",\n       ")}
       |  FROM ${tableRef.queryName} TABLESAMPLE ($percentageOfRows)""".stripMargin
}
