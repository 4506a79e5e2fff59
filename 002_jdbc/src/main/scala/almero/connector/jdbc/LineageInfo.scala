/*
 * Describes one lineage item with its name, path, and incoming and outgoing links.
 */
package almero.connector.jdbc

import almero.connector.source.PropertyValues

case class LineageInfo(
    name: String,
    description: Option[String],
    path: Seq[String],
    in: Seq[LineageLink],
    out: Seq[LineageLink],
    technicalMetadata: PropertyValues = PropertyValues.empty
)
