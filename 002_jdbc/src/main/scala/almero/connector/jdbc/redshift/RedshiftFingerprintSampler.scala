/*
 * Builds the Redshift sampling query for a table: it selects the given columns, shuffles the rows
 * with random() and caps them at maxRows, so a maxRows of 100 gives LIMIT 100.
 */
package almero.connector.jdbc.redshift

import almero.connector.jdbc.{JdbcExceptionHandler, JdbcFingerprintSampler, TableRef}

class RedshiftFingerprintSampler(exceptionHandler: JdbcExceptionHandler) extends JdbcFingerprintSampler(exceptionHandler) {
  override protected def sampleDataQuery(tableRef: TableRef, technicalNames: Seq[String], percentageOfRows: Float, maxRows: Long): String =
    s"""   SELECT ${technicalNames.mkString(",\n          ")}
       |     FROM ${tableRef.queryName}
       | ORDER BY random()
       |    LIMIT $maxRows"""
      .stripMargin
}
