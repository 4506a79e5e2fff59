/*
 * Turns the connector's cache properties into an optional cache configuration. load reads the
 * enabled flag first, then returns None, an in-memory cache when no folder is set, or a file
 * cache. For the file cache, checkDirectory checks or creates the folder, and cacheName derives
 * the file name from the connection code. Invalid values become a Failure carrying a
 * ConnectorConfigurationException that names the property.
 */
package almero.connector.jdbc

import java.nio.file.{Files, Path}
import java.time.Duration
import java.text.Normalizer
import java.util.regex.Pattern

import almero.connector.ConnectorConfigurationException
import almero.connector.commons.cache.ZeeCacheConfig
import almero.connector.jdbc.JdbcCommonConfiguration.{cacheEnabledConf, cacheFolderConf, cacheTtlConf}
import almero.connector.source.PropertyValues
import almero.connector.libs.scala.Extensions._

import scala.util.{Failure, Success, Try}

object JdbcCacheConfig {

  /**
   * Runs of whitespace and characters rejected in file names by common file systems; each run
   * becomes a single underscore.
   */
  private val forbiddenCharacters = Pattern.compile("[\\s<>:\"/\\\\|?*]+")
  private val diacriticalMarks    = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")

  /**
   * A missing enabled flag counts as false. A value that toBoolean rejects, such as "yes", fails
   * rather than defaulting.
   */
  def load(config: PropertyValues, connectionCode: String): Try[Option[ZeeCacheConfig]] = {
    config(cacheEnabledConf)
      .map(b => Try(b.toBoolean))
      .getOrElse(Success(false))
      .mapFailure { e =>
        new ConnectorConfigurationException(cacheEnabledConf, s"Invalid value for enabled ${e.getMessage}")
      }
      .flatMap { cacheEnabled =>
        if (cacheEnabled) {
          config(cacheFolderConf) match {
            case Some(folderPath) =>
              for {
                dirPath <- checkDirectory(folderPath)
                path = dirPath.resolve(cacheName(connectionCode))
                ttl <- config(cacheTtlConf)
                  .map { ttlSpec =>
                    Try(Duration.parse(ttlSpec)).mapFailure { e =>
                      new ConnectorConfigurationException(
                        cacheTtlConf,
                        "Invalid TTL value, should be in ISO-8601 format.",
                        e
                      )
                    }
                  }
                  .getOrElse(Success(Duration.ofHours(23)))
              } yield Some(ZeeCacheConfig.builder().path(path).timeToLive(ttl).build())
            // Enabled but no folder configured falls back to a memory-only cache rather than an
            // error.
            case None => Success(Some(ZeeCacheConfig.memory()))
          }
        } else {
          Success(None)
        }
      }
  }

  private def checkDirectory(dirPath: String): Try[Path] = {
    Try(Path.of(dirPath)).flatMap { path =>
      // A missing folder is created along with any missing parents; an existing one must be both
      // readable and writable.
      if (!Files.exists(path)) {
        Try(Files.createDirectories(path)).mapFailure { e =>
          new ConnectorConfigurationException(
            cacheFolderConf,
            s"Cache folder $path doesn't exist and cannot be created.",
            e
          )
        }
      } else if (!Files.isReadable(path) || !Files.isWritable(path)) {
        Failure(
          new ConnectorConfigurationException(
            cacheFolderConf,
            s"Can't access cache folder $path: should have read and write permissions."
          )
        )
      } else {
        Success(path)
      }
    }
  }

  /**
   * Example: "Café DB/1" becomes "Café_DB_1", NFD splits é into e plus a combining accent, the
   * accent is dropped, giving "Cafe_DB_1.cache".
   */
  private def cacheName(connectionCode: String): String = {
    // 1. Remove all unsafe characters
    val noForbiddenCharacters = forbiddenCharacters.matcher(connectionCode).replaceAll("_")
    // 2. Decompose accented characters
    val noLigatures = Normalizer.normalize(noForbiddenCharacters, Normalizer.Form.NFD)
    // 3. Remove diacritical marks
    val noDiacriticalMarks = diacriticalMarks.matcher(noLigatures).replaceAll("")
    // 4. Add file extension
    s"$noDiacriticalMarks.cache"
  }

}
