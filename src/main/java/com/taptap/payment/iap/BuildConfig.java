package com.taptap.payment.iap;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean DEBUG_MODE = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.taptap.payment.iap";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 408010000;
  public static final String VERSION_NAME = "4.8.1";
}
