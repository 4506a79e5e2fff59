/*
 * Holds the driver version as a package-private constant.
 */
package com.amazon.redshift.util;

final class BuildInfo {

  /*
   * The driver version.
   */
  static final String DRIVER_VERSION = "2.3.0";

  /**
   * Private constructor keeps this constant holder from being instantiated.
   */
  private BuildInfo() {
  }
}
