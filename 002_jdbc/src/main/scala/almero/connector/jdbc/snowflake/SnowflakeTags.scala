/*
 * Holds the classification tags found for one named target. It also maps the two recognised
 * Snowflake tag names to their technical-metadata properties.
 */
package almero.connector.jdbc.snowflake

import almero.connector.source.{SourceStringPropertyValue, StringSourceTechnicalMetadata}

final case class SnowflakeTags(targetName: String, tags: Seq[(StringSourceTechnicalMetadata, SourceStringPropertyValue)])

object SnowflakeTags {
  /**
   * Matching is exact and case-sensitive, so "privacy_category" or any unknown tag name yields
   * None.
   */
  def propertyByTagName(tagName: String): Option[StringSourceTechnicalMetadata] = {
    tagName match {
      case "PRIVACY_CATEGORY"  => Some(SnowflakeTechnicalMetadata.privacyCategory)
      case "SEMANTIC_CATEGORY" => Some(SnowflakeTechnicalMetadata.semanticCategory)
      case _                   => None
    }
  }
}
