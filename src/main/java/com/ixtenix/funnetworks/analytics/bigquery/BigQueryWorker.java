/*
 * Queues analytics events in a local database and uploads them in batches, with all database and
 * network work on one background handler thread. Public post methods only enqueue tasks on that
 * handler, so adds, count reads and sends run one at a time in queue order. A send loads every
 * stored event, POSTs them as a JSON array to either the override URL or the generated default
 * URL, and deletes them only after an HTTP 200. A failed send to the override is retried once
 * against the default URL. A shared idle timer closes the database once a minute passes after the
 * last task finishes.
 */
package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.analytics.bigquery.db.BigQueryEventDatabase;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.cybeto.sdk.common.db.DatabaseExecuteCallback;
import com.ixtenix.talkingfriends.task.HandlerTaskFeedbackWrapper;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class BigQueryWorker {

    /**
     * When set, each loaded event is also written to the verbose log before sending.
     */
    public static boolean DEBUG = false;
    private static final String HANDLER_NAME = "BigQueryWorker";
    private static final String TAG = "BigQueryWorker";
    /**
     * Appended to the uid and timestamp before hashing, so the server can check the "s" query
     * parameter.
     */
    private static final String SIGNATURE_MAGIC = "SIGNATURE_MAGIC_PLACEHOLDER";
    private static final int SEND_TIMEOUT_MS = 20 * 1000;
    /**
     * Idle time after the last finished task before the database is closed.
     */
    private static final long DATABASE_CLOSE_AFTER_MS = 60 * 1000;
    private final Context context;
    /**
     * When non-blank, sends go here first and the generated URL becomes the fallback.
     */
    private String urlOverride;
    /** Handler for posting tasks. */
    private Handler handler;
    private BigQueryEventDatabase database;
    /**
     * Written only by tasks on the handler thread; getPendingEventCount reads it directly from
     * whatever thread calls it.
     */
    private long pendingEventCount;
    private Runnable dbCloser;
    /**
     * Holds the latest queued send task so a newer send request can remove it before it runs.
     */
    private Runnable sender;

    /**
     * Requires a non-null context; init must be called before any post method, because handler
     * stays null until then.
     */
    public BigQueryWorker(Context context) {
        this.context = context;
        Assert.notNull(context, "context must not be null");
    }

    public void init() {
        // Background priority keeps uploads from competing with the UI thread.
        HandlerThread ht = new HandlerThread(HANDLER_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        ht.start();
        Looper looper = ht.getLooper();
        handler = new Handler(looper);

        database = new BigQueryEventDatabase(context);

        // Created once and reused, so removeCallbacks can find and cancel the same instance.
        dbCloser = new Runnable() {

            @Override
            public void run() {
                getDatabase().close();
                Logger.debug(TAG, "Database closed.");
            }
        };

        // Seeds pendingEventCount from rows left over from earlier runs.
        postReadPendingEventCount();
    }

    /* -------------------------- Event posting interface -------------------------- */

    private void postReadPendingEventCount() {
        // Each post cancels any scheduled close, and its task re-arms the close when done, so the
        // database closes only after a full idle minute.
        dbCloseStop();

        Runnable reader =  new Runnable() {

            @Override
            public void run() {
                getDatabase().executeInTransaction(new DatabaseExecuteCallback<Void>() {

                    @Override
                    public Void doInDatabase(SQLiteDatabase db) {
                        // Replaces the counter outright; adds queued earlier have already been
                        // stored, so the table count includes them.
                        pendingEventCount = getDatabase().getBigQueryEventTable().countAll(db);
                        return null;
                    }
                });

                dbCloseStart();
            }
        };

        // Runs five seconds after init; adds posted earlier run first and their rows are counted.
        handler.postDelayed(reader, 5000);
    }

    public void postAddEvent(final BigQueryEvent bqEvent) {
        postAddEvent(bqEvent, null);
    }

    public void postAddEvent(final BigQueryEvent bqEvent, final TaskFeedback<Long> onEventAdded) {
        dbCloseStop();

        // The feedback, if given, is wrapped together with this worker's handler; null means no
        // callback.
        final HandlerTaskFeedbackWrapper<Long> wrapper = (onEventAdded != null) ? new HandlerTaskFeedbackWrapper<Long>(onEventAdded, handler) : null;
        Runnable saver = new Runnable() {

            @Override
            public void run() {
                addEvent(bqEvent);
                // Reports the count including the event just stored.
                if (wrapper != null) wrapper.onFinish(pendingEventCount);
                dbCloseStart();
            }
        };

        handler.post(saver);
    }

    public void postSendEvents(final String reportingId, final String pid, final TaskFeedback<Long> onEventsSent) {
        postSendEvents(reportingId, pid, false, onEventsSent);
    }

    private void postSendEvents(final String reportingId, final String pid, final boolean useFallbackUrl, final TaskFeedback<Long> onEventsSent) {
        dbCloseStop();

        // A send that has not started yet is dropped and replaced, so bursts of requests coalesce
        // into one upload; the dropped request's feedback is never called.
        if (sender != null) {
            handler.removeCallbacks(sender);
        }

        final HandlerTaskFeedbackWrapper<Long> wrapper = (onEventsSent != null) ? new HandlerTaskFeedbackWrapper<Long>(onEventsSent, handler) : null;
        sender = new Runnable() {

            @Override
            public void run() {
                BackendUrl backendUrl = getEventsBaseUrl(useFallbackUrl);
                try {
                    boolean eventsSent = sendEvents(reportingId, pid, backendUrl);
                    if (wrapper != null) {
                        if (eventsSent) {
                            wrapper.onFinish(pendingEventCount);
                        } else {
                            wrapper.onCancel();
                        }
                    }
                } catch (BigQueryEventSendException e) {
                    // Example: with an override set, the first attempt uses the override with
                    // isFallbackUrl false, so a failure retries on the default URL; with no
                    // override the first URL is already the fallback, so the error goes straight
                    // to the feedback.
                    if (!useFallbackUrl && !backendUrl.isFallbackUrl) {
                        // If an error occurs and we haven't tried the fallback URL yet,
                        // try it instead.
                        Logger.warning(TAG, "Sending to BE failed; retrying with fallback URL");
                        // Return skips dbCloseStart here; the retry task re-arms the close itself.
                        postSendEvents(reportingId, pid, true, wrapper);
                        return;
                    } else if (wrapper != null) {
                        // If an error occurs and we've already tried the fallback URL,
                        // notify the given feedback instead.
                        wrapper.onError(e);
                    }
                }

                dbCloseStart();
            }
        };

        handler.post(sender);
    }

    private void addEvent(final BigQueryEvent bqEvent) {
        getDatabase().executeInTransaction(new DatabaseExecuteCallback<Void>() {

            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                getDatabase().getBigQueryEventTable().add(db, bqEvent);
                ++pendingEventCount;
                return null;
            }
        });
    }

    /**
     * Returns false when no uid is available or nothing is stored, true after a successful upload
     * and delete; a network or HTTP failure escapes as BigQueryEventSendException.
     */
    private boolean sendEvents(final String reportingId, final String pid, final BackendUrl backendUrl) {
        return getDatabase().executeInTransaction(new DatabaseExecuteCallback<Boolean>() {

            @Override
            public Boolean doInDatabase(SQLiteDatabase db) {
                // if uid is not available we can't send event to BigQuery
                if (!FunNetworks.isUidAvailable()) {
                    Logger.debug(TAG, "Not sending events; uid null");
                    return false;
                }
                List<BigQueryEvent> events = getDatabase().getBigQueryEventTable().load(db);
                if (events == null || events.size() == 0) {
                    Logger.debug(TAG, "Not sending events; no new events");
                    return false;
                }

                Logger.debug(TAG, "Sending events to backend...");
                Logger.verbose(TAG, "* Got reporting ID: " + reportingId);
                Logger.verbose(TAG, "* Got " + events.size() + " new events");
                if (DEBUG) {
                    for (BigQueryEvent evt : events) {
                        Logger.verbose(TAG, "* " + evt);
                    }
                }

                try {
                    sendToBe(reportingId, pid, events, backendUrl);

                } catch (Exception e) {
                    Logger.error(TAG, "Cannot send events to backend: " + e);

                    // Must be unchecked, since doInDatabase declares no exceptions; the events
                    // stay in the table for a later send.
                    throw new BigQueryEventSendException(e);
                }

                Logger.debug(TAG, "Events sent successfully");
                getDatabase().getBigQueryEventTable().delete(events, db);
                // Example: with a counter of 2 and 3 rows sent, it becomes -1, is logged and is
                // clamped to 0.
                pendingEventCount-=events.size();
                if(pendingEventCount < 0) {
                    Logger.error(TAG, "pendingEventCount < 0 = "+pendingEventCount);
                    pendingEventCount = 0;
                }

                Logger.verbose(TAG, events.size() + " events cleared");
                return true;
            }
        });
    }

    /** Sends events to backend. */
    private void sendToBe(String reportingId, String pid, List<BigQueryEvent> events, BackendUrl backendUrl) throws Exception {
        JSONArray eventsJ = new JSONArray();
        for (BigQueryEvent event : events) {
            // Each event's stored data must parse as a JSON object, or JSONObject throws and the
            // whole batch fails; the sequence number is added to every object.
            JSONObject eventJ = new JSONObject(event.data);
            eventJ.put("seqNum", event.sequenceNumber);
            eventsJ.put(eventJ);
        }

        String platform = FunNetworks.getGridURLPrefix().substring(FunNetworks.getGridURLPrefix().lastIndexOf("/") + 1);
        String udid = Util.getUID(context);
        long timestamp = System.currentTimeMillis();
        // The signature is the SHA1 of the uid, then the millisecond timestamp, then the magic
        // string, so "ts" and "s" must match.
        String valueToSign = udid + timestamp + SIGNATURE_MAGIC;
        String signature = Util.SHA1(valueToSign);
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("uid", udid)
                .appendQueryParameter("ts", "" + timestamp)
                .appendQueryParameter("s", signature)
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("appId", FunNetworks.getPackageName())
                .appendQueryParameter("appVersion", FunNetworks.getVersion())
                .appendQueryParameter("cc", Util.getCountryCode(context))
                .appendQueryParameter("etid", Util.getAppToken(context));
        // Tells the server the override was set but the default URL is being used.
        if (backendUrl.fellBackToDefaultUrl) {
            builder.appendQueryParameter("f", "true");
        }
        if(FunNetworks.getAccountId() != null) {
            builder.appendQueryParameter("acId", FunNetworks.getAccountId());
        }
        if (pid != null) {
            builder.appendQueryParameter("pid", pid);
        }

        Uri uri = builder.build();

        // The builder has no scheme or path, so its string is just the query starting with "?",
        // appended to the base URL.
        String url = backendUrl.baseUrl + uri.toString();
        String data = eventsJ.toString();
        Logger.verbose(TAG, "REST post: " + url + "\nwith body: " + data);
        Map<String, String> headers = new TreeMap<>();
        headers.put("Content-Type", "application/json");
        MyHttpResponse response = RESTClient.getResponse(url, data, RESTClient.RequestType.POST, FunNetworks.getUserAgent(), new StringBuilder(),
                Integer.valueOf(SEND_TIMEOUT_MS), headers);
        int responseCode = response.getResponseCode();
        String responseMessage = response.getResponseMessage();
        // The connection is closed before the status check, so an error status does not leave it
        // open.
        response.closeConnection();
        Logger.verbose(TAG, "REST response code: " + responseCode + ", with reason: " + responseMessage);
        // Any status other than 200, redirects included, counts as a failure.
        if (responseCode != 200) {
            throw new Exception("BigQueryWorker" + " Error in response: code: " + responseCode + ", msg: " + responseMessage);
        }
    }

    private BackendUrl getEventsBaseUrl(boolean useFallbackUrl) {
        BackendUrl url;
        // Fallback attempts always ignore the override.
        if (!useFallbackUrl && StringUtils.hasText(this.urlOverride)) {
            url = new BackendUrl(this.urlOverride, false, false);
        } else {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https")
                    .authority(FunNetworks.replaceApps2Maybe("apps.backend.example", FunNetworks.getBaseUrl(context), context))
                    .appendPath("rest")
                    .appendPath("data")
                    .appendPath("1")
                    .appendPath("events");
            Log.d(TAG, "builder sends events to: " + builder.build().toString());
            // fellBackToDefaultUrl is true only when an override exists but this generated URL is
            // used instead.
            url = new BackendUrl(builder.build().toString(), true, StringUtils.hasText(this.urlOverride));
        }
        return url;
    }

    /**
     * Carries a base URL plus flags that decide retry eligibility and the "f" query parameter.
     */
    private class BackendUrl {
        private String baseUrl;
        private boolean isFallbackUrl;
        private boolean fellBackToDefaultUrl;

        public BackendUrl(String baseUrl, boolean isFallbackUrl, boolean fellBackToDefaultUrl) {
            this.baseUrl = baseUrl;
            this.isFallbackUrl = isFallbackUrl;
            this.fellBackToDefaultUrl = fellBackToDefaultUrl;
        }
    }

    /**
     * Runs on the handler thread, after any tasks already queued ahead of it.
     */
    private void dbCloseStart() {
        handler.postDelayed(dbCloser, DATABASE_CLOSE_AFTER_MS);
    }

    private void dbCloseStop() {
        handler.removeCallbacks(dbCloser);
    }

    /* -------------------------- Getters & Setters -------------------------- */

    public BigQueryEventDatabase getDatabase() {
        return database;
    }

    public long getPendingEventCount() {
        return pendingEventCount;
    }

    public String getUrlOverride() {
        return urlOverride;
    }

    /**
     * Affects only sends whose task runs after this call.
     */
    public void setUrlOverride(String urlOverride) {
        this.urlOverride = urlOverride;
        Logger.debug(TAG, "setUrlOverride sends events to: " + this.urlOverride);
    }
}
