/*
 * Defines the technical metadata properties recorded for Snowflake objects, each with an id and a
 * display label. Most ids are derived from an upper-case name string through propertyIdFromString.
 * The definition property alone takes its id from a fixed UUID and is the only long-text property.
 */
package almero.connector.jdbc.snowflake

import almero.connector.source.{SourcePropertyId, SourceTechnicalMetadata}

import java.util.UUID

object SnowflakeTechnicalMetadata {

  /**
   * SnowflakeTags.propertyByTagName maps the tag names PRIVACY_CATEGORY and SEMANTIC_CATEGORY onto
   * this property and semanticCategory.
   */
  val privacyCategory = SourceTechnicalMetadata.string(
    id = SourcePropertyId.propertyIdFromString("PRIVACY_CATEGORY"),
    label = "Privacy Category"
  )

  val semanticCategory = SourceTechnicalMetadata.string(
    id = SourcePropertyId.propertyIdFromString("SEMANTIC_CATEGORY"),
    label = "Semantic Category"
  )

  val account = SourceTechnicalMetadata.string(
    id = SourcePropertyId.propertyIdFromString("ACCOUNT"),
    label = "Account"
  )

  val isAutoIngestEnabled = SourceTechnicalMetadata.string(
    id = SourcePropertyId.propertyIdFromString("IS_AUTOINGEST_ENABLED"),
    label = "Is Auto-ingest Enabled"
  )
  /**
   * Identified by a fixed UUID instead of a name string and built with longText, unlike every
   * other property here.
   */
  val definition = SourceTechnicalMetadata.longText(
    id = SourcePropertyId.propertyIdFromUUID(UUID.fromString("5fb826b8-fff8-49d4-8450-91b9d8bf2e98")),
    label = "Definition"
  )

  val notificationChannelName = SourceTechnicalMetadata.string(
    id = SourcePropertyId.propertyIdFromString("NOTIFICATION_CHANNEL_NAME"),
    label = "Notification Channel Name"
  )

  val lastForwardedFilePath = SourceTechnicalMetadata.string(
    id = SourcePropertyId.propertyIdFromString("LAST_FORWARDED_FILE_PATH"),
    label = "Last Forwarded File Path"
  )

}
