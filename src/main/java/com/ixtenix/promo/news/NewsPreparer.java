/*
 * Builds one preparation handler per creative of a news item, prepares them asynchronously with a
 * limit on how many run at once, and fires a single done callback when the news item's precache
 * strategy allows. Setters must supply the news data, image pool, cache path and optional event
 * reporter before init builds the handler list, and startPreparingHandlers then runs once. Each
 * handler's start, finish, cancel or error callback adjusts the shared in-flight counter. The last
 * three also re-run the continuation step, which uses the strategy to decide whether to fire the
 * callback, stop, or start more handlers. The counter and the callback are shared across callback
 * threads and are changed under the object's lock.
 */
package com.ixtenix.promo.news;

import com.ixtenix.funnetworks.promo.news.NewsPrecacheStrategy;
import com.ixtenix.funnetworks.promo.news.OnNewsPrepared;
import com.ixtenix.funnetworks.promo.news.OnNewsPreparer;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.Assert;

public class NewsPreparer {

    /**
     * Holds the runtime class's simple name, so subclasses log under their own tag.
     */
    protected final String TAG = getClass().getSimpleName();

    private NewsData newsData;
    private String cacheDirPath;
    private PromoCreativeImageHandlerPool imageHandlerPool;

    private NewsEventReporter eventReporter;

    /**
     * Set by startPreparingHandlers; a second call fails the Assert.state check with an
     * IllegalStateException.
     */
    protected boolean isStarted;

    /**
     * Built by init in creative order. Skipped creatives leave no entry, so indices here need not
     * match indices in the news data's creative list.
     */
    private List<NewsCreativeHandler> creativeHandlers;
    /**
     * Cleared as soon as callDoneCallback takes it, so it fires at most once per
     * startPreparingHandlers call.
     */
    private OnNewsPrepared newsPreparedCallback;
    /**
     * Counts handlers that have reported onStart but not yet finish, cancel or error. It is
     * written under the lock and read without it when the concurrency cap is checked.
     */
    protected volatile int preparingHandlerCount;


    /**
     * Must run after setNewsData, and after setEventReporter if events are wanted, because handler
     * event callbacks are registered only while handlers are built here. The list is presized to
     * the creative count and stays empty when there are no creatives.
     */
    public void init() {
        creativeHandlers = new ArrayList<NewsCreativeHandler>(newsData.getCreatives().size());

        for (int i = 0; i < newsData.getCreatives().size(); i++) {
            NewsCreativeData creativeData = (NewsCreativeData) newsData.getCreatives().get(i);
            NewsCreativeHandler handler = createHandler(creativeData);
            if (handler != null) {
                creativeHandlers.add(handler);
            }
        }
    }

    /**
     * Returns null for a creative whose advertised app is installed, and init then leaves that
     * creative out of the list.
     */
    protected NewsCreativeHandler createHandler(NewsCreativeData creative) {
        NewsCreativeHandler handler = null;

        if (creative.isAdvertisedAppInstalled()) {
            // App already installed.
            // Discard offer
        }
        else {
            handler = new NewsCreativeHandler(creative, imageHandlerPool, cacheDirPath);
            registerHandlerEvents(handler);
        }

        return handler;
    }

