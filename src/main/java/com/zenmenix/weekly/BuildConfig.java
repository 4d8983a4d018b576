package com.zenmenix.weekly;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenmenix.weekly";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "channel_360";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.1.2";
}
