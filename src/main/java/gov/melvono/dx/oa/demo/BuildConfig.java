package gov.melvono.dx.oa.demo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "gov.melvono.dx.oa.demo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "YnCpu";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.2.0601.2 Beta";
}
