/*
 * Shows banners from a configured ad server URL in an O7AdView. setup builds the view on the UI
 * thread while the caller waits on a lock condition. requestFreshAd asks the view for its next ad
 * and waits, with a timeout, for onOk or onFailed to signal that condition. The lastAdReceived and
 * lastAdDelivered timestamps show whether an ad is still undelivered. The server URL can be set
 * before or after the view exists.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.custom.O7AdListener;
import com.ixtenix.talkingfriends.ad.custom.O7AdView;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This ad provider shows ads loaded from the ad server URL in an O7AdView.
 */
public class O7AdProvider
    extends AdProviderBase<BaseAdManager.GridParams>
    implements O7AdListener {

    private static final String TAG = O7AdProvider.class.getName();

    private O7AdView adView;

    private ReentrantLock adReceivedLock;
    private Condition adReceivedCond;
    private String adServerUrl;
    private boolean provideAdditionalParameters;

    /**
     * Differs from lastAdDelivered exactly when onOk has reported an ad that requestFreshAd has
     * not yet handed out.
     */
    private long lastAdReceived;
    private long lastAdDelivered;

    public O7AdProvider(BaseAdManager adManager, int width) {
        super(adManager, width);
        name = "outfit7";
        adReceivedLock = new ReentrantLock();
        adReceivedCond = adReceivedLock.newCondition();
        alwaysHide = true;
    }

    @Override
    public void setup() {
        if (adView != null) {
            super.setup();
        } else {
            Logger.debug("==090==", "setup");
            adReceivedLock.lock();
            try {
                final Activity activity = AdManager.getAdManagerCallback().getActivity();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        adView = new O7AdView(activity, O7AdProvider.this, width);
                        // Applies the URL stored by setURL, so a URL set before setup still
                        // reaches the view.
                        adView.setURL(adServerUrl, provideAdditionalParameters);
                        RelativeLayout topLevel = createTopLevel(adView);
                        topLevel.addView(adView);
                        setupLayout(topLevel);
                        adReceivedLock.lock();
                        try {
                            adReceivedCond.signal();
                        } finally {
                            adReceivedLock.unlock();
                        }
                    }
                };
                activity.runOnUiThread(r);
                // On the main thread runOnUiThread runs the runnable at once, so its signal comes
                // before any wait and awaiting would block for good; only other threads wait.
                if (Thread.currentThread() != Util.mainThread) {
                    adReceivedCond.await();
                }
            } catch (InterruptedException e) {
                return;
            } finally {
                adReceivedLock.unlock();
            }
        }
    }

    @Override
    public void onShow() {
        // switchViews is queued on the shared banner handler before the base onShow runs.
        BaseAdManager.bannerHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug("==090==", "switchViews");
                adView.switchViews();
            }
        });
        super.onShow();
    }

    /**
     * Sets the URL of the ad server.
     *
     * @param url
     */
    public void setURL(String url, boolean provideAdditionalParameters) {
        adServerUrl = url;
        this.provideAdditionalParameters = provideAdditionalParameters;
        // Before setup there is no view; setup applies the stored values when it builds one.
        if (adView != null) {
            adView.setURL(url, provideAdditionalParameters);
        }
    }

    @Override
    public synchronized View getAdView() {
        // Returns the layout that setup wrapped around the O7AdView.
        return (View) adView.getParent();
    }

    @Override
    public boolean requestFreshAd() {
        // An ad received after the last delivery is handed out without loading another.
        if (lastAdDelivered != lastAdReceived) {
            lastAdDelivered = lastAdReceived;
            return true;
        } else {
            adReceivedLock.lock();
            try {
                // Called while the lock is held, so onOk or onFailed can only signal after await
                // releases it.
                adView.nextAd();

                // After a signal, a changed timestamp means onOk ran and the recursive call
                // returns true; otherwise onFailed ran and its fail reason stands. No signal
                // within AD_REFRESH_TIMEOUT milliseconds records a timeout.
                if (adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    if (lastAdDelivered != lastAdReceived) {
                        return requestFreshAd();
                    } else {
                        return false;
                    }
                } else {
                    failReason = "fail-timeout";
                    return false;
                }
            } catch (InterruptedException e) {
                return false;
            } finally {
                adReceivedLock.unlock();
            }
        }
    }

    @Override
    public void onOk(O7AdView adview) {
        adReceivedLock.lock();
        try {
            lastAdReceived = System.currentTimeMillis();
            Logger.debug("==090==", "onOk");
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onFailed(O7AdView adview, String msg, Exception e) {
        // Set before signaling so the waiting requestFreshAd can report it.
        failReason = "fail-other";
        adReceivedLock.lock();
        try {
            adReceivedCond.signal();
            Logger.debug("==090==", "onFailed");
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onClick() {
        adClicked();
    }

    @Override
    protected BaseAdManager.GridParams newGridParams() {
        return new BaseAdManager.GridParams() {
        };
    }
}
