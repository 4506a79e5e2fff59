package com.amazon.redshift.ds.common;

import com.amazon.redshift.util.RedshiftProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shared validating deserialization utilities for the Redshift DataSource stream.
 */
final class DataSourceObjectInputFilter {

  /** Magic number identifying the current serialized format. */
  static final int FORMAT_MAGIC = 0x52534453; // "RSDS"
  static final int FORMAT_VERSION = 1;

  /** Set by {@code DataSourceMigration} while reading an older-format stream. */
  static final ThreadLocal<Boolean> LEGACY_READ = new ThreadLocal<Boolean>() {
    @Override
    protected Boolean initialValue() {
      return Boolean.FALSE;
    }
  };

  /**
   * Classes allowed in the serialized stream; array lengths are bounded by {@link #MAX_ARRAY_LENGTH}
   * via the size filter.
   */
  static final Set<String> ALLOWED_CLASSES;

  static {
    // Entries are exact binary names, so "[I" is int[] and "[Ljava.lang.String;" is String[].
    // Superclass descriptors are resolved here too, which is why Number and Hashtable are listed.
    Set<String> allow = new HashSet<>(Arrays.asList(
        "java.lang.String",
        "[Ljava.lang.String;",
        "[I",
        "java.util.Properties",
        "com.amazon.redshift.util.RedshiftProperties",
        "java.util.Hashtable",
        "java.lang.Number",
        "java.lang.Integer",
        "java.lang.Long",
        "java.lang.Short",
        "java.lang.Byte",
        "java.lang.Float",
        "java.lang.Double",
        "java.lang.Boolean",
        "java.lang.Character"));
    ALLOWED_CLASSES = Collections.unmodifiableSet(allow);
  }

  /** Package prefix of driver classes that may be accepted during migration. */
  static final String DATASOURCE_PACKAGE_PREFIX = "com.amazon.redshift.";
  static final String REDSHIFT_PROPERTIES_CLASS_NAME =
      RedshiftProperties.class.getName();

  /** Resource caps */
  static final int MAX_ARRAY_LENGTH = 4096;
  /**
   * These caps are put into the filter pattern built in installResourceLimitsIfAvailable.
   */
  static final int MAX_REFERENCES = 4096;
  static final int MAX_DEPTH = 16;

  private DataSourceObjectInputFilter() {
  }

  static boolean isLegacyRead() {
    return Boolean.TRUE.equals(LEGACY_READ.get());
  }

  /** ObjectInputStream restricted to an allowlist, optionally accepting driver DataSource classes. */
  static final class ValidatingObjectInputStream extends ObjectInputStream {
    private final boolean allowDataSourceTypes;
    private final boolean boundsEnforced;

    /** Driver DataSource classes are rejected. */
    ValidatingObjectInputStream(InputStream in) throws IOException {
      this(in, false);
    }

    /**
     * @param allowDataSourceTypes if true, driver-local DataSource classes may be resolved for migration.
     */
    ValidatingObjectInputStream(InputStream in, boolean allowDataSourceTypes) throws IOException {
      super(in);
      this.allowDataSourceTypes = allowDataSourceTypes;
      this.boundsEnforced = installResourceLimitsIfAvailable(this);
    }

    /** Whether JDK size limits were installed, without which migration is refused. */
    boolean boundsEnforced() {
      return boundsEnforced;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
      String name = desc.getName();
      // Allowlisted names are resolved before the driver-prefix rule, so they never need the
      // BaseDataSource check.
      if (ALLOWED_CLASSES.contains(name)) {
        return super.resolveClass(desc);
      }
      // Driver classes are considered only on streams built with allowDataSourceTypes true. They
      // are loaded without initialization, so no static initializer runs before the BaseDataSource
      // check.
      if (allowDataSourceTypes && name.startsWith(DATASOURCE_PACKAGE_PREFIX)) {
        Class<?> cls;
        try {
          cls = loadClassNoInit(name);
        } catch (ClassNotFoundException e) {
          // A missing driver class is reported as an InvalidClassException, so
          // ClassNotFoundException never leaves this branch.
          throw new InvalidClassException("Unexpected class in DataSource stream", name);
        }
        if (BaseDataSource.class.isAssignableFrom(cls)) {
          return cls;
        }
        throw new InvalidClassException(
            "Unexpected non-DataSource driver class in migration stream", name);
      }
      Logger.getLogger(DataSourceObjectInputFilter.class.getName())
          .log(Level.FINE, "Rejected unexpected class in DataSource stream: {0}", name);
      throw new InvalidClassException("Unexpected class in DataSource stream", name);
    }

    @Override
    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
      // Every proxy descriptor is rejected, whatever interfaces it names.
      throw new InvalidClassException("Unexpected dynamic proxy in DataSource stream");
    }

