/*
 * Chooses a Db2 flavor from the first three characters of a product code. Each flavor holds its
 * rdbmsName and builds its crawler. parse reports short or unknown codes as IllegalDb2ProductCode,
 * and codes beginning with "ARI" as UnsupportedDb2ProductCode.
 */
package almero.connector.jdbc.db2

import scala.util.{Failure, Success, Try}

/**
 * Sealed, so the three case objects below are its only implementations.
 */
sealed trait Db2Flavor {
  def name: String
  def rdbmsName: String
  def crawler(config: Db2ConnectorConfig): Db2Crawler
}
case object DsnDb2Flavor extends Db2Flavor {
  override val name: String = "DSN"
  override def rdbmsName: String = "db2_zos"
  override def crawler(config: Db2ConnectorConfig): Db2Crawler = new DsnDb2Crawler(config)
}
case object SqlDb2Flavor extends Db2Flavor {
  override val name: String = "SQL"
  override def rdbmsName: String = "db2_sql"
  override def crawler(config: Db2ConnectorConfig): Db2Crawler = new SqlDb2Crawler(config)
}
case object QsqDb2Flavor extends Db2Flavor {
  override val name: String = "QSQ"
  override def rdbmsName: String = "db2_i"
  override def crawler(config: Db2ConnectorConfig): Db2Crawler = new QsqDb2Crawler(config)
}

object Db2Flavor {
  def parse(value: String): Try[Db2Flavor] = {
    // Guards substring(0, 3), which would throw on shorter input.
    if (value.length < 3) {
      Failure(new IllegalDb2ProductCode(value))
    } else {
      // Only the prefix counts, and the match is case-sensitive; "SQL11050" gives SqlDb2Flavor,
      // while "sql11050" fails.
      value.substring(0, 3) match {
        case DsnDb2Flavor.name => Success(DsnDb2Flavor)
        case SqlDb2Flavor.name => Success(SqlDb2Flavor)
        case QsqDb2Flavor.name => Success(QsqDb2Flavor)
        // Recognised but refused, with a different exception than unknown codes.
        case "ARI" =>
          Failure(
            new UnsupportedDb2ProductCode(value)
          )
        case _ => Failure(new IllegalDb2ProductCode(value))
      }
    }
  }
}

/**
 * The message carries the whole code, not just its prefix.
 */
class IllegalDb2ProductCode(code: String) extends RuntimeException(s"Illegal DB2 product code: $code")
class UnsupportedDb2ProductCode(code: String)
    extends RuntimeException(
      s"DB2 product code with code $code is not supported. Please, contact support@connector-vendor.example for more information."
    )
