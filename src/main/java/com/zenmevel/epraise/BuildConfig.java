package com.zenmevel.epraise;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zenmevel.epraise";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30005500;
  public static final String VERSION_NAME = "3000.55.00";
}
