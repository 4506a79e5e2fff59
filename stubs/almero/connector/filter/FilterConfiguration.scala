// Stands in for the host's connector SDK (not in this repo): a small working replacement.
package almero.connector.filter

import almero.connector.config.ConfigPropertyKey
import almero.connector.source.{SourceConnectionConfigurationProperty, StringSourceConnectionConfigurationProperty}

import java.util.UUID

object FilterConfiguration {

  /** Path of the inventory filter file, written in the syntax described in FilterParser. */
  val filterConf: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    UUID.fromString("91988c2e-4080-460f-abb5-63db94392b52"), ConfigPropertyKey("filter.file"), label = "Filter file")
}
