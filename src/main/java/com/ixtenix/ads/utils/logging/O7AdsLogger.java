package com.ixtenix.ads.utils.logging;

import android.support.annotation.Nullable;
import android.util.Log;

import com.ixtenix.funnetworks.util.Logger;

/**
 * A simple logger to be used inside O7AdsSdk.
 */
public class O7AdsLogger {
    private static final String PREFIX = "O7AdsSdk";
    private String mObjectTag;
    private String mObjectTagSuffix = ""; // by default no suffix is added
    public static final String TAG = O7AdsLogger.class.getSimpleName();

    /**
     * Default creator of the O7AdsLogger. It is package to avoid using it. Preferred way
     * to create the instance is to use @O7AdsLoggerFactory#getO7AdsLogger.
     *
     * @param objectTag The tag that will be used in the logs. Better to use #getClass().getSimpleName()
     */
    O7AdsLogger(final String objectTag) {
        mObjectTag = objectTag;
    }

    /**
     * Call it to add some custom suffix to the tag
     *
     * @param suffix The suffix you want to add
     */
    public void setTagSuffix(final String suffix) {
        mObjectTagSuffix = suffix;
    }

    /**
     * Default VERBOSE logging.
     */
    public void verbose(final String message) {
        verbose(getTagPrefix(), message);
    }

    /**
     * Default VERBOSE logging with custom tag.
     */
    public void verbose(final String tag, final String message) {
        verbose(tag, message, null);
    }

    /**
     * Default VERBOSE logging.
     */
    public void verbose(final String tag, final String message, final @Nullable Throwable tr) {
        // Nothing is formatted or written when the global log level is above VERBOSE. The other
        // levels gate the same way.
        if (Logger.getLogLevel() <= Log.VERBOSE) {
            String formattedMessage = formatTrace(message);
            if (tr == null) {
                Log.v(tag, formattedMessage);
            } else {
                Log.v(tag, formattedMessage, tr);
            }

            logToFileMaybe(tag, formattedMessage, tr);
        }
    }

    /**
     * Default DEBUG logging.
     */
    public void debug(final String message) {
        debug(getTagPrefix(), message);
    }

    /**
     * Default DEBUG  logging with custom tag.
     */
    public void debug(final String tag, final String message) {
        debug(tag, message, null);
    }

    /**
     * Default DEBUG logging.
     */
    public void debug(final String tag, final String message, final @Nullable Throwable tr) {
        if (Logger.getLogLevel() <= Log.DEBUG) {
            String formattedMessage = formatTrace(message);
            if (tr == null) {
                Log.d(tag, formattedMessage);
            } else {
                Log.d(tag, formattedMessage, tr);
            }

            logToFileMaybe(tag, formattedMessage, tr);
        }
    }

    /**
     * Default INFO logging.
     */
    public void info(final String message) {
        info(getTagPrefix(), message);
    }

    /**
     * Default INFO logging with custom tag.
     */
    public void info(final String tag, final String message) {
        info(tag, message, null);
    }

    /**
     * Default INFO logging.
     */
    public void info(final String tag, final String message, final @Nullable Throwable tr) {
        if (Logger.getLogLevel() <= Log.INFO) {
            String formattedMessage = formatTrace(message);
            if (tr == null) {
                Log.i(tag, formattedMessage);
            } else {
                Log.i(tag, formattedMessage, tr);
            }
            logToFileMaybe(tag, formattedMessage, tr);
        }
    }

    /**
     * Default WARNING logging.
     */
    public void warning(final String message) {
        warning(getTagPrefix(), message);
    }

    /**
     * Default WARNING logging with custom tag.
     */
    public void warning(final String tag, final String message) {
        warning(tag, message, null);
    }

    /**
     * Default WARNING logging.
     */
    public void warning(final String tag, final String message, final @Nullable Throwable tr) {
        if (Logger.getLogLevel() <= Log.WARN) {
            String formattedMessage = formatTrace(message);
            if (tr == null) {
                Log.w(tag, formattedMessage);
            } else {
                Log.w(tag, formattedMessage, tr);
            }

            logToFileMaybe(tag, formattedMessage, tr);
        }
    }

    /**
     * Default ERROR logging.
     */
    public void error(final String message) {
        error(getTagPrefix(), message);
    }

    /**
     * Default ERROR logging with custom tag.
     */
    public void error(final String tag, final String message) {
        error(tag, message, null);
    }

    /**
     * Default ERROR logging.
     */
    public void error(final String tag, final String message, final @Nullable Throwable tr) {
        if (Logger.getLogLevel() <= Log.ERROR) {
            String formattedMessage = formatTrace(message);
            if (tr == null) {
                Log.e(tag, formattedMessage);
            } else {
                Log.e(tag, formattedMessage, tr);
            }

            logToFileMaybe(tag, formattedMessage, tr);
        }
    }

    /**
     * Writes the already formatted message to file only when file logging is on, so the file and
     * logcat show the same text.
     */
    private void logToFileMaybe(String tag, String formattedMessage, @Nullable Throwable tr) {
        if (Logger.shouldLogToFile()) {
            if (tr == null) {
                Logger.writeToFile(tag, formattedMessage);
            } else {
                Logger.writeToFile(tag, formattedMessage, tr);
            }
        }
    }

    /**
     * Format a trace message
     */
    private static String formatTrace(final String msg) {
        // Three is the fallback stack index used when every frame belongs to this class.
        return formatTrace(msg, 3);
    }

    /**
     * Format a trace message
     *
     * @param deeperIndex stack index used when no frame outside this class is found
     */
    private static String formatTrace(final String msg, final int deeperIndex) {
        StackTraceElement trace = null;
        Throwable throwable = new Throwable();

        for (StackTraceElement stackTraceElement : throwable.getStackTrace()) {
            if (!stackTraceElement.getClassName().equals(O7AdsLogger.class.getName())) {
                trace = stackTraceElement;
                break;
            }
        }

        if (trace == null) {
            // The index is clamped to the last frame so that a short stack cannot go out of
            // bounds.
            trace = (throwable.getStackTrace())[Math.min(deeperIndex, throwable.getStackTrace().length - 1)];
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[(").append(trace.getFileName()).append(":").append(trace.getLineNumber()).append("): ").append(trace.getMethodName())
                .append("()]: ").append(msg);
        return sb.toString();
    }

    /**
     * Builds a tag such as "[O7AdsSdk]:[AgeGateInfo]", with any suffix appended directly after the
     * object tag.
     */
    private String getTagPrefix() {
        return "[" + PREFIX + "]:" + "[" + mObjectTag + mObjectTagSuffix + "]";
    }


}
