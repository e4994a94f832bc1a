package com.syroren.im.chatroom;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.syroren.im.chatroom";
  @Deprecated
  public static final String APPLICATION_ID = "com.syroren.im.chatroom";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lite";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
