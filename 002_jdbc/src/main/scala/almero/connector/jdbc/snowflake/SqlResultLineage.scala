package almero.connector.jdbc.snowflake

/**
 * One row of the history lineage query: the input and output table names are the JSON arrays built
 * by array_agg, read later by HistoryLineage.
 */
final case class SqlResultLineage(inputTableNames: String, outputTableNames: String, queryType: String, queryText: String)
