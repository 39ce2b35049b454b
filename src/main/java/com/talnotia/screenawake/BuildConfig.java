package com.talnotia.screenawake;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.talnotia.screenawake.lite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lite";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "0.1.28";
  public static final String OBS_EDITION = "lite";
  public static final String OBS_APP_ID = "screen-awake";
  public static final String OBS_ENVIRONMENT = "production";
  public static final String OBSERVABILITY_POLICY_URL = "https://updates.example/v1/observability-policy";
  public static final String OBSERVABILITY_ENDPOINT = "https://updates.example/v1/observability";
  public static final String UPDATE_FEED_URL = "https://updates.example/open-source/releases/screen-awake-releases/latest-lite-current.json";
  public static final String RELEASE_TAG_PREFIX = "lite-v";
}
