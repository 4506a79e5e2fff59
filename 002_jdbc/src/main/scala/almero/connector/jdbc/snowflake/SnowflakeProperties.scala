/*
 * Declares the Snowflake-specific connection settings. These cover a private key file and its
 * passphrase, data classification and lineage switches, an HTTP proxy and an account list. Each
 * setting pairs a fixed UUID with a dotted configuration key and a display label. It is built
 * through the SourceConnectionConfigurationProperty factory for its kind: string, password, number
 * or enumeration.
 */
package almero.connector.jdbc.snowflake

import almero.connector.config.ConfigPropertyKey
import almero.connector.source.SourceConnectionConfigurationProperty

import java.util.UUID

object SnowflakeProperties {

  /**
   * The id and key are fixed literals, so editing either changes how this setting is identified.
   */
  val PrivateKeyPath = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("cc9fb11c-5143-496f-b525-10c71a038c12"),
    key = ConfigPropertyKey("connection.privateKeyPath"),
    label = "Private Key Path"
  )

  /**
   * Built with the password factory rather than string, unlike the key path it goes with.
   */
  val PrivateKeyPassphrase = SourceConnectionConfigurationProperty.password(
    id = UUID.fromString("ad1dc1f7-eedf-4212-991f-13574d1535c7"),
    key = ConfigPropertyKey("connection.passphrase"),
    label = "Passphrase"
  )

  /**
   * This flag, like the lineage flags and period below, is declared as a string rather than a
   * boolean or number. Any parsing of its value therefore falls to whatever reads it.
   */
  val DataClassificationEnabled = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("536564e7-81dc-4afb-be4d-bbd25fecc005"),
    key = ConfigPropertyKey("dataClassification.enabled"),
    label = "Data Classification Enabled"
  )

  val PipeLineageEnabled = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("847229f4-82db-4d2d-bcf3-7ce3f6e66323"),
    key = ConfigPropertyKey("lineage.pipe.enabled"),
    label = "Lineage Pipe Enabled"
  )

  val HistoryLineageEnabled = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("505cae79-0bb4-4eb7-b703-cebc429051be"),
    key = ConfigPropertyKey("lineage.history.enabled"),
    label = "Lineage History Enabled"
  )

  val HistoryLineagePeriod = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("71465e83-8954-433c-b747-e48b001ff274"),
    key = ConfigPropertyKey("lineage.history.period"),
    label = "Lineage History Period"
  )

  val HistoryLineageWarehouse = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("b64ca174-1b86-43b0-9882-d9f08a1cb10b"),
    key = ConfigPropertyKey("lineage.history.warehouse"),
    label = "Lineage History Warehouse"
  )

  /**
   * Only two values are offered, with https listed first.
   */
  val ProxyScheme = SourceConnectionConfigurationProperty.enumeration(
    id = UUID.fromString("a553199e-cbfa-4a2a-928e-b596eabc104b"),
    key = ConfigPropertyKey("proxy.scheme"),
    label = "Proxy Scheme",
    values = Seq("https", "http")
  )
  val ProxyHost = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("c5b5ffb6-c82f-4af4-8652-b76a663b5157"),
    key = ConfigPropertyKey("proxy.hostname"),
    label = "Proxy Host"
  )
  /**
   * The only setting here built with the number factory.
   */
  val ProxyPort = SourceConnectionConfigurationProperty.number(
    id = UUID.fromString("f6b9a07a-ea6b-40e9-b2e9-5bf0569c75fd"),
    key = ConfigPropertyKey("proxy.port"),
    label = "Proxy Port"
  )
  val ProxyUser = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("3ef04a21-5faf-4210-bf2d-88aa31572d36"),
    key = ConfigPropertyKey("proxy.username"),
    label = "Proxy User Name"
  )
  /**
   * Uses the password factory, like the key passphrase, while the proxy user stays a plain string.
   */
  val ProxyPassword = SourceConnectionConfigurationProperty.password(
    id = UUID.fromString("a6ce12bb-0cf3-4aa2-8b08-85791bb83c50"),
    key = ConfigPropertyKey("proxy.password"),
    label = "Proxy Password"
  )

  /**
   * A single string setting, so splitting it into separate accounts is left to its reader.
   */
  val AccountList = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("ef9bd8cf-05f4-4c2c-b03e-539055bfd2b9"),
    key = ConfigPropertyKey("multi_account.list"),
    label = "Account List"
  )

}
