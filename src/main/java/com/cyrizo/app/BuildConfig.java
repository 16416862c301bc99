package com.cyrizo.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.honufon.cyrizo.debug";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1000151;
    public static final String VERSION_NAME = "1.0.1.51";
}
