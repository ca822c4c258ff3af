/*
 * Tracks news sessions in a preferences file of their own. endSession stamps an end time, and
 * startSession decides whether enough time has passed since that end to begin a new session and
 * increase the session id.
 */
package com.ixtenix.promo.news;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.Log;

public class NewsHelper {

    public static final String NEWS_SESSION_PREF_KEY = "NewsHelper.Session";
    public static final String NEWS_SESSION_START_KEY = "NewsHelper.Session.Start";
    public static final String NEWS_SESSION_END_KEY = "NewsHelper.Session.End";
    public static final String NEWS_SESSION_ID_KEY = "NewsHelper.Session.Id";

    private Context context;

    public NewsHelper(Context context) {
        super();
        this.context = context;
    }

    public boolean startSession() {
        boolean res = false;

        SharedPreferences sharedPref = context.getSharedPreferences(NEWS_SESSION_PREF_KEY, 0);

        // drop a stored value that is not a long
        try {
            // getLong throws ClassCastException when the key holds another type, which would
            // otherwise break the reads below.
            sharedPref.getLong(NEWS_SESSION_START_KEY, -1);
        } catch (ClassCastException e) {
            sharedPref.edit().remove(NEWS_SESSION_START_KEY).commit();
        }

        // drop a stored value that is not a long
        try {
            sharedPref.getLong(NEWS_SESSION_END_KEY, -1);
        } catch (ClassCastException e) {
            sharedPref.edit().remove(NEWS_SESSION_END_KEY).commit();
        }

        long start = sharedPref.getLong(NEWS_SESSION_START_KEY, -1);
        long end = sharedPref.getLong(NEWS_SESSION_END_KEY, -1);
        long time = System.currentTimeMillis();

        // A new session needs a recorded start and end, an end later than the start, and more than
        // 180000 ms since that end. Example: start 1000, end 5000 and now 190000 gives 190000 >
        // 185000, so the result is true, start becomes 190000 and the id goes up by one. Later
        // calls return false until endSession records an end after that new start.
        if (start != -1 && end != -1 && time > end + 180000 && end > start) {
            res = true;
        }

        if (res) {
            int id = sharedPref.getInt(NEWS_SESSION_ID_KEY, 0);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong(NEWS_SESSION_START_KEY, time);
            editor.putInt(NEWS_SESSION_ID_KEY, id + 1);
            editor.commit();

            Log.d("NewsHelper", "New session");
        }

        // The very first call only records a start and returns false.
        if (start == -1) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong(NEWS_SESSION_START_KEY, time);
            editor.commit();
        }

        return res;
    }

    public void endSession() {
        SharedPreferences sharedPref = context.getSharedPreferences(NEWS_SESSION_PREF_KEY, 0);
        sharedPref.edit().putLong(NEWS_SESSION_END_KEY, System.currentTimeMillis()).commit();
    }

}
