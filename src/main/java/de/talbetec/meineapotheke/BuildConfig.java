package de.talbetec.meineapotheke;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.talbetec.meineapotheke";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.6.5-4";
  public static final int VERSION_CODE = 714460504;
}
