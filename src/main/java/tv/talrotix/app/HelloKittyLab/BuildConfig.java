package tv.talrotix.app.HelloKittyLab;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.talrotix.app.HelloKittyLab";
  public static final String BUILD_TYPE = "production";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 101010105;
  public static final String VERSION_NAME = "1.1.5";
}
