package com.lorrito.xiaoyadroid;

/**
 * Build settings that Gradle would generate: a release build of the public flavor.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "public";
}
