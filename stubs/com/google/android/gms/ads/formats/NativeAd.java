// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): only the members the
// project calls. The stand-in's native ads carry a headline, a body, a call to action and one plain image.
package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.VideoController;

import java.util.Collections;
import java.util.List;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();
    }

    /** Stand-in only: a plain grey image. */
    static Image plainImage() {
        return new Image() {
            @Override
            public Drawable getDrawable() {
                return new ColorDrawable(Color.GRAY);
            }

            @Override
            public Uri getUri() {
                // The URI is empty here, so loading the image by URI gets nothing, unlike a served
                // ad's image.
                return Uri.EMPTY;
            }
        };
    }

    public CharSequence getHeadline() {
        return "Ad";
    }

    public CharSequence getBody() {
        return "An ad of the stand-in";
    }

    public CharSequence getCallToAction() {
        return "Open";
    }

    public List<Image> getImages() {
        return Collections.singletonList(plainImage());
    }

    public VideoController getVideoController() {
        return new VideoController();
    }

    public void destroy() {
    }
}
