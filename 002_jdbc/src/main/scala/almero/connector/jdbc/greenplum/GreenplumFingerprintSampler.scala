/*
 * Fingerprint sampling for Greenplum, where sampleDataQuery builds SQL that returns at most
 * maxRows rows of the given columns in random order.
 */
package almero.connector.jdbc.greenplum

import almero.connector.jdbc.{JdbcExceptionHandler, JdbcFingerprintSampler, TableRef}

class GreenplumFingerprintSampler(exceptionHandler: JdbcExceptionHandler)
    extends JdbcFingerprintSampler(exceptionHandler) {
  protected val logger
      : org.slf4j.Logger = org.slf4j.LoggerFactory.getLogger(classOf[GreenplumFingerprintSampler])

  override protected def sampleDataQuery(tableRef: TableRef,
                                         technicalNames: Seq[String],
                                         percentageOfRows: Float,
                                         maxRows: Long): String =
    // For columns a and b and maxRows 500, this yields SELECT a, b (one column per line) FROM the
    // table's query name ORDER BY random() LIMIT 500.
    s"""   SELECT ${technicalNames.mkString(",\n          ")}
       |     FROM ${tableRef.queryName}
       | ORDER BY random()
       |    LIMIT $maxRows""".stripMargin
}
