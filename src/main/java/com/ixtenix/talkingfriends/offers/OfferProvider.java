/*
 * Base for one offer wall. loadOffers fills a list once through the subclass's getOffers and
 * caches it until clearCache, which startOffer calls. checkRewards asks the app's backend how many
 * points the user has earned with this provider and spends them there with a second GET. Only
 * after that spend succeeds does it hand the points to OffersCallback.offersRewarded. Both calls
 * use one points URL built from the provider id, the device's unique user id and the package name.
 * A non-200 answer or any exception counts as no answer.
 */
package com.ixtenix.talkingfriends.offers;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One offer wall. It loads its offers (kept in a cache until points are spent), opens an offer,
 * and checks with the app's backend for points earned, which are spent and handed to the app.
 */
public abstract class OfferProvider {
    private static final String TAG = "OfferProvider";

    /** Gets the offers of a load. */
    public interface OfferListener {
        void offersLoaded(List<Offer> offers);
    }

    private static class PointsResponse implements NonObfuscatable {
        public int points;
    }

    protected String providerID;
    protected boolean canPreload;
    protected int minPoints;
    protected int exchangeRateDenominator;
    /**
     * Taken from the ad manager callback when the provider is constructed, so that callback must
     * be set before any provider is created.
     */
    protected final Activity main = AdManager.getAdManagerCallback().getActivity();

    private List<Offer> cache;
    /**
     * Written by spendPoints and read by checkRewards right after it; volatile makes the write
     * visible across threads.
     */
    private volatile boolean spendFailed;

    public String getProviderID() {
        return providerID;
    }

    public void setMinPoints(int minPoints) {
        this.minPoints = minPoints;
    }

    public void setExchangeRateDenominator(int exchangeRateDenominator) {
        this.exchangeRateDenominator = exchangeRateDenominator;
    }

    public boolean canPreload() {
        return canPreload;
    }

    /** Fills offers with the wall's offers for offerID. */
    protected abstract void getOffers(String offerID, List<Offer> offers);

    /** Loads the offers, or gives the cached ones. */
    void loadOffers(String offerID, OfferListener listener) {
        List<Offer> offers;
        // The cache is read and replaced under this object's monitor, while getOffers runs outside
        // it.
        synchronized (this) {
            offers = cache;
        }
        if (offers == null) {
            offers = new ArrayList<Offer>();
            getOffers(offerID, offers);
            // serialise and deserialise return null here, so the cache keeps the very list handed
            // to the listener. A subclass overriding both caches a separate round-tripped copy
            // instead.
            String stored = serialise(offers);
            List<Offer> copy = stored == null ? null : deserialise(stored);
            synchronized (this) {
                cache = copy != null ? copy : offers;
            }
        }
        if (listener != null) {
            // Runs on the caller's thread, with either the cached list or the freshly filled one.
            listener.offersLoaded(offers);
        }
    }

    protected synchronized void clearCache() {
        cache = null;
    }

    protected String serialise(List<Offer> offers) {
        return null;
    }

    protected List<Offer> deserialise(String s) {
        return null;
    }

    /** Opening an offer makes the cached list stale. */
    public void startOffer(Offer offer) {
        clearCache();
    }

    void startSession() {
    }

    boolean canCheckReward() {
        return Util.isOnline(main);
    }

    /** Points earned are spent with the wall and given to the app. */
    void checkRewards() {
        int points = getPoints();
        // Needs a positive balance of at least minPoints. With minPoints 100, a balance of 80
        // waits for a later check, while 120 is spent in full.
        if (points > 0 && points >= minPoints) {
            spendFailed = false;
            spendPoints(points);
            // A failed spend skips the reward, and the points still held by the backend are found
            // again on the next check.
            if (spendFailed) {
                return;
            }
            Offers.getOffersCallback().offersRewarded(getProviderID(), points);
        }
    }

    void finish() {
    }

    void onResume() {
    }

    public boolean hasOwnUI() {
        return false;
    }

    public boolean startUI() {
        return false;
    }

    public boolean usePointsDivisor() {
        return true;
    }

    protected int getPoints() {
        return getO7Points(getProviderID(), getUserID(), main.getPackageName());
    }

    public void spendPoints(int points) {
        spendFailed = !spendO7Points(points, getProviderID(), getUserID(), main.getPackageName());
    }

    private String pointsUrl(String provider, String userId, String appPackage) {
        return FunNetworks.replaceApps2Maybe("https://" + FunNetworks.URI_AUTHORITY
                + "/rest/talkingFriends/v2/offers/" + provider + "/points?uid=" + userId
                + "&appId=" + appPackage, main);
    }

    /** The points the user earned with the provider, from the app's backend; 0 when unknown. */
    protected int getO7Points(String provider, String userId, String appPackage) {
        String body = get(pointsUrl(provider, userId, appPackage));
        try {
            // A missing body gives 0. A body that does not parse into PointsResponse is logged and
            // also gives 0, so a backend failure reads as no points.
            return body == null ? 0 : Util.JSONStringToObj(body, PointsResponse.class).points;
        } catch (Exception e) {
            Logger.error(TAG, "points of " + provider, e);
            return 0;
        }
    }

    protected boolean spendO7Points(int points, String provider, String userId, String appPackage) {
        // The same URL with the amount appended, e.g. &spend=120; any 200 answer counts as
        // success, whatever its body.
        return get(pointsUrl(provider, userId, appPackage) + "&spend=" + points) != null;
    }

    private static String get(String url) {
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(new HttpGet(url));
            // Only status 200 is read; any other status, like an exception below, gives null.
            if (response.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            Logger.error(TAG, "GET " + url, e);
            return null;
        } finally {
            // Each call has its own client, shut down in every case so no connection stays open.
            client.getConnectionManager().shutdown();
        }
    }

    protected String getUserID() {
        return Util.getUniqueUserID(main);
    }

    protected boolean isInTestMode() {
        return AdManager.getAdManagerCallback().getAdManager().runAdsInTestMode();
    }

    protected boolean isPackageInstalled(String packageName) {
        try {
            main.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
