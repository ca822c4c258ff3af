package com.ixtenix.movingeye.swampattack;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixtenix.movingeye.swampattack";
  public static final String BUILD_TYPE = "rc";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 130;
  public static final String VERSION_NAME = "3.0.1";
  // Fields from build type: rc
  public static final boolean RC = true;
}
