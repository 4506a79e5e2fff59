package com.amazon.redshift.util;

public final class ClassUtils {

  private ClassUtils() {
  }

  /**
   * Load the Class named by fqcn (fully-qualified class name). If it is a subclass of the
   * Class cast from, then it is cast to that class and returned; otherwise a ClassCastException
   * is thrown.
   *
   * @param name Name of the Class required
   * @param cast Class to return if name is a subclass of this or is this class
   * @param loader ClassLoader to use to load the Class
   * @param <T>  the type of the class given as cast
   * @return The Class named by name, cast to <T>
   * @throws ClassNotFoundException if name is not a valid binary name or loader cannot find name
   */
  public static <T> Class<? extends T> forName(String name, Class<T> cast, ClassLoader loader)
      throws ClassNotFoundException {
    // Malformed names fail here with ClassNotFoundException before the loader is consulted.
    if (!isValidBinaryName(name)) {
      throw new ClassNotFoundException(name);
    }
    // Load the class without initializing it (no static initializers are run)
    return Class.forName(name, false, loader).asSubclass(cast);
  }

  /**
   * Accepts dot-separated Java identifiers with no empty segment, so "a.B$C" passes while "",
   * ".a", "a..b" and "a." fail.
   */
  static boolean isValidBinaryName(String name) {
    if (name == null || name.isEmpty()) {
      return false;
    }

    boolean parsingIdentifier = true;
    for (int offset = 0; offset < name.length(); ) {
      // Reads whole code points so supplementary characters are tested as one; the offset advances
      // by their char count to stay aligned.
      int codePoint = name.codePointAt(offset);
      if (codePoint == '.') {
        if (parsingIdentifier) {
          // Previous character was '.' or first character
          return false;
        }

        // Expect the next character to be a java identifier
        parsingIdentifier = true;
      } else if (parsingIdentifier) {
        // Previous character was '.' or this is the first character
        if (Character.isJavaIdentifierStart(codePoint)) {
          parsingIdentifier = false;
        } else {
          return false;
        }
      } else {
        if (!Character.isJavaIdentifierPart(codePoint)) {
          return false;
        }
      }
      offset += Character.charCount(codePoint);
    }
    if (parsingIdentifier) {
      // Ended with '.'
      return false;
    }
    return true;
  }

}
