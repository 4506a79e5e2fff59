// Stands in for the SQL Server built-in functions that SqlServerCrawler's SQL calls (DB_NAME, HAS_DBACCESS,
// SCHEMA_NAME, OBJECT_ID), on the H2 database (MSSQLServer mode) that stands in for SQL Server:
// stubs/sql/sqlserver.h2.sql makes each an H2 alias of these methods, which read its sys stand-in tables.
package almero.stubs.sqlserver

import java.sql.Connection

import scala.util.Using

object SqlServerFunctions {

  /** DB_NAME(): the current database (H2's catalog). */
  def dbName(connection: Connection): String = connection.getCatalog

  /** HAS_DBACCESS(name): 1 if the user may enter the database; through this connection, only its own one. */
  def hasDbAccess(connection: Connection, name: String): Int = if (name.equalsIgnoreCase(connection.getCatalog)) 1 else 0

  /** SCHEMA_NAME(id): the name of the schema with that id, or null. */
  def schemaName(connection: Connection, schemaId: Int): String =
    query(connection, "select name from sys.schemas where schema_id = ?", schemaId)

  /**
    * OBJECT_ID(name): the id of the object named `[database.][schema.]object`, each part bare or in brackets (`]]`
    * standing for `]`), compared without case; a name without schema is looked up in the user's default schema.
    * Null when there is no such object in the current database.
    */
  def objectId(connection: Connection, name: String): Integer = {
    val parts = namePart.findAllMatchIn(name).toVector
    val names = parts.map(m => Option(m.group(1)).fold(m.group(2))(_.replace("]]", "]")))
    val lookup = "select o.object_id from sys.objects o join sys.schemas s on s.schema_id = o.schema_id " +
      "where lower(s.name) = lower(?) and lower(o.name) = lower(?)"
    if (parts.map(_.matched).mkString(".") != name) null
    else names match {
      case Vector(o)                                                    => query[Integer](connection, lookup, connection.getSchema, o)
      case Vector(s, o)                                                 => query[Integer](connection, lookup, s, o)
      case Vector(d, s, o) if d.equalsIgnoreCase(connection.getCatalog) => query[Integer](connection, lookup, s, o)
      case _                                                            => null
    }
  }

  private val namePart = """\[((?:[^\]]|\]\])*)\]|([^.\[\]]+)""".r

  private def query[A](connection: Connection, sql: String, parameters: Any*): A =
    Using.resource(connection.prepareStatement(sql)) { statement =>
      parameters.zipWithIndex.foreach((value, i) => statement.setObject(i + 1, value))
      Using.resource(statement.executeQuery())(rs => if (rs.next()) rs.getObject(1).asInstanceOf[A] else null.asInstanceOf[A])
    }
}
