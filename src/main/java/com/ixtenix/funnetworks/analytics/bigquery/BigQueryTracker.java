/*
 * Gates the queuing and upload of analytics events on stored grid settings, connectivity and the
 * user's analytics opt-out, while a BigQueryWorker does the storage and network work. init must
 * run before the other methods, since it creates the active-group set they use. When grid data
 * loads, the reporting id, events URL and active groups are read, and every queued event is sent
 * at once. After that, each added event and each finished send calls sendEventsToBackend again,
 * which posts a batch only when enough events are pending.
 */
package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.util.HashSet;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;

public class BigQueryTracker {

    protected final String TAG = "BigQueryTracker";
    /**
     * Threshold for unforced sends: with 7 events pending nothing is posted, while with 10 or more
     * a batch is.
     */
    protected final int MIN_PENDING_EVENTS_TO_SEND = 10;

    private final Context context;
    private final BigQueryWorker bigQueryWorker;
    private boolean initialized = false;
    /**
     * Passed unchanged with every send request; null until setPid is called.
     */
    private String pid;
    protected String reportingId;
    protected boolean pushedGrid;
    /**
     * Null until init. It is filled from the grid's activeEventGroups array, and events of other
     * groups are dropped unless added with force.
     */
    protected HashSet<String> activeGroupIds;
    /**
     * True if a jsonResponse was stored at init, and always true after onGridLoad; without it,
     * only a send with forceNoGrid goes out.
     */
    private boolean haveGridData = false;

    public BigQueryTracker(Context context) {
        this(context, new BigQueryWorker(context));
    }

    public BigQueryTracker(Context context, BigQueryWorker bigQueryWorker) {
        this.context = context;
        this.bigQueryWorker = bigQueryWorker;

        Assert.assertNotNull(context);
        Assert.assertNotNull(bigQueryWorker);
    }

    /**
     * The setup runs only once, and later calls just log. If grid data was saved earlier, it is
     * applied at once through onGridLoad.
     */
    public void init() {
        Logger.debug(TAG, "init");

        if (!initialized) {
            bigQueryWorker.init();
            activeGroupIds = new HashSet<String>();
            haveGridData = Util.haveData(context, "jsonResponse");
            if (haveGridData) {
                onGridLoad();
            }
            initialized = true;
        } else {
            Logger.debug(TAG, "Already initialized, skipping...");
        }
    }

    public void onGridLoad() {
        SharedPreferences sp = Util.getGridSharedPreferences(context);

        haveGridData = true;

        reportingId = sp.getString("reportingId", null);
        pushedGrid = Boolean.parseBoolean(sp.getString("rewardedPushRequest", "false"));
        bigQueryWorker.setUrlOverride(FunNetworks.getEventsUrl(context));
        // Cleared before parsing so that groups dropped from the grid stop being active. If the
        // array is malformed, the groups parsed before the error stay in the set.
        activeGroupIds.clear();
        String activeGroupsJsonArray = sp.getString("activeEventGroups", null);
        if (activeGroupsJsonArray != null) {
            try {
                JSONArray jsonArray = new JSONArray(activeGroupsJsonArray);
                for (int i = 0; i < jsonArray.length(); i++) {
                    activeGroupIds.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                Logger.error(TAG, e.getMessage());
            }
        }

        Logger.verbose(TAG, "reportingId = " + reportingId + ", pushedGrid = " + pushedGrid + ", urlOverride = " + bigQueryWorker.getUrlOverride() + ", activeGroupIds = " + activeGroupsJsonArray);

        // on grid load, send all the events in the bq database to the backend
        sendEventsToBackend(true, true);
    }

    public void addEvent(BigQueryEvent bqe) {
        addEvent(bqe, false);
    }

    public void addEvent(BigQueryEvent bqe, boolean force) {
        // Events from users who opted out are only logged. getGroupID throws before the group
        // check if the event has no gid.
        if (Util.canTrackAnalytics(context)) {
            String group = bqe.getGroupID();
            if (force || isGroupActive(group)) {
                // The worker adds the event asynchronously, then onEventAdded receives the queue
                // size and tries an unforced send.
                bigQueryWorker.postAddEvent(bqe, onEventAdded);
                Logger.debug(TAG, "Added event: " + bqe);
            }
        } else {
            Logger.warning(TAG, "User opted out of Analytics. Won't add event: " + bqe);
        }
    }

    public HashSet<String> getActiveGroupIds() {
        return activeGroupIds;
    }

    public boolean isGroupActive(String groupId) {
        return activeGroupIds.contains(groupId);
    }

    /**
     * Feedback for BigQueryWorker commands. Receives result from successfully
     * submitted commands with result.
     */
    private final TaskFeedback<Long> onEventAdded = new TaskFeedback<Long>() {

        @Override
        public void onStart() {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(Exception e) {
        }

        @Override
        public void onFinish(Long result) {
            Logger.verbose(TAG, "Event added; events in queue = " + result);
            // Try to send all events
            sendEventsToBackend();
        }

    };

    /**
     * Both shorter overloads pass forceNoGrid = false, so the grid check applies unless true is
     * passed explicitly.
     */
    public boolean sendEventsToBackend() {
        return sendEventsToBackend(false);
    }

    public boolean sendEventsToBackend(boolean force) {
        return sendEventsToBackend(force, false);
    }

    /**
     * The checks run in this order: online, analytics allowed, grid data unless forceNoGrid, then
     * at least ten pending events unless force. True means a send request was posted to the
     * worker, not that the events reached the backend.
     */
    public boolean sendEventsToBackend(boolean force, boolean forceNoGrid) {
        boolean sent = false;
        if (!Util.isOnline(context)) {
            Logger.warning(TAG, "Won't send events to backend. Not online.");
        } else if (!Util.canTrackAnalytics(context)) {
            Logger.warning(TAG, "Won't send events to backend. User opted out of Analytics");
        } else if (!forceNoGrid && !haveGridData) {
            Logger.warning(TAG, "Won't send events to backend. No GRID data");
        } else {
            // unless forced, avoid frequent sending when there are not many events (but more then 0) in the queue
            if (!force) {
                long pendingEvents = bigQueryWorker.getPendingEventCount();
                if (pendingEvents < MIN_PENDING_EVENTS_TO_SEND) {
                    Logger.debug(TAG, "Won't send events to backend. Not enough events: " + pendingEvents + "/" + MIN_PENDING_EVENTS_TO_SEND);
                    return sent;
                }
            }

            // send all events that are currently in the queue
            sent = true;
            // The reporting id and pid go with the request, and the result arrives in
            // onEventsSent.
            bigQueryWorker.postSendEvents(reportingId, pid, onEventsSent);
        }
        return sent;
    }

    private final TaskFeedback<Long> onEventsSent = new TaskFeedback<Long>() {

        @Override
        public void onStart() {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(Exception e) {
        }

        @Override
        public void onFinish(Long remainingEvents) {
            // The follow-up send is unforced, so batches keep going out only while ten or more
            // events remain. onError and onCancel do nothing, so after a failed batch the next
            // send comes from a later add or grid load.
            Logger.debug(TAG, "Not all events sent, sending new batch: events in queue = " + remainingEvents);
            // If there are more events in queue than were sent, send a new batch
            sendEventsToBackend();
        }

    };

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
