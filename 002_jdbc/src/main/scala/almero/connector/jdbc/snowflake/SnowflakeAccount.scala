/*
 * Represents a Snowflake account by organization and account name, from which it builds a key and
 * a JDBC URL that uses the key as host prefix.
 */
package almero.connector.jdbc.snowflake

import java.util.Locale

/**
 * A Snowflake account.
 */
case class SnowflakeAccount(
    organizationName: String,
    accountName: String
) {
  def key: String = s"$organizationName-$accountName"

  def jdbcUrl: String = s"jdbc:snowflake://$key.snowflakecomputing.com/?db=SNOWFLAKE"
}

object SnowflakeAccount {
  def apply(organizationName: String, accountName: String): SnowflakeAccount =
    // Names are lowercased with Locale.ROOT so keys do not depend on the default locale, e.g.
    // ("Org", "Main") gives key "org-main".
    new SnowflakeAccount(organizationName.toLowerCase(Locale.ROOT), accountName.toLowerCase(Locale.ROOT))
}