    /**
     * Forwards every image-handler event to the reporter, with false marking the background image
     * and true the overlay image. Nothing is registered when no reporter is set, and the overlay
     * is hooked up only when it exists.
     */
    protected void registerHandlerEvents(NewsCreativeHandler handler) {
        if (eventReporter != null) {
            handler.getBackgroundImageHandler().addCreativeHandlerCallback(new OnNewsPreparer() {
                @Override
                public void onCacheReadError(PromoCreativeImageHandler promoCreativeImageHandler, Exception e) {
                    eventReporter.onCreativeImageCacheReadError(handler, false, e);
                }

                @Override
                public void onZeroCacheReadError(PromoCreativeImageHandler promoCreativeImageHandler) {
                    eventReporter.onCreativeImageZeroCacheReadError(handler, false);
                }

                @Override
                public void onCacheWriteError(PromoCreativeImageHandler promoCreativeImageHandler, int writtenByteCount, Exception e) {
                    eventReporter.onCreativeImageCacheWriteError(handler, false, writtenByteCount, e);
                }

                @Override
                public void onDownloadStart(PromoCreativeImageHandler promoCreativeImageHandler) {
                    eventReporter.onCreativeImageDownloadStart(handler, false);
                }

                @Override
                public void onDownloadError(PromoCreativeImageHandler promoCreativeImageHandler, Exception e) {
                    eventReporter.onCreativeImageDownloadError(handler, false, e);
                }

                @Override
                public void onPrepareStart(PromoCreativeImageHandler promoCreativeImageHandler) {
                    eventReporter.onCreativeImagePrepareStart(handler, false);
                }

                @Override
                public void onPrepareFinish(PromoCreativeImageHandler promoCreativeImageHandler, boolean success) {
                    eventReporter.onCreativeImagePrepareFinish(handler, false, success);
                }
            });

            if (handler.getOverlayImageHandler() != null) {
                handler.getOverlayImageHandler().addCreativeHandlerCallback(new OnNewsPreparer() {
                    @Override
                    public void onCacheReadError(PromoCreativeImageHandler promoCreativeImageHandler, Exception e) {
                        eventReporter.onCreativeImageCacheReadError(handler, true, e);
                    }

                    @Override
                    public void onZeroCacheReadError(PromoCreativeImageHandler promoCreativeImageHandler) {
                        eventReporter.onCreativeImageZeroCacheReadError(handler, true);
                    }

                    @Override
                    public void onCacheWriteError(PromoCreativeImageHandler promoCreativeImageHandler, int writtenByteCount, Exception e) {
                        eventReporter.onCreativeImageCacheWriteError(handler, true, writtenByteCount, e);
                    }

                    @Override
                    public void onDownloadStart(PromoCreativeImageHandler promoCreativeImageHandler) {
                        eventReporter.onCreativeImageDownloadStart(handler, true);
                    }

                    @Override
                    public void onDownloadError(PromoCreativeImageHandler promoCreativeImageHandler, Exception e) {
                        eventReporter.onCreativeImageDownloadError(handler, true, e);
                    }

                    @Override
                    public void onPrepareStart(PromoCreativeImageHandler promoCreativeImageHandler) {
                        eventReporter.onCreativeImagePrepareStart(handler, true);
                    }

                    @Override
                    public void onPrepareFinish(PromoCreativeImageHandler promoCreativeImageHandler, boolean success) {
                        eventReporter.onCreativeImagePrepareFinish(handler, true, success);
                    }
                });
            }
        }
    }


    /**
     * Stores the callback, then runs the continuation with forOpen false. The callback may run
     * before this method returns, for example under strategy NONE.
     */
    public void startPreparingHandlers(OnNewsPrepared callback) {
        Assert.state(isStarted == false, "Already started");

        isStarted = true;
        newsPreparedCallback = callback;

        continuePreparingFirstHandlers(false);
    }

    /**
     * Re-runs the continuation with forOpen true, which lets ALL_ON_OPEN and FIRST_THEN_OPEN
     * preload beyond the first creative. It sets no new callback, so a callback that has already
     * fired stays cleared.
     */
    public void startPreparingHandlersForOpen() {
        continuePreparingFirstHandlers(true);
    }

    /**
     * Forces this handler: the concurrency cap is skipped and canPrepare is asked with force true.
     */
    public void startPreparingHandlerForShow(NewsCreativeHandler handler) {
        checkAndStartPreparingHandler(handler, true, true);
    }


