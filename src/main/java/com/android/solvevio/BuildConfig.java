package com.android.solvevio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.android.solvevio";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 675;
  public static final String VERSION_NAME = "1.16.0";
  public static final String OAK = "YOUR_OAK_KEY";
  public static final String UTSVersion = "41323931394432";
}
