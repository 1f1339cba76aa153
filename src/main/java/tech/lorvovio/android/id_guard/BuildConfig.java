package tech.lorvovio.android.id_guard;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "tech.lorvovio.android.id_guard";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2022.09";
  public static final int VERSION_CODE = 50;
  public static final long BUILD_TIME = 1665201698699L;
}
