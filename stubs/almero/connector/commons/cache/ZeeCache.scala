// Stands in for the host's connector SDK (not in this repo): a small working replacement.
package almero.connector.commons.cache

import java.io.{BufferedInputStream, BufferedOutputStream, DataInputStream, DataOutputStream}
import java.nio.ByteBuffer
import java.nio.file.{Files, Path, StandardCopyOption}
import java.time.{Duration, Instant}
import java.util.Arrays
import scala.collection.mutable
import scala.util.{Try, Using}

/** Opaque bytes used as a cache key or value, compared by content. */
final class CacheData private[cache] (private[cache] val bytes: Array[Byte]) {
  /** A read-only, big-endian view of the bytes. */
  def toByteBuffer: ByteBuffer = ByteBuffer.wrap(bytes).asReadOnlyBuffer()
  override def equals(other: Any): Boolean = other match {
    case o: CacheData => Arrays.equals(bytes, o.bytes)
    case _ => false
  }
  override def hashCode: Int = Arrays.hashCode(bytes)
}

object CacheData {
  def of(bytes: Array[Byte]): CacheData = new CacheData(bytes.clone())
}

/** Where the cache is kept (a file, or memory when `path` is None) and how long a file stays valid. */
final case class ZeeCacheConfig(path: Option[Path], timeToLive: Duration)

object ZeeCacheConfig {
  final class Builder private[ZeeCacheConfig] (path: Option[Path], ttl: Duration) {
    def path(p: Path): Builder = new Builder(Some(p), ttl)
    def timeToLive(d: Duration): Builder = new Builder(path, d)
    def build(): ZeeCacheConfig = ZeeCacheConfig(path, ttl)
  }

  def builder(): Builder = new Builder(None, Duration.ofDays(1))
  def memory(): ZeeCacheConfig = ZeeCacheConfig(None, Duration.ZERO)
}

/** Collects the tables while the loader runs; asking twice for a name gives the same table. */
final class ZeeCacheWriter private[cache] () {
  private[cache] val tables = mutable.LinkedHashMap.empty[String, ZeeCacheTableWriter]
  def table(name: String): ZeeCacheTableWriter = tables.getOrElseUpdate(name, new ZeeCacheTableWriter(name))
}

final class ZeeCacheTableWriter private[cache] (val tableKey: String) {
  private[cache] val entries = mutable.LinkedHashMap.empty[CacheData, CacheData]
  /** A later value for the same key replaces the earlier one. */
  def add(key: CacheData, value: CacheData): Unit = entries(key) = value
}

final class ZeeCacheTable private[cache] (entries: Map[CacheData, CacheData]) {
  /** The value stored under `key`, or null. */
  def get(key: CacheData): CacheData = entries.getOrElse(key, null)
}

final class ZeeCache private (private var tables: Map[String, ZeeCacheTable]) {
  /** A table the loader did not write is empty. */
  def getTable(name: String): ZeeCacheTable = {
    if (tables == null) throw new IllegalStateException("cache is closed")
    tables.getOrElse(name, new ZeeCacheTable(Map.empty))
  }

  def close(): Unit = tables = null
}

object ZeeCache {

  /**
   * Reads the cache file when it holds `version` and its time to live has not passed; otherwise
   * (or in memory) runs `loader` and, for a file, writes what it added. File format
   * (DataOutputStream): version int, creation epoch millis long, table count int, then per table
   * its name (UTF), entry count int and per entry key then value, each as length int plus bytes.
   */
  def of(version: Int, config: ZeeCacheConfig, loader: ZeeCacheWriter => Unit): ZeeCache =
    new ZeeCache(config.path.flatMap(read(_, version, config.timeToLive)).getOrElse {
      val writer = new ZeeCacheWriter
      loader(writer)
      val tables = writer.tables.map((name, table) => name -> table.entries.toMap).toMap
      config.path.foreach(write(_, version, tables))
      tables.map((name, entries) => name -> new ZeeCacheTable(entries))
    })

  private def read(path: Path, version: Int, ttl: Duration): Option[Map[String, ZeeCacheTable]] =
    if (!Files.isRegularFile(path)) None
    else Using(new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) { in =>
      def bytes() = { val b = new Array[Byte](in.readInt()); in.readFully(b); new CacheData(b) }
      if (in.readInt() != version || Instant.ofEpochMilli(in.readLong()).plus(ttl).isBefore(Instant.now())) None
      else Some(Vector.fill(in.readInt()) {
        val name = in.readUTF()
        name -> new ZeeCacheTable(Vector.fill(in.readInt())(bytes() -> bytes()).toMap)
      }.toMap)
    }.toOption.flatten // an unreadable file is rebuilt

  /** Writes to a temporary file first, so a failed write leaves the previous file. */
  private def write(path: Path, version: Int, tables: Map[String, Map[CacheData, CacheData]]): Unit = {
    val tmp = path.resolveSibling(s"${path.getFileName}.tmp")
    Using.resource(new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) { out =>
      def bytes(d: CacheData) = { out.writeInt(d.bytes.length); out.write(d.bytes) }
      out.writeInt(version)
      out.writeLong(Instant.now().toEpochMilli)
      out.writeInt(tables.size)
      tables.foreach { (name, entries) =>
        out.writeUTF(name)
        out.writeInt(entries.size)
        entries.foreach { (k, v) => bytes(k); bytes(v) }
      }
    }
    Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING)
  }
}
