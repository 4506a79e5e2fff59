// Stands in for the host's connector SDK (not in this repo): a small working replacement.
package almero.connector.property

import almero.connector.source.SourcePropertyId.propertyIdFromString
import almero.connector.source.{InstantSourceTechnicalMetadata, StringSourceTechnicalMetadata}

/** Technical metadata shared by every connector. */
object StandardTechnicalMetadata {
  val catalog: StringSourceTechnicalMetadata = StringSourceTechnicalMetadata(propertyIdFromString("standard.catalog"), "Catalog")
  val schema: StringSourceTechnicalMetadata  = StringSourceTechnicalMetadata(propertyIdFromString("standard.schema"), "Schema")
  val table: StringSourceTechnicalMetadata   = StringSourceTechnicalMetadata(propertyIdFromString("standard.table"), "Table")
  val owner: StringSourceTechnicalMetadata   = StringSourceTechnicalMetadata(propertyIdFromString("standard.owner"), "Owner")
  val alterTimestamp: InstantSourceTechnicalMetadata =
    InstantSourceTechnicalMetadata(propertyIdFromString("standard.alter_timestamp"), "Alter Timestamp")
}
