package com.velrolia.yangnong;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.velrolia.zhongmei";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "_006zhongmei";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.0.15";
  // Field from buildConfig
  public static final String HTTP_API_PREFIX = "";
  // Field from buildConfig
  public static final String TENANTID = "0";
  // Field from buildConfig
  public static final String MAIN_URL = "";
  // Field from buildConfig
  public static final String LOGIN_TITLE = "";
}
