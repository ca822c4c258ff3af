/*
 * Turns promo lifecycle, parse and creative image events into log lines and BigQuery analytics
 * events. Subclasses supply getNewsType, which is written to P5 of every event, and the class can
 * serve as the parse error callback of both parsers through the interfaces it implements. Apart
 * from suppressed repeats in onShowSkip, each event method logs first, then builds and queues an
 * event only when its group id is active in the tracker; most attach the unit's or creative's JSON
 * as custom data. setBigQueryTracker and setContext must be called before the first event.
 */
package com.ixtenix.promo.news;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.promo.news.OnCreativeDataParser;
import com.ixtenix.funnetworks.promo.news.OnNewsDataParser;
import com.ixtenix.funnetworks.util.Log;

import java.util.Date;

import org.json.JSONObject;

public abstract class NewsEventReporter implements OnCreativeDataParser, OnNewsDataParser {

    //
    //  Constants.
    //

    protected static final String BQ_EVENT_GID_PROMO_MAIN = "promo-main";
    /**
     * Group ids let each event family be switched on or off separately in the tracker: data for
     * missing data, parse for parse errors, creative for image and texture events, and main for
     * the rest.
     */
    protected static final String BQ_EVENT_GID_PROMO_DATA = "promo-data";
    protected static final String BQ_EVENT_GID_PROMO_PARSE = "promo-parse";
    protected static final String BQ_EVENT_GID_PROMO_CREATIVE = "promo-creative";


    //
    //  For tag.
    //

    protected final String TAG = getClass().getSimpleName();


    //
    //  Abstract methods.
    //

    protected abstract String getNewsType();


    //
    //  Members.
    //

    protected BigQueryTracker bigQueryTracker;

    /**
     * Last reason onShowSkip reported, compared with the next reason when suppression is
     * requested. It starts null, so the first reason is always reported.
     */
    protected String lastShowSkipReason;

    private NewsGridDataProxy newsGridDataProxy;

    /**
     * Holds the application context set by setContext, passed to every event build.
     */
    protected Context context;


    //
    //  Public methods.
    //

    protected Date getDataTime() {
        // Needs setNewsGridDataProxy to have been called first.
        return newsGridDataProxy.getDataTime();
    }

    public boolean areNewsEventsActive(String gid) {
        // Checked before any builder is created, so an inactive group costs only the log line.
        return bigQueryTracker.isGroupActive(gid);
    }

    protected BigQueryEvent.Builder createPromoBuilder(String eid, String gid) {
        // The argument order flips here: this method takes the event id first, while the builder
        // takes the group id first.
        return new BigQueryEvent.Builder(gid, eid);
    }

