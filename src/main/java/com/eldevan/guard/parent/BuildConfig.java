package com.eldevan.guard.parent;

public final class BuildConfig {

  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.eldevan.guard.parent";

  public static final  String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 56;

  public static final String VERSION_NAME = "0.2.0";

  public static final String FCM_API_KEY = "";

  public static final String FCM_APP_ID = "";

  public static final String FCM_PROJECT_ID = "";

  public static final String FCM_SENDER_ID = "";
}
