/*
 * Declares the Teradata-only connection settings and one technical metadata field, each with a
 * fixed UUID. The factory places them in its form and in its metadata list.
 */
package almero.connector.jdbc.teradata

import almero.connector.config.ConfigPropertyKey
import almero.connector.source.{
  SourceConnectionConfigurationProperty,
  SourcePropertyId,
  SourceTechnicalMetadata,
  StringSourceConnectionConfigurationProperty,
  StringSourceTechnicalMetadata
}

import java.util.UUID

object TeradataProperties {

  /**
   * Stored as free text under inventory.primary_key.
   */
  val primaryKeyConfig: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("191cfd6a-e349-4dba-be5d-5501f5a780f3"),
    key = ConfigPropertyKey.of("inventory.primary_key"),
    label = "Teradata primary key or primary index",
  )

  val useQvci: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("3d149676-fe8f-43cd-b050-ea8eb5fff59f"),
    key = ConfigPropertyKey.of("extract.dbc.use_qvci"),
    label = "Use QVCI view",
  )

  /**
   * Holds the filter text that TeradataFilters.roleFromConfig reads and parses against the "role"
   * key.
   */
  val roles: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("03f6158f-c344-429b-8a0c-227a0ccc4c87"),
    key = ConfigPropertyKey.of("roles"),
    label = "Roles filter",
  )

  /**
   * Listed in the factory's technical metadata next to the common fields.
   */
  val rolesMetadata: StringSourceTechnicalMetadata = SourceTechnicalMetadata.string(
    id = SourcePropertyId.propertyIdFromUUID(UUID.fromString("24384e75-5efc-4f22-9700-6e5ae0ef8cce")),
    label = "Roles"
  )

}
