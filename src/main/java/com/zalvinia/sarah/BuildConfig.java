package com.zalvinia.sarah;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "house.hubware.sarah";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "SARAH";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.6.1";
}
