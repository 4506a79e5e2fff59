/*
 * Wraps a JDBC Connection so that callers get a connection they can close without closing the real
 * one underneath. Nearly every operation first calls checkOpen, then passes its arguments
 * unchanged to the wrapped connection and returns its result as is. checkOpen fails once this
 * wrapper has been closed or once the wrapped connection reports itself closed. close only flips a
 * flag, so the wrapped connection's lifecycle stays with whoever created it. unwrap and
 * isWrapperFor can reach both the proxy and the wrapped connection, and the companion's apply
 * builds a wrapper.
 */
package almero.connector.jdbc.util

import java.sql._
import java.util.concurrent.Executor
import java.util.{Map, Properties}

final class ProxyConnection(private val connection: Connection) extends Connection {
  /**
   * Starts true and is set to false only by close(); nothing sets it back, so a closed wrapper
   * stays closed.
   */
  var open = true

  /**
   * Shared guard for the forwarding methods; throws SQLException when either this wrapper or the
   * wrapped connection is closed, so a real connection closed by its owner also makes the proxy
   * unusable.
   */
  def checkOpen(): Unit = {
    if (!open || connection.isClosed)
      throw new SQLException("The connection is closed")
  }

  /**
   * Marks only this wrapper closed; the wrapped connection is not closed, and a second call simply
   * sets false again without error.
   */
  override def close(): Unit = {
    open = false
  }

  /**
   * The Statement returned belongs to the wrapped connection and is not wrapped, so nothing here
   * stops it from working after this proxy's close().
   */
  override def createStatement(): Statement = {
    checkOpen()
    connection.createStatement()
  }

  override def prepareStatement(sql: String): PreparedStatement = {
    checkOpen()
    connection.prepareStatement(sql)
  }

  override def prepareCall(sql: String): CallableStatement = {
    checkOpen()
    connection.prepareCall(sql)
  }

  override def nativeSQL(sql: String): String = {
    checkOpen()
    connection.nativeSQL(sql)
  }

  override def setAutoCommit(autoCommit: Boolean): Unit = {
    checkOpen()
    connection.setAutoCommit(autoCommit)
  }

  override def getAutoCommit(): Boolean = {
    checkOpen()
    connection.getAutoCommit
  }

  override def commit(): Unit = {
    checkOpen()
    connection.commit()
  }

  override def rollback(): Unit = {
    checkOpen()
    connection.rollback()
  }

  /**
   * Unlike the other accessors this never throws; it reports the same two conditions that
   * checkOpen tests.
   */
  override def isClosed(): Boolean = {
    !open || connection.isClosed
  }

  override def getMetaData(): DatabaseMetaData = {
    checkOpen()
    connection.getMetaData
  }

  override def setReadOnly(readOnly: Boolean): Unit = {
    checkOpen()
    connection.setReadOnly(readOnly)
  }

  override def isReadOnly(): Boolean = {
    checkOpen()
    connection.isReadOnly
  }

  override def setCatalog(catalog: String): Unit = {
    checkOpen()
    connection.setCatalog(catalog)
  }

  override def getCatalog(): String = {
    checkOpen()
    connection.getCatalog
  }

  override def setTransactionIsolation(level: Int): Unit = {
    checkOpen()
    connection.setTransactionIsolation(level)
  }

  override def getTransactionIsolation(): Int = {
    checkOpen()
    connection.getTransactionIsolation
  }

  override def getWarnings(): SQLWarning = {
    checkOpen()
    connection.getWarnings
  }

  override def clearWarnings(): Unit = {
    checkOpen()
    connection.clearWarnings()
  }

  override def createStatement(resultSetType: Int, resultSetConcurrency: Int): Statement = {
    checkOpen()
    connection.createStatement(resultSetType, resultSetConcurrency)
  }

  override def prepareStatement(sql: String, resultSetType: Int, resultSetConcurrency: Int): PreparedStatement = {
    checkOpen()
    connection.prepareStatement(sql, resultSetType, resultSetConcurrency)
  }

  override def prepareCall(sql: String, resultSetType: Int, resultSetConcurrency: Int): CallableStatement = {
    checkOpen()
    connection.prepareCall(sql, resultSetType, resultSetConcurrency)
  }

  override def getTypeMap(): Map[String, Class[_]] = {
    checkOpen()
    connection.getTypeMap
  }

  override def setTypeMap(map: Map[String, Class[_]]): Unit = {
    checkOpen()
    connection.setTypeMap(map)
  }

  override def setHoldability(holdability: Int): Unit = {
    checkOpen()
    connection.setHoldability(holdability)
  }

  override def getHoldability(): Int = {
    checkOpen()
    connection.getHoldability
  }

  override def setSavepoint(): Savepoint = {
    checkOpen()
    connection.setSavepoint()
  }

