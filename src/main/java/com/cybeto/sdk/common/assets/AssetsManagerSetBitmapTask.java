/*
 * Subclasses implement bitmapLoadedPost; AssetsManager reads the url and context from the task on
 * its worker thread and then calls bitmapLoadedPost once per run with the result.
 */
package com.cybeto.sdk.common.assets;

import android.content.Context;
import android.graphics.Bitmap;

import com.cybeto.sdk.publisher.appoffer.AppOffer;

import java.net.URL;

/**
 * Loads the bitmap at a URL for a view; bitmapLoadedPost gets it on the main thread (null when it
 * could not be loaded).
 */
public abstract class AssetsManagerSetBitmapTask {

    private final URL url;
    private final Context context;
    private AppOffer params;

    /**
     * The context gives AssetsManager the cache folder and is passed to bitmap decoding.
     */
    public AssetsManagerSetBitmapTask(URL url, Context context) {
        this.url = url;
        this.context = context;
    }

    public URL getUrl() {
        return url;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The offer the bitmap belongs to.
     */
    public void setParams(AppOffer params) {
        this.params = params;
    }

    public abstract void bitmapLoadedPost(Bitmap bitmap);
}
