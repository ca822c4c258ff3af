/*
 * Every button-image hook logs and then goes through addButtonEvent. That method builds a BigQuery
 * event in the promo creative group, with the handler's creative data as custom JSON and the news
 * type in P5. Events are added only while that group is active. P2 carries an error message and P4
 * a flag where one applies.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsEventReporter;

/**
 * Reports manual news events; besides the creatives' events, those of the news button's image.
 */
public class ManualNewsEventReporter extends NewsEventReporter {

    /**
     * Returned as P5 of every button event, which tells these events apart from those of other
     * news types.
     */
    @Override
    protected String getNewsType() {
        return "manual";
    }

    public void onButtonImageCacheReadError(ManualNewsButtonHandler handler, Exception ex) {
        Log.w(TAG, "onButtonImageCacheReadError: " + handler, ex);
        // The exception message goes to P2; a null message leaves P2 unset.
        addButtonEvent("button-image-cache-read-error", handler, ex.getMessage(), null);
    }

    public void onButtonImageZeroCacheReadError(ManualNewsButtonHandler handler) {
        Log.w(TAG, "onButtonImageZeroCacheReadError: " + handler);
        // This reuses the cache-read error id; a P2 of "Zero data" tells an empty cache file apart
        // from a thrown exception.
        addButtonEvent("button-image-cache-read-error", handler, "Zero data", null);
    }

    public void onButtonImageCacheWriteError(ManualNewsButtonHandler handler, int contentLength, Exception ex) {
        Log.w(TAG, "onButtonImageCacheWriteError: " + handler + " --- " + contentLength, ex);
        addButtonEvent("button-image-cache-write-error", handler, ex.getMessage(), null);
    }

    public void onButtonImageDownloadStart(ManualNewsButtonHandler handler) {
        Log.d(TAG, "onButtonImageDownloadStart: " + handler);
        addButtonEvent("button-image-download-start", handler, null, null);
    }

    public void onButtonImageDownloadError(ManualNewsButtonHandler handler, Exception ex) {
        Log.w(TAG, "onButtonImageDownloadError: " + handler, ex);
        addButtonEvent("button-image-download-error", handler, ex.getMessage(), null);
    }

    public void onButtonImagePrepareStart(ManualNewsButtonHandler handler) {
        Log.d(TAG, "onButtonImagePrepareStart: " + handler);
        addButtonEvent("button-image-prepare-start", handler, null, null);
    }

    /**
     * As for creatives, P4 is 1 when the image was downloaded, 0 when it came from the cache.
     */
    public void onButtonImagePrepareFinish(ManualNewsButtonHandler handler, boolean fromCache) {
        Log.d(TAG, "onButtonImagePrepareFinish: " + handler + " --- " + fromCache);
        addButtonEvent("button-image-prepare-finish", handler, null, fromCache ? 0L : 1L);
    }

    public void onButtonTextureError(NewsContext newsContext, ManualNewsButtonHandler handler, boolean contextValid) {
        Log.w(TAG, "onButtonTextureError: " + newsContext + " --- " + handler + " --- " + contextValid);
        // P4 is 1 when the context was valid and 0 otherwise.
        addButtonEvent("button-texture-error", handler, null, contextValid ? 1L : 0L);
    }

    private void addButtonEvent(String eid, ManualNewsButtonHandler handler, String p2, Long p4) {
        // When the group is inactive no event is built, but the log lines in the callers have
        // already run.
        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            BigQueryEvent.Builder promoBuilder = createPromoBuilder(eid, BQ_EVENT_GID_PROMO_CREATIVE);
            if (p2 != null) {
                promoBuilder.setP2(p2);
            }
            if (p4 != null) {
                promoBuilder.setP4(p4);
            }
            promoBuilder.setP5(getNewsType());
            // The creative data is serialized into every event, which ties each event to its
            // creative.
            promoBuilder.setCustomData(handler.getCreativeData().toJson().toString());

            BigQueryEvent bqEvent = promoBuilder.build(context);
            bigQueryTracker.addEvent(bqEvent);
        }
    }
}