    /**
     * For migration, tolerates serialVersionUID drift: substitutes the local descriptor of
     * {@code RedshiftProperties} or a driver DataSource class when it declares the same fields
     * (name and type) as the descriptor read from the stream.
     */
    @Override
    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
      ObjectStreamClass fromStream = super.readClassDescriptor();
      // Non-migration streams keep the stream descriptor, so a serialVersionUID mismatch fails in
      // normal resolution.
      if (!allowDataSourceTypes || fromStream == null) {
        return fromStream;
      }
      Class<?> local = localClassForUidTolerantRead(fromStream.getName());
      if (local == null) {
        return fromStream;
      }
      // lookup returns null for a class that is not serializable; the stream descriptor is then
      // kept.
      ObjectStreamClass localDesc = ObjectStreamClass.lookup(local);
      if (localDesc != null && sameFields(fromStream, localDesc)) {
        return localDesc;
      }
      return fromStream;
    }

    /** True if both descriptors declare the same fields (name and type). */
    private static boolean sameFields(ObjectStreamClass a, ObjectStreamClass b) {
      ObjectStreamField[] fieldsA = a.getFields();
      ObjectStreamField[] fieldsB = b.getFields();
      // With equal counts and unique names per descriptor, finding every field of a in b means
      // both sets match.
      if (fieldsA.length != fieldsB.length) {
        return false;
      }
      Map<String, ObjectStreamField> fieldsByName = new HashMap<String, ObjectStreamField>();
      for (ObjectStreamField field : fieldsB) {
        fieldsByName.put(field.getName(), field);
      }
      for (ObjectStreamField field : fieldsA) {
        ObjectStreamField other = fieldsByName.get(field.getName());
        // Types are compared by type code and signature, as a descriptor read from a stream gives
        // Object as the type of every reference field; a missing name or any differing type fails
        // the match.
        if (other == null || other.getTypeCode() != field.getTypeCode()
            || !Objects.equals(other.getTypeString(), field.getTypeString())) {
          return false;
        }
      }
      return true;
    }

    /**
     * Resolve a driver-local class only for serialVersionUID-tolerant descriptor comparison.
     */
    private static Class<?> localClassForUidTolerantRead(String name) {
      // RedshiftProperties is returned directly because it would fail the BaseDataSource check
      // below.
      if (REDSHIFT_PROPERTIES_CLASS_NAME.equals(name)) {
        return RedshiftProperties.class;
      }
      if (!name.startsWith(DATASOURCE_PACKAGE_PREFIX)) {
        return null;
      }
      try {
        Class<?> cls = loadClassNoInit(name);
        if (!BaseDataSource.class.isAssignableFrom(cls)) {
          return null;
        }
        return cls;
      } catch (ClassNotFoundException notADriverClass) {
        return null;
      }
    }

    /**
     * Resolve without class initialization: prefer the classloader that defined this driver, then the
     * thread context classloader.
     */
    private static Class<?> loadClassNoInit(String name) throws ClassNotFoundException {
      try {
        return Class.forName(name, false, DataSourceObjectInputFilter.class.getClassLoader());
      } catch (ClassNotFoundException notOnDriverLoader) {
        ClassLoader tccl = Thread.currentThread().getContextClassLoader();
        // With no context loader, the driver loader's exception is rethrown unchanged.
        if (tccl == null) {
          throw notOnDriverLoader;
        }
        return Class.forName(name, false, tccl);
      }
    }
  }

  /**
   * Installs {@code maxarray=4096;maxrefs=4096;maxdepth=16} in front of any existing JDK filter,
   * detecting the {@code ObjectInputFilter} API reflectively. Returns whether the limits were
   * installed, which migration depends on to fail closed.
   */
  private static boolean installResourceLimitsIfAvailable(ObjectInputStream ois) {
    // With the current caps this gives "maxarray=4096;maxrefs=4096;maxdepth=16".
    final String pattern = "maxarray=" + MAX_ARRAY_LENGTH + ";maxrefs=" + MAX_REFERENCES
        + ";maxdepth=" + MAX_DEPTH;
    // The java.io API is tried first, then sun.misc. Only a missing class moves the loop on to the
    // next package.
    final String[] packages = {"java.io", "sun.misc"};
    for (String pkg : packages) {
      Class<?> filterClass;
      Class<?> configClass;
      try {
        filterClass = Class.forName(pkg + ".ObjectInputFilter");
        configClass = Class.forName(pkg + ".ObjectInputFilter$Config");
      } catch (ClassNotFoundException apiAbsent) {
        continue;
      }
      try {
        Method createFilter = configClass.getMethod("createFilter", String.class);
        Object ours = createFilter.invoke(null, pattern);

        Method instanceGet = optionalMethod(ObjectInputStream.class, "getObjectInputFilter");
        Object existing = (instanceGet != null)
            ? instanceGet.invoke(ois)
            : configClass.getMethod("getObjectInputFilter", ObjectInputStream.class).invoke(null, ois);

        // With no existing filter ours is installed alone. Otherwise a composed filter keeps the
        // existing one in force.
        Object toInstall = (existing == null) ? ours : composeFilters(filterClass, ours, existing);

        // setObjectInputFilter moved to ObjectInputStream in Java 9; fall back to Config before that.
        Method instanceSet = optionalMethod(ObjectInputStream.class,
            "setObjectInputFilter", filterClass);
        if (instanceSet != null) {
          instanceSet.invoke(ois, toInstall);
        } else {
          configClass.getMethod("setObjectInputFilter", ObjectInputStream.class, filterClass)
              .invoke(null, ois, toInstall);
        }
        return true;
      } catch (Exception installFailed) {
        Logger.getLogger(DataSourceObjectInputFilter.class.getName())
            .log(Level.FINE, "Could not install DataSource deserialization resource limits via "
                + pkg + ".ObjectInputFilter.", installFailed);
        // A failure after the API is found returns false at once; the other package is not tried.
        return false;
      }
    }
    return false;
  }

  /**
   * Combines our bounds filter with the existing filter so that a {@code REJECTED} from <em>either</em>
   * rejects the stream. Ours is checked first; otherwise the existing filter's status is returned.
   */
  private static Object composeFilters(final Class<?> filterClass, final Object ours,
      final Object existing) {
    final Method check = findCheckInput(filterClass);
    final Object reject = rejectedConstant(filterClass);
    // This throw happens inside the caller's try, so it becomes a false return rather than a
    // failed read.
    if (reject == null) {
      throw new IllegalStateException("cannot resolve ObjectInputFilter.Status.REJECTED to compose size limits");
    }
    InvocationHandler handler = (proxy, method, args) -> {
      // Object methods are answered on the proxy itself, so it compares and hashes by identity.
      if (!"checkInput".equals(method.getName())) {
        switch (method.getName()) {
          case "equals":
            return proxy == args[0];
          case "hashCode":
            return System.identityHashCode(proxy);
          case "toString":
            return "ComposedObjectInputFilter";
          default:
            return null;
        }
      }
      // Our limits run first; a REJECTED from them returns without consulting the existing filter.
      Object ourStatus = check.invoke(ours, args[0]);
      if (reject.equals(ourStatus)) {
        return ourStatus;
      }
      return check.invoke(existing, args[0]);
    };
    // The proxy is defined in the filter interface's loader so the JDK accepts it as that
    // interface.
    return Proxy.newProxyInstance(
        filterClass.getClassLoader(), new Class<?>[]{filterClass}, handler);
  }

  /**
   * {@link Class#getMethod} that reports a missing optional API as {@code null} rather than throwing.
   * Non-{@code NoSuchMethodException} errors still propagate to the caller.
   */
  private static Method optionalMethod(Class<?> owner, String name, Class<?>... paramTypes) {
    try {
      return owner.getMethod(name, paramTypes);
    } catch (NoSuchMethodException absent) {
      return null;
    }
  }

  private static Method findCheckInput(Class<?> filterClass) {
    for (Method m : filterClass.getMethods()) {
      // The first one-argument checkInput found is used.
      if ("checkInput".equals(m.getName()) && m.getParameterTypes().length == 1) {
        return m;
      }
    }
    throw new IllegalStateException("ObjectInputFilter.checkInput not found");
  }

  /** Resolves the {@code ObjectInputFilter.Status.REJECTED} constant reflectively. */
  private static Object rejectedConstant(Class<?> filterClass) {
    try {
      // Status is a nested type, so its binary name uses "$".
      Class<?> status = Class.forName(filterClass.getName() + "$Status");
      for (Object c : status.getEnumConstants()) {
        if ("REJECTED".equals(c.toString())) {
          return c;
        }
      }
    } catch (ClassNotFoundException ignored) {
      // fall through
    }
    return null;
  }

  /**
   * ObjectInputStream for migration; it accepts driver DataSource classes resolved from the driver
   * loader.
   */
  static ValidatingObjectInputStream newMigrationInputStream(
      byte[] bytes) throws IOException {
    // Migration streams always accept driver DataSource classes. The constructor reads the stream
    // header, so truncated input throws here.
    return new ValidatingObjectInputStream(new ByteArrayInputStream(bytes), true);
  }

  /**
   * Thrown when the bytes are not in the current format, so that
   * {@link DataSourceMigration} attempts the older-format read.
   */
  static final class WrongFormatException extends InvalidClassException {
    private static final long serialVersionUID = 1L;

    WrongFormatException(String reason) {
      super(reason);
    }
  }

  /**
   * Reads the legacy inline field sequence: server names, database name, user, password, port numbers
   * and properties.
   */
  static Object[] readLegacyInline(ObjectInputStream in)
      throws IOException, ClassNotFoundException {
    // The six reads must follow the order the fields were written in; each one may return any
    // object the stream's rules permit.
    Object serverNames = in.readObject();
    Object databaseName = in.readObject();
    Object user = in.readObject();
    Object password = in.readObject();
    Object portNumbers = in.readObject();
    Object properties = in.readObject();
    return new Object[]{serverNames, databaseName, user, password, portNumbers, properties};
  }
}
