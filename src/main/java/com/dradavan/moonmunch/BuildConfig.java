package com.dradavan.moonmunch;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dradavan.moonmunch";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "0.6.4";
  public static final String ADMOB_REWARDED_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
  public static final boolean ADMOB_TEST_ADS = false;
}
