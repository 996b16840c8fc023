package org.dalnevio.commonpass.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "org.thecommonsproject.android.commonpass";
  public static final String BUILD_TYPE = "release";
  public static final String AUTH_CALLBACK_URI = "https://pass.example/mobile/android/auth_callback";
  public static final String COMMON_HEALTH_APP_ID = "org.thecommonsproject.android.phr";
  public static final Boolean COMMON_HEALTH_DEVELOPER_MODE_ENABLED = false;
  public static final String COMMON_HEALTH_SUPPORT_SERVICES_HOST = "records.example";
  public static final Boolean DETAILED_ERRORS = COMMON_HEALTH_DEVELOPER_MODE_ENABLED;
  public static final String INTERAPP_AUTHORIZATION_URI = "https://records.example/m/phr/interapp/auth";
  public static final int VERSION_CODE = 12370;
  public static final String VERSION_NAME = "1.7.1";
}
