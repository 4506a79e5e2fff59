/*
 * Lists every pipe not marked deleted in the account usage pipes view and maps each pipe reference
 * to its description. All references are tagged with the given account. No query runs when pipe
 * lineage is turned off in the connector config.
 */
package almero.connector.jdbc.snowflake.lineage.snowpipe

import org.slf4j.LoggerFactory
import almero.connector.jdbc.client.JdbcClient.{RichPreparedStatement, RichResultSet}
import almero.connector.jdbc.snowflake.SnowflakeConnectorConfig

import java.sql.Connection
import scala.util.{Success, Try, Using}

class PipeDescriptionLineage(config: SnowflakeConnectorConfig) {

  private val logger = LoggerFactory.getLogger(classOf[PipeDescriptionLineage])

  def getDescriptions(
    account: Option[String],
    connection: Connection
  ): Try[Map[PipeReference, PipeDescription]] =
    if (config.pipeLineageEnabled) {
      logger.info("snowflake_list_snowflake_pipe_descriptions account={}", account)
      // Using closes the statement once parsing ends and turns any exception from preparing,
      // running or reading into a Failure.
      Using(
        connection.prepareStatement("""select PIPE_CATALOG,
                                      |       PIPE_SCHEMA,
                                      |       PIPE_NAME,
                                      |       COMMENT,
                                      |       IS_AUTOINGEST_ENABLED,
                                      |       DEFINITION,
                                      |       NOTIFICATION_CHANNEL_NAME
                                      |from SNOWFLAKE.ACCOUNT_USAGE.PIPES
                                      |where DELETED is null""".stripMargin)
      ) { statement =>
        // Comment and notification channel are read as options, the other columns as plain
        // strings; toMap keeps the last row when two rows share a reference.
        statement
          .executeQueryAndParse(rs =>
            PipeReference(
              account = account,
              catalog = rs.getString("PIPE_CATALOG"),
              schema = rs.getString("PIPE_SCHEMA"),
              name = rs.getString("PIPE_NAME")
            ) -> PipeDescription(
              comment = rs.getStringOption("COMMENT"),
              isAutoIngestEnabled = rs.getString("IS_AUTOINGEST_ENABLED"),
              definition = rs.getString("DEFINITION"),
              notificationChannelName = rs.getStringOption("NOTIFICATION_CHANNEL_NAME")
            )
          )
          .toMap
      }
    } else {
      // With lineage disabled an empty map is returned as a success.
      Success(Map.empty)
    }

}
