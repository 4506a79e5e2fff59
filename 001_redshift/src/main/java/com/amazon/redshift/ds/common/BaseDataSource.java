/*
 * Holds a DataSource's connection settings and serializes them by hand, which is why every field
 * is transient. writeObject puts FORMAT_MAGIC and FORMAT_VERSION in front of the six fields.
 * readObject reads the six fields back in the same order, taking one of two paths. During a legacy
 * read, the fields are read straight away. Otherwise, the header is checked first and then the
 * fields are read. In both paths, each value is type-checked by field() before it is stored. The
 * getters and setters store and return the given references as they are.
 */
package com.amazon.redshift.ds.common;

import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Properties;

/**
 * Base of the driver's DataSources: the connection settings, serialized in the current format
 * ({@link DataSourceObjectInputFilter#FORMAT_MAGIC} and {@link DataSourceObjectInputFilter#FORMAT_VERSION}, then
 * the fields). An older stream, with the fields written inline, is read only during migration.
 */
public class BaseDataSource implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * The fields are transient so that default serialization writes none of them; only writeObject
   * and readObject carry them, in the order serverNames, databaseName, user, password,
   * portNumbers, properties.
   */
  private transient String[] serverNames;
  private transient String databaseName;
  private transient String user;
  private transient String password;
  private transient int[] portNumbers;
  private transient Properties properties;

  public String[] getServerNames() {
    return serverNames;
  }

  public void setServerNames(String[] serverNames) {
    this.serverNames = serverNames;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public int[] getPortNumbers() {
    return portNumbers;
  }

  public void setPortNumbers(int[] portNumbers) {
    this.portNumbers = portNumbers;
  }

  public Properties getProperties() {
    return properties;
  }

  public void setProperties(Properties properties) {
    this.properties = properties;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    // The header must come before any field, because readObject reads two ints before it asks for
    // the first object.
    out.writeInt(DataSourceObjectInputFilter.FORMAT_MAGIC);
    out.writeInt(DataSourceObjectInputFilter.FORMAT_VERSION);
    out.writeObject(serverNames);
    out.writeObject(databaseName);
    out.writeObject(user);
    out.writeObject(password);
    out.writeObject(portNumbers);
    out.writeObject(properties);
  }

  /**
   * Assumes readLegacyInline returns an array of at least six entries, in the order writeObject
   * wrote them. Index 0 is serverNames and index 5 is properties.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    Object[] fields;
    if (DataSourceObjectInputFilter.isLegacyRead()) {
      fields = DataSourceObjectInputFilter.readLegacyInline(in);
    } else {
      int magic;
      try {
        // If the custom data starts with an object instead of primitive bytes, as in the inline
        // layout, readInt hits the end of the block data and throws EOFException. That case is
        // reported as WrongFormatException, not as a bare EOF.
        magic = in.readInt();
      } catch (EOFException noLeadingInt) {
        throw new DataSourceObjectInputFilter.WrongFormatException("no format header");
      }
      if (magic != DataSourceObjectInputFilter.FORMAT_MAGIC) {
        throw new DataSourceObjectInputFilter.WrongFormatException("wrong format magic");
      }
      int version = in.readInt();
      // A stream with the right magic but another version fails with InvalidClassException, so it
      // is never treated as a wrong format.
      if (version != DataSourceObjectInputFilter.FORMAT_VERSION) {
        throw new InvalidClassException(getClass().getName(), "unsupported format version " + version);
      }
      fields = DataSourceObjectInputFilter.readLegacyInline(in);
    }
    // Each field() call rejects a value of the wrong type before any state is usable. A null
    // passes through and leaves the field null.
    serverNames = field(fields[0], String[].class);
    databaseName = field(fields[1], String.class);
    user = field(fields[2], String.class);
    password = field(fields[3], String.class);
    portNumbers = field(fields[4], int[].class);
    properties = field(fields[5], Properties.class);
  }

  /**
   * Returns the value cast to type. For example, an Integer where a String is expected throws
   * "Unexpected java.lang.Integer for a java.lang.String".
   */
  private static <T> T field(Object value, Class<T> type) throws InvalidObjectException {
    if (value != null && !type.isInstance(value)) {
      throw new InvalidObjectException("Unexpected " + value.getClass().getName() + " for a " + type.getName());
    }
    return type.cast(value);
  }
}
