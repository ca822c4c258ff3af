/*
 * Builds a handler for each news creative whose advertised app is not installed, then prepares
 * those handlers asynchronously under a concurrency cap taken from the news data. The precache
 * strategy decides three things: whether preparing starts at all, whether a finished first
 * creative is enough to report done, and whether the rest keep preparing after that. Each
 * handler's start, cancel, finish or error callback adjusts the shared preparingHandlerCount and
 * re-runs the continuation, which starts more handlers or fires the done callback. The setters
 * must run before init, and init must run before any start method.
 */
package com.ixtenix.funnetworks.promo.news;

import com.ixtenix.promo.news.NewsCreativeData;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsData;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.promo.news.NewsEventReporter;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.Assert;

public class NewsPreparer {

    /**
     * Named after the runtime class, so subclasses log under their own name.
     */
    protected final String TAG = getClass().getSimpleName();

    private NewsData newsData;
    private String cacheDirPath;
    private PromoCreativeImageHandlerPool imageHandlerPool;
    private List<NewsCreativeHandler> creativeHandlers;
    private NewsEventReporter eventReporter;

    protected boolean isStarted;
    /**
     * Counts handlers whose onStart has run and that have not yet cancelled, finished or failed;
     * it is changed under the instance lock but read without it in the start checks.
     */
    protected volatile int preparingHandlerCount;
    /**
     * Cleared by callDoneCallback, so a callback that was set fires at most once.
     */
    private OnNewsPrepared newsPreparedCallback;

    public void init() {
        // Handlers keep the creatives' order and skipped creatives leave no gap, so index 0 is the
        // first creative that got a handler.
        creativeHandlers = new ArrayList<>(newsData.getCreatives().size());
        for (int i = 0; i < newsData.getCreatives().size(); ++i) {
            NewsCreativeData creative = (NewsCreativeData) newsData.getCreatives().get(i);
            NewsCreativeHandler handler = createHandler(creative);
            if (handler != null) {
                creativeHandlers.add(handler);
            }
        }
    }

    protected NewsCreativeHandler createHandler(NewsCreativeData creative) {
        NewsCreativeHandler handler;
        // A creative whose app is already installed gets no handler, and init drops it.
        if (creative.isAdvertisedAppInstalled()) {
            handler = null;
        } else {
            handler = new NewsCreativeHandler(creative, imageHandlerPool, cacheDirPath);
            registerHandlerEvents(handler);
        }
        return handler;
    }

    protected void registerHandlerEvents(final NewsCreativeHandler handler) {
        // If no reporter is set before init, no image events are forwarded; the boolean passed to
        // the reporter is false for the background image and true for the overlay.
        if (eventReporter != null) {
            handler.getBackgroundImageHandler().addCreativeHandlerCallback(new OnNewsPreparer() {
                @Override
                public void onCacheReadError(PromoCreativeImageHandler imageHandler, Exception ex) {
                    eventReporter.onCreativeImageCacheReadError(handler, false, ex);
                }

                @Override
                public void onZeroCacheReadError(PromoCreativeImageHandler imageHandler) {
                    eventReporter.onCreativeImageZeroCacheReadError(handler, false);
                }

                @Override
                public void onCacheWriteError(PromoCreativeImageHandler imageHandler, int bytesWritten, Exception ex) {
                    eventReporter.onCreativeImageCacheWriteError(handler, false, bytesWritten, ex);
                }

                @Override
                public void onDownloadStart(PromoCreativeImageHandler imageHandler) {
                    eventReporter.onCreativeImageDownloadStart(handler, false);
                }

                @Override
                public void onDownloadError(PromoCreativeImageHandler imageHandler, Exception ex) {
                    eventReporter.onCreativeImageDownloadError(handler, false, ex);
                }

                @Override
                public void onPrepareStart(PromoCreativeImageHandler imageHandler) {
                    eventReporter.onCreativeImagePrepareStart(handler, false);
                }

                @Override
                public void onPrepareFinish(PromoCreativeImageHandler imageHandler, boolean wasFresh) {
                    eventReporter.onCreativeImagePrepareFinish(handler, false, wasFresh);
                }
            });
            // The overlay image is optional; only the background image is always wired.
            if (handler.getOverlayImageHandler() != null) {
                handler.getOverlayImageHandler().addCreativeHandlerCallback(new OnNewsPreparer() {
                    @Override
                    public void onCacheReadError(PromoCreativeImageHandler imageHandler, Exception ex) {
                        eventReporter.onCreativeImageCacheReadError(handler, true, ex);
                    }

                    @Override
                    public void onZeroCacheReadError(PromoCreativeImageHandler imageHandler) {
                        eventReporter.onCreativeImageZeroCacheReadError(handler, true);
                    }

                    @Override
                    public void onCacheWriteError(PromoCreativeImageHandler imageHandler, int bytesWritten, Exception ex) {
                        eventReporter.onCreativeImageCacheWriteError(handler, true, bytesWritten, ex);
                    }

                    @Override
                    public void onDownloadStart(PromoCreativeImageHandler imageHandler) {
                        eventReporter.onCreativeImageDownloadStart(handler, true);
                    }

                    @Override
                    public void onDownloadError(PromoCreativeImageHandler imageHandler, Exception ex) {
                        eventReporter.onCreativeImageDownloadError(handler, true, ex);
                    }

                    @Override
                    public void onPrepareStart(PromoCreativeImageHandler imageHandler) {
                        eventReporter.onCreativeImagePrepareStart(handler, true);
                    }

                    @Override
                    public void onPrepareFinish(PromoCreativeImageHandler imageHandler, boolean wasFresh) {
                        eventReporter.onCreativeImagePrepareFinish(handler, true, wasFresh);
                    }
                });
            }
        }
    }

