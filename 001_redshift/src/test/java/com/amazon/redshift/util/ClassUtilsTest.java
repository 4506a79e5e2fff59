/*
 * Checks that ClassUtils.forName returns a class for a binary name only when it is assignable to
 * the requested type: RedshiftProperties passes as a Map through Properties, and String as a
 * Number gives ClassCastException. Names with empty segments, edge dots, or a leading digit give
 * ClassNotFoundException.
 */
package com.amazon.redshift.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ClassUtilsTest {

  @Test
  void loadsAndCastsByBinaryName() throws Exception {
    ClassLoader loader = getClass().getClassLoader();
    assertEquals(RedshiftProperties.class,
        ClassUtils.forName("com.amazon.redshift.util.RedshiftProperties", java.util.Map.class, loader));
    assertThrows(ClassCastException.class, () -> ClassUtils.forName("java.lang.String", Number.class, loader));
  }

  @Test
  void refusesMalformedNames() {
    ClassLoader loader = getClass().getClassLoader();
    for (String name : new String[]{"a..b", ".a", "a.", "", "1a"}) {
      // The name is passed as the assertion message, so a failure shows which input was accepted.
      assertThrows(ClassNotFoundException.class, () -> ClassUtils.forName(name, Object.class, loader), name);
    }
  }
}
