// Stand-in for the VAST/MRAID SDK's (nexage source kit) log: messages at or above the set level go
// to android.util.Log.
package o7.org.nexage.sourcekit.util;

import android.util.Log;

public class VASTLog {

    public enum LOG_LEVEL {
        verbose, error
    }

    private static LOG_LEVEL level = LOG_LEVEL.error;

    public static void setLoggingLevel(LOG_LEVEL logLevel) {
        level = logLevel;
    }

    public static void d(String tag, String msg) {
        if (level == LOG_LEVEL.verbose) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
