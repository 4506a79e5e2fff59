/*
 * Lists tables over a JDBC connection the caller supplies. It optionally extends a base query with
 * a DatasetFilter's SQL fragment, binds the filter's values to the prepared statement, and turns
 * each result row into a TableRef built from its first two columns.
 */
package almero.connector.jdbc.util

import org.slf4j.LoggerFactory
import almero.connector.jdbc.TableRef
import almero.connector.jdbc.client.JdbcClient
import almero.connector.libs.scala.functions.ResourceUser

import java.sql.Connection
import scala.util.Try

class CrawlerHelper(rdbmsName: String) extends JdbcClient {

  private val logger = LoggerFactory.getLogger(classOf[CrawlerHelper])

  def listAllTables(
      queryBase: String,
      hasCriteria: Boolean,
      datasetFilter: Option[DatasetFilter],
      connection: Connection
  ): Try[Seq[TableRef]] = {
    Try {
      val query = datasetFilter match {
        case None         => queryBase
        // hasCriteria tells whether queryBase already has a WHERE clause, so the fragment is
        // joined with "and" rather than opening a new "where".
        case Some(filter) => queryBase + (if (hasCriteria) " and " else " where ") + filter.sqlFragment
      }

      logger.debug(
        s"${rdbmsName}_list_all_table_query " + query +
          datasetFilter.map(f => " with " + f.filterValues.mkString("[", ", ", "]")).getOrElse("")
      )

      ResourceUser(connection.prepareStatement(query)) use { statement =>
        // The fragment's placeholders are the query's only parameters, so binding starts at index
        // 1.
        datasetFilter.foreach(
          _.setValues(statement, 1)
        )
        statement.executeQueryAndParse { rs =>
          TableRef(None, None, rs.getString(1), rs.getString(2))
        }
      }
    }
  }
}

object CrawlerHelper {
  def apply(logPrefix: String) = new CrawlerHelper(logPrefix)
}
