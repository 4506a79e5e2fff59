package almero.connector.jdbc.netezza

import almero.connector.jdbc.JdbcExceptionHandler
import almero.connector.jdbc.redshift.RedshiftFingerprintSampler

/** Netezza runs the same sample query as Redshift: rows in random order, capped at maxRows. */
class NetezzaFingerprintSampler(exceptionHandler: JdbcExceptionHandler) extends RedshiftFingerprintSampler(exceptionHandler)
