/*
 * Base of the gallery openers. It stores the room, subscribes itself to two activity events on the
 * shared EventBus, and sends gallery events to BigQuery under one group. Subclasses decide through
 * canOpenUrl which URLs they handle.
 */
package com.ixtenix.funnetworks.ui.videogallery;

import android.app.Activity;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

/**
 * A way to show the video gallery. Opening it listens for the activity's resume and
 * activity-result events, which tell that the user came back; the gallery's events go to BigQuery.
 */
abstract class VideoGalleryBase implements EventListener {

    /**
     * Group name of every gallery event this class sends.
     */
    static final String BQ_GROUP = "video-gallery";

    protected final Activity mActivity;
    private final BigQueryTracker bigQueryTracker;
    private final EventBus eventBus;
    private String room;

    VideoGalleryBase(Activity activity, BigQueryTracker bigQueryTracker, EventBus eventBus) {
        mActivity = activity;
        this.bigQueryTracker = bigQueryTracker;
        this.eventBus = eventBus;
    }

    void openVideoGallery(String url, String room, VideoGalleryCallback callback) {
        // openVideoGallery must run before sendEvent, since the room stored here becomes each
        // event's first parameter. Until then the room is null.
        this.room = room;
        eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_RESUME, this);
        eventBus.addListener(CommonEvents.MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME, this);
    }

    abstract boolean canOpenUrl(String url);

    /** A BigQuery event of the gallery, with the room as its first parameter. */
    void sendEvent(String eventId) {
        // Without a tracker, events are dropped silently.
        if (bigQueryTracker != null) {
            BigQueryEvent.Builder builder = new BigQueryEvent.Builder(BQ_GROUP, eventId);
            builder.setP1(room);
            bigQueryTracker.addEvent(builder.build(mActivity));
        }
    }
}
