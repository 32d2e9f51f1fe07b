package com.valdetor.abc.en;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valdetor.abc.ru";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavorRU";
  public static final int VERSION_CODE = 10033;
  public static final String VERSION_NAME = "1.00.33";
}
