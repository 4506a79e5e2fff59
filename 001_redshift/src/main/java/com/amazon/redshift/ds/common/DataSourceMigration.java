package com.amazon.redshift.ds.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One-time migration of serialized DataSource bytes from older driver versions to the current format.
 *
 * <p>The bytes are first read as the current format. If they are not in the current format, they are
 * read again with {@link DataSourceObjectInputFilter#LEGACY_READ} set, which is only allowed when the
 * JDK serialization size-limit filter could be installed. The resulting DataSource is then written
 * back out with {@link java.io.ObjectOutputStream}.
 */
public final class DataSourceMigration {

  private DataSourceMigration() {
  }

  /**
   * Converts a serialized DataSource from any supported older format to the current format.
   *
   * @param serializedDataSource bytes serialized by any supported Redshift driver's DataSource
   * @return the DataSource re-serialized in the current format
   * @throws IOException            on a corrupt or malicious stream
   * @throws ClassNotFoundException if a Redshift class cannot be resolved
   */
  public static byte[] migrateToCurrentFormat(byte[] serializedDataSource)
      throws IOException, ClassNotFoundException {
    // A null input is rejected before either read, with an unchecked exception rather than an
    // IOException.
    if (serializedDataSource == null) {
      throw new IllegalArgumentException("serializedDataSource must not be null");
    }

    // Only a WrongFormatException gives null here. Any other IOException or ClassNotFoundException
    // propagates, and no legacy read is tried.
    Object dataSource = readCurrentFormat(serializedDataSource);

    // Not in the current format: read it as the legacy format, with the size limits enforced.
    if (dataSource == null) {
      // The flag is thread-local, so only reads on this thread see legacy mode. It is set before
      // the stream is built and read.
      DataSourceObjectInputFilter.LEGACY_READ.set(Boolean.TRUE);

      try (DataSourceObjectInputFilter.ValidatingObjectInputStream in = DataSourceObjectInputFilter.newMigrationInputStream(serializedDataSource)) {
        // boundsEnforced is fixed when the stream is built. Checking it before readObject means no
        // legacy bytes are deserialized without the size limits.
        if (!in.boundsEnforced()) {
          // Fail closed: without the JDK serialization filter the size limits cannot be enforced.
          Logger.getLogger(DataSourceMigration.class.getName())
              .log(Level.WARNING,
                  "Refusing to convert an older-format DataSource: the JDK serialization "
                      + "size-limit filter is unavailable on this JVM. Run the one-time migration "
                      + "on Java 9+ or Java 8u121+.");
          throw new InvalidClassException(
              "Cannot safely convert an older-format DataSource on this JVM because the "
                  + "serialization size-limit filter is unavailable. "
                  + "Run the one-time migration on Java 9+ or Java 8u121+.");
        }
        // The read sits inside the try, so the finally clears the flag even when readObject
        // throws.
        dataSource = in.readObject();
      } finally {
        // Always clear the legacy flag.
        DataSourceObjectInputFilter.LEGACY_READ.remove();
      }
    }

    // A null read result fails both tests and reaches the exception below, which then reports
    // "null".
    if (dataSource instanceof Serializable && dataSource instanceof BaseDataSource) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The try-with-resources block closes the stream, which flushes buffered block data into out
      // before toByteArray runs.
      try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
        oos.writeObject(dataSource);
      }
      return out.toByteArray();
    }

    throw new InvalidClassException("Input is not a Redshift DataSource: "
        + (dataSource == null ? "null" : dataSource.getClass().getName()));
  }

  /**
   * Attempts to read the bytes in the current format.
   * Returns {@code null} if the bytes are not in the current format, signalling the caller to fall back to
   * the legacy-format read.
   */
  private static Object readCurrentFormat(byte[] bytes) throws IOException, ClassNotFoundException {
    try (DataSourceObjectInputFilter.ValidatingObjectInputStream in = DataSourceObjectInputFilter.newMigrationInputStream(bytes)) {
      return in.readObject();
    } catch (DataSourceObjectInputFilter.WrongFormatException notCurrent) {
      // Not the current format; fall back to the legacy read.
      return null;
    }
  }
}