    public void startPreparingHandlers(OnNewsPrepared callback) {
        // A second call throws IllegalStateException from Spring's Assert.
        Assert.state(!isStarted, "Already started");
        isStarted = true;
        // The callback is kept until the first done signal.
        newsPreparedCallback = callback;

        continuePreparingFirstHandlers(false);
    }

    /**
     * Sets neither a callback nor the started flag, so a done signal here reaches only a callback
     * still pending from startPreparingHandlers.
     */
    public void startPreparingHandlersForOpen() {
        continuePreparingFirstHandlers(true);
    }

    public void startPreparingHandlerForShow(NewsCreativeHandler handler) {
        // Forced: this skips the concurrency cap, passes force to canPrepare and prepareAsync, and
        // continues in open mode once it completes.
        checkAndStartPreparingHandler(handler, true, true);
    }

    protected void continuePreparingFirstHandlers(boolean openNews) {
        // Example: ALL_ON_OPEN with openNews false reports done at once without preparing
        // anything.
        if (!shouldPreloadCreatives(openNews)) {
            callDoneCallback();

        } else {
            boolean isFirstCreativeHandlerDone = true;
            // Despite its name, this stays true only if every handler is done; an empty list
            // leaves both flags true, which reports done.
            boolean isLastCreativeHandlerDone = true;

            synchronized (this) {
                for (int i = 0; i < creativeHandlers.size(); ++i) {
                    NewsCreativeHandler handler = creativeHandlers.get(i);
                    if (i == 0) {
                        isFirstCreativeHandlerDone = handler.isDone();
                    }
                    if (!handler.isDone()) {
                        isLastCreativeHandlerDone = false;
                        break;
                    }
                }
            }

            // Example: with strategy FIRST and handler 0 done, the callback fires and the method
            // returns, so no further handlers start; FIRST_THEN_ALL fires it and keeps preparing
            // the rest. Under ALL this branch is skipped, so done waits for every handler.
            if (isFirstCreativeHandlerDone && isFirstDoneCreativeEnough()) {
                callDoneCallback();
                if (!shouldPreloadAllCreatives(openNews)) {
                    return;
                }
            }

            if (isLastCreativeHandlerDone) {
                // Repeated calls do nothing, because the callback is taken only once.
                callDoneCallback();
            } else {
                startPreparingFirstHandlers(openNews);
            }
        }
    }

    protected void callDoneCallback() {
        OnNewsPrepared callback;
        // Swapped out under the lock so concurrent completions cannot both invoke it; the call
        // itself runs outside the lock.
        synchronized (this) {
            callback = newsPreparedCallback;
            newsPreparedCallback = null;
        }
        if (callback != null) {
            callback.onPreparerDone();
        }
    }

    protected void startPreparingFirstHandlers(boolean openNews) {
        // Counts starts made in this pass, since preparingHandlerCount rises only when each
        // handler's onStart runs. Example: a cap of 3 with 1 preparing allows at most 2 new
        // starts, taken in list order from handlers whose canPrepare accepts.
        int startedInPass = 0;
        for (int i = 0; i < creativeHandlers.size(); ++i) {
            if (preparingHandlerCount + startedInPass >= newsData.getMaxConcurrentPrepare()) {
                break;
            }
            NewsCreativeHandler handler = creativeHandlers.get(i);
            if (checkAndStartPreparingHandler(handler, openNews, false)) {
                startedInPass++;
            }
        }
    }