    public void onMissingNewsData() {
        Log.w(TAG, "onMissingNewsData()");

        // Belongs to the data group rather than main, and carries only the news type, with no
        // custom data.
        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_DATA)) {
            BigQueryEvent.Builder promoBuilder =
                    createPromoBuilder("data-missing", BQ_EVENT_GID_PROMO_DATA);
            promoBuilder.setP5(getNewsType());

            BigQueryEvent bqEvent = promoBuilder.build(context);
            bigQueryTracker.addEvent(bqEvent);
        }
    }

    @Override
    public void onNewsParseError(JSONObject dataJ, Exception ex) {
        Log.w(TAG, "onNewsParseError: " + dataJ, ex);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_PARSE)) {
            BigQueryEvent.Builder promoBuilder =
                    createPromoBuilder("parse-error", BQ_EVENT_GID_PROMO_PARSE);
            // P2 holds the exception message and the custom data holds the raw input JSON that
            // failed, so the payload can be inspected alongside the message.
            promoBuilder.setP2(ex.getMessage());
            promoBuilder.setP5(getNewsType());
            promoBuilder.setCustomData(dataJ.toString());

            BigQueryEvent bqEvent = promoBuilder.build(context);
            bigQueryTracker.addEvent(bqEvent);
        }
    }

    @Override
    public void onCreativeParseError(JSONObject dataJ, Exception ex) {
        Log.w(TAG, "onCreativeParseError: " + dataJ, ex);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_PARSE)) {
            // Same layout as onNewsParseError; only the event id tells a creative failure apart.
            BigQueryEvent.Builder promoBuilder =
                    createPromoBuilder("parse-error-creative", BQ_EVENT_GID_PROMO_PARSE);
            promoBuilder.setP2(ex.getMessage());
            promoBuilder.setP5(getNewsType());
            promoBuilder.setCustomData(dataJ.toString());

            BigQueryEvent bqEvent = promoBuilder.build(context);
            bigQueryTracker.addEvent(bqEvent);
        }
    }

    @Override
    public void onButtonTextParseError(JSONObject dataJ, Exception ex) {
        Log.w(TAG, "onButtonTextParseError: " + dataJ, ex);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_PARSE)) {
            // Same layout again, under its own button-text event id.
            BigQueryEvent.Builder promoBuilder =
                    createPromoBuilder("parse-error-buttontext", BQ_EVENT_GID_PROMO_PARSE);
            promoBuilder.setP2(ex.getMessage());
            promoBuilder.setP5(getNewsType());
            promoBuilder.setCustomData(dataJ.toString());

            BigQueryEvent bqEvent = promoBuilder.build(context);
            bigQueryTracker.addEvent(bqEvent);
        }
    }

    public void onNoValidCreatives(NewsData data) {
        Log.d(TAG, "onNoValidCreatives: " + data);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            BigQueryEvent.Builder promoBuilder =
                    createPromoBuilder("no-valid-creatives", BQ_EVENT_GID_PROMO_MAIN);
            promoBuilder.setP5(getNewsType());
            // Custom data is the whole unit's JSON from NewsData.toJson, which includes the
            // creative list when one is set.
            promoBuilder.setCustomData(data.toJson().toString());

            BigQueryEvent bqEvent = promoBuilder.build(context);
            bigQueryTracker.addEvent(bqEvent);
        }
    }

    public void onPrepareCreativesStart(NewsData data) {
        Log.d(TAG, "onPrepareCreativesStart: " + data);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            BigQueryEvent.Builder promoBuilder =
                    createPromoBuilder("prepare-start", BQ_EVENT_GID_PROMO_MAIN);
            promoBuilder.setP5(getNewsType());
            promoBuilder.setCustomData(data.toJson().toString());

            BigQueryEvent bqEvent = promoBuilder.build(context);
            bigQueryTracker.addEvent(bqEvent);
        }
    }

    public void onNewsReady(NewsData data, String appStateDescription) {
        Log.d(TAG, "onNewsReady: " + data);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            BigQueryEvent.Builder promoBuilder =
                    createPromoBuilder("show-ready", BQ_EVENT_GID_PROMO_MAIN);
            // P2 carries the caller's description of the app state when the unit became ready.
            promoBuilder.setP2(appStateDescription);
            promoBuilder.setP5(getNewsType());
            promoBuilder.setCustomData(data.toJson().toString());

            BigQueryEvent bqEvent = promoBuilder.build(context);
            bigQueryTracker.addEvent(bqEvent);
        }
    }

    public void onCreativeImageCacheReadError(NewsCreativeHandler creative, boolean isOverlay, Exception ex) {
        Log.w(TAG, "onCreativeImageCacheReadError: " + creative + " --- " + isOverlay, ex);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            BigQueryEvent.Builder promoBuilder =
                    createPromoBuilder("creative-image-cache-read-error", BQ_EVENT_GID_PROMO_CREATIVE);
            promoBuilder.setP2(ex.getMessage());
            // P3 is 1 for the overlay image and 0 otherwise; the other creative image and texture
            // methods use the same encoding.
            promoBuilder.setP3(isOverlay? 1L: 0L);
            promoBuilder.setP5(getNewsType());
            promoBuilder.setCustomData(creative.getCreativeData().toJson().toString());

            BigQueryEvent bqEvent = promoBuilder.build(context);
            bigQueryTracker.addEvent(bqEvent);
        }
    }

    public void onCreativeImageZeroCacheReadError(NewsCreativeHandler creative, boolean isOverlay) {
        Log.w(TAG, "onCreativeImageZeroCacheReadError: " + creative + " --- " + isOverlay);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            // Shares the event id with onCreativeImageCacheReadError; the fixed P2 text "Zero
            // data" in place of an exception message tells the two apart.
            BigQueryEvent.Builder promoBuilder =
                    createPromoBuilder("creative-image-cache-read-error", BQ_EVENT_GID_PROMO_CREATIVE);
            promoBuilder.setP2("Zero data");
            promoBuilder.setP3(isOverlay? 1L: 0L);
            promoBuilder.setP5(getNewsType());
            promoBuilder.setCustomData(creative.getCreativeData().toJson().toString());

            BigQueryEvent bqEvent = promoBuilder.build(context);
            bigQueryTracker.addEvent(bqEvent);
        }
    }

    public void onCreativeImageCacheWriteError(NewsCreativeHandler creative, boolean isOverlay, int contentLength, Exception ex) {
        // contentLength only appears in the log line; the event does not carry it.
        Log.w(TAG, "onCreativeImageCacheWriteError: " + creative + " --- " + isOverlay + " --- " + contentLength, ex);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            BigQueryEvent.Builder promoBuilder =
                    createPromoBuilder("creative-image-cache-write-error", BQ_EVENT_GID_PROMO_CREATIVE);
            promoBuilder.setP2(ex.getMessage());
            promoBuilder.setP3(isOverlay? 1L: 0L);
            promoBuilder.setP5(getNewsType());
            promoBuilder.setCustomData(creative.getCreativeData().toJson().toString());

            BigQueryEvent bqEvent = promoBuilder.build(context);
            bigQueryTracker.addEvent(bqEvent);
        }
    }

    public void onCreativeImageDownloadStart(NewsCreativeHandler creative, boolean isOverlay) {
        Log.d(TAG, "onCreativeImageDownloadStart: " + creative + " --- " + isOverlay);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            BigQueryEvent.Builder promoBuilder =
                    createPromoBuilder("creative-image-download-start", BQ_EVENT_GID_PROMO_CREATIVE);
            // Start events leave P2 unset; only the error events put a message there.
            promoBuilder.setP3(isOverlay? 1L: 0L);
            promoBuilder.setP5(getNewsType());
            promoBuilder.setCustomData(creative.getCreativeData().toJson().toString());

            BigQueryEvent bqEvent = promoBuilder.build(context);
            bigQueryTracker.addEvent(bqEvent);
        }
    }

    public void onCreativeImageDownloadError(NewsCreativeHandler creative, boolean isOverlay, Exception ex) {
        Log.w(TAG, "onCreativeImageDownloadError: " + creative + " --- " + isOverlay, ex);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            BigQueryEvent.Builder promoBuilder =
                    createPromoBuilder("creative-image-download-error", BQ_EVENT_GID_PROMO_CREATIVE);
            promoBuilder.setP2(ex.getMessage());
            promoBuilder.setP3(isOverlay? 1L: 0L);
            promoBuilder.setP5(getNewsType());
            promoBuilder.setCustomData(creative.getCreativeData().toJson().toString());

            BigQueryEvent bqEvent = promoBuilder.build(context);
            bigQueryTracker.addEvent(bqEvent);
        }
    }

    public void onCreativeImagePrepareStart(NewsCreativeHandler creative, boolean isOverlay) {
        Log.d(TAG, "onCreativeImagePrepareStart: " + creative + " --- " + isOverlay);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            BigQueryEvent.Builder promoBuilder =
                    createPromoBuilder("creative-image-prepare-start", BQ_EVENT_GID_PROMO_CREATIVE);
            promoBuilder.setP3(isOverlay? 1L: 0L);
            promoBuilder.setP5(getNewsType());
            promoBuilder.setCustomData(creative.getCreativeData().toJson().toString());

            BigQueryEvent bqEvent = promoBuilder.build(context);
            bigQueryTracker.addEvent(bqEvent);
        }
    }

    public void onCreativeImagePrepareFinish(NewsCreativeHandler creative, boolean isOverlay, boolean fromCache) {
        Log.d(TAG, "onCreativeImagePrepareFinish: " + creative + " --- " + isOverlay + " --- " + fromCache);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            BigQueryEvent.Builder promoBuilder =
                    createPromoBuilder("creative-image-prepare-finish", BQ_EVENT_GID_PROMO_CREATIVE);
            promoBuilder.setP3(isOverlay? 1L: 0L);
            // P4 is the inverse of the flag: 1 means the image was not taken from the cache, and 0
            // means it was.
            promoBuilder.setP4(fromCache? 0L: 1L);
            promoBuilder.setP5(getNewsType());
            promoBuilder.setCustomData(creative.getCreativeData().toJson().toString());

            BigQueryEvent bqEvent = promoBuilder.build(context);
            bigQueryTracker.addEvent(bqEvent);
        }
    }

    public String onShowSkip(NewsContext newsContext, String disableReason, boolean supressOnSameReason) {
        // With suppression on, a reason equal to the last reported one is neither logged nor sent,
        // and lastShowSkipReason stays unchanged. Example: "a", "a", "b" with suppression report
        // "a" once, then "b". disableReason must not be null when supressOnSameReason is true,
        // because equals is called on it.
        if (supressOnSameReason && disableReason.equals(lastShowSkipReason)) {
            disableReason = lastShowSkipReason;
        } else {
            Log.d(TAG, "onShowSkip: " + newsContext + " --- " + disableReason);

            if (areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
                BigQueryEvent.Builder promoBuilder =
                        createPromoBuilder("show-skip", BQ_EVENT_GID_PROMO_MAIN);
                promoBuilder.setP2(disableReason);
                promoBuilder.setP5(getNewsType());
                promoBuilder.setCustomData(newsContext.getData().toJson().toString());

                BigQueryEvent bqEvent = promoBuilder.build(context);
                bigQueryTracker.addEvent(bqEvent);
            }

            // Recorded even when the main group is inactive, so suppression behaves the same
            // whether or not events are being sent.
            lastShowSkipReason = disableReason;
        }

        // The given reason is returned on both paths.
        return disableReason;
    }

    public void onNewsOpen(NewsContext newsContext, boolean contextValid) {
        Log.d(TAG, "onNewsOpen: " + newsContext + " --- " + contextValid);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            BigQueryEvent.Builder promoBuilder =
                    createPromoBuilder("open", BQ_EVENT_GID_PROMO_MAIN);
            // P4 is 1 when the caller reports the context as valid; the close, show, click and
            // texture events use the same encoding.
            promoBuilder.setP4(contextValid? 1L: 0L);
            promoBuilder.setP5(getNewsType());
            promoBuilder.setCustomData(newsContext.getData().toJson().toString());

            BigQueryEvent bqEvent = promoBuilder.build(context);
            bigQueryTracker.addEvent(bqEvent);
        }
    }

    public void onCreativeShow(NewsContext newsContext, NewsCreativeHandler creative, boolean contextValid) {
        // newsContext appears only in the log line; the event describes the single creative, not
        // the whole unit.
        Log.d(TAG, "onCreativeShow: " + newsContext + " --- " + creative + " --- " + contextValid);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            BigQueryEvent.Builder promoBuilder =
                    createPromoBuilder("creative-show", BQ_EVENT_GID_PROMO_MAIN);
            promoBuilder.setP4(contextValid? 1L: 0L);
            promoBuilder.setP5(getNewsType());
            promoBuilder.setCustomData(creative.getCreativeData().toJson().toString());

            BigQueryEvent bqEvent = promoBuilder.build(context);
            bigQueryTracker.addEvent(bqEvent);
        }
    }

    public void onCreativeTextureError(NewsContext newsContext, NewsCreativeHandler creative, boolean isOverlay, boolean contextValid) {
        Log.w(TAG, String.format("onCreativeTextureError(%s, %s, %b, %b)",
                newsContext, creative, isOverlay, contextValid));

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_CREATIVE)) {
            BigQueryEvent.Builder promoBuilder =
                    createPromoBuilder("creative-texture-error", BQ_EVENT_GID_PROMO_CREATIVE);
            // Carries both the overlay flag in P3 and the context validity in P4.
            promoBuilder.setP3(isOverlay? 1L: 0L);
            promoBuilder.setP4(contextValid? 1L: 0L);
            promoBuilder.setP5(getNewsType());
            promoBuilder.setCustomData(creative.getCreativeData().toJson().toString());

            BigQueryEvent bqEvent = promoBuilder.build(context);
            bigQueryTracker.addEvent(bqEvent);
        }
    }

    public void onCreativeClick(NewsContext newsContext, NewsCreativeHandler creative, boolean contextValid) {
        // As in onCreativeShow, the custom data is the clicked creative's JSON, not the unit's.
        Log.d(TAG, "onCreativeClick: " + newsContext + " --- " + creative + " --- " + contextValid);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            BigQueryEvent.Builder promoBuilder =
                    createPromoBuilder("creative-click", BQ_EVENT_GID_PROMO_MAIN);
            promoBuilder.setP4(contextValid? 1L: 0L);
            promoBuilder.setP5(getNewsType());
            promoBuilder.setCustomData(creative.getCreativeData().toJson().toString());

            BigQueryEvent bqEvent = promoBuilder.build(context);
            bigQueryTracker.addEvent(bqEvent);
        }
    }

    public void onNewsClose(NewsContext newsContext, boolean contextValid) {
        Log.d(TAG, "onNewsClose: " + newsContext + " --- " + contextValid);

        if (areNewsEventsActive(BQ_EVENT_GID_PROMO_MAIN)) {
            BigQueryEvent.Builder promoBuilder =
                    createPromoBuilder("close", BQ_EVENT_GID_PROMO_MAIN);
            promoBuilder.setP4(contextValid? 1L: 0L);
            promoBuilder.setP5(getNewsType());
            // Close events, like open, attach the whole unit's JSON from the context's data.
            promoBuilder.setCustomData(newsContext.getData().toJson().toString());

            BigQueryEvent bqEvent = promoBuilder.build(context);
            bigQueryTracker.addEvent(bqEvent);
        }
    }


    //
    //  Getters/setters.
    //

    public void setBigQueryTracker(BigQueryTracker bigQueryTracker) {
        // Must be set before any event method runs, since each one asks the tracker whether its
        // group is active.
        this.bigQueryTracker = bigQueryTracker;
    }

    public void setContext(Activity activity) {
        // Keeps the application context rather than the Activity, so the reporter does not hold on
        // to the Activity after it is gone.
        this.context = activity.getApplicationContext();
    }

    public void setNewsGridDataProxy(NewsGridDataProxy newsGridDataProxy) {
        // Only getDataTime reads this proxy.
        this.newsGridDataProxy = newsGridDataProxy;
    }
}
