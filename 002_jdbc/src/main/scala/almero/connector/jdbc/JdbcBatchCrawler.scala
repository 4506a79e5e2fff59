package almero.connector.jdbc

import almero.connector.jdbc.JdbcConnector.defaultDbName
import almero.connector.jdbc.client.JdbcClient
import java.sql.Connection

import almero.connector.jdbc.client.AutoCloseableIterator
import almero.connector.source.SourceField

import scala.util.Try

/**
  * Vendor specific implementation of JDBC connector.
  *
  * Implementations of this trait must provide several list of element to connect to a data source with JDBC protocol.
  *
  */
@SuppressWarnings(
  Array(
    "org.wartremover.warts.Nothing",
    "org.wartremover.warts.NonUnitStatements",
  )
)
/**
 * Every list method returns a Try around a stream that is consumed once and fully. tableList,
 * fieldList and primaryKeyList must be ordered by table, so their results can be grouped or joined
 * table by table without holding a whole database in memory. foreignKeyColumnList states no
 * ordering, and lineageList's order doesn't matter. rdbmsName is taken from this.getClass, which
 * is the concrete implementing class, so each vendor gets its own default unless it overrides it.
 */
trait JdbcBatchCrawler extends JdbcClient {

  /**
    * Name of the connector's vendor.
    *
    * By default, derived from the name of the class.
    */
  val rdbmsName: String = defaultDbName(this.getClass)

  /**
    * Returns the list of database available in this connection.
    */
  def databaseList(connection: Connection): Try[Seq[String]]

  /**
    * Returns the tables list of the given database.
    *
    * In order to limit the memory footprint, this list will be consumed as stream: elements must be ordered by table.
    * This stream will be fully consumed, so a single use of a traditional `ResultSet` is possible.
    */
  def tableList(
      account: Option[String],
      catalog: Option[String],
      connection: Connection
  ): Try[AutoCloseableIterator[TableDetail[TableInfo]]]

  /**
    * Returns the columns list of the given database.
    *
    * In order to limit the memory footprint, this list will be consumed as stream: elements must be ordered by table.
    * This stream will be fully consumed, so a single use of a traditional `ResultSet` is possible.
    */
  def fieldList(
      account: Option[String],
      catalog: Option[String],
      connection: Connection
  ): Try[AutoCloseableIterator[TableDetail[Seq[SourceField]]]]

  /**
    * Returns the primary keys columns list of the given database.
    *
    * Tables which aren't in this list will be considered without primary keys.
    *
    * In order to limit the memory footprint, this list will be consumed as stream: elements must be ordered by table.
    * This stream will be fully consumed, so a single use of a traditional `ResultSet` is possible.
    */
  def primaryKeyList(
      account: Option[String],
      catalog: Option[String],
      connection: Connection
  ): Try[AutoCloseableIterator[TableDetail[Seq[PrimaryKeyColumn]]]]

  /**
    * Returns the foreign keys columns list of the given database.
    *
    * This stream will be fully consumed, so a single use of a traditional `ResultSet` is possible.
    */
  def foreignKeyColumnList(
      account: Option[String],
      catalog: Option[String],
      connection: Connection
  ): Try[AutoCloseableIterator[TableDetail[Seq[ForeignKeyColumn]]]]

  /**
    * If the underlying RDBMS support lineage, it must be returned by this endpoint.
    *
    * Element ordering doesn't matter.
    *
    * This stream will be fully consumed, so a single use of a traditional `ResultSet` is possible.
    */
  def lineageList(
      account: Option[String],
      catalog: Option[String],
      connection: Connection
  ): Try[AutoCloseableIterator[TableDetail[Seq[LineageInfo]]]]
}
