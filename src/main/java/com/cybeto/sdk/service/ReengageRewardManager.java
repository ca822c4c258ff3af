/*
 * Decides whether a random re-engagement reward is granted while the publisher is reported
 * inactive, and how many points it carries. getReengageReward routes through
 * processRandomImproved. That method gates on session age and publisher inactivity, rolls a
 * percentage chance and scales points by a daily counter. It may then pass the amount to
 * checkReengageRandomImprovedReward, which compares it with the stored last amount of the other
 * kind. State lives in two preference files: one holds the first-reward flag, the daily timestamp,
 * counter and rewarded hour, and per-hour publisher session counts; the other holds signed
 * last-reward records. Reporting a publisher session through updatePublisherSessionCnt or
 * markPublisherSession resets that state.
 */
package com.cybeto.sdk.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.AppMetricsHelper;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ReengageRewardManager {

    private static final String TAG = "RRM";

    /**
     * Outcome of a reward check: valid separates granted points from a checked but declined
     * result, while a null Reward from the manager means no check ran at all.
     */
    public class Reward {
        public String appId;
        public int amount;
        public boolean rewardNotification;
        public boolean notifyAmount;
        public boolean hidden;
        public boolean random;
        public boolean userActive;

        public boolean valid;

        /**
         * Declined result: valid stays false and every other field keeps its default.
         */
        public Reward() {
            valid = false;
        }

        /**
         * Granted reward: every flag is taken from the arguments and valid is set true.
         */
        public Reward(String appId, int amount, boolean rewardNotification, boolean notifyAmount,
                        boolean hidden, boolean random, boolean userActive) {
            this.appId = appId;
            this.amount = amount;
            this.rewardNotification = rewardNotification;
            this.notifyAmount = notifyAmount;
            this.hidden = hidden;
            this.random = random;

            this.userActive = userActive;
            this.valid = true;
        }
    }

    private Context context;
    private SessionsTrackerConfiguration configuration;
    private AppMetricsHelper appMetricsHelper;

    private static final String PREF_RANDOM_IMPROVED = "bee7REI";

    /**
     * In-memory copies of the PREF_RANDOM_IMPROVED keys first, dailyTs, dailyCnt and dailyHour.
     * initFlags reloads them, but resetFlagsOnPublisherSession clears only the stored values, so
     * these copies can be stale until the next reload.
     */
    private boolean randomImprovedFirst;
    private long randomImprovedDailyTs;
    private long randomImprovedDailyCnt;
    /**
     * Hour of day of the last peak-hour reward, or -1 when none has been recorded since the day
     * changed or the flags were reset.
     */
    private int randomImprovedHour;

    /**
     * Publisher session counts keyed by hour of day as a decimal string, persisted as JSON under
     * sessions; isPeekHour reads it to find the busiest hour.
     */
    private Map<String, Integer> sessionsMap;

    /**
     * Keys in PREF_REENGAGE_IMPROVED for the last random and the last non-random reward;
     * checkReengageRandomImprovedReward writes one and compares against the other.
     */
    private static final String KEY_RE_IMP_RND = "lastReRImp";
    private static final String KEY_RE_IMP_MVP = "lastRe";

    private static final String PREF_REENGAGE_IMPROVED = "bee7RENGI";

    public ReengageRewardManager(Context context, SessionsTrackerConfiguration configuration,
                    AppMetricsHelper appMetricsHelper) {
        this.context = context;
        this.configuration = configuration;
        this.appMetricsHelper = appMetricsHelper;

        // initFlags reads preferences through context, so context must already be set.
        initFlags();

        sessionsMap = new HashMap<String, Integer>();
        // Without a stored sessions entry the map stays empty, and isPeekHour then treats only
        // hour 18 as peak.
        if (context.getSharedPreferences(PREF_RANDOM_IMPROVED, Context.MODE_PRIVATE).contains("sessions")) {
            parseSessions(context.getSharedPreferences(PREF_RANDOM_IMPROVED, Context.MODE_PRIVATE).getString(
                            "sessions", ""));
        }
    }

    public void setConfiguration(SessionsTrackerConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Returns null when context or configuration is missing, when no random mode is enabled, or
     * when processRandomImproved finds the session too young or not active; otherwise it returns a
     * Reward whose valid flag says whether points were granted. The first mode returns the
     * computed amount as is. The other two pass a valid amount through
     * checkReengageRandomImprovedReward as random, so it may be raised to the exchange-scaled last
     * non-random amount.
     */
    public Reward getReengageReward(boolean sessionStarted, boolean userActive, long sessionStartTs,
                    double exchangeRate) {
        Reward r = null;
        if (context != null && configuration != null) {
            if (configuration.isRandomNotificationsImproved()) {

                r = processRandomImproved(sessionStarted, userActive, sessionStartTs, exchangeRate);

            } else if (configuration.isReengageRandomNotificationsImproved()) {

                r = processRandomImproved(sessionStarted, userActive, sessionStartTs, exchangeRate);
                if (r != null && r.valid) {
                    r.amount = checkReengageRandomImprovedReward(r.amount, true, exchangeRate);
                }

            } else if (configuration.isRandomNotificationsAny()) {

                r = processRandomImproved(sessionStarted, userActive, sessionStartTs, exchangeRate);
                if (r != null && r.valid) {
                    r.amount = checkReengageRandomImprovedReward(r.amount, true, exchangeRate);
                }
            }
        }
        return r;
    }

    /**
     * Counts a publisher session in the current hour's bucket and persists the whole map; for
     * example, two earlier sessions at 18 turn entry 18 into 3. It then clears the daily reward
     * state and both last-reward records, so the next inactive period starts again on the
     * first-reward path.
     */
    public void updatePublisherSessionCnt() {
        int hour = new GregorianCalendar().get(GregorianCalendar.HOUR_OF_DAY);
        int cnt = 1;
        if (sessionsMap.containsKey(String.valueOf(hour))) {
            cnt = sessionsMap.get(String.valueOf(hour)) + 1;
        }
        sessionsMap.put(String.valueOf(hour), cnt);
        Logger.debug(TAG, "updatePublisherSessionCnt {0} {1}", hour, cnt);
        try {
            // A failure to serialise or store is only logged; the in-memory count has already been
            // incremented.
            JSONObject sessionsJ = new JSONObject(sessionsMap);
            context.getSharedPreferences(PREF_RANDOM_IMPROVED, Context.MODE_PRIVATE).edit()
                            .putString("sessions", sessionsJ.toString()).commit();
            Logger.debug(TAG, "updatePublisherSessionCnt dump {0}", sessionsJ.toString());
        } catch (Exception e) {
            Logger.debug(TAG, "Failed to store sessions");
        }

        markPublisherSession(context);
        AppMetricsHelper.markPublisherSession(context);

        resetFlagsOnPublisherSession(context);
    }

    /**
     * Static, so it needs no manager instance: it resets the daily flags and deletes both signed
     * last-reward records. Fields of existing instances are not touched and pick up the change at
     * their next initFlags.
     */
    public static void markPublisherSession(Context context) {
        resetFlagsOnPublisherSession(context);

        context.getSharedPreferences(PREF_REENGAGE_IMPROVED, Context.MODE_PRIVATE).edit()
                    .remove(KEY_RE_IMP_RND).commit();
        context.getSharedPreferences(PREF_REENGAGE_IMPROVED, Context.MODE_PRIVATE).edit()
                    .remove(KEY_RE_IMP_MVP).commit();
    }

    /**
     * True only when any-random notifications are enabled, the publisher is inactive, the app is
     * reengage-listed and a roll from 1 to 100 is at most the configured percent. withChance false
     * raises the percent to 100, so a listed app always passes; a percent of 0 never passes.
     */
    public boolean isAppCandidate(String appId, boolean withChance) {
        boolean res = false;

        if (configuration.isRandomNotificationsAny()
                        && appMetricsHelper.isPublisherInactive()) {

            Logger.debug(TAG, "isAppCandidate check for {0}", appId);
            if (!appMetricsHelper.isAppReengageListed(appId)) {
                Logger.debug(TAG, "isAppCandidate check false");
            } else {

                int chance = configuration.getRandomNotificationsAnyPercent();
                if (!withChance) {
                    chance = 100;
                }
                // random chance
                int rnd = (int) (1 + (Math.random() * 100));
                if (rnd <= chance) {
                    Logger.debug(TAG, "isAppCandidate check true");
                    res = true;
                } else {
                    Logger.debug(TAG, "isAppCandidate check out");
                }
            }
        }

        return res;
    }

    /**
     * Stores amount as the last reward of its kind and returns the larger of it and the other
     * kind's last amount, with the non-random side multiplied by exchangeRate. A non-random amount
     * is first added to the previous non-random total. Example with random true, amount 50 and
     * exchangeRate 2: a stored non-random 20 becomes 40, so 50 is returned; a stored 30 becomes
     * 60, so 60 is returned.
     */
    public int checkReengageRandomImprovedReward(int amount, boolean random, double exchangeRate) {
        int res = amount;
        String key = KEY_RE_IMP_MVP;
        String altKey = key;
        if (random) {
            key = KEY_RE_IMP_RND;
        } else {
            altKey = KEY_RE_IMP_RND;
        }

        // Only non-random rewards accumulate; a random amount overwrites the previous random
        // record.
        if (!random) {
            // accumulate with the previously stored value
            if (context.getSharedPreferences(PREF_REENGAGE_IMPROVED, Context.MODE_PRIVATE)
                            .contains(key)) {
                String lastS = context.getSharedPreferences(PREF_REENGAGE_IMPROVED,
                                Context.MODE_PRIVATE).getString(key, "");
                res = decodeLastR(lastS) + amount;
            }
        }

        // The unscaled total is stored, so exchangeRate is applied afresh on every later
        // comparison.
        context.getSharedPreferences(PREF_REENGAGE_IMPROVED, Context.MODE_PRIVATE).edit()
                        .putString(key, encodeLastR(res)).commit();
        Logger.debug(TAG, "Stored r for {0} {1}", key, res);

        // A missing or unverifiable alternate record counts as 0.
        int altRes = 0;
        if (context.getSharedPreferences(PREF_REENGAGE_IMPROVED, Context.MODE_PRIVATE)
                        .contains(altKey)) {
            String lastS = context.getSharedPreferences(PREF_REENGAGE_IMPROVED,
                            Context.MODE_PRIVATE).getString(altKey, "");
            altRes = decodeLastR(lastS);
            Logger.debug(TAG, "Previous alt r for {0} {1}", altKey, altRes);
        }

        // The exchange rate is applied only to the non-random figure, whichever side holds it,
        // before the two are compared.
        if (random) {
            if (altRes != 0) {
                altRes = (int)(altRes * exchangeRate);
            }
        } else {
            if (res != 0) {
                res = (int)(res * exchangeRate);
            }
        }

        if (altRes > res) {
            res = altRes;
        }

        return res;
    }

    /**
     * Reverses encodeLastR: Base64-decodes the text, parses the JSON and recomputes the SHA-1 over
     * the fixed prefix, ts and a. It returns a only when that digest equals the stored signature;
     * empty text, a mismatch or any parse error yields 0.
     */
    private int decodeLastR(String data) {
        if (Utils.hasText(data)) {
            try {
                String lastS = Utils.decodeFromBase64(data);
                JSONObject lastJ = new JSONObject(lastS);
                String signature = lastJ.optString("signature", "");
                long ts = lastJ.optLong("ts", 0);
                int a = lastJ.optInt("a", 0);

                String control = Utils
                                .encodeWithAlgorithm(Utils.EncodingAlgorithm.SHA1,
                                                "RRM" + PREF_RANDOM_IMPROVED
                                                                + PREF_REENGAGE_IMPROVED + ts + a);

                if (signature.equals(control)) {
                    return a;
                }

            } catch (Exception ex) {
                Logger.debug(TAG, ex, "Failed check last rer");
            }
        }

        return 0;
    }

    /**
     * Wraps value in JSON with the current time and a SHA-1 over the fixed prefix, that time and
     * the value, then Base64-encodes it. If building the JSON fails the result is an empty string,
     * which decodeLastR reads back as 0.
     */
    private String encodeLastR(int value) {
        JSONObject lastJ = new JSONObject();
        String lastS = "";

        long ts = System.currentTimeMillis();
        String signature = Utils
                        .encodeWithAlgorithm(Utils.EncodingAlgorithm.SHA1, "RRM"
                                        + PREF_RANDOM_IMPROVED + PREF_REENGAGE_IMPROVED + ts
                                        + value);

        try {
            lastJ.put("signature", signature);
            lastJ.put("ts", ts);
            lastJ.put("a", value);
            lastS = Utils.encodeToBase64(lastJ.toString());
        } catch (Exception e) {
            Logger.debug(TAG, e, "Failed to prepare last r");
        }
        return lastS;
    }

    /**
     * Returns null until a started, active session is older than the configured delay in seconds.
     * Past that point it always returns a Reward, which stays invalid unless the chance roll
     * succeeds.
     */
    private Reward processRandomImproved(boolean sessionStarted, boolean userActive,
                    long sessionStartTs, double exchangeRate) {
        if (sessionStarted && userActive && sessionStartTs > 0) {

            long now = System.currentTimeMillis();
            if (now - sessionStartTs > configuration
                            .getRandomNotificationImprovedDelaySecs() * 1000) {
                Logger.debug(TAG, "Random improved rewarding, preparing reward for new session");

                Reward reward = new Reward();

                // An active publisher gets no reward, and the daily state is cleared so that the
                // first-reward path runs again once the publisher becomes inactive.
                if (!appMetricsHelper.isPublisherInactive(true)) {
                    Logger.debug(TAG, "Publisher active");
                    resetFlagsOnPublisherSession(context);
                    return reward;
                }

                // Reload from preferences, since a static reset may have cleared them without
                // updating these fields.
                initFlags();

                SharedPreferences.Editor preferences = context.getSharedPreferences(PREF_RANDOM_IMPROVED,
                                Context.MODE_PRIVATE).edit();

                int chance = 0;
                // The first-reward branch runs once after each reset; when the first-reward
                // percent is 0 it is skipped and the regular path is taken from the start.
                if (randomImprovedFirst || configuration.getRandomNotificationPercentFirst() == 0) {
                    // On a new calendar day, or with no timestamp, the counter rises by one up to
                    // 10 and the peak-hour marker clears. Otherwise a second reward in the hour
                    // already rewarded is refused before anything is written.
                    if (isNextDay(randomImprovedDailyTs)) {
                        if (randomImprovedDailyCnt < 10) {
                            randomImprovedDailyCnt++;
                            preferences.putLong("dailyCnt", randomImprovedDailyCnt);
                        }
                        randomImprovedDailyTs = now;
                        preferences.putLong("dailyTs", randomImprovedDailyTs);
                        randomImprovedHour = -1;
                        preferences.putInt("dailyHour", randomImprovedHour);
                        Logger.debug(TAG, "Next day, daily cnt {0}", randomImprovedDailyCnt);

                    } else if (randomImprovedHour == getHour()) {
                        Logger.debug(TAG, "Canceled in same peek hour {0}", randomImprovedHour);
                        return reward;
                    }

                    // Peak hours give a certain reward only when the first-reward percent is
                    // non-zero; the hour is recorded so the same hour is not rewarded twice that
                    // day.
                    if (isPeekHour()
                                    && configuration.getRandomNotificationPercentFirst() != 0) {
                        // always show in peek hours
                        chance = 100;
                        randomImprovedHour = getHour();
                        preferences.putInt("dailyHour", randomImprovedHour);
                        Logger.debug(TAG, "Preparing random RE reward peek hour");
                    } else {
                        chance = configuration.getRandomNotificationPercent();
                    }

                } else {

                    // First reward after a reset: marks it done, records the hour and timestamp,
                    // counts the day and uses the first-reward percent.
                    randomImprovedFirst = true;
                    preferences.putBoolean("first", true);
                    randomImprovedHour = getHour();
                    preferences.putInt("dailyHour", randomImprovedHour);
                    if (randomImprovedDailyCnt < 10) {
                        randomImprovedDailyCnt++;
                        preferences.putLong("dailyCnt", randomImprovedDailyCnt);
                    }
                    randomImprovedDailyTs = now;
                    preferences.putLong("dailyTs", randomImprovedDailyTs);
                    Logger.debug(TAG, "Prepared first random RE reward");

                    chance = configuration.getRandomNotificationPercentFirst();
                    Logger.debug(TAG, "Prepared first random RE reward {0}", chance);
                }

                Logger.debug(TAG, "Preparing random RE reward {0}", chance);
                // Roll in 1..100: a chance of 100 always succeeds and 0 never does.
                int rnd = (int) (1 + (Math.random() * 100));
                if (rnd <= chance) {
                    Logger.debug(TAG, "Prepared random RE reward");
                    // Points grow by factor times base for each counted day beyond the first: base
                    // 10, factor 1 and a daily count of 3 give 10 + 2 * 1 * 10 = 30. That figure
                    // is then multiplied by exchangeRate and rounded to a multiple of the reward
                    // step; 30 at rate 1.5 with step 10 gives round(4.5) = 5, so 50.
                    int amount = (int)(configuration
                                    .getReengageRandomRewardPoints()
                                    + (randomImprovedDailyCnt - 1)
                                    * configuration.getRandomNotificationRewardFactor()
                                    * configuration.getReengageRandomRewardPoints());

                    // * exchangeRate round decimals
                    amount = (int) (Math.round(amount * exchangeRate
                                    / configuration.getRandomNotificationsRewardStep())
                                    * configuration.getRandomNotificationsRewardStep());

                    // Only this branch yields a valid reward, carrying the rounded amount.
                    reward = new Reward(SessionsTracker.DUMMY_APP, amount, true, true, true, true,
                                    true);

                } else {
                    Logger.debug(TAG, "User is outside the random notification percent");
                }

                // Commits every preference change made on this path, whether or not the roll
                // succeeded.
                preferences.commit();

                return reward;
            }
        }

        return null;
    }

    /**
     * Replaces the map with the stored counts; if parsing fails midway, the entries read so far
     * are kept and the rest are dropped.
     */
    private void parseSessions(String json) {
        sessionsMap = new HashMap<String, Integer>(24);
        if (Utils.hasText(json)) {
            try {
                JSONObject sessionsJ = new JSONObject(json);
                Iterator<String> i = sessionsJ.keys();
                while (i.hasNext()) {
                    String key = i.next();
                    sessionsMap.put(key, sessionsJ.getInt(key));
                }
            } catch (Exception e) {
                Logger.debug(TAG, "Failed to parse sessions json");
            }
        }
    }

    /**
     * True for a zero timestamp, or when the current year or the current day of year is greater
     * than that of ts.
     */
    private boolean isNextDay(long ts) {
        if (ts != 0) {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeInMillis(ts);

            GregorianCalendar calNow = new GregorianCalendar();
            calNow.setTimeInMillis(System.currentTimeMillis());

            if (calNow.get(GregorianCalendar.YEAR) > cal.get(GregorianCalendar.YEAR)
                            || calNow.get(GregorianCalendar.DAY_OF_YEAR) > cal
                                            .get(GregorianCalendar.DAY_OF_YEAR)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * With no recorded sessions, only hour 18 counts as peak. Otherwise the current hour is peak
     * only if it has been seen and no hour has more sessions, with ties won by the earlier hour:
     * for {9:3, 18:3}, hour 9 is peak and 18 is not. An hour with no recorded sessions never is.
     */
    private boolean isPeekHour() {
        int hour = getHour();
        if (sessionsMap.isEmpty()) {
            if (hour == 18) {
                return true;
            }

        } else if (sessionsMap.containsKey(String.valueOf(hour))) {
            int cnt = sessionsMap.get(String.valueOf(hour));
            for (Map.Entry<String, Integer> entry : sessionsMap.entrySet()) {
                if (entry.getValue() > cnt) {
                    return false;
                } else if (entry.getValue() == cnt) {
                    // if it's equal and it comes before current then no peek hour
                    int otherHour = Integer.valueOf(entry.getKey());
                    if (otherHour < hour) {
                        return false;
                    }
                }
            }
            return true;
        }

        return false;
    }

    private int getHour() {
        return new GregorianCalendar().get(GregorianCalendar.HOUR_OF_DAY);
    }

    /**
     * Loads the four daily fields from preferences, falling back to false, 0, 0 and -1 for absent
     * keys.
     */
    private void initFlags() {
        randomImprovedFirst = false;
        if (context.getSharedPreferences(PREF_RANDOM_IMPROVED, Context.MODE_PRIVATE).contains(
                        "first")) {
            randomImprovedFirst = context.getSharedPreferences(PREF_RANDOM_IMPROVED,
                            Context.MODE_PRIVATE).getBoolean("first", false);
        }
        Logger.debug(TAG, "randomImprovedFirst {0}", randomImprovedFirst);

        randomImprovedDailyTs = 0;
        if (context.getSharedPreferences(PREF_RANDOM_IMPROVED, Context.MODE_PRIVATE).contains(
                        "dailyTs")) {
            randomImprovedDailyTs = context.getSharedPreferences(PREF_RANDOM_IMPROVED,
                            Context.MODE_PRIVATE).getLong("dailyTs", 0);
        }
        Logger.debug(TAG, "randomImprovedDailyTs {0}", randomImprovedDailyTs);

        randomImprovedDailyCnt = 0;
        if (context.getSharedPreferences(PREF_RANDOM_IMPROVED, Context.MODE_PRIVATE).contains(
                        "dailyCnt")) {
            randomImprovedDailyCnt = context.getSharedPreferences(PREF_RANDOM_IMPROVED,
                            Context.MODE_PRIVATE).getLong("dailyCnt", 0);
        }
        Logger.debug(TAG, "randomImprovedDailyCnt {0}", randomImprovedDailyCnt);

        randomImprovedHour = -1;
        if (context.getSharedPreferences(PREF_RANDOM_IMPROVED, Context.MODE_PRIVATE).contains(
                        "dailyHour")) {
            randomImprovedHour = context.getSharedPreferences(PREF_RANDOM_IMPROVED,
                            Context.MODE_PRIVATE).getInt("dailyHour", -1);
        }
        Logger.debug(TAG, "randomImprovedHour {0}", randomImprovedHour);
    }

    /**
     * Writes the same values initFlags falls back to, so a reload after this behaves as if no
     * flags were stored.
     */
    private static void resetFlagsOnPublisherSession(Context context) {
        Logger.debug(TAG, "resetFlagsOnPublisherSession");
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_RANDOM_IMPROVED, Context.MODE_PRIVATE)
                        .edit();
        editor.putBoolean("first", false);
        editor.putInt("dailyHour", -1);
        editor.putLong("dailyCnt", 0);
        editor.putLong("dailyTs", 0);
        editor.commit();
    }

}
