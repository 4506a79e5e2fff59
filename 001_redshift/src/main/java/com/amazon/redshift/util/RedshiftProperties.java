package com.amazon.redshift.util;

import java.util.Properties;

/**
 * The driver's connection properties, as a DataSource holds and serializes them.
 */
public class RedshiftProperties extends Properties {
  private static final long serialVersionUID = 1L;
}
