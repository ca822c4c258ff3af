/*
 * Loads one image's bytes with at most one preparation running at a time. prepareAsync marks the
 * handler as preparing under its own lock and starts a thread that runs prepare. prepare tries the
 * cache file first and otherwise starts an asynchronous download, whose result is then written
 * back to the cache. Both paths end in finish or fail, which clear preparing and set done before
 * the caller's TaskFeedback is told. The object's monitor guards imageData, preparing and done,
 * while the callback list has its own lock and is copied before each notification.
 */
package com.ixtenix.promo.news.creative.image;

import com.ixtenix.funnetworks.promo.news.OnNewsPreparer;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.Assert;

/**
 * Prepares one creative image: it is read from its cache file, or else downloaded and written
 * there. Done means preparing ended; ready means the image data is there.
 */
public class PromoCreativeImageHandler {

    //internal
    protected final String TAG = getClass().getSimpleName();

    //state
    private final String url;
    private final PromoCreativeImageCache cache;
    /**
     * Listeners told of every preparation step. The list is guarded by its own monitor, separate
     * from this handler's lock, so registering a listener never waits on state reads.
     */
    private final List<OnNewsPreparer> callbacks = new ArrayList<OnNewsPreparer>();

    /**
     * Non-null exactly when the handler is ready. Only finish sets it, so it stays null after a
     * failure.
     */
    private byte[] imageData;
    private boolean preparing;
    /**
     * Set once a preparation ends, whether or not it succeeded. After a failure it blocks further
     * attempts unless ignoreReadyState is passed; after a success the ready data blocks them
     * anyway.
     */
    private boolean done;

    public PromoCreativeImageHandler(String url, PromoCreativeImageCache cache) {
        Assert.hasText(url, "url must not be empty");
        Assert.notNull(cache, "cache must not be null");
        this.url = url;
        this.cache = cache;
    }

    // ---------- PUBLIC ----------

    public void addCreativeHandlerCallback(OnNewsPreparer callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    /**
     * Prepares on a new thread. A request that can't start (ready, preparing, or done without
     * ignoreReadyState) gets onStart then onCancel.
     */
    public void prepareAsync(final TaskFeedback<byte[]> feedback, boolean ignoreReadyState) {
        synchronized (this) {
            if (canPrepare(ignoreReadyState)) {
                // The flags are set inside the same lock as the check, so two concurrent callers
                // cannot both start a thread. done is reset so that a retry after a failure counts
                // as in progress, not finished.
                preparing = true;
                done = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        prepare(feedback);
                    }
                }).start();
                return;
            }
        }
        // This runs outside the lock, so feedback code never runs while holding this handler's
        // monitor.
        if (feedback != null) {
            feedback.onStart();
            feedback.onCancel();
        }
    }

    public boolean canPrepare(boolean ignoreReadyState) {
        synchronized (this) {
            // Example: after a failed download imageData is null, preparing is false and done is
            // true, so this returns false unless ignoreReadyState is true.
            return !isReady() && !preparing && (ignoreReadyState || !done);
        }
    }

    public boolean isPreparing() {
        synchronized (this) {
            return preparing;
        }
    }

    public boolean isDone() {
        synchronized (this) {
            return done;
        }
    }

    public boolean isReady() {
        synchronized (this) {
            return imageData != null;
        }
    }

    public byte[] getImageData() {
        synchronized (this) {
            return imageData;
        }
    }

    public PromoCreativeImageCache getCache() {
        return cache;
    }

    @Override
    public String toString() {
        return String.format("[PromoCreativeImageHandler: Url=%s, File=%s, IsDone=%b, IsReady=%b]",
                url, cache.getFilePath(), isDone(), isReady());
    }

    // ---------- PROTECTED ----------

    protected void prepare(final TaskFeedback<byte[]> feedback) {
        // This runs on the thread that prepareAsync started. Each notification loops over a copy
        // of the list, so a callback can register another callback without causing a concurrent
        // modification.
        for (OnNewsPreparer cb : copyCallbacks()) {
            cb.onPrepareStart(this);
        }
        if (feedback != null) {
            feedback.onStart();
        }

        byte[] data = null;
        try {
            // A read failure is reported but does not stop preparation: data stays null and the
            // download path below takes over.
            data = cache.readData();
        } catch (IOException e) {
            Log.w(TAG, "Cannot read cache: " + cache.getFilePath(), e);
            for (OnNewsPreparer cb : copyCallbacks()) {
                cb.onCacheReadError(this, e);
            }
        }
        // An empty cache file counts as a miss, so a zero-length file leads to a new download
        // instead of a ready handler with empty data.
        if (data != null && data.length == 0) {
            for (OnNewsPreparer cb : copyCallbacks()) {
                cb.onZeroCacheReadError(this);
            }
            data = null;
        }
        // On a cache hit the handler finishes with fromCache true and no download is started.
        if (data != null) {
            finish(feedback, data, true);
            return;
        }

        for (OnNewsPreparer cb : copyCallbacks()) {
            cb.onDownloadStart(this);
        }
        // prepare returns as soon as the download is started, and preparing stays true until one
        // of the callbacks below calls finish or fail. onStart is left empty because
        // feedback.onStart was already sent above.
        new PromoCreativeImageDownloader(url).downloadDataAsync(new TaskFeedback<byte[]>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
                // A cancelled download counts as a failure with no exception, which fail turns
                // into feedback.onCancel.
                fail(feedback, null);
            }

            @Override
            public void onFinish(byte[] result) {
                try {
                    // A failure to write the cache is only reported: the downloaded bytes are
                    // still passed to finish, so the image is ready for this run.
                    cache.writeData(result);
                } catch (IOException e) {
                    Log.w(TAG, "Cannot write cache: " + cache.getFilePath(), e);
                    for (OnNewsPreparer cb : copyCallbacks()) {
                        cb.onCacheWriteError(PromoCreativeImageHandler.this, result.length, e);
                    }
                }
                finish(feedback, result, false);
            }

            @Override
            public void onError(Exception e) {
                // Download errors reach the callbacks here, before fail, because fail itself tells
                // only the feedback.
                for (OnNewsPreparer cb : copyCallbacks()) {
                    cb.onDownloadError(PromoCreativeImageHandler.this, e);
                }
                fail(feedback, e);
            }
        });
    }

    private void finish(TaskFeedback<byte[]> feedback, byte[] data, boolean fromCache) {
        // State is updated under the lock before any notification, so a callback that calls
        // isReady or getImageData already sees the new data.
        synchronized (this) {
            imageData = data;
            preparing = false;
            done = true;
        }
        for (OnNewsPreparer cb : copyCallbacks()) {
            cb.onPrepareFinish(this, fromCache);
        }
        if (feedback != null) {
            feedback.onFinish(data);
        }
    }

    /**
     * imageData is left untouched, so a handler that failed is done but not ready.
     */
    private void fail(TaskFeedback<byte[]> feedback, Exception e) {
        synchronized (this) {
            preparing = false;
            done = true;
        }
        if (feedback != null) {
            if (e == null) {
                feedback.onCancel();
            } else {
                feedback.onError(e);
            }
        }
    }

    private List<OnNewsPreparer> copyCallbacks() {
        synchronized (callbacks) {
            // The snapshot is taken under the list lock so notifications run without holding it. A
            // listener added meanwhile is told only from the next step on.
            return new ArrayList<OnNewsPreparer>(callbacks);
        }
    }
}
