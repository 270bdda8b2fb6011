package com.galvera.personal;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.galvera.personal";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 28;
    public static final String VERSION_NAME = "1.4.6";
    public static final boolean SIGNING_COMPARISON = false;
}
