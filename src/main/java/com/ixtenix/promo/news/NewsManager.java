/*
 * Abstract base that owns the current NewsContext and the news ready state, and turns grid data
 * into news through the subclass's initNewsData. init wires the event reporter into the parser
 * callbacks, clears cached creatives after an app update, feeds in any grid the proxy already
 * holds and then registers for later loads through onDataLoad. Creative preparation runs on a
 * background thread, and its completion is posted back to the main thread. There onNewsDone
 * ignores contexts that are no longer current. Ready changes are broadcast on the EventBus as
 * NEWS_READY.
 */
package com.ixtenix.promo.news;

import android.content.Context;

import com.ixtenix.funnetworks.promo.news.OnDataLoad;
import com.ixtenix.funnetworks.promo.news.OnNewsPrepared;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;
import org.springframework.util.StringUtils;

public abstract class NewsManager implements OnDataLoad {

    protected final String TAG = getClass().getSimpleName();
    protected final String cacheDirName = "promocreatives";

    private Context context;

    private NewsEventReporter newsEventReporter;
    private PromoCreativeImageHandlerPool imageHandlerPool;

    private NewsDataParser newsDataParser;

    private NewsContext currentNewsContext;
    private boolean isNewsReady;

    private NewsGridDataProxy newsGridDataProxy;

    private String cacheDirPath;

    /**
     * Needs context, newsDataParser, newsEventReporter and newsGridDataProxy to be set first. The
     * proxy's own init must also have run, so that isAppUpdate and getData reflect stored state.
     */
    public void init() {

        cacheDirPath = createCacheDirPath();

        // bind callback to the newsDataParser here
        newsDataParser.addNewsDataParserCallback(newsEventReporter);
        newsDataParser.getCreativeDataParser().addCreativeDataParserCallback(newsEventReporter);

        if (newsGridDataProxy.isAppUpdate()) {
            // After an app update the cache directory is deleted and the current context and ready
            // state are reset.
            clear(true);
        }

        if (newsGridDataProxy.getData() != null) {
            initNewsData(newsGridDataProxy.getData(), newsGridDataProxy.getDataTime(),
                    newsGridDataProxy.isFreshData());
        }

        // bind callback to the newsGridDataProxy here
        newsGridDataProxy.addOnDataLoadCallback(this);
    }

    /**
     * Setting currentNewsContext to null first lets the null context match in setNewsReady. A
     * ready state of true then turns false and fires NEWS_READY false, while an already false
     * state fires nothing.
     */
    public void clear(boolean cleanCacheDir) {
        if (cleanCacheDir) {
            deleteCacheDir();
        }

        currentNewsContext = null;
        setNewsReady(currentNewsContext, false, true);
    }

    public void clearPrefs() {
        deleteCacheDir();
    }

    /**
     * Built from the context each time, so deleteCacheDir works even before init has stored
     * cacheDirPath.
     */
    protected String createCacheDirPath() {
        return new File(context.getFilesDir().getPath(), cacheDirName).getPath();
    }

    /**
     * A failed delete is logged and does not propagate.
     */
    protected void deleteCacheDir() {
        // clean cache dir
        try {
            Util.deleteRecursive(createCacheDirPath());
        } catch (Exception e) {
            Log.w(TAG, "Cannot delete cache: " + createCacheDirPath(), e);
        }
    }

    /**
     * Returns null and reports missing data when there is no JSON; otherwise it returns the
     * parser's result as is.
     */
    protected NewsData parseNewsData(JSONObject newsJson) {
        NewsData news = null;
        if (newsJson == null) {
            Log.i(TAG, "No news data");
            newsEventReporter.onMissingNewsData();
        } else {
            news = newsDataParser.parseData(newsJson);
        }

        return news;
    }

    /**
     * Marks each creative whose advertised app is installed, and fails only when the count of
     * marked creatives equals the list size. Example: 3 creatives with 1 installed gives true, and
     * 2 of 2 gives false. An empty list also gives false, since 0 equals 0.
     */
    protected boolean validateNewsData(NewsData news) {
        boolean res = true;
        int installed = 0;
        for (int i = 0; i < news.getCreatives().size(); i++) {
            NewsCreativeData c = (NewsCreativeData) news.getCreatives().get(i);
            if (StringUtils.hasText(c.getAdvertisedAppId())
                    && Util.isAppInstalled(context, c.getAdvertisedAppId())) {
                Log.d(TAG, "Advertised app '" + c.getAdvertisedAppId() + "' is already installed");
                c.setIsAdvertisedAppInstalled(true);
                installed++;
            }
        }

        if (news.getCreatives().size() == installed) {
            Log.w(TAG, "All advertised apps are already installed");
            newsEventReporter.onNoValidCreatives(news);
            res = false;
        }
        return res;
    }

