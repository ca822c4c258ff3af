/*
 * Keeps android.util.Log's method names and level constants but forwards every call to Logger.
 * Logger does the level check and the optional file copy.
 */
package com.ixtenix.funnetworks.util;

/**
 * The library's log calls: android.util.Log's levels, writing only at or above Logger's level.
 */
public final class Log {
    /**
     * Same values as android.util.Log, so levels from either class compare directly and can be
     * passed to Logger.setLogLevel.
     */
    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG = android.util.Log.DEBUG;
    public static final int INFO = android.util.Log.INFO;
    public static final int WARN = android.util.Log.WARN;
    public static final int ERROR = android.util.Log.ERROR;

    /**
     * No instances; all members are static.
     */
    private Log() {
    }

    public static void v(String tag, String msg) {
        Logger.verbose(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        Logger.verbose(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Logger.debug(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        Logger.info(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Logger.info(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        Logger.warning(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Logger.warning(tag, msg, tr);
    }

    public static void w(String tag, Throwable tr) {
        // Logger has no warning that takes only a tag and a throwable, so an empty message is
        // passed and only the stack trace shows.
        Logger.warning(tag, "", tr);
    }

    public static void e(String tag, String msg) {
        Logger.error(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Logger.error(tag, msg, tr);
    }
}
