/*
 * Shows MoPub banner ads and reports whether a fresh banner is ready. setup builds the MoPubView
 * on the UI thread while the calling thread blocks on a lock condition. requestFreshAd posts
 * loadAd to the UI thread and waits, with a timeout, for onBannerLoaded or onBannerFailed to
 * signal that same condition. The lastAdReceived and lastAdDelivered timestamps show whether a
 * loaded banner is still undelivered. Targeting keywords combine installed-app flags, device and
 * user data, and, for 13-plus requests only, age and gender; last load times are kept per ad unit
 * id in a static map.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.ixtenix.ads.O7Ads;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.AgeGenderCheckHelper;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class represents MoPub ads.
 */
public class MoPubAdProvider extends AdProviderBase<MoPubAdProvider.GridParams> implements MoPubView.BannerAdListener {
    private static final String TAG = "MopubAdProvider";

    /**
     * Static, so every instance using the same ad unit id reads and writes one entry; all access
     * synchronizes on the map itself.
     */
    private static Map<String, Long> lastLoadTimes = new HashMap<String, Long>();

    private MoPubView adView;
    private boolean isTwitter;
    /**
     * Back-press listener registered only while a banner is expanded; it returns true for every
     * back press.
     */
    private BaseAdManager.OnBackPressedListener bpl = new BaseAdManager.OnBackPressedListener() {
        @Override
        public boolean onBackPressed() {
            return true;
        }
    };
    /**
     * Set by onBannerExpanded and cleared by onBannerCollapsed, so a collapse without a prior
     * expand changes nothing and the menu-disabled count and soft pause stay paired.
     */
    private boolean isExpanded;
    /**
     * Differs from lastAdDelivered exactly when onBannerLoaded has reported a banner that
     * requestFreshAd has not yet handed out; both start at 0.
     */
    private long lastAdReceived;
    private long lastAdDelivered;
    /**
     * Pairs the thread waiting in setup or requestFreshAd with the UI-thread runnable or banner
     * callback that signals adReceivedCond.
     */
    private ReentrantLock adReceivedLock;
    private Condition adReceivedCond;
    private String installedApps;

    public MoPubAdProvider(AdManager adManager, int width) {
        this(adManager, width, false);
    }

    public MoPubAdProvider(AdManager adManager, int width, boolean isTwitter) {
        super(adManager, width);
        name = isTwitter ? "mopub-twitter" : "mopub";
        adReceivedLock = new ReentrantLock();
        adReceivedCond = adReceivedLock.newCondition();
        this.isTwitter = isTwitter;
        try {
            String gridData = Util.retrieveData(adManager.getActivity(), "gridData");
            installedApps = Util.getIas(adManager.getActivity(), gridData);
        } catch (IOException e) {
        }
    }

    @Override
    public void setup() {
        // Once the view exists, a later call only runs the base setup.
        if (adView != null) {
            super.setup();
        } else {
            // getId(false) is null only when no grid placement is set and the chosen built-in unit
            // id is also null.
            if (getId(false) == null) {
                throw new MissingAdProviderIdException(this);
            }
            // The isTwitter variant may only be set up when over-13 ad positions are allowed.
            if (isTwitter && !AdManager.canUseOver13AdPositions()) {
                throw new AgeGateNotPassedException(this);
            }

            // The lock is taken before the runnable is posted, so its signal cannot run until
            // await releases the lock; without this the signal could come first and await would
            // block for good.
            adReceivedLock.lock();
            try {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        adView = new MoPubView(adManager.getActivity());
                        adView.setBannerAdListener(MoPubAdProvider.this);
                        adView.setTesting(adManager.runAdsInTestMode());
                        // With autorefresh off, banners load only when requestFreshAd calls
                        // loadAd.
                        adView.setAutorefreshEnabled(false);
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
                adManager.getActivity().runOnUiThread(r);

                adReceivedCond.await();
            } catch (InterruptedException e) {
                // An interrupted wait returns without error; the posted runnable may still create
                // the view later.
                return;
            } finally {
                adReceivedLock.unlock();
            }
        }
    }

    /**
     * Adds per-request values to the shared keyword map: o7mopubfirst is "1" only when this
     * provider's index is 1, plus the manager's cycle count and ad width and height.
     */
    private String getKeywords() {
        Map<String, String> params = getKeywordParams(isTwitter);
        params.put("o7mopubfirst", index == 1 ? "1" : "0");
        params.put("o7seqcount", "" + adManager.getNCycle());
        params.put("o7w", "" + adManager.getAdWidthLP());
        params.put("o7h", "" + adManager.getAdHeightLP());

        return stringifyKeywordParams(params);
    }

