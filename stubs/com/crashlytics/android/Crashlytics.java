/*
 * Stand-in for Crashlytics (Fabric crash reporting): the crash-report service is not rebuilt, so
 * nothing is sent and these calls do nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
    public static void log(String message) {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void logException(Throwable throwable) {
    }
}
