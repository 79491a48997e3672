package com.norvetro.classbook.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.norvetro.classbook.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "devTestapp";
  public static final int VERSION_CODE = 367;
  public static final String VERSION_NAME = "3.6.7";
}