    /**
     * Static, so it takes the activity and manager from the global ad-manager callback rather than
     * from an instance.
     */
    public static Map<String, String> getKeywordParams(boolean is13PlusRequest) {
        Map<String, String> params = new HashMap<String, String>();

        Activity main = AdManager.getAdManagerCallback().getActivity();
        AdManager adManager = AdManager.getAdManagerCallback().getAdManager();

        try {
            String gridData = Util.retrieveData(main, "gridData");
            String installedApps = Util.getIas(main, gridData);
            if (installedApps != null) {
                // Each comma-separated installed-app entry becomes a key with value "1", e.g.
                // "a,b" gives a:1 and b:1; an IOException just leaves these keys out.
                for (String app : installedApps.split(",")) {
                    params.put(app, "1");
                }
            }
        } catch (IOException e) {
        }

        params.put("o7v", FunNetworks.getVersion());
        params.put("o7lc", Locale.getDefault().getLanguage());
        params.put("o7wifi", "" + Util.isWifi(main));
        params.put("o7appid", "" + main.getPackageName());

        try {
            com.ixtenix.ads.utils.O7AdInfo adInfo = O7Ads.getO7AdInfo();
            // When canUse is false no o7uid is sent; when true, the ad info ID is preferred and
            // the unique user id is the fallback.
            if (adInfo.canUse) {
                if (adInfo.ID != null) {
                    params.put("o7uid", "" + adInfo.ID);
                } else {
                    params.put("o7uid", "" + Util.getUniqueUserID(main));
                }
            }
        } catch (Exception ex) {
            // Ad info not available, fall back to the unique user ID.
            params.put("o7uid", "" + Util.getUniqueUserID(main));
        }

        boolean canPassAge = false;
        boolean canPassGender = false;
        // Age and gender are considered only for a 13-plus request with over-13 positions allowed,
        // and then each only as far as AgeGenderCheckHelper permits.
        if (is13PlusRequest && AdManager.canUseOver13AdPositions()) {
            canPassAge = AgeGenderCheckHelper.canPassAge(main);
            canPassGender = AgeGenderCheckHelper.canPassGender(main);
        }

        if (canPassAge) {
            int yob = adManager.getAgeGateYearOfBirth();
            // A year of birth of 0 or less sends no m_age. Age is a plain difference of years, so
            // someone born 20 years before the current year gets 20 even before their birthday.
            if (yob > 0) {
                Calendar now = Calendar.getInstance();
                int nowYear = now.get(Calendar.YEAR);
                int age = nowYear - yob;
                params.put("m_age", "" + age);
            }
        }

        if (canPassGender) {
            // Code 1 sends "m" and code 2 sends "f"; any other value sends no m_gender.
            int i_gender = AdManager.getAgeGateUserGender(main);
            if (i_gender == 1) {
                params.put("m_gender", "m");
            }
            if (i_gender == 2) {
                params.put("m_gender", "f");
            }
        }

        return params;
    }

