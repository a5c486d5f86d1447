package com.telletra.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telletra.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.10";
  public static final boolean APP_UPDATE_INSTALL_ENABLED = true;
  public static final boolean NIIMBOT_POC_ENABLED = false;
  public static final boolean NIIMBOT_RELEASE_ENABLED = true;
  public static final int VERSION_CODE = 60;
}
