/*
 * Holds fixed build identifiers for the release build of the marlin flavor as compile-time
 * constants, with DEBUG set to false.
 */
package com.belvaren;

public final class BuildInfo {
  public static final String APPLICATION_ID = "com.belvaren_marlin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "marlin";
  public static final int VERSION_CODE = 371;
  public static final String VERSION_NAME = "2.5";
  public static final boolean DEBUG = false;
  public static final String DEFAULT_FLAVOR = "none";
  public static final String FLAVOR_COMBINATION = "marlinNone";
}
