/*
 * Fetches a drawable from a URL, and wraps a drawable in an ImageView sized in dp for a
 * LinearLayout parent.
 */
package com.ixtenix.ads.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.net.URL;

public class NativeAdUtil {
    public static Drawable loadImageFromWeb(String url) {
        Drawable result = null;
        try {
            // Any exception, such as a malformed URL or a failed connection, is swallowed, so
            // callers get null and must check for it.
            InputStream input = (InputStream) new URL(url).getContent();
            result = Drawable.createFromStream(input, "src name");
        } catch (Exception e) {
        }
        return result;
    }

    public static ImageView createImageView(Context context, Drawable drawable, int width, int height) {
        ImageView imageView = new ImageView(context);
        // Width and height are taken in dp and converted to pixels for this context's display
        // density.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                com.ixtenix.funnetworks.util.Util.dpToPx(context, width),
                com.ixtenix.funnetworks.util.Util.dpToPx(context, height))
        );
        imageView.setImageDrawable(drawable);

        return imageView;
    }
}
