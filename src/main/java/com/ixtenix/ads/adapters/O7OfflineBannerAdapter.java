/*
 * Shows a locally stored banner image in place of a network ad. Each fetch builds a fresh
 * ImageView sized for a 50- or 90-tall slot, shows the next image from AdParams.O7Offline.bgndRes
 * in rotation, and reports success at once. Clicks on the view go to the base adapter's click
 * callback, and there is no placement id or grid parameter string.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdParams;

/**
 * Offline banner adapter.
 */
public class O7OfflineBannerAdapter extends BannerAdapter<O7OfflineBannerAdapter.GridParams> {

    private static final String TAG = O7OfflineBannerAdapter.class.getSimpleName();

    private ImageView adView;
    /**
     * Index of the next image in bgndRes. It survives across fetches, so successive fetches rotate
     * through the images.
     */
    private int currBgnd;

    public O7OfflineBannerAdapter(Context context, String provider, O7AdType banner) {
        super(context, provider, banner);
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public void fetch(final Activity activity) {
        Util.ensureUiThread();

        // With no images to show, the fetch fails at once and no new view is built, so getView
        // keeps returning the previous view, or null if none was built.
        if (AdParams.O7Offline.bgndRes == null || AdParams.O7Offline.bgndRes.length < 1) {
            super.onAdLoadFailed(O7LoadStatus.OTHER);
            return;
        }

        adView = new ImageView(activity);
        adView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int width = super.getWidth();
        float w = ((float) width) * metrics.density;
        // Height depends only on the width: 320 gives a 50-tall banner and any other width gives
        // 90. At density 2.0, width 320 yields a 640 x 100 pixel view and width 728 yields 1456 x
        // 180.
        float h = width == 320 ? 50 * metrics.density : 90 * metrics.density;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) w, (int) h);
        adView.setLayoutParams(lp);
        adView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                O7OfflineBannerAdapter.super.onAdClicked();
            }

        });

        // Wraps the index back to the start, so three images show as 0, 1, 2, 0 and so on. The
        // check also covers a list that became shorter between fetches.
        if (currBgnd >= AdParams.O7Offline.bgndRes.length) {
            currBgnd = 0;
        }

        adView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), AdParams.O7Offline.bgndRes[currBgnd++]));

        // A new ImageView starts VISIBLE, so both runnables are queued on the view's message
        // queue, hiding and then showing it again in that order.
        if (adView.getVisibility() == View.VISIBLE) {
            adView.post(new Runnable() {

                @Override
                public void run() {
                    adView.setVisibility(View.GONE);
                }
            });

            adView.post(new Runnable() {

                @Override
                public void run() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }

        super.onAdLoadSuccess();
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams() {
        };
    }

    @Override
    public String getPlacementId() {
        return "";
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        @Override
        protected String getParams() {
            return "";
        }
    }
}
