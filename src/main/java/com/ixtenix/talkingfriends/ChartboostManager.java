/*
 * Starts the Chartboost SDK once on the UI thread and installs a single static delegate that
 * forwards SDK events to two replaceable delegates. Interstitial events and click-recording
 * failures go to the interstitial listener, and rewarded-video events go to the clip listener.
 * When the matching listener is null, notifications are dropped and the should-request and
 * should-display questions answer false. Listeners can be set before or after init, since the
 * delegate reads the static fields on every event.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.BaseAdManager;

public class ChartboostManager
{
    private static boolean init;

    /**
     * Installed by init through Chartboost.setDelegate; it holds no state of its own.
     */
    private static final ChartboostDelegate chartboostDelegate = new ChartboostDelegate()
    {
        //
        // Interstitial
        //

        @Override
        public void didClickInterstitial(String location)
        {
            if (sInterstitialListener != null)
            {
                sInterstitialListener.didClickInterstitial(location);
            }
        }

        @Override
        public boolean shouldRequestInterstitial(String location)
        {
            // Without an interstitial listener nothing is requested; with one, the listener
            // decides per location.
            return sInterstitialListener != null ? sInterstitialListener.shouldRequestInterstitial(location) : false;
        }

        @Override
        public boolean shouldDisplayInterstitial(String location)
        {
            // Display of an interstitial is never vetoed here, whether or not a listener is set.
            return true;
        }

        @Override
        public void didDismissInterstitial(String location)
        {
            if (sInterstitialListener != null)
            {
                sInterstitialListener.didDismissInterstitial(location);
            }
        }

        @Override
        public void didCloseInterstitial(String location)
        {
            if (sInterstitialListener != null)
            {
                sInterstitialListener.didCloseInterstitial(location);
            }
        }

        @Override
        public void didFailToLoadInterstitial(String location,
                CBError.CBImpressionError error)
        {
            if (sInterstitialListener != null)
            {
                sInterstitialListener.didFailToLoadInterstitial(location, error);
            }
        }

        @Override
        public void didCacheInterstitial(String location)
        {
            if (sInterstitialListener != null)
            {
                sInterstitialListener.didCacheInterstitial(location);
            }
        }

        //
        // More Games
        //

        @Override
        public boolean shouldRequestMoreApps(String location)
        {
            // More-apps content is always refused, both for requests and for display.
            return false;
        }

        @Override
        public boolean shouldDisplayMoreApps(String location)
        {
            return false;
        }

        //
        // Common
        //

        @Override
        public void didFailToRecordClick(String location, CBError.CBClickError error)
        {
            // Click-recording failures go to the interstitial listener only, rewarded videos
            // included.
            if (sInterstitialListener != null)
            {
                sInterstitialListener.didFailToRecordClick(location, error);
            }
        }

        @Override
        public boolean shouldDisplayRewardedVideo(String location)
        {
            // A rewarded video is only shown when a clip listener exists and it agrees for that
            // location.
            return sClipListener != null ? sClipListener.shouldDisplayRewardedVideo(location) : false;
        }

        @Override
        public void didCacheRewardedVideo(String location)
        {
            if (sClipListener != null)
            {
                sClipListener.didCacheRewardedVideo(location);
            }
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error)
        {
            if (sClipListener != null)
            {
                sClipListener.didFailToLoadRewardedVideo(location, error);
            }
        }

        @Override
        public void didDismissRewardedVideo(String location)
        {
            if (sClipListener != null)
            {
                sClipListener.didDismissRewardedVideo(location);
            }
        }

        @Override
        public void didCloseRewardedVideo(String location)
        {
            if (sClipListener != null)
            {
                sClipListener.didCloseRewardedVideo(location);
            }
        }

        @Override
        public void didClickRewardedVideo(String location)
        {
            if (sClipListener != null)
            {
                sClipListener.didClickRewardedVideo(location);
            }
        }

        @Override
        public void didCompleteRewardedVideo(String location, int reward)
        {
            if (sClipListener != null)
            {
                sClipListener.didCompleteRewardedVideo(location, reward);
            }
        }

        @Override
        public void didDisplayRewardedVideo(String location)
        {
            if (sClipListener != null)
            {
                sClipListener.didDisplayRewardedVideo(location);
            }
        }

        @Override
        public void willDisplayVideo(String location)
        {
            if (sClipListener != null)
            {
                sClipListener.willDisplayVideo(location);
            }
        }


    };

    /**
     * Targets for the forwarding delegate; both are null until the setters are called.
     */
    private static ChartboostDelegate sInterstitialListener, sClipListener;

    public static synchronized void init(BaseAdManager.AdManagerCallback adManagerCallback, String appId, String appSignature)
    {
        // Runs before the flag check, so every call, even a repeated one, passes through this
        // thread check.
        Util.ensureUiThread();

        // The flag is never cleared, so later calls with another app id or signature have no
        // effect.
        if (!init)
        {
            Activity main = adManagerCallback.getActivity();

            Chartboost.startWithAppId(main, appId, appSignature);
            // Debug mode logs everything; otherwise only integration-level messages are logged.
            Chartboost.setLoggingLevel(adManagerCallback.isInDebugMode() ? CBLogging.Level.ALL : CBLogging.Level.INTEGRATION);
            Chartboost.setShouldHideSystemUI(true);
            Chartboost.setDelegate(chartboostDelegate);
            // Runs last, after the app id, logging level, UI setting and delegate are in place.
            Chartboost.onCreate(main);

            Logger.debug("Chartboost", "Chartboost sdk version: " + Chartboost.getSDKVersion());

            init = true;
        }
    }

    public static synchronized void setInterstitialListener(ChartboostDelegate listener)
    {
        sInterstitialListener = listener;
    }

    public static synchronized void setClipListener(ChartboostDelegate listener)
    {
        sClipListener = listener;
    }
}
