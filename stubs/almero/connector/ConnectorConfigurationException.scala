// Stands in for the host's connector SDK (not in this repo): a small working replacement.
package almero.connector

import almero.connector.source.SourceConnectionConfigurationProperty

/** A connection setting that is missing or wrong; the message names the setting at fault. */
class ConnectorConfigurationException(property: SourceConnectionConfigurationProperty,
                                      message: String,
                                      cause: Throwable = null)
    extends Exception(s"${property.key.name}: $message", cause)
