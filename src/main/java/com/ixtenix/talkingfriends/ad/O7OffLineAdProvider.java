/*
 * Shows banner images from local resources, needing no network. setup builds an ImageView on the
 * UI thread while the caller waits on a lock condition. Each requestFreshAd posts the next image
 * from AdParams.O7Offline.bgndRes, cycling through the array, and reports success at once. Load
 * success and failure are not recorded, and isOffLine reports true.
 */
package com.ixtenix.talkingfriends.ad;

import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This ad provider shows ads from local resources
 */
public class O7OffLineAdProvider extends AdProviderBase<BaseAdManager.GridParams> {

    private static final String TAG = O7OffLineAdProvider.class.getName();

    private ImageView adView;
    /**
     * Index of the next image in bgndRes; wraps to 0 once it reaches the end.
     */
    private int currBgnd;


    private Condition adReceivedCond;
    private Condition adShownCond;
    private ReentrantLock adReceivedLock;

    public O7OffLineAdProvider(BaseAdManager adManager, int width) {
        super(adManager, width);
    }

    @Override
    public void setup() {
        if (adView != null) {
            super.setup();
        } else {
            // The lock and conditions are created on the first setup call, before the view exists.
            adReceivedLock = new ReentrantLock();
            adReceivedCond = adReceivedLock.newCondition();
            adShownCond = adReceivedLock.newCondition();
            adReceivedLock.lock();
            try {
                adManager.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adView = new ImageView(adManager.getActivity());
                        adView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        Display display = adManager.getActivity().getWindowManager().getDefaultDisplay();
                        DisplayMetrics metrics = new DisplayMetrics();
                        display.getMetrics(metrics);
                        // The dp size is multiplied by display density to get pixels: width 320
                        // gets height 50, any other width gets 90; at density 2 a width of 320
                        // gives 640 by 100 pixels.
                        float dpWidth  = width * metrics.density;
                        float dpHeight = (width == 320 ? 50.f : 90.f) * metrics.density;

                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) dpWidth, (int) dpHeight);
                        adView.setLayoutParams(lp);

                        adView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clicks go to the ad manager's house-ad handler rather than to
                                // adClicked.
                                adManager.houseAdClicked();
                            }
                        });
                        setupLayout(adView);
                        adReceivedLock.lock();
                        try {
                            adReceivedCond.signal();
                        } finally {
                            adReceivedLock.unlock();
                        }
                    }
                });
                // The lock was taken before posting, so the runnable's signal cannot be missed by
                // this wait.
                adReceivedCond.await();
            } catch (InterruptedException e) {
                return;
            } finally {
                adReceivedLock.unlock();
            }
        }
    }

    @Override
    protected View getAdView() {
        return adView;
    }

    @Override
    public boolean requestFreshAd() {
        // With no images there is nothing to show, so the request fails.
        if (AdParams.O7Offline.bgndRes.length < 1)
            return false;

        adManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With three images the index runs 0, 1, 2, then resets from 3 to 0; the
                // post-increment advances it after each use.
                if (currBgnd >= AdParams.O7Offline.bgndRes.length)
                    currBgnd = 0;
                adView.setImageBitmap(BitmapFactory.decodeResource(adManager.getActivity().getResources(), AdParams.O7Offline.bgndRes[currBgnd++]));
                // When the view is already visible, a hide and then a show are queued on it, in
                // that order.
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
            }
        });
        // Returns true as soon as the image change is posted, before it runs on the UI thread.
        return true;
    }


    @Override
    public void markLoadedOK() {
    }

    @Override
    public void markLoadFailed() {
    }

    @Override
    public boolean isOffLine() {
        return true;
    }

    @Override
    public int getFingerPrint() {
        return 0;
    }

    @Override
    protected BaseAdManager.GridParams newGridParams() {
        return new BaseAdManager.GridParams() {
        };
    }
}
