package com.melmelio.smart.control;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.melmelio.kerialed";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "prodkeria";
    public static final int VERSION_CODE = 142;
    public static final String VERSION_NAME = "6.3.1";
    public static final String VERSION_SVN = "83249";
    public static final java.lang.Boolean DEBUG_MODE = false;
    public static final java.lang.Boolean DEMO_MODE = DEBUG_MODE;

    public static final java.lang.String ACCOUNT_TYPE = "com.melmelio";
    public static final java.lang.String AUTHORITY = "com.melmelio.kerialed.provider";
}
