package com.alrario.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alrario.rider";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rider";
  public static final int VERSION_CODE = 900560;
  public static final String VERSION_NAME = "9.0.56";
  public static final String BASE_URL = "https://app.rideapp.example";
  public static final String DISTRIBUTION_CHANNEL = "direct";
  public static final String REFERRAL_HOST = "rideapp.example";
  public static final boolean SELF_UPDATES_ENABLED = true;
  public static final String START_PATH = "/captain/login";
  public static final String TENANT_KEY = "";
  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
  public static final String ROLE_NAME = "Rider";
  public static final boolean FCM_CONFIGURED = true;
}
