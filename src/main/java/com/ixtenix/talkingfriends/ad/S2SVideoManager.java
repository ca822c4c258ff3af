/*
 * Picks a video ad for the gallery from the providers listed in the stored grid response. fetchAd
 * runs on a one-thread executor. It rereads the grid, skips entries that are not s2s, and builds
 * an S2SVideo for each s2s entry; the video calls back into this manager for the context, sizes,
 * fingerprint and maximum duration. The first player whose fetch succeeds within the per-provider
 * wait is returned. getTemplateContent serves ad scripts: it reads the kept copy when one exists,
 * otherwise it downloads from each template base URL in turn under one shared deadline and saves
 * what it gets.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import o7.org.nexage.sourcekit.vast.VASTPlayer;

/**
 * Video ads for the video gallery from server-to-server networks: the grid's "ad.vast" lists them
 * in order; fetchAd tries each until one has a VAST ad ready. Also fetches and keeps the networks'
 * templates.
 */
public class S2SVideoManager {
    private static final String TAG = "S2SVideoManager";

    /**
     * Mirrors the stored grid JSON; the field defaults apply when the grid leaves a value out or
     * cannot be read.
     */
    private static class JSONResponse implements NonObfuscatable {
        public Ad ad = new Ad();

        public static class Ad implements NonObfuscatable {
            public Vast vast = new Vast();

            public static class Vast implements NonObfuscatable {
                /**
                 * Defaults: 5 seconds per provider, videos up to 30 seconds, and no providers.
                 */
                public int maxWaitTimePerProviderSeconds = 5;
                public int maxDurationSeconds = 30;
                public List<String> providers = new ArrayList<String>();
            }
        }
    }

    private final Activity activity;
    /**
     * A single thread, so fetches run one after another and never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public S2SVideoManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Read again on every call, so a changed stored grid takes effect at the next call; any
     * exception while reading or parsing gives the defaults, with no providers.
     */
    private JSONResponse.Ad.Vast getVast() {
        try {
            return Util.JSONToObj(activity, "jsonResponse", JSONResponse.class).ad.vast;
        } catch (Exception e) {
            return new JSONResponse.Ad.Vast();
        }
    }

    /** The networks the grid names, in order. */
    public List<String> getAdProvidersList() {
        List<String> names = new ArrayList<String>();
        for (String entry : getVast().providers) {
            BaseAdManager.DynamicAdParams params = BaseAdManager.dynamicSdkSetup(entry);
            // Example: an s2s entry named alpha is listed as s2s:alpha, and a plain entry by its
            // name only.
            names.add((params.isS2S ? "s2s:" : "") + params.name);
        }
        return names;
    }

    /** The player of the first network with an ad, or null when none has one. */
    public Future<VASTPlayer> fetchAd() {
        // The caller gets the Future at once; get() blocks until the providers have been tried and
        // yields null when none produced an ad.
        return executor.submit(new Callable<VASTPlayer>() {
            @Override
            public VASTPlayer call() {
                JSONResponse.Ad.Vast vast = getVast();
                for (String entry : vast.providers) {
                    BaseAdManager.DynamicAdParams params = BaseAdManager.dynamicSdkSetup(entry);
                    // Only s2s entries can yield a VAST player here; the others are skipped.
                    if (!params.isS2S) {
                        continue;
                    }
                    S2SVideo video = new S2SVideo(S2SVideoManager.this, params.name, params.s2sVersion, params.params);
                    // Each provider waits at most maxWaitTimePerProviderSeconds, so the worst case
                    // is that value times the number of s2s entries.
                    if (video.fetchAd(vast.maxWaitTimePerProviderSeconds)) {
                        return video.getVastPlayer();
                    }
                }
                return null;
            }
        });
    }

    Context getContext() {
        return activity;
    }

    private DisplayMetrics metrics() {
        return activity.getResources().getDisplayMetrics();
    }

    /** The video's size in dp: the screen's. */
    int getAdWidth() {
        // Pixels divided by density, truncated. Example: 1080 px at density 2.625 gives 411.4, so
        // 411 dp.
        return (int) (metrics().widthPixels / metrics().density);
    }

    int getAdHeight() {
        return (int) (metrics().heightPixels / metrics().density);
    }

    int getFingerPrint(String name) {
        return BaseAdManager.getFingerPrint(name);
    }

    /** The longest video the gallery takes, in seconds. */
    int getMaxDuration() {
        // Reads the grid again, so this is the current stored value, or 30 when the grid has none.
        return getVast().maxDurationSeconds;
    }

    /** The s2s networks known to the debug picker. */
    public static String[] getAvailableProviders() {
        // Only the grid-order choice is offered.
        return new String[] {BaseAdManager.GRID_ORDER};
    }

    /**
     * The template's script: the kept copy, else downloaded from the grid's template servers
     * (tried in order) within the time given and kept. Null when none has it in time.
     */
    public static String getTemplateContent(long timeoutMillis, S2STemplate template) {
        // A null template has no content.
        if (template == null) {
            return null;
        }
        File file = template.getFile();
        try {
            // A kept copy always wins, so a template is not downloaded again while its file
            // exists; if reading it fails, the code falls through to downloading.
            if (file.isFile()) {
                return read(new FileInputStream(file));
            }
        } catch (IOException e) {
            Logger.error(TAG, "read " + file, e);
        }
        // One deadline covers all servers, not each one. Example: with 3000 ms, if the first
        // server takes 2000 ms, the second gets about 1000 ms.
        long end = System.currentTimeMillis() + timeoutMillis;
        for (String base : AdManager.getAdManagerCallback().getAdManager().getS2STemplateURLs()) {
            // Stops once the deadline has passed, even if servers are left.
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(base + template.getFileName()).openConnection();
                // The remaining time bounds the connect and each read separately, so one attempt
                // can run somewhat past it.
                connection.setConnectTimeout((int) left);
                connection.setReadTimeout((int) left);
                // Any status other than 200 moves on to the next server.
                if (connection.getResponseCode() != 200) {
                    continue;
                }
                String content = read(connection.getInputStream());
                // Written as UTF-8 bytes to match how read decodes, replacing any earlier file.
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(content.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                return content;
            } catch (IOException e) {
                // Network failures are only logged at debug level, and the next server is tried.
                Logger.debug(TAG, "template " + template + " from " + base + ": " + e);
            } finally {
                if (connection != null) {
                    // Disconnect runs on every path, including the continue after a status other
                    // than 200.
                    connection.disconnect();
                }
            }
        }
        return null;
    }

    /**
     * Collects the whole stream in memory as UTF-8 and closes the stream, also when reading fails.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
