/*
 * Builds the Oracle query that samples rows for fingerprints. If `percentageOfRows` is 100 or
 * more, it reads all rows; for example, 150f produces a plain SELECT. Any smaller value adds a
 * SAMPLE clause; for example, 12.5f produces `SAMPLE(12.5)`.
 */
package almero.connector.jdbc.oracle

import almero.connector.jdbc.{JdbcExceptionHandler, JdbcFingerprintSampler, TableRef}

class OracleFingerprintSampler(exceptionHandler: JdbcExceptionHandler) extends JdbcFingerprintSampler(exceptionHandler) {
  override protected def sampleDataQuery(
      tableRef: TableRef,
      technicalNames: Seq[String],
      percentageOfRows: Float,
      maxRows: Long
  ): String =
    if (percentageOfRows >= 100f)
      s"""
         |SELECT
         |${technicalNames.mkString(", ")}
         |FROM ${tableRef.queryName}""".stripMargin
    else
      // maxRows is ignored; the SAMPLE clause limits rows by percentage
      s"""
         |SELECT
         |${technicalNames.mkString(", ")}
         |FROM ${tableRef.queryName} SAMPLE($percentageOfRows)""".stripMargin
}
