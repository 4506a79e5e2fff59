/*
 * Case classes for one row of a view listing and for the database, schema and account key of a
 * per-schema row cache.
 */
package almero.connector.jdbc.snowflake.lineage

case class ShowViewRow(table: String, queryDefinition: String, database: String, schema: String, account: Option[String])

case class KeyCacheLineage(schema: String, database: String, account: Option[String])
