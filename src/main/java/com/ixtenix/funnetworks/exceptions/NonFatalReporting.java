/*
 * Sends caught, non-crashing exceptions through a shared TopExceptionHandler. Both the context and
 * the handler are held only by weak reference, so setContext and setTopExceptionHandler must be
 * called first, and posts are silently dropped if either is unset or collected. A post writes the
 * optional extra data, then the handler's stack-trace text, splits it into lines, wraps them in an
 * ErrorObject and sends it tagged "non_fatal". Sending depends on a stored preference flag.
 */
package com.ixtenix.funnetworks.exceptions;

import android.content.Context;

import com.ixtenix.funnetworks.AppConfig;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class NonFatalReporting {

    /**
     * Weak references keep this static holder from keeping the context or handler alive.
     */
    private static WeakReference<Context> mContext;
    private static WeakReference<TopExceptionHandler> mTopExceptionHandler;

    private static Context getContext() {
        return mContext != null ? mContext.get() : null;
    }

    public static void setContext(final Context context) {
        mContext = new WeakReference<>(context);
    }

    private static TopExceptionHandler getTopExceptionHandler() {
        return mTopExceptionHandler != null ? mTopExceptionHandler.get() : null;
    }

    public static void setTopExceptionHandler(final TopExceptionHandler topExceptionHandler) {
        mTopExceptionHandler = new WeakReference<>(topExceptionHandler);
    }

    public static void postNonFatalException(final Throwable exception) {
        postNonFatalException(exception, null);
    }

    public static void postNonFatalException(final Throwable exception, final HashMap<String, String> extraErrorData) {
        final TopExceptionHandler topExceptionHandler = getTopExceptionHandler();
        final Context context = getContext();
        if (topExceptionHandler != null && context != null) {
            // Each extra entry becomes "key: value," on its own line, then a blank line; HashMap
            // iteration order is unspecified.
            final StringBuilder builder = new StringBuilder();
            if (extraErrorData != null) {
                for (Map.Entry<String, String> entry : extraErrorData.entrySet()) {
                    builder.append(entry.getKey());
                    builder.append(": ");
                    builder.append(entry.getValue());
                    builder.append(",\n");
                }

                builder.append("\n");
            }

            builder.append(topExceptionHandler.getStackTraceAsString(true, exception));

            // Splits on both "\n" and "\r\n", so the blank separator line becomes an empty
            // element.
            final ErrorObject errorObject = new ErrorObject(context, builder.toString().split("\\r?\\n"), topExceptionHandler.appId, topExceptionHandler.pid);
            postNonFatalException(errorObject);
        }
    }

    private static void postNonFatalException(final ErrorObject errorObject) {
        final Context context = getContext();
        // Sends when the "nFTE" value in the "prefs" file is "true" (a missing value counts as
        // "true"), or whenever AppConfig.RC is false.
        if (context != null && (context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("nFTE", "true").equals("true") || !AppConfig.RC)) {
            final TopExceptionHandler topExceptionHandler = getTopExceptionHandler();
            if (topExceptionHandler != null) {
                getTopExceptionHandler().sendStackTrace(errorObject, "non_fatal");
            }
        }
    }

}
