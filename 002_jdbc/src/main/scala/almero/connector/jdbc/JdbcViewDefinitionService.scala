/*
 * Builds view-lineage properties from a result-set row: when lineage is enabled and the query
 * column yields a value, it returns the SQL text plus a dialect tag; otherwise it returns empty
 * properties.
 */
package almero.connector.jdbc

import java.sql.ResultSet
import almero.connector.jdbc.JdbcCommonMetadata.{sqlQueryDialectMd, sqlQueryMd}
import almero.connector.jdbc.client.JdbcClient.RichResultSet
import almero.connector.source.{PropertyValues, SourceLongTextPropertyValue, SourceTagsPropertyValue}

object JdbcViewDefinitionService {
  def getProperties(
      rs: ResultSet,
      dialect: String,
      viewLineageEnabled: Boolean,
      columnName: String = "QUERY"
  ): PropertyValues =
    // When lineage is off, the row is never read.
    if (!viewLineageEnabled)
      PropertyValues.empty
    else
      rs.getStringOption(columnName)
        .map(query =>
          PropertyValues(
            (sqlQueryMd.id -> SourceLongTextPropertyValue(query)),
            (sqlQueryDialectMd.id -> SourceTagsPropertyValue(Vector(dialect)))
          )
        )
        .getOrElse(PropertyValues.empty)
}
