package com.example.federico.stickercreator30;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.sampledev.app.stickercreator30";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 7103;
  public static final String VERSION_NAME = "8.3";
  public static final String CONTENT_PROVIDER_AUTHORITY = "com.sampledev.app.stickercreator30"
      + '.'
      + "stickercontentprovider";
}
