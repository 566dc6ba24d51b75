package at.sms.android.apps.content;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tmobile.smp.onemusic.at";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tmobileLive";
  public static final int VERSION_CODE = 76;
  public static final String VERSION_NAME = "2.1";
  @Deprecated
  public static final String PACKAGE_NAME = "com.tmobile.smp.onemusic.at";

  // Fields from product flavor: tmobile
  public static final String FLAVOR_customer = "tmobile";
  // Fields from product flavor: live
  public static final String FLAVOR_buildtype = "live";
}
