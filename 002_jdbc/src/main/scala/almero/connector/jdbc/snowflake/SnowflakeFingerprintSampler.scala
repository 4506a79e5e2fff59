/*
 * Builds the Snowflake query that samples rows for fingerprinting by listing the chosen columns
 * and applying TABLESAMPLE with the given percentage.
 */
package almero.connector.jdbc.snowflake

import almero.connector.jdbc.{JdbcExceptionHandler, JdbcFingerprintSampler, TableRef}

class SnowflakeFingerprintSampler(exceptionHandler: JdbcExceptionHandler) extends JdbcFingerprintSampler(exceptionHandler) {

  /**
   * For columns A and B, table T and 10.0f, the result is "SELECT A," and "       B" on separate
   * lines, then "  FROM T TABLESAMPLE (10.0)".
   */
  override protected def sampleDataQuery(tableRef: TableRef, technicalNames: Seq[String], percentageOfRows: Float, maxRows: Long): String = {
    s"""
       |SELECT ${technicalNames.mkString(",\n       ")}
       |  FROM ${tableRef.queryName} TABLESAMPLE ($percentageOfRows)""".stripMargin
  }
}
