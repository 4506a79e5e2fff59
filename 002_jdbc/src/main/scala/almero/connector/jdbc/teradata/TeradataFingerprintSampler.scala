/*
 * Builds Teradata sampling SQL: the columns joined by commas and newlines, then FROM the table
 * with SAMPLE maxRows. percentageOfRows plays no part in the query.
 */
package almero.connector.jdbc.teradata

import almero.connector.jdbc.{JdbcFingerprintSampler, TableRef}

class TeradataFingerprintSampler(exceptionHandler: TeradataExceptionHandler) extends JdbcFingerprintSampler(exceptionHandler) {

  override protected def sampleDataQuery(
      tableRef: TableRef,
      technicalNames: Seq[String],
      percentageOfRows: Float,
      maxRows: Long
  ): String = {
    s"""
       |SELECT ${technicalNames.mkString(",\n       ")}
       |  FROM ${tableRef.queryName} SAMPLE $maxRows""".stripMargin
  }
}
