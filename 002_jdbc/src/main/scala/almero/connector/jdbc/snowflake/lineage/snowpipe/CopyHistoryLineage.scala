/*
 * Finds which pipes loaded which staged files into one table over the last 14 days by querying the
 * copy history table function. Only rows with status Loaded and a non-zero file size are read.
 * Each result pairs a pipe reference with all the files that pipe loaded.
 */
package almero.connector.jdbc.snowflake.lineage.snowpipe

import almero.connector.jdbc.TableRef
import almero.connector.jdbc.client.JdbcClient.RichPreparedStatement
import almero.connector.libs.scala.Extensions.RichResource

import java.sql.Connection
import scala.util.Try

class CopyHistoryLineage {

  def getCopyHistoryByPipe(
      tableRef: TableRef,
      connection: Connection
  ): Try[Seq[(PipeReference, Seq[IngestedFile])]] = {
    // Qualified name bound as TABLE_NAME; when the table has no catalog the connection's current
    // one is used, e.g. catalog None, connection catalog DB, schema S, table T gives DB.S.T.
    val tableName = s"${tableRef.catalog.getOrElse(connection.getCatalog)}.${tableRef.schema}.${tableRef.table}"
    connection.prepareStatement("""
           |select PIPE_CATALOG_NAME,
           |    PIPE_SCHEMA_NAME,
           |    PIPE_NAME,
           |    STAGE_LOCATION,
           |    FILE_NAME
           |from table(
           |    snowflake.information_schema.copy_history(
           |        TABLE_NAME=> ?,
           |        START_TIME=> DATEADD(day, -14, CURRENT_TIMESTAMP())
           |    )
           |)
           |where STATUS = 'Loaded'
           |    and FILE_SIZE != 0;
           |""".stripMargin).use { statement =>
      statement.setString(1, tableName)
      statement.executeQueryAndFlatParse { rs =>
        // A row with a null PIPE_NAME yields None and adds no pair; a null pipe catalog or schema
        // becomes an empty string.
        Option(rs.getString("PIPE_NAME"))
          .map(pipeName =>
            (
              PipeReference(
                account = tableRef.account,
                catalog = Option(rs.getString("PIPE_CATALOG_NAME")).getOrElse(""),
                schema = Option(rs.getString("PIPE_SCHEMA_NAME")).getOrElse(""),
                name = pipeName
              ),
              IngestedFile(
                stageLocation = rs.getString("STAGE_LOCATION"),
                fileName = rs.getString("FILE_NAME")
              )
            )
          )
      }.groupBy(_._1).view.mapValues(_.map(_._2)).toSeq
    }
  }

}
