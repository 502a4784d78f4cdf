/*
 * Build constants for the release type of the us flavor, with version code 331 and debug, offline
 * and logging all off. OVERRIDE_DOMAIN holds null, so any reader must handle a missing value.
 */
package com.calbeza.sportsbook;

public final class AppConfig {
    public final static String APPLICATION_ID = "com.examplesportsnj.ExampleApplicationNJ";
    public final static String BUILD_TYPE = "release";
    public final static boolean IS_DEBUG = false;
    public final static String FLAVOR = "us";
    public final static int VERSION_CODE = 331;
    public final static String VERSION_NAME = "8.0.2.331-us";
    public final static boolean IS_OFFLINE_BUILD = false;
    public final static boolean IS_LOGGING_ENABLED = false;
    public final static String OVERRIDE_DOMAIN = null;
}