    /**
     * Joins entries as key:value separated by commas, e.g. {a=1, b=2} gives "a:1,b:2" in the map's
     * iteration order; an empty map gives an empty string.
     */
    public static String stringifyKeywordParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> elt : params.entrySet()) {
            sb.append(elt.getKey()).append(":").append(elt.getValue()).append(",");
        }
        if (sb.length() > 0) {
            // Removes the comma appended after the last entry.
            sb.setLength(sb.length()-1);
        }

        return sb.toString();
    }

    private String getId(boolean isTest) {
        // Priority order: the test unit in test mode, then the grid placement if set, then the
        // unit matching isTwitter.
        return isTest ? AdParams.MoPub.testBannerUnitID :
           getGridParams().placement != null ? getGridParams().placement :
           isTwitter ? AdParams.MoPub.twitterBannerUnitID : AdParams.MoPub.bannerUnitID;
    }

    @Override
    public boolean requestFreshAd() {
        // A banner that loaded after the last delivery, such as one arriving after an earlier wait
        // timed out, is handed out at once without a new load.
        if (lastAdDelivered != lastAdReceived) {
            lastAdDelivered = lastAdReceived;
            return true;
        } else {
            adView.setAdUnitId(getId(adManager.runAdsInTestMode()));
            O7AdInfo adInfo = AdManager.getAdInfo(AdManager.getAdManagerCallback().getActivity());
            // With Limited Ad Tracking on, the isTwitter variant loads nothing and returns false
            // without setting a fail reason.
            if (isTwitter && adInfo.isLAT) {
                Logger.debug(TAG, "requestFreshAd(), can't use 13plus because Limited Ad Tracking is checked");
                return false;
            } else {
                adView.setKeywords(getKeywords());
                // As in setup, holding the lock before posting loadAd keeps the banner callback's
                // signal from being lost before await.
                adReceivedLock.lock();
                try {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            adView.loadAd();
                        }
                    };
                    adManager.getActivity().runOnUiThread(r);

                    // After a signal, a changed lastAdReceived means a banner loaded, and the
                    // recursive call takes the first branch and returns true; an unchanged one
                    // means onBannerFailed ran, and its failReason stands.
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
                    // An interrupted wait fails without setting a fail reason.
                    return false;
                } catch (Exception e) {
                    failReason = "fail-other";
                    return false;
                } finally {
                    adReceivedLock.unlock();
                }
            }
        }
    }

    @Override
    protected synchronized View getAdView() {
        // Returns the top-level layout that setup wrapped around the MoPubView.
        return (View) adView.getParent();
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        Logger.debug(TAG, "OnBannerLoaded");

        adReceivedLock.lock();
        try {
            // Written under the lock so the waiter in requestFreshAd sees the new timestamp when
            // it wakes.
            lastAdReceived = System.currentTimeMillis();
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        Logger.debug(TAG, "OnBannerFailed = " + errorCode);

        // failReason is set before signaling so the waiting requestFreshAd can report it.
        if (errorCode == MoPubErrorCode.NO_FILL) {
            failReason = "fail-nofill";
        } else {
            failReason = "fail-other";
        }

        adReceivedLock.lock();
        try {
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        adClicked();
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
        Logger.debug(TAG, "onBannerExpanded");
        // Disables the menu, soft-pauses and installs listeners that consume back presses while
        // the banner is expanded; onBannerCollapsed undoes each step.
        adManager.incMenuDisabled();
        adManager.softPause();
        adManager.bannerExpanded();
        AdManager.getAdManagerCallback().setOnBackPressedListener(new BaseAdManager.OnBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                return bpl.onBackPressed();
            }
        });
        AdManager.getAdManagerCallback().addOnBackPressedListener(bpl);
        isExpanded = true;
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
        if (isExpanded) {
            Logger.debug(TAG, "onBannerCollapsed");
            // The replacement listener returns false, so back presses are no longer consumed.
            AdManager.getAdManagerCallback().setOnBackPressedListener(new BaseAdManager.OnBackPressedListener() {
                @Override
                public boolean onBackPressed() {
                    return false;
                }
            });
            AdManager.getAdManagerCallback().removeOnBackPressedListener(bpl);
            adManager.bannerCollapsed();
            isExpanded = false;
            adManager.decMenuDisabled();
            adManager.softResume();
        }
    }

    @Override
    public String getName() {
        return getName(index);
    }

    @Override
    public String getName(int index) {
       // Appends "-twitter" for the isTwitter variant, else "-rtb" when index is 1, else nothing;
       // e.g. a non-twitter provider at index 1 gets the base name plus "-rtb".
       return super.getName() + (isTwitter ? "-twitter" : index == 1 ? "-rtb" : "");
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    protected void setLastLoadTime() {
        // Keyed by the view's current ad unit id, which requestFreshAd sets; adView must already
        // exist.
        String id = adView.getAdUnitId();
        synchronized (lastLoadTimes) {
            lastLoadTimes.put(id, System.currentTimeMillis());
        }
    }

    @Override
    protected void resetLastLoadTime() {
        String id = adView.getAdUnitId();
        synchronized (lastLoadTimes) {
            // Storing 0 makes getLastLoadTime report the same value as for a unit id that never
            // loaded.
            lastLoadTimes.put(id, 0L);
        }
    }

    @Override
    public long getLastLoadTime() {
        // load times are shared per ad unit id across all instances
        long lastLoadTime = 0;
        // Yields 0 when there is no view yet, no unit id, or no entry for that id.
        if (adView != null) {
            String id = adView.getAdUnitId();
            if (id != null) {
                synchronized (lastLoadTimes) {
                    if (lastLoadTimes.get(id) != null) {
                        lastLoadTime = lastLoadTimes.get(id);
                    }
                }
            }
        }
        return lastLoadTime;
    }

    @Override
    public int getFingerPrint() {
        if (isTwitter) {
            return 29;
        } else {
            return super.getFingerPrint();
        }
    }

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        /**
         * Optional ad unit id from grid settings; when non-null, getId uses it instead of the
         * built-in unit ids.
         */
        public String placement;

        @Override
        protected String getParams() {
            // An unset placement renders as "placement=null".
            return "placement=" + placement;
        }
    }
}
