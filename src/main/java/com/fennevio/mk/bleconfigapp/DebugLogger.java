/*
 * Static verbose, debug, info, warning, error and wtf methods take a tag and a message in the
 * style of android.util.Log, so callers can keep their log calls in place.
 */
package com.fennevio.mk.bleconfigapp;

/**
 * Logging wrapper; every call is a no-op.
 */
public class DebugLogger {

    public DebugLogger() {
    }

    public static void logv(String tag, String msg) {
    }

    public static void logd(String tag, String msg) {
    }

    public static void logi(String tag, String msg) {
    }

    public static void logw(String tag, String msg) {
    }

    public static void loge(String tag, String msg) {
    }

    public static void wtf(String tag, String msg) {
    }
}
