/*
 * Defines the technical-metadata fields JDBC connectors attach to catalogued items: type, default
 * value, size, row count, and an SQL query with its dialect. Each pairs a fixed UUID, turned into
 * a SourcePropertyId, with a display label.
 */
package almero.connector.jdbc

import java.util.UUID

import almero.connector.source._

object JdbcCommonMetadata {

  val tableTypeMd: StringSourceTechnicalMetadata = SourceTechnicalMetadata.string(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("251bcf31-1ce7-4f21-93e6-8616649ad339")),
    "Type"
  )

  val defaultValueMd: StringSourceTechnicalMetadata = SourceTechnicalMetadata.string(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("2dd26d5e-e111-4853-8bfe-fb525e7f43d4")),
    "Default Value"
  )

  /**
   * Size and row count are string fields, so numeric values are kept as text.
   */
  val sizeMd: StringSourceTechnicalMetadata = SourceTechnicalMetadata.string(SourcePropertyId.propertyIdFromUUID(UUID.fromString("90d68b17-0245-4a08-a91b-6eacb378e54b")), "Size")

  val rowsMd: StringSourceTechnicalMetadata = SourceTechnicalMetadata.string(SourcePropertyId.propertyIdFromUUID(UUID.fromString("9c6e2c2a-f230-4a8b-aa9e-44f17cd90a25")), "Rows")

  val sqlQueryMd: LongTextSourceTechnicalMetadata = SourceTechnicalMetadata.longText(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("18c61716-e110-40c1-8ca2-3a1468842a4a")),
    "SQL Query"
  )

  /**
   * Dialect is a tags field, unlike the long-text query it describes.
   */
  val sqlQueryDialectMd: TagsSourceTechnicalMetadata = SourceTechnicalMetadata.tags(
    SourcePropertyId.propertyIdFromUUID(UUID.fromString("b94ab627-9b06-4866-b304-47028baf5608")),
    "SQL Query dialect"
  )
}
