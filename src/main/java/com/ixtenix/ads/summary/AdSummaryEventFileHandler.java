/*
 * Counts ad requests, loads, impressions, clicks and rewards per ad type and partner in
 * process-wide static maps, and saves them as JSON in the app's files directory. init must run
 * first: it reads the saved file into a snapshot of the previous session, then starts fresh
 * counters. Each event callback first attempts a one-time upload of that snapshot, or of the
 * current counters when there was none, as an "ad-summary" BigQuery event, and only then counts
 * the event. saveAdSummaryData writes the current counters for the next init to read.
 */
package com.ixtenix.ads.summary;

import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.grid.GridManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import junit.framework.Assert;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;

public class AdSummaryEventFileHandler implements AdSummaryEventHandler {

    static final String TAG = AdSummaryEventFileHandler.class.getSimpleName();
    private static final O7AdsLogger mLogger = O7AdsLoggerFactory.getO7AdsLogger(AdSummaryEventFileHandler.class);

    /**
     * Each idx is the slot in every partner's counter array; arrays are sized by
     * Event.values().length, so a new constant needs the next unused index.
     */
    enum Event {
        REQUEST(0), LOAD(1), IMPRESSION(2), CLICK(3), REWARD(4);
        public int idx;
        Event(int idx){
            this.idx = idx;
        }
    }

    /**
     * One map per ad type from partner name to counters; Jackson serialises these private fields
     * directly because of the mapper's field visibility.
     */
    static class AdSummaryData {
        private HashMap<String, long[]> banner;
        private HashMap<String, long[]> interstitial;
        private HashMap<String, long[]> video;
        private HashMap<String, long[]> floater;
        private HashMap<String, long[]> nativeAd;

        public AdSummaryData (){
            banner = new HashMap<String, long[]>();
            interstitial = new HashMap<String, long[]>();
            video = new HashMap<String, long[]>();
            floater = new HashMap<String, long[]>();
            nativeAd = new HashMap<String, long[]>();
        }

        /**
         * Lazily creates a zeroed counter array for a new partner, then increments the event's
         * slot; e.g. a first CLICK for partner "X" on BANNER leaves banner = {X: [0,0,0,1,0]}.
         * Unknown types are only logged.
         */
        void receivedNewEvent(O7AdType o7AdType, String partner, Event event) {
            mLogger.debug(TAG, String.format("%s type: '%s' partner: '%s'",
                    event.name(),
                    o7AdType.name(),
                    partner));
            HashMap<String, long[]> map = getMApFromAdType(o7AdType);
            if(map != null) {
                if (!map.containsKey(partner)) {
                    map.put(partner, new long[Event.values().length]);
                }
                long[] dataArray = map.get(partner);
                synchronized (dataArray) {
                    dataArray[event.idx] += 1;
                }//TODO Review if synch is needed
            } else {
                mLogger.warning(TAG,"Unknown O7AdType: '"+ o7AdType.name()+"'");
            }
        }

        /**
         * REWARDED maps to the video map; any other unlisted type yields null, which the caller
         * logs.
         */
        private HashMap<String, long[]> getMApFromAdType(O7AdType o7AdType) {
            HashMap<String, long[]> map;
            switch (o7AdType) {
                case BANNER:
                    map = banner;
                    break;
                case INTERSTITIAL:
                    map = interstitial;
                    break;
                case REWARDED:
                    map = video;
                    break;
                case FLOATER:
                    map = floater;
                    break;
                case NATIVE_AD:
                    map = nativeAd;
                    break;
                default:
                    map = null;
                    break;
            }
            return map;
        }
    }

    static final String SUMMARY_EVENT_FILE_NAME = "adSummary.json";