    protected boolean checkAndStartPreparingHandler(final NewsCreativeHandler handler,
                                                final boolean openNews, boolean force) {
        boolean didStart = false;
        // A single read of the volatile count, used for both the log and the cap test.
        int handlersPreparing = preparingHandlerCount;
        Log.v(TAG, String.format("Checking handler %s (preparing=%d, max=%d): %s",
                handler, handlersPreparing, getNewsData().getMaxConcurrentPrepare(), handler.getCreativeData().getId()));

        if (force || handlersPreparing < newsData.getMaxConcurrentPrepare()) {
            // A false result leaves didStart false, so startPreparingFirstHandlers does not count
            // this handler and tries the next.
            if (handler.canPrepare(force)) {
                Log.v(TAG, "Trying handler: " + handler.getCreativeData().getId());
                // Each callback captures the handler and openNews, so the continuation after it
                // resumes in the same mode.
                TaskFeedback callback = new TaskFeedback() {

                    @Override
                    public void onStart() {
                        NewsPreparer.this.onHandlerPreparingStart(handler, openNews);
                    }

                    @Override
                    public void onCancel() {
                        NewsPreparer.this.onHandlerPreparingCancel(handler, openNews);
                    }

                    @Override
                    public void onFinish(Object result) {
                        NewsPreparer.this.onHandlerPreparingFinish(handler, openNews);
                    }

                    @Override
                    public void onError(Exception ex) {
                        NewsPreparer.this.onHandlerPreparingError(ex, handler, openNews);
                    }
                };
                handler.prepareAsync(callback, force);

                didStart = true;
            }
        }
        return didStart;
    }

    protected void onHandlerPreparingStart(NewsCreativeHandler handler, boolean openNews) {
        synchronized (this) {
            preparingHandlerCount++;
        }

        Log.d(TAG, "Started handler: " + handler.getCreativeData().getId() + " --- " + openNews + " --- " + handler);
    }

    protected void onHandlerPreparingCancel(NewsCreativeHandler handler, boolean openNews) {
        Log.d(TAG, "Canceled handler: " + handler.getCreativeData().getId() + " --- " + openNews + " --- " + handler);

        // Cancel, finish and error each free a slot and re-run the continuation, which starts the
        // next handler or reports done.
        synchronized (this) {
            preparingHandlerCount--;
        }
        continuePreparingFirstHandlers(openNews);
    }

    protected void onHandlerPreparingFinish(NewsCreativeHandler handler, boolean openNews) {
        Log.d(TAG, "Finished handler: " + handler.getCreativeData().getId() + " --- " + openNews + " --- " + handler);

        synchronized (this) {
            preparingHandlerCount--;
        }
        continuePreparingFirstHandlers(openNews);
    }

    protected void onHandlerPreparingError(Exception ex, NewsCreativeHandler handler, boolean openNews) {
        Log.w(TAG, "Error handler: " + handler.getCreativeData().getId() + " --- " + openNews + " --- " + handler, ex);

        synchronized (this) {
            preparingHandlerCount--;
        }
        continuePreparingFirstHandlers(openNews);
    }

    protected boolean isFirstDoneCreativeEnough() {
        // Only ALL demands every creative before done.
        return !(newsData.getPrecacheStrategy() == NewsPrecacheStrategy.ALL);
    }

    protected boolean shouldPreloadCreatives(boolean openNews) {
        boolean result;

        // Decides whether anything is preloaded: never for NONE, only on open for ALL_ON_OPEN,
        // always for every FIRST variant and ALL. Unlisted strategies throw.
        switch (newsData.getPrecacheStrategy()) {
        case NONE:
            result = false;
            break;

        case ALL_ON_OPEN:
            result = openNews;
            break;

        case FIRST:
        case FIRST_THEN_OPEN:
        case FIRST_THEN_ALL:
        case ALL:
            result = true;
            break;

        default:
            throw new IllegalArgumentException("Unknown NewsData.PrecacheStrategy: " + newsData.getPrecacheStrategy());
        }

        return result;
    }

    protected boolean shouldPreloadAllCreatives(boolean openNews) {
        boolean result;

        // Decides whether preparing goes on after the first creative is done: never for NONE and
        // FIRST, on open for FIRST_THEN_OPEN and ALL_ON_OPEN, always for FIRST_THEN_ALL and ALL.
        switch (newsData.getPrecacheStrategy()) {
        case NONE:
        case FIRST:
            result = false;
            break;

        case FIRST_THEN_OPEN:
        case ALL_ON_OPEN:
            result = openNews;
            break;

        case FIRST_THEN_ALL:
        case ALL:
            result = true;
            break;

        default:
            throw new IllegalArgumentException("Unknown NewsData.PrecacheStrategy: " + newsData.getPrecacheStrategy());
        }

        return result;
    }

    public List<NewsCreativeHandler> getCreativeHandlers() {
        // Returns the list itself, not a copy; it is null until init runs.
        return creativeHandlers;
    }

    public NewsData getNewsData() {
        return newsData;
    }

    /**
     * Read by init and by every cap and strategy check, so it must be set first.
     */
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
