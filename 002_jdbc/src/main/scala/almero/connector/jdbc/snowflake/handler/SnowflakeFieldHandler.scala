/*
 * Supplies a usable column name, falling back to one built from the ordinal position, with a
 * logged warning, when the raw name is null or blank.
 */
package almero.connector.jdbc.snowflake.handler

import org.slf4j.LoggerFactory

private[snowflake] object SnowflakeFieldHandler {

  private val logger = LoggerFactory.getLogger(getClass)

  /**
   * Returns a valid column name.
   * Logs a warning when the column name is empty.
   */
  def resolveColumnName(tableName: String, rawName: String, ordinalPosition: Int): String =
    // Option maps null to None and isBlank rejects whitespace-only names as well, so a blank name
    // at ordinal 3 yields COLUMN_3.
    Option(rawName).filterNot(_.isBlank) match {
      case Some(name) =>
        name
      case None =>
        logger.warn(
          "snowflake_empty_column_name " +
          "Detected unnamed field in table '{}' at ordinal position {}. " +
          "Field name was empty; auto-renamed to 'COLUMN_{}'.",
          tableName,
          ordinalPosition,
          ordinalPosition
        )
        s"COLUMN_$ordinalPosition"
    }

}