    /**
     * Scans the handlers in order after checking the strategy. gotOne says whether the first
     * handler is done and is true for an empty list, and the scan stops at the first unfinished
     * handler. Example with strategy FIRST and three handlers, only the first done: gotOne is
     * true, the callback fires, and because FIRST never preloads everything, the method returns
     * without starting the other two.
     */
    protected void continuePreparingFirstHandlers(boolean forOpen) {
        if (!shouldPreloadCreatives(forOpen)) {
            callDoneCallback();
        }
        else {
            boolean gotOne = true;
            boolean allDone = true;
            int i;

            synchronized (this) {
                for (i = 0; i < creativeHandlers.size(); i++) {
                    NewsCreativeHandler h = creativeHandlers.get(i);

                    if (i == 0) {
                        gotOne = h.isDone();
                    }
                    if (!h.isDone()) {
                        allDone = false;
                        break;
                    }
                }
            }

            // Under ALL this branch never fires, so the callback waits for every handler. When the
            // strategy wants all creatives, execution falls through, and a second callDoneCallback
            // does nothing because the callback is already cleared.
            if (gotOne && isFirstDoneCreativeEnough()) {
                callDoneCallback();
                if (!shouldPreloadAllCreatives(forOpen)) {
                    return;
                }
            }

            if (allDone) {
                // All news preloaded, call done callback
                callDoneCallback();
            }

            else {
                startPreparingFirstHandlers(forOpen);
            }
        }
    }

    /**
     * Swaps the callback out under the lock so that concurrent handler completions cannot both
     * invoke it; the call itself runs outside the lock.
     */
    protected void callDoneCallback() {
        OnNewsPrepared cb;
        synchronized (this) {
            cb = newsPreparedCallback;
            newsPreparedCallback = null;
        }
        if (cb != null) {
            cb.onPreparerDone();
        }
    }


    /**
     * startedInPass counts handlers launched in this loop whose onStart may not yet have raised
     * preparingHandlerCount, which keeps the cap from being overshot. Example: with a max of 3 and
     * one handler already preparing, at most two new handlers start. Handlers that canPrepare
     * rejects do not count.
     */
    protected void startPreparingFirstHandlers(boolean forOpen) {
        int startedInPass = 0;
        for (int i = 0; i < creativeHandlers.size(); i++) {
            if (preparingHandlerCount + startedInPass >= newsData.getMaxConcurrentPrepare()) {
                break;
            }
            NewsCreativeHandler h = creativeHandlers.get(i);
            if (checkAndStartPreparingHandler(h, forOpen, false)) {
                startedInPass++;
            }
        }
    }

    /**
     * Returns true once prepareAsync has been called, before any start is confirmed. force skips
     * the cap check, and the callback carries forOpen so that completions continue in the same
     * mode.
     */
    protected boolean checkAndStartPreparingHandler(final NewsCreativeHandler handler, final boolean forOpen, boolean force) {
        boolean started = false;

        // Read once so the log line and the cap check see the same value.
        int preparing = preparingHandlerCount;

        Log.v(TAG, String.format("Checking handler %s (preparing=%d, max=%d): %s",
                handler, preparing, getNewsData().getMaxConcurrentPrepare(), handler.getCreativeData().getId()));

        if ((force || preparing < newsData.getMaxConcurrentPrepare())
                && handler.canPrepare(force)) {

            Log.v(TAG, "Trying handler: " + handler.getCreativeData().getId());

            TaskFeedback callback = new TaskFeedback() {
                @Override
                public void onStart() {
                    onHandlerPreparingStart(handler, forOpen);
                }
                @Override
                public void onCancel() {
                    onHandlerPreparingCancel(handler, forOpen);
                }
                @Override
                public void onFinish(Object result) {
                    onHandlerPreparingFinish(handler, forOpen);
                }
                @Override
                public void onError(Exception e) {
                    onHandlerPreparingError(e, handler, forOpen);
                }
            };

            handler.prepareAsync(callback, force);

            started = true;
        }

        return started;
    }

