/*
 * Declares, as constants, the connection settings a JDBC source can take: URL, driver name,
 * database, default catalog, credentials, inventory filters, and switches for multi-catalog,
 * multi-account, view and stored-procedure lineage and caching. Each value pairs a fixed UUID
 * literal with a dotted configuration key and a display label, built through the
 * SourceConnectionConfigurationProperty factories. Most are plain string properties. Only JdbcUrl,
 * built with requiredString, and Password, built with password, use a different factory.
 */
package almero.connector.jdbc

import java.util.UUID

import almero.connector.config.ConfigPropertyKey
import almero.connector.source._

object JdbcCommonConfiguration {

  /**
   * Shares the key connection.url with optionalJdbcUrl. The two differ in id and in being built
   * with requiredString rather than string, so they are separate property definitions for the same
   * setting.
   */
  val JdbcUrl: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.requiredString(
    id = UUID.fromString("42f3b3df-c9de-4c22-a30f-b1c8cf19205d"),
    key = ConfigPropertyKey("connection.url"),
    label = "Connection URL"
  )

  /**
   * Optional form of the URL setting: same key and label as JdbcUrl, its own id.
   */
  val optionalJdbcUrl: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("89db5415-4569-4580-b80a-e471018846ed"),
    key = ConfigPropertyKey("connection.url"),
    label = "Connection URL"
  )

  /**
   * The key is built with ConfigPropertyKey.of, while the other properties here call
   * ConfigPropertyKey(...) directly.
   */
  val jdbcDriverConf: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("677200d1-0cb1-4c8e-b357-7d29c5cc3f28"),
    key = ConfigPropertyKey.of("connection.jdbc_driver_name"),
    label = "JDBC Driver name"
  )

  val Database: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("6287f5bd-b1ad-466f-ab59-26dd0eef1bc1"),
    key = ConfigPropertyKey("connection.database"),
    label = "Database"
  )

  val defaultCatalogConf: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("3ca0f137-ffe2-4b2c-9aa9-039e61b19683"),
    key = ConfigPropertyKey("connection.default_catalog"),
    label = "Default Catalog"
  )

  val Username: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("0ddc8140-e60b-448a-b1d1-09885df294f5"),
    key = ConfigPropertyKey("connection.username"),
    label = "Username"
  )

  /**
   * Built with the password factory and typed PasswordSourceConnectionConfigurationProperty,
   * unlike the string-typed properties around it.
   */
  val Password: PasswordSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.password(
    id = UUID.fromString("90f06b29-3050-49f1-8736-e9bf55f99f1d"),
    key = ConfigPropertyKey("connection.password"),
    label = "Password"
  )

  /**
   * Includes, excludes and types are each held as one free-form string; any splitting or matching
   * happens in the code that reads them.
   */
  val InventoryExcludes: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("826f0075-5f2b-43df-a416-a35cf443313b"),
    key = ConfigPropertyKey("inventory.excludes"),
    label = "Inventory Excludes"
  )

  val InventoryIncludes: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("20ea9384-ed54-4881-985a-d0afaa088e77"),
    key = ConfigPropertyKey("inventory.includes"),
    label = "Inventory Includes"
  )

  val InventoryTypes: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("b1baeb05-88e1-4a38-b531-b6b75ab4bb41"),
    key = ConfigPropertyKey("inventory.types"),
    label = "Inventory Types"
  )

  /**
   * Like the other *.enabled switches below, this flag is a string property rather than a boolean
   * one, so its value arrives as text.
   */
  val multiCatalogEnabledConf: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("dd3d2aef-d575-43f0-8eed-f0d379185e22"),
    key = ConfigPropertyKey("multi_catalog.enabled"),
    label = "Multi Catalog Connection"
  )

  val multiAccountEnabled: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("32f9ee9a-9d54-427c-a9e9-fa27a465abd0"),
    key = ConfigPropertyKey("multi_account.enabled"),
    label = "Multi Account Connection"
  )

  val viewLineageEnabledConf: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("e66c42fb-5547-4e05-97d4-5b8694f18c1a"),
    key = ConfigPropertyKey("lineage.view.enabled"),
    label = "Lineage View Enabled"
  )

  /**
   * Mode sits beside lineage.view.enabled as a separate string; nothing here ties the two together
   * or limits the allowed values.
   */
  val viewLineageModeConf: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("9ec556de-93d8-4a29-85f5-72ab27301cfe"),
    key = ConfigPropertyKey("lineage.view.mode"),
    label = "Lineage View Mode"
  )

  val storedProcLineageEnabledConf: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("2966b4c3-5f8d-4239-93cd-22082ffeb83d"),
    key = ConfigPropertyKey("lineage.storedproc.enabled"),
    label = "Lineage Stored Procedure Enabled"
  )

  val cacheEnabledConf: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("bbd55103-cbd6-4da9-9621-644285e7fbf6"),
    key = ConfigPropertyKey("cache.enabled"),
    label = "Cache Enabled"
  )

  val cacheFolderConf: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("78fde298-0c0c-40d6-8f29-f0c1686f531f"),
    key = ConfigPropertyKey("cache.folder"),
    label = "Cache Folder"
  )

  /**
   * The time to live is a string property as well; no unit or format is fixed by this definition.
   */
  val cacheTtlConf: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("97f66bac-c2e8-4cf5-aef6-da1ffa067202"),
    key = ConfigPropertyKey("cache.ttl"),
    label = "Cache Time to Live"
  )
}
