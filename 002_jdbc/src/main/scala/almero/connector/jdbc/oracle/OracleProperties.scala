/*
 * Defines the Oracle connector's configuration properties: the tableset choice plus TLS trust
 * store and key store settings. Each property pairs a fixed UUID id with a dotted key and a label.
 * The two passwords use the password builder and the rest are plain strings.
 */
package almero.connector.jdbc.oracle

import java.util.UUID.fromString

import almero.connector.config.ConfigPropertyKey
import almero.connector.source.SourceConnectionConfigurationProperty._

object OracleProperties {
  /**
   * Holds a tableset name; OracleTableset.parse turns such a string into DBA or ALL regardless of
   * case and fails on anything else.
   */
  val tablesetConfig =
    string(
      id = fromString("c20871d1-1689-4308-a6c0-4b9ec567916d"),
      key = ConfigPropertyKey.of("oracle.tableset"),
      label = "Oracle table set to use",
    )

  /**
   * Stored as a string rather than a flag, under the connection namespace instead of tls.
   */
  val tlsAutenticationConfig =
    string(
      id = fromString("adc68bbc-6e33-4ddf-b7fd-54ca5e74a13b"),
      key = ConfigPropertyKey.of("connection.tcps_authentication"),
      label = "Use TCPS to authenticate the user",
    )

  /**
   * Trust store path, password and type form one group, keyed under tls.truststore.
   */
  val tlsTrustStorePathConfig =
    string(
      id = fromString("2b31cbbb-60af-4fcb-b9e4-3e724bdac9ca"),
      key = ConfigPropertyKey.of("tls.truststore.path"),
      label = "TLS/SSL Truststore Path"
    )
  val tlsTrustStorePasswordConfig =
    password(
      id = fromString("4bb2cd1f-4519-4070-9980-60407165efec"),
      key = ConfigPropertyKey.of("tls.truststore.password"),
      label = "TLS/SSL Truststore Password"
    )
  val tlsTrustStoreTypeConfig =
    string(
      id = fromString("48158775-b77f-4f75-a001-aafe78872546"),
      key = ConfigPropertyKey.of("tls.truststore.type"),
      label = "TLS/SSL Truststore Type"
    )

  /**
   * Key store settings mirror the trust store group, keyed under tls.keystore.
   */
  val tlsKeyStorePathConfig =
    string(
      id = fromString("ae514bc3-934d-4515-97c2-21b777805a1b"),
      key = ConfigPropertyKey.of("tls.keystore.path"),
      label = "TLS/SSL Keystore Path"
    )
  val tlsKeyStorePasswordConfig =
    password(
      id = fromString("f5c01885-4576-48ac-84b4-47090662752d"),
      key = ConfigPropertyKey.of("tls.keystore.password"),
      label = "TLS/SSL Keystore Password"
    )
  val tlsKeyStoreTypeConfig =
    string(
      id = fromString("e4dcab04-d65f-4c62-9e2e-044846bea3fa"),
      key = ConfigPropertyKey.of("tls.keystore.type"),
      label = "TLS/SSL Keystore Type"
    )

}
