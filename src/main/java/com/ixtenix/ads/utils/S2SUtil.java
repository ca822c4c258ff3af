/*
 * Impression and click trackers take the same path. fireURLs skips a null array and calls fireURL
 * for each entry. fireURL drops null or empty URLs and starts one thread named S2STracker per
 * remaining URL, so the caller never waits for the network.
 */
package com.ixtenix.ads.utils;

import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fires the tracking URLs of server-to-server ads: a GET per URL with the ad's user agent, on a
 * thread of its own; the answers are not read.
 */
public class S2SUtil {

    private static final O7AdsLogger mLogger = O7AdsLoggerFactory.getO7AdsLogger(S2SUtil.class);

    public static void fireImpressionTrackers(String[] urls, String userAgent, BaseConfig config) {
        fireURLs(urls, userAgent, config);
    }

    public static void fireClickTrackers(String[] urls, String userAgent, BaseConfig config) {
        fireURLs(urls, userAgent, config);
    }

    private static void fireURLs(String[] urls, String userAgent, BaseConfig config) {
        if (urls != null) {
            for (String url : urls) {
                fireURL(url, userAgent, config);
            }
        }
    }

    public static void fireURL(final String url, final String userAgent, final BaseConfig config) {
        if (url == null || url.isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getResponseCode is what sends the request; the body is never read, and the
                    // connection is disconnected right after.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (userAgent != null) {
                        connection.setRequestProperty("User-Agent", userAgent);
                    }
                    mLogger.debug("Fired " + url + ": " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    mLogger.warning("Firing " + url + " failed: " + e);
                }
            }
        }, "S2STracker").start();
    }
}
