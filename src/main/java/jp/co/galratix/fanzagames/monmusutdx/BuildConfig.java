package jp.co.galratix.fanzagames.monmusutdx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.galratix.fanzagames.monmusutdx";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.97";
  public static final int VERSION_CODE = 128;
}
