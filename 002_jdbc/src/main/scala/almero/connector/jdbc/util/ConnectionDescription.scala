/*
 * Holds the settings for opening a JDBC connection and converts them to and from JSON.
 */
package almero.connector.jdbc.util

import play.api.libs.json.{Format, Json}

case class ConnectionDescription(
  account: String,
  url: Option[String],
  username: Option[String],
  password: Option[String] = None,
  privateKeyPath: Option[String] = None,
  passphrase: Option[String] = None,
  defaultCatalog: Option[String] = None
)

object ConnectionDescription {
  /**
   * Derived by Play JSON; a missing optional field reads as None, and a None field is left out
   * when written.
   */
  implicit val jsonFormat: Format[ConnectionDescription] = Json.format[ConnectionDescription]
}
