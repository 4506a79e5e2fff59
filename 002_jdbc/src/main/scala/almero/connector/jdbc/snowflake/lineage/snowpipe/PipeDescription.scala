/*
 * Pipe attributes read from the account usage pipes view.
 */
package almero.connector.jdbc.snowflake.lineage.snowpipe

final case class PipeDescription(
  comment: Option[String],
  isAutoIngestEnabled: String,
  definition: String,
  notificationChannelName: Option[String]
)
