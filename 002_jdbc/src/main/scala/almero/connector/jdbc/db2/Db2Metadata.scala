/*
 * Defines three string-valued technical metadata properties for DB2 sources, each keyed by a
 * property id built from a fixed UUID and given a display label.
 */
package almero.connector.jdbc.db2

import java.util.UUID

import almero.connector.source.{SourcePropertyId, SourceTechnicalMetadata}

object Db2Metadata {
  val systemSchema = SourceTechnicalMetadata.string(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("daecba52-d876-4db5-a450-654e2682c975")),
    "System Schema"
  )
  val systemTable = SourceTechnicalMetadata.string(SourcePropertyId.propertyIdFromUUID(UUID.fromString("99a1bed7-d907-44dd-ab75-1c334ef96528")), "System Table")
  val aliasNames = SourceTechnicalMetadata.string(SourcePropertyId.propertyIdFromUUID(UUID.fromString("b4f8ab2a-0702-4ee8-abe0-a9f3edff27a5")), "Alias Names")
}
