package com.example.studyplanner;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.studyplanner";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 140;
  public static final String VERSION_NAME = "1.5.1";
  public static final String ASSISTANT_BASE_URL = "https://assistant-host.example/api/study-assistant";
}
