/*
 * Formats messages with MessageFormat and writes them through android.util.Log at debug, warning
 * or error level, each with an optional Throwable logged alongside; formatting never throws and
 * falls back to the raw pattern.
 */
package com.cybeto.sdk.common.util;

import android.util.Log;

import java.text.MessageFormat;

/**
 * The SDK's logger: android.util.Log with MessageFormat patterns ({0}, {1}, ...).
 */
public final class Logger {

    private Logger() {
    }

    public static boolean isDebugLevel() {
        return true;
    }

    public static void debug(String tag, String pattern, Object... args) {
        Log.d(tag, format(pattern, args));
    }

    public static void debug(String tag, Throwable tr, String pattern, Object... args) {
        Log.d(tag, format(pattern, args), tr);
    }

    public static void warn(String tag, String pattern, Object... args) {
        Log.w(tag, format(pattern, args));
    }

    public static void warn(String tag, Throwable tr, String pattern, Object... args) {
        Log.w(tag, format(pattern, args), tr);
    }

    public static void error(String tag, String pattern, Object... args) {
        Log.e(tag, format(pattern, args));
    }

    public static void error(String tag, Throwable tr, String pattern, Object... args) {
        Log.e(tag, format(pattern, args), tr);
    }

    /**
     * With no arguments the pattern is not run through MessageFormat, so braces and quotes in it
     * stay as written, and a null pattern logs as "null". A malformed pattern such as an unclosed
     * "{0" makes MessageFormat throw, and the raw pattern is logged instead.
     */
    private static String format(String pattern, Object... args) {
        if (pattern == null || args == null || args.length == 0) {
            return String.valueOf(pattern);
        }
        try {
            return MessageFormat.format(pattern, args);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }
}
