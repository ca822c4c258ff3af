/*
 * Static helpers for image bytes: download fetches them over HTTP, storeToDisk and readFromDisk
 * keep them in a folder under the md5 of their URL, and makeBitmap decodes them. Read, store and
 * download failures are logged and give null or nothing, so callers check for null instead of
 * catching.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Icons: downloading them, keeping them in a cache folder under the MD5 of their URL, and making
 * bitmaps of them for the screen's density.
 */
public final class IconDrawableHelper {

    private static final String TAG = IconDrawableHelper.class.getName();
    private static final int TIMEOUT_MS = 15000;

    private IconDrawableHelper() {
    }

    public static String md5(String value) {
        try {
            // Every Java platform must provide MD5 and UTF-8, so the catch only wraps failures
            // that aren't expected.
            byte[] hash = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // b & 0xff lifts the signed byte to 0..255 before formatting, so byte -1 becomes
                // 255 and prints ff; the result has 32 lowercase hex digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The file's bytes, or null when it can't be read.
     */
    public static byte[] readFromDisk(File file) {
        // A missing file returns null without logging; other read errors are logged.
        if (!file.exists()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.debug(TAG, e, "Cannot read {0}", file);
            return null;
        }
    }

    public static void storeToDisk(File dir, byte[] data, URL url) {
        try {
            // The file name is the same md5 that readFromDisk uses, so an existing entry is
            // overwritten.
            FileOutputStream out = new FileOutputStream(new File(dir, md5(url.toString())));
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.debug(TAG, e, "Cannot store {0}", url);
        }
    }

    public static void deleteFromDisk(File dir, URL url) {
        // The result of delete is ignored, so a missing file is not an error.
        new File(dir, md5(url.toString())).delete();
    }

    /**
     * The bytes at url, or null on any failure.
     */
    public static byte[] download(URL url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connecting and reading each time out after 15 seconds, raising an IOException that
            // the catch below handles.
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            try {
                // Any final status other than 200 gives null.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = conn.getInputStream();
                try {
                    return readAll(in);
                } finally {
                    in.close();
                }
            } finally {
                // disconnect runs on every path once the connection is open.
                conn.disconnect();
            }
        } catch (IOException e) {
            Logger.debug(TAG, e, "Cannot download {0}", url);
            return null;
        }
    }

    /**
     * The decoded bitmap, with the given screen density as its density; null when not an image.
     */
    public static Bitmap makeBitmap(byte[] data, int densityDpi, Context context) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // A densityDpi of 0 or below leaves the density that decoding set.
        if (bitmap != null && densityDpi > 0) {
            bitmap.setDensity(densityDpi);
        }
        return bitmap;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