  override def setSavepoint(name: String): Savepoint = {
    checkOpen()
    connection.setSavepoint(name)
  }

  override def rollback(savepoint: Savepoint): Unit = {
    checkOpen()
    connection.rollback(savepoint)
  }

  override def releaseSavepoint(savepoint: Savepoint): Unit = {
    checkOpen()
    connection.releaseSavepoint(savepoint)
  }

  override def createStatement(resultSetType: Int, resultSetConcurrency: Int, resultSetHoldability: Int): Statement = {
    checkOpen()
    connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability)
  }

  override def prepareStatement(
      sql: String,
      resultSetType: Int,
      resultSetConcurrency: Int,
      resultSetHoldability: Int
  ): PreparedStatement = {
    checkOpen()
    connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability)
  }

  override def prepareCall(
      sql: String,
      resultSetType: Int,
      resultSetConcurrency: Int,
      resultSetHoldability: Int
  ): CallableStatement = {
    checkOpen()
    connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability)
  }

  override def prepareStatement(sql: String, autoGeneratedKeys: Int): PreparedStatement = {
    checkOpen()
    connection.prepareStatement(sql, autoGeneratedKeys)
  }

  override def prepareStatement(sql: String, columnIndexes: scala.Array[Int]): PreparedStatement = {
    checkOpen()
    connection.prepareStatement(sql, columnIndexes)
  }

  override def prepareStatement(sql: String, columnNames: scala.Array[String]): PreparedStatement = {
    checkOpen()
    connection.prepareStatement(sql, columnNames)
  }

  override def createClob(): Clob = {
    checkOpen()
    connection.createClob()
  }

  override def createBlob(): Blob = {
    checkOpen()
    connection.createBlob()
  }

  override def createNClob(): NClob = {
    checkOpen()
    connection.createNClob()
  }

  override def createSQLXML(): SQLXML = {
    checkOpen()
    connection.createSQLXML()
  }

  /**
   * After close() this throws SQLException from checkOpen instead of asking the driver.
   */
  override def isValid(timeout: Int): Boolean = {
    checkOpen()
    connection.isValid(timeout)
  }

  override def setClientInfo(name: String, value: String): Unit = {
    checkOpen()
    connection.setClientInfo(name, value)
  }

  override def setClientInfo(properties: Properties): Unit = {
    checkOpen()
    connection.setClientInfo(properties)
  }

  override def getClientInfo(name: String): String = {
    checkOpen()
    connection.getClientInfo(name)
  }

  override def getClientInfo(): Properties = {
    checkOpen()
    connection.getClientInfo
  }

  override def createArrayOf(typeName: String, elements: scala.Array[Object]): java.sql.Array = {
    checkOpen()
    connection.createArrayOf(typeName, elements)
  }

  override def createStruct(typeName: String, attributes: scala.Array[Object]): Struct = {
    checkOpen()
    connection.createStruct(typeName, attributes)
  }

  override def setSchema(schema: String): Unit = {
    checkOpen()
    connection.setSchema(schema)
  }

  override def getSchema(): String = {
    checkOpen()
    connection.getSchema
  }

  /**
   * Guarded like the rest, but unlike close() it forwards the abort, so it ends the wrapped
   * connection itself.
   */
  override def abort(executor: Executor): Unit = {
    checkOpen()
    connection.abort(executor)
  }

  override def setNetworkTimeout(executor: Executor, milliseconds: Int): Unit = {
    checkOpen()
    connection.setNetworkTimeout(executor, milliseconds)
  }

  override def getNetworkTimeout(): Int = {
    checkOpen()
    connection.getNetworkTimeout
  }

  /**
   * Tries three targets in turn. First this proxy, so classOf[Connection] or
   * classOf[ProxyConnection] returns this. Next the wrapped connection when it is an instance of
   * iface, so a driver's own connection class returns the raw connection. Otherwise the request
   * goes to the driver's unwrap, which may throw.
   */
  override def unwrap[T](iface: Class[T]): T = {
    checkOpen()

    if (iface.isAssignableFrom(getClass))
      iface.cast(this)
    else if (iface.isInstance(connection))
      iface.cast(connection)
    else
      connection.unwrap(iface)
  }

  /**
   * Uses the same three checks in the same order as unwrap, so a true answer here means unwrap
   * should succeed for the same iface.
   */
  override def isWrapperFor(iface: Class[_]): Boolean = {
    checkOpen()
    iface.isAssignableFrom(getClass) || iface.isInstance(connection) || connection.isWrapperFor(iface)
  }
}

object ProxyConnection {
  /**
   * Plain factory with the same effect as new ProxyConnection(connection); a null connection is
   * accepted and only fails later, when checkOpen or a forwarded call dereferences it.
   */
  def apply(connection: Connection) = new ProxyConnection(connection)
}
