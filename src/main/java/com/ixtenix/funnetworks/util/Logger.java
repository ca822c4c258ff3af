/*
 * Every public call funnels into log. log drops messages below logLevel, appends the stack trace,
 * writes to logcat and, when a file is set, appends the line there too. Level, tag and file are
 * static and shared by the whole process; only the file writes are synchronized.
 */
package com.ixtenix.funnetworks.util;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The app's logger: android.util.Log below a level, with a default tag, and an optional copy of
 * each line in a file.
 */
public final class Logger {

    /**
     * Tag used by the calls that give none; libO7 sets it.
     */
    public static String tag = "O7";

    /**
     * Messages below this level are dropped. The default is DEBUG, so VERBOSE calls print nothing
     * until the level is lowered.
     */
    private static int logLevel = Log.DEBUG;

    /**
     * File that each line is copied to, or null for none.
     */
    private static String logFile;

    private Logger() {
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static boolean isDebugLevel() {
        // True for VERBOSE and DEBUG, since android.util.Log's levels rise from VERBOSE to ERROR.
        return logLevel <= Log.DEBUG;
    }

    public static void setLogFile(String path) {
        logFile = path;
    }

    public static boolean shouldLogToFile() {
        return logFile != null;
    }

    public static synchronized void writeToFile(String tag, String msg) {
        // Synchronized like the three-argument form, so lines from different threads don't
        // interleave in the file.
        writeToFile(tag, msg, null);
    }

    public static synchronized void writeToFile(String tag, String msg, Throwable tr) {
        if (logFile == null) {
            return;
        }
        // Opened in append mode for each line and closed by try-with-resources, so the file grows
        // across calls and across runs.
        try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
            out.println(System.currentTimeMillis() + " " + tag + ": " + msg);
            if (tr != null) {
                tr.printStackTrace(out);
            }
        } catch (IOException e) {
            // Goes to android.util.Log directly rather than through log, so a file that can't be
            // written doesn't call writeToFile again.
            Log.w(Logger.tag, "Cannot write log file " + logFile, e);
        }
    }

    private static void log(int level, String tag, String msg, Throwable tr) {
        // Example: with logLevel WARN, an INFO call (4 < 5) returns here and reaches neither
        // logcat nor the file.
        if (level < logLevel) {
            return;
        }
        // A null message prints as the word null.
        String text = msg == null ? "null" : msg;
        if (tr != null) {
            text += '\n' + Log.getStackTraceString(tr);
        }
        Log.println(level, tag, text);
        if (shouldLogToFile()) {
            // The file gets the raw message and the throwable, not the combined text, and
            // writeToFile prints the stack trace itself.
            writeToFile(tag, msg, tr);
        }
    }

    private static String format(String format, Object... args) {
        // With arguments, String.format applies: info(t, "%d left", 3) logs "3 left". A null or
        // empty array returns the string unparsed.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    public static void verbose(String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    public static void verbose(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    public static void verbose(String tag, String msg, Throwable tr) {
        log(Log.VERBOSE, tag, msg, tr);
    }

    /**
     * Chosen over verbose(tag, msg, tr) only when the third argument isn't a Throwable; a single
     * Throwable there always picks that overload.
     */
    public static void verbose(String tag, String format, Object... args) {
        log(Log.VERBOSE, tag, format(format, args), null);
    }

    public static void debug(String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        log(Log.DEBUG, tag, msg, tr);
    }

    public static void debug(String tag, String format, Object... args) {
        log(Log.DEBUG, tag, format(format, args), null);
    }

    public static void info(String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable tr) {
        log(Log.INFO, tag, msg, tr);
    }

    public static void info(String tag, String format, Object... args) {
        log(Log.INFO, tag, format(format, args), null);
    }

    public static void warning(String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void warning(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void warning(String tag, String msg, Throwable tr) {
        log(Log.WARN, tag, msg, tr);
    }

    public static void warning(String tag, String format, Object... args) {
        log(Log.WARN, tag, format(format, args), null);
    }

    public static void warn(String tag, String msg) {
        warning(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        warning(tag, msg, tr);
    }

    public static void error(String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    public static void error(String tag, String format, Object... args) {
        log(Log.ERROR, tag, format(format, args), null);
    }

    public static void error(String tag, Throwable tr) {
        // The throwable's message becomes the text. When it has none, log prints null followed by
        // the stack trace.
        log(Log.ERROR, tag, tr.getMessage(), tr);
    }

    /**
     * An error with the stack trace of what caused it, under the default tag.
     */
    public static void errorST(String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }
}
