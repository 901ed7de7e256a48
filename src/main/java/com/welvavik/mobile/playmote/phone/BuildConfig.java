package com.welvavik.mobile.playmote.phone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welvavik.mobile.playmote.phone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "1.6.5";
  public static final boolean DEMO = false;
  public static final boolean EMULATE_APP_LIST = false;
  public static final int CAST_SERVER_PORT = 9553;
  public static final int MDNS_TIMEOUT = 10000;
}
