// Stands in for the host's connector SDK (not in this repo): a small working replacement.
package almero.connector.source

import java.util.UUID

final case class ConnectorId(name: String)

/** The form on which a data storage of this connector is configured. */
final case class SourcePropertyForm(id: UUID, name: String, sections: Seq[SourceSection])

/** One section (tab) of a form. */
final case class SourceSection(name: String, properties: Seq[SourceConnectionConfigurationProperty])

/** The item type of connectors that produce datasets. */
case object DatasetType
