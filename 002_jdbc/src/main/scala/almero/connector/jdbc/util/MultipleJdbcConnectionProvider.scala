/*
 * Groups several per-account single-connection providers under their account names so the base
 * class can route requests by account. The factory loads the driver classes once, then builds one
 * provider per description, each with its own copy of the shared properties. Any exception thrown
 * while building, such as a missing URL, turns the whole result into a Failure. The default
 * connection comes from whichever account connects first in map iteration order, and closing
 * closes every account's provider.
 */
package almero.connector.jdbc.util

import java.sql.Connection
import java.util.Properties

import org.slf4j.LoggerFactory

import scala.util.{Failure, Try}

class MultipleJdbcConnectionProvider (singleJdbcConnectionProviders: Map[String, SingleJdbcConnectionProvider]) extends JdbcConnectionProvider {
  private val logger = LoggerFactory.getLogger(classOf[MultipleJdbcConnectionProvider])

  /**
   * Feeds withAccount in the base class, which looks up an account by name in this map.
   */
  override def accounts() = singleJdbcConnectionProviders

  override def defaultConnection(): Try[Connection] = {
    // Opens a default connection for every account and returns the first that succeeds, or a
    // Failure if none does.
    singleJdbcConnectionProviders.values.map(_.defaultConnection()).find(_.isSuccess)
      .getOrElse(Failure(new IllegalStateException("jdbc_connection_provider_no_account_connection")))
  }

  override def close(): Unit = {
    singleJdbcConnectionProviders foreach { entry =>
      logger.info("Closing connection for account {}", entry._1)
      entry._2.close()
    }
  }
}

object MultipleJdbcConnectionProvider {
  def create(connectionDescriptions : Seq[ConnectionDescription], properties: Option[Properties], driverClassName: Seq[String] = Vector.empty): Try[MultipleJdbcConnectionProvider] = {
    JdbcConnectionProvider.loadDriverClasses(driverClassName)
    Try(new MultipleJdbcConnectionProvider(connectionDescriptions.map((connectionDescription: ConnectionDescription) => {
      // A fresh Properties for each account keeps one account's private key settings from leaking
      // into another's.
      val overrideProperties = new Properties()
      properties.foreach(overrideProperties.putAll)
      //override or add private key configuration if any in the Properties
      connectionDescription.privateKeyPath foreach { pkPath =>
        overrideProperties.put("private_key_file", pkPath)
        // The passphrase is only applied when a private key path is also present.
        connectionDescription.passphrase foreach { passphrase =>
          overrideProperties.put("private_key_file_pwd", passphrase)
        }
      }
      // If two descriptions share an account name, toMap keeps only the later one.
      connectionDescription.account ->
        SingleJdbcConnectionProvider.createWithoutDriver(
          connectionDescription.url.getOrElse(throw new IllegalStateException(s"URL is mandatory for account ${connectionDescription.account}")),
          connectionDescription.username,
          connectionDescription.password,
          Some(overrideProperties),
          connectionDescription.defaultCatalog
        ).getOrElse(throw new Exception(s"Error creating SingleJdbcConnectionProvider with URL ${connectionDescription.url} and username ${connectionDescription.username}"))
    }).toMap))
  }
}
