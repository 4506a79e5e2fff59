// Stands in for the host's connector SDK (not in this repo): a small working replacement.
package almero.connector.config

import java.nio.file.{Files, Path}
import scala.util.Try

/** The key under which a setting is given, e.g. "connection.url". */
final case class ConfigPropertyKey(name: String)

object ConfigPropertyKey {
  def of(name: String): ConfigPropertyKey = ConfigPropertyKey(name)
}

object FileConfiguration {

  /** The UTF-8 text of the file at `path`; a Failure if it cannot be read. */
  def readString(path: String): Try[String] = Try(Files.readString(Path.of(path)))
}
