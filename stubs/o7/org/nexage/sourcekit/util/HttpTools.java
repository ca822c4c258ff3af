// Stand-in for the VAST/MRAID SDK's (nexage source kit) HTTP helpers: tracking URLs are fired with
// a GET on their own thread; the answer is read and dropped.
package o7.org.nexage.sourcekit.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTools {

    private static final String TAG = "HttpTools";

    public static void httpGetURL(final String url) {
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    VASTLog.d(TAG, "firing " + url + ": " + get(url.trim()).length() + " chars");
                } catch (IOException e) {
                    VASTLog.e(TAG, "firing " + url + " failed: " + e);
                }
            }
        }.start();
    }

    /** Reads the body of a GET; any status other than 2xx is an IOException. */
    public static String get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            int status = conn.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[8192];
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