    /**
     * startPreparingHandlers runs on a new thread. Its done callback posts onNewsDone to the main
     * thread, so the ready state changes there.
     */
    protected void prepareNewsCreatives(final NewsContext context) {
        Log.d(TAG, "Preparing news creatives...");

        newsEventReporter.onPrepareCreativesStart(context.getData());

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                context.getPreparer().startPreparingHandlers(new OnNewsPrepared() {

                    @Override
                    public void onPreparerDone() {
                        Util.postOnMainThread(new Runnable() {

                            @Override
                            public void run() {
                                onNewsDone(context);
                            }
                        });
                    }
                });

            }
        });

        t.start();
    }

    protected void onNewsDone(NewsContext context) {
        // The context may have been replaced or cleared during preparation, and a stale one is
        // dropped without any report.
        boolean correctContext = validateNewsContext(context);
        if (correctContext) {

            if (context.getPreparer().getCreativeHandlers().size() == 0) {
                Log.d(TAG, "News not ready to show: no valid creatives: " + context);
                newsEventReporter.onNoValidCreatives(context.getData());

            } else {
                Log.d(TAG, "News ready to show: " + context);

                onNewsReady(context, null);
            }
        }
    }

    protected void onNewsReady(NewsContext context, String reason) {
        newsEventReporter.onNewsReady(context.getData(), reason);
        setNewsReady(context, true, true);
    }

    /**
     * Changes the flag only for the current context and only when the value differs, returning
     * whether it changed. A null context matches when no context is current.
     */
    public boolean setNewsReady(NewsContext context, boolean ready, boolean sendNotification) {
        boolean res = false;
        if (context == currentNewsContext) {
            if (ready != isNewsReady) {
                isNewsReady = ready;

                Log.v(TAG, "News set to ready: " + ready);
                if (sendNotification) {
                    EventBus.getInstance().fireEvent(CommonEvents.NEWS_READY, ready);
                }

                res = true;
            }
        }

        return res;
    }

    /**
     * True only when the given context is the current one and that is not null. Callers use it to
     * tell whether an event still belongs to the news on show.
     */
    public boolean validateNewsContext(NewsContext context) {
        boolean res = false;
        if (currentNewsContext == null) {
            Log.d(TAG, "Old news context. No current news");

        } else if (context != currentNewsContext) {
            Log.d(TAG, "Old news context. Another news is on way");

        } else {
            res = true;
        }

        return res;
    }

    /* Callback for grid data */

    @Override
    public void onDataLoad(JSONObject data, Date dataTime, boolean isFreshData) {
        initNewsData(data, dataTime, isFreshData);
    }

    /* abstracts */

    protected abstract void initNewsData(JSONObject data, Date dataTime, boolean isFreshData);

    /* Getter/Setters */

    public NewsGridDataProxy getNewsGridDataProxy() {
        return newsGridDataProxy;
    }

    public void setNewsGridDataProxy(NewsGridDataProxy newsGridDataParser) {
        newsGridDataProxy = newsGridDataParser;
    }

    public void setNewsDataParser(NewsDataParser newsDataParser) {
        this.newsDataParser = newsDataParser;
    }

    public NewsEventReporter getNewsEventReporter() {
        return newsEventReporter;
    }

    public void setNewsEventReporter(NewsEventReporter newsEventReporter) {
        this.newsEventReporter = newsEventReporter;
    }

    public PromoCreativeImageHandlerPool getImageHandlerPool() {
        return imageHandlerPool;
    }

    public void setImageHandlerPool(PromoCreativeImageHandlerPool imageHandlerPool) {
        this.imageHandlerPool = imageHandlerPool;
    }

    public boolean isNewsReady() {
        return isNewsReady;
    }

    public NewsContext getCurrentNewsContext() {
        return currentNewsContext;
    }

    public void setCurrentNewsContext(NewsContext currentNewsContext) {
        this.currentNewsContext = currentNewsContext;
    }

    public String getCacheDirPath() {
        return cacheDirPath;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

}
