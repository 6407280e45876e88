package com.rentetor.apozept;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.adg.linda";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "linda_redesign";
  public static final int VERSION_CODE = 41;
  public static final String VERSION_NAME = "3.15-linda";
}
