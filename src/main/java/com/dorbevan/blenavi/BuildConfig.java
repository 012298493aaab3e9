package com.dorbevan.blenavi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dorbevan.blenavi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dorbevan_public";
  public static final int VERSION_CODE = 201000021;
  public static final String VERSION_NAME = "1.0.0.21";
}
