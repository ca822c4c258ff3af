/*
 * Two static helpers built on the funnetworks Util: MD5 hashing, and choosing between two stored
 * ad responses by their modification times.
 */
package com.ixtenix.ads.utils;

import android.content.Context;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers of the ads library.
 */
public class Util {

    /**
     * Hex MD5 of the text (lower case), as the networks want test device ids.
     */
    public static String getMd5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The text is encoded as UTF-8 before hashing; if MD5 or the encoding is unavailable,
            // the result is an empty string.
            return com.ixtenix.funnetworks.util.Util.convToHex(digest.digest(text.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | IOException e) {
            return "";
        }
    }

    /**
     * Returns the periodic ad list response only when it was stored more recently than the grid;
     * otherwise, or when it can't be read, null.
     */
    public static <T> T usePeriodicAdsOverGridAds(Context context, Class<T> clazz) {
        long gridLastModified = com.ixtenix.funnetworks.util.Util.lastModifiedData(context, "jsonResponse");
        long periodicLastModified = com.ixtenix.funnetworks.util.Util.lastModifiedData(context, "periodicAdResponse");
        // Only a strictly newer periodic response is used. With periodic 2000 and grid 1000, the
        // periodic response is read; with 1000 and 1000, the result is null.
        if (periodicLastModified > gridLastModified) {
            try {
                return com.ixtenix.funnetworks.util.Util.JSONToObj(context, "periodicAdResponse", clazz);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }
}
