package almero.connector.jdbc

import java.sql.{Connection, DriverManager, ResultSet}

import almero.connector.sample.DataSample
import almero.connector.source.{SourceDataset, SourceItem, ZeePath}
import almero.connector.spi.{DatasetCollect, DatastorageConnectorFactory, ResultSetAccumulator}
import almero.example.ExampleHost

import scala.collection.mutable
import scala.util.Try

/**
  * The test databases, from settings that default to this machine (system properties, or environment variables such
  * as TEST_DB_HOST): PostgreSQL and MariaDB as bin/test sets them up, with the test tables of src/test/resources/sql.
  */
object TestDatabases {
  private def setting(name: String, default: String): String =
    sys.props.get(name).orElse(sys.env.get(name.toUpperCase.replace('.', '_'))).getOrElse(default)

  val host: String     = setting("test.db.host", "localhost")
  val user: String     = setting("test.db.user", "almero")
  val password: String = setting("test.db.password", "almero")
  val database: String = setting("test.db.name", "almero_test")
  val postgresUrl: String = s"jdbc:postgresql://$host:${setting("test.pg.port", "5432")}/$database"
  val mariadbUrl: String  = s"jdbc:mariadb://$host:${setting("test.mariadb.port", "3306")}/$database"

  /** Form settings by key, as the example host reads them from its properties file. */
  def settings(url: String, extra: (String, String)*): Map[String, String] =
    Map("connection.url" -> url, "connection.username" -> user, "connection.password" -> password) ++ extra

  def connect(factory: DatastorageConnectorFactory, settings: Map[String, String]): Try[DatasetCollect] =
    factory.newConnector(ExampleHost.propertyValues(factory, settings), "test")

  def postgres(): Connection = DriverManager.getConnection(postgresUrl, user, password)

  /** A path from its text, e.g. "/shop/customer" (the test tables need no escapes). */
  def zeePath(text: String): ZeePath = ZeePath.from(text.split('/').toSeq.drop(1)).get

  def paths(connector: DatasetCollect): Vector[String] = connector.inventory().get.map(_.path.escapedValue).toVector

  def dataset(connector: DatasetCollect, path: ZeePath): SourceDataset =
    connector.extractItems(path).get.collectFirst { case d: SourceDataset => d }.get

  /** Collects the rows streamed to the host's accumulator. */
  final class CollectingAccumulator extends ResultSetAccumulator {
    val rows: mutable.Buffer[Vector[String]] = mutable.Buffer.empty
    var ended = false
    def init(): Unit = rows.clear()
    def readRow(rs: ResultSet): Unit = rows += (1 to rs.getMetaData.getColumnCount).map(rs.getString).toVector
    def end(): Unit = ended = true
  }
}
