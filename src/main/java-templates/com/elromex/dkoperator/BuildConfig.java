package com.elromex.dkoperator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elromex.dkoperator";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "${flavor}";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "1.6";
}
