// Stand-in for the VAST/MRAID SDK (nexage source kit, repackaged; no registry serves it): its log, to android.util.Log at or above the set level.
package o7.org.nexage.sourcekit.mraid.internal;

import android.util.Log;

public class MRAIDLog {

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

    public static void w(String tag, String msg) {
        if (level == LOG_LEVEL.verbose) {
            Log.w(tag, msg);
        }
    }
}
