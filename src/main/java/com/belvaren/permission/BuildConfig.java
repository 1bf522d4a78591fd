package com.belvaren.permission;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.belvaren.common";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "marlin";
  public static final int NO_VALUE = -1;
  public static final String EMPTY = "";
  public static final String APPLICATION_ID = "com.belvaren_marlin";
}