    /**
     * Field visibility ANY lets Jackson read and write AdSummaryData's private maps without
     * getters or setters.
     */
    private static ObjectMapper mapper =
            new ObjectMapper().setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);


    private BigQueryTracker mBigQueryTracker;
    private Context mContext;
    /**
     * Live counters shared by all instances in the process; package-visible and replaced with an
     * empty object by init.
     */
    static AdSummaryData adSummaryData;
    /**
     * The previous session's counters loaded from file at init; null when no readable file
     * existed.
     */
    private static AdSummaryData preAdSummaryData;
    /**
     * Static, so only the first init in the process takes effect; later calls just warn and leave
     * that instance without tracker or context.
     */
    private static boolean isInitialized = false;
    /**
     * Stays true when no stored summary was found, in which case the uploaded event gets P3 = 1.
     */
    private boolean mFirstRun = true;
    /**
     * Per instance; set after the first upload attempt, whether it succeeded or not, so the
     * summary goes out at most once.
     */
    private boolean alreadySent = false;

    /**
     * Order matters: the file is read into preAdSummaryData before adSummaryData is reset, so the
     * old session's counts survive for upload while new counts start at zero.
     */
    public void init(BigQueryTracker bigQueryTracker, Context context) {
        if (isInitialized) {
            mLogger.warning(TAG, "Already initialized");
            return;
        }else{
            mBigQueryTracker = bigQueryTracker;
            mContext = context;
            if(adSummaryData == null){
                adSummaryData = getAdSummaryDataFromFile(context);
                preAdSummaryData = adSummaryData;
            }
            if(adSummaryData != null){
                mFirstRun = false;
            }
            adSummaryData = new AdSummaryData();
            isInitialized = true;
        }

    }

    /**
     * Each on* method asserts init ran, throwing AssertionFailedError otherwise, then uploads
     * before counting; e.g. on a first run with no file, the first request sends empty current
     * counters with P3 = 1.
     */
    public void onRequest(O7AdType o7AdType, String partner) {
        Assert.assertTrue("'init()' must be called before the call to this method",
                isInitialized);
        sendAdSummary();
        adSummaryData.receivedNewEvent(o7AdType, partner, Event.REQUEST);
    }

    public void onLoad(O7AdType o7AdType, String partner) {
        Assert.assertTrue("'init()' must be called before the call to this method",
                isInitialized);
        sendAdSummary();
        adSummaryData.receivedNewEvent(o7AdType, partner, Event.LOAD);
    }

    public void onImpression(O7AdType o7AdType, String partner) {
        Assert.assertTrue("'init()' must be called before the call to this method",
                isInitialized);
        sendAdSummary();
        adSummaryData.receivedNewEvent(o7AdType, partner, Event.IMPRESSION);
    }

    public void onClick(O7AdType o7AdType, String partner) {
        Assert.assertTrue("'init()' must be called before the call to this method",
                isInitialized);
        sendAdSummary();
        adSummaryData.receivedNewEvent(o7AdType, partner, Event.CLICK);
    }

    public void onReward(O7AdType o7AdType, String partner) {
        Assert.assertTrue("'init()' must be called before the call to this method",
                isInitialized);
        sendAdSummary();
        adSummaryData.receivedNewEvent(o7AdType, partner, Event.REWARD);
    }

    /**
     * Overwrites the JSON file with the current counters; IO failures are only logged. The next
     * init reads only what was last written here.
     */
    public void saveAdSummaryData() {
        Assert.assertTrue("'init()' must be called before the call to this method",
                isInitialized);
        try {
            mapper.writeValue(new File(mContext.getFilesDir(), SUMMARY_EVENT_FILE_NAME), adSummaryData);
        } catch (IOException e) {
            mLogger.error(TAG, "Unable to save adSummaryData object to file", e);
        }
    }

    /**
     * Sends the loaded snapshot when present, otherwise the current counters. The else branch
     * handles a missing tracker, a missing context and an already-sent summary alike.
     */
    private void sendAdSummary() {
        if (mBigQueryTracker != null && mContext != null && !alreadySent) {
            AdSummaryData toSent = adSummaryData;
            if(preAdSummaryData != null){
                toSent = preAdSummaryData;
            }
            final String dataString = adSummaryDataToJsonString(toSent);
            BigQueryEvent.Builder bqEvent = BigQueryEvent.Builder.createBuilder("ad-summary", "ad-summary");
            bqEvent.setElapsedTime(GridManager.getGts(mContext));
            bqEvent.setCustomData(dataString);
            if (mFirstRun)
                bqEvent.setP3(1L);
            mBigQueryTracker.addEvent(bqEvent.build(mContext), true);

            // The boolean result only drives the warning; alreadySent is set regardless, so later
            // events never retry a failed upload.
            boolean result = mBigQueryTracker.sendEventsToBackend(false, true);
            alreadySent = true;
            if (!result) {
                mLogger.warning(TAG, "Unable to send event 'ad-summary'. Check logs with TAG: 'BigQueryTracker' for details");
            }
        } else {
            mLogger.warning(TAG, "BigQueryTracker is null. Unable to send event 'ad-summary'");
        }
    }

    /**
     * @param context Context from application for file retrieval
     * @return AdSummaryData object got from file. Returns null if not possible
     */
    AdSummaryData getAdSummaryDataFromFile(Context context) {
        File file = new File(context.getFilesDir(), SUMMARY_EVENT_FILE_NAME);
        // A file that exists but fails to parse logs the error and falls through to the same null
        // return as a missing file.
        if(file.exists()) {
            try {
                return mapper.readValue(file, AdSummaryData.class);
            } catch (IOException e) {
                mLogger.error(TAG, "Unable to get stored ad summary from file '" + SUMMARY_EVENT_FILE_NAME + "'", e);
            }
        }
        mLogger.debug(TAG, "No stored ad summary from file '" + SUMMARY_EVENT_FILE_NAME + "'");
        return null;
    }

    /**
     * @param adSummaryData data to convert
     * @return json String format of given data. If procedure fails, it returns null!
     */
    private String adSummaryDataToJsonString(AdSummaryData adSummaryData) {
        String string = null;
        // Null input yields null as well, without logging.
        if (adSummaryData != null) {
            try {
                string = mapper.writeValueAsString(adSummaryData);
            } catch (IOException e) {
                mLogger.error(TAG, "Unable to convert adSummaryData object to json string", e);
            }
        }
        return string;
    }
}
