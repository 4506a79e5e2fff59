/*
 * Each test serializes a DataSource, runs the bytes through
 * DataSourceMigration.migrateToCurrentFormat, and reads the result back with the migration input
 * stream from DataSourceObjectInputFilter. The tests cover four cases: a stream already in the
 * current format, an inline legacy stream, a subclass stream whose serialVersionUID differs, and
 * input that is not a DataSource. The legacy stream is produced by writing LegacyDataSource under
 * BaseDataSource's class descriptor.
 */
package com.amazon.redshift.ds.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazon.redshift.util.RedshiftProperties;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class DataSourceMigrationTest {

  /** Writes the six fields inline, as older drivers did, under BaseDataSource's class descriptor. */
  static final class LegacyDataSource implements Serializable {
    /**
     * Writes the same six values in the order BaseDataSource.readObject takes them from fields[0]
     * to fields[5], with no magic or version header in front.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
      out.writeObject(new String[]{"legacy-host"});
      out.writeObject("legacydb");
      out.writeObject("old");
      out.writeObject("secret");
      out.writeObject(new int[]{5439});
      out.writeObject(new RedshiftProperties());
    }
  }

  /** A driver DataSource with a field of its own. */
  static final class LabelledDataSource extends BaseDataSource {
    private static final long serialVersionUID = 1L;
    /**
     * Written by default serialization for this class, separately from BaseDataSource's own
     * writeObject data. Reading it back shows that subclass state survives migration.
     */
    String label;
  }

  /**
   * When asBaseDataSource is true, only LegacyDataSource's descriptor is swapped; arrays and
   * RedshiftProperties keep their own. The stream therefore names BaseDataSource, so reading it
   * runs BaseDataSource.readObject on LegacyDataSource's layout.
   */
  private static byte[] serialize(Object value, boolean asBaseDataSource) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes) {
      @Override
      protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
        super.writeClassDescriptor(asBaseDataSource && desc.forClass() == LegacyDataSource.class
            ? ObjectStreamClass.lookup(BaseDataSource.class) : desc);
      }
    }) {
      out.writeObject(value);
    }
    return bytes.toByteArray();
  }

  /**
   * The cast fails with ClassCastException if the stream holds anything other than a
   * BaseDataSource.
   */
  private static BaseDataSource readBack(byte[] bytes) throws Exception {
    try (DataSourceObjectInputFilter.ValidatingObjectInputStream in =
        DataSourceObjectInputFilter.newMigrationInputStream(bytes)) {
      return (BaseDataSource) in.readObject();
    }
  }

  @Test
  void currentFormatIsKept() throws Exception {
    BaseDataSource dataSource = new BaseDataSource();
    dataSource.setServerNames(new String[]{"host-a", "host-b"});
    dataSource.setDatabaseName("dev");
    dataSource.setUser("admin");
    dataSource.setPortNumbers(new int[]{5439, 5440});
    RedshiftProperties properties = new RedshiftProperties();
    properties.setProperty("ssl", "true");
    dataSource.setProperties(properties);

    BaseDataSource migrated = readBack(DataSourceMigration.migrateToCurrentFormat(serialize(dataSource, false)));

    assertArrayEquals(new String[]{"host-a", "host-b"}, migrated.getServerNames());
    assertEquals("dev", migrated.getDatabaseName());
    assertEquals("admin", migrated.getUser());
    // The password was never set, so the expected value is null.
    assertEquals(null, migrated.getPassword());
    assertArrayEquals(new int[]{5439, 5440}, migrated.getPortNumbers());
    assertEquals("true", migrated.getProperties().getProperty("ssl"));
  }

  @Test
  void legacyFormatIsConverted() throws Exception {
    byte[] legacy = serialize(new LegacyDataSource(), true);
    // The bytes before migration must fail, because readObject finds an object where it expects
    // the magic int.
    assertThrows(DataSourceObjectInputFilter.WrongFormatException.class, () -> readBack(legacy));

    BaseDataSource migrated = readBack(DataSourceMigration.migrateToCurrentFormat(legacy));

    assertArrayEquals(new String[]{"legacy-host"}, migrated.getServerNames());
    assertEquals("legacydb", migrated.getDatabaseName());
    assertEquals("old", migrated.getUser());
    assertEquals("secret", migrated.getPassword());
    assertArrayEquals(new int[]{5439}, migrated.getPortNumbers());
  }

  @Test
  void serialVersionUidDriftIsToleratedWhenTheFieldsMatch() throws Exception {
    LabelledDataSource dataSource = new LabelledDataSource();
    dataSource.setDatabaseName("dev");
    dataSource.label = "blue";
    byte[] bytes = serialize(dataSource, false);
    // The stream's serialVersionUID, just after the class name, becomes 2 as an older driver wrote it.
    byte[] name = LabelledDataSource.class.getName().getBytes(StandardCharsets.UTF_8);
    // Decoding with ISO_8859_1 maps each byte to one char, so the string index equals the byte
    // offset. In a class descriptor, the 8-byte serialVersionUID follows the class name directly.
    int uid = new String(bytes, StandardCharsets.ISO_8859_1).indexOf(new String(name, StandardCharsets.ISO_8859_1)) + name.length;
    ByteBuffer.wrap(bytes, uid, 8).putLong(2L);

    LabelledDataSource migrated = (LabelledDataSource) readBack(DataSourceMigration.migrateToCurrentFormat(bytes));

    assertEquals("blue", migrated.label);
    assertEquals("dev", migrated.getDatabaseName());
  }

  @Test
  void refusesWhatIsNotADataSource() throws Exception {
    InvalidClassException notDataSource = assertThrows(InvalidClassException.class,
        () -> DataSourceMigration.migrateToCurrentFormat(serialize("just a string", false)));
    // The message must name the rejected class exactly.
    assertEquals("Input is not a Redshift DataSource: java.lang.String", notDataSource.getMessage());
    assertThrows(InvalidClassException.class,
        () -> DataSourceMigration.migrateToCurrentFormat(serialize(new java.util.ArrayList<String>(), false)));
    // A null input is rejected before any stream is opened.
    assertThrows(IllegalArgumentException.class, () -> DataSourceMigration.migrateToCurrentFormat(null));
  }
}