    protected void onHandlerPreparingStart(NewsCreativeHandler handler, boolean forOpen) {
        // Updated under the lock, because the callbacks arrive on different threads.
        synchronized (this) {
            preparingHandlerCount++;
        }
        Log.d(TAG, "Started handler: " + handler.getCreativeData().getId() + " --- " + forOpen + " --- " + handler);
    }

    /**
     * Like finish and error, a cancel frees a concurrency slot and re-runs the continuation, which
     * may start the next handler or fire the callback.
     */
    protected void onHandlerPreparingCancel(NewsCreativeHandler handler, boolean forOpen) {
        Log.d(TAG, "Canceled handler: " + handler.getCreativeData().getId() + " --- " + forOpen + " --- " + handler);
        synchronized (this) {
            preparingHandlerCount--;
        }
        continuePreparingFirstHandlers(forOpen);
    }

    protected void onHandlerPreparingFinish(NewsCreativeHandler handler, boolean forOpen) {
        Log.d(TAG, "Finished handler: " + handler.getCreativeData().getId() + " --- " + forOpen + " --- " + handler);
        synchronized (this) {
            preparingHandlerCount--;
        }
        continuePreparingFirstHandlers(forOpen);
    }

    /**
     * A failed handler is counted down and continued exactly like a finished one.
     */
    protected void onHandlerPreparingError(Exception e, NewsCreativeHandler handler, boolean forOpen) {
        Log.w(TAG, "Error handler: " + handler.getCreativeData().getId() + " --- " + forOpen + " --- " + handler, e);
        synchronized (this) {
            preparingHandlerCount--;
        }
        continuePreparingFirstHandlers(forOpen);
    }


    /**
     * Only ALL needs every creative before the callback; any other strategy accepts the first one.
     */
    protected boolean isFirstDoneCreativeEnough() {
        return newsData.getPrecacheStrategy() != NewsPrecacheStrategy.ALL;
    }

    /**
     * NONE never preloads, and ALL_ON_OPEN preloads only when called for open.
     */
    protected boolean shouldPreloadCreatives(boolean forOpen) {
        switch (newsData.getPrecacheStrategy()) {
            case NONE:          return false;
            case FIRST:         return true;
            case ALL_ON_OPEN:   return forOpen;
            case FIRST_THEN_OPEN:   return true;
            case FIRST_THEN_ALL:    return true;
            case ALL:               return true;
            default:
                throw new IllegalArgumentException("Unknown NewsData.PrecacheStrategy: " + newsData.getPrecacheStrategy());
        }
    }

    /**
     * Decides whether to continue after the first creative. FIRST stops, ALL_ON_OPEN and
     * FIRST_THEN_OPEN continue only for open, and FIRST_THEN_ALL and ALL always continue.
     */
    protected boolean shouldPreloadAllCreatives(boolean forOpen) {
        switch (newsData.getPrecacheStrategy()) {
            case NONE:          return false;
            case FIRST:         return false;
            case ALL_ON_OPEN:   return forOpen;
            case FIRST_THEN_OPEN:   return forOpen;
            case FIRST_THEN_ALL:    return true;
            case ALL:               return true;
            default:
                throw new IllegalArgumentException("Unknown NewsData.PrecacheStrategy: " + newsData.getPrecacheStrategy());
        }
    }


    /**
     * Returns the live list rather than a copy, and null before init.
     */
    public List<NewsCreativeHandler> getCreativeHandlers() {
        return creativeHandlers;
    }

    public NewsData getNewsData() {
        return newsData;
    }

    public void setNewsData(NewsData newsData) {
        this.newsData = newsData;
    }

    public void setEventReporter(NewsEventReporter eventReporter) {
        this.eventReporter = eventReporter;
    }

    public void setImageHandlerPool(PromoCreativeImageHandlerPool imageHandlerPool) {
        this.imageHandlerPool = imageHandlerPool;
    }

    public void setCacheDirPath(String cacheDirPath) {
        this.cacheDirPath = cacheDirPath;
    }


}
