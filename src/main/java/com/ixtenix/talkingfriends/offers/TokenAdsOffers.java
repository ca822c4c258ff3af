/*
 * Loads offers as XML from a remote endpoint and opens an offer's link when it is started. The
 * constructor fills userAgent once from a WebView on the UI thread, blocking until that runs.
 * getOffers then builds a sorted query string with this user agent and an OS code from
 * getTokenAdsOsVersion, fetches the XML, and passes it to parse010. parse010 walks the XML with a
 * pull parser and turns each offer element into an Offer. Points read and spent in test mode go
 * through the test app package.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.O7AdInfo;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TokenAdsOffers extends OfferProvider {

    private static final String TAG = "TokenAdsOffers";

    private String userAgent;


    /**
     * The monitor on this is held from posting the Runnable until wait() releases it. This way the
     * Runnable's notify cannot run before this thread is waiting. When called on the UI thread,
     * the Runnable runs at once and no wait happens.
     */
    public TokenAdsOffers() {
        providerID = "tokenads";
        canPreload = true;
        synchronized (this) {
            main.runOnUiThread(new Runnable() { public void run() {
                synchronized (TokenAdsOffers.this) {
                    try {
                        // If creating the WebView fails, userAgent stays null and the userAgent
                        // parameter is left out of requests.
                        userAgent = new WebView(main).getSettings().getUserAgentString();
                    } catch (Exception e) {
                        // ignored
                    }
                    TokenAdsOffers.this.notify();
                }
            }});
            try {
                if (!Util.isUiThread()) {
                    wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The argument is ignored; the minimum is always 1.
     */
    @Override
    public void setMinPoints(int minPoints) {
        // forcing minimum points to 1
        this.minPoints = 1;
    }

    @Override
    protected void getOffers(String offerID, List<Offer> offers) {
        O7AdInfo adInfo = AdManager.getAdInfo(main);
        if (!adInfo.canUse) {
            return;
        }

        HttpClient httpClient = null;
        try {

            httpClient = new DefaultHttpClient();

            // Sorting is case-sensitive, so "UA" comes before the lowercase keys, e.g.
            // "UA=2&app_id=…&client_id=…&focus_cat=4&os=…&userAgent=…&uuid=…".
            Map<String, String> urlParams = new TreeMap<String, String>();
            if (adInfo.ID != null) {
                urlParams.put("client_id", adInfo.ID);
                urlParams.put("uuid", adInfo.ID);
            }
            else {
                urlParams.put("client_id", getUserID());
                urlParams.put("uuid", getUserID());
            }

            // Seven keys can be set, but at least UA, app_id, client_id and uuid are always
            // present, so the map is never empty before the trim below.
            urlParams.put("UA","2");

            if (!TextUtils.isEmpty(userAgent)) {
                // Only the user agent is URL-encoded; the other values are added as they are.
                urlParams.put("userAgent", URLEncoder.encode(userAgent));
            }
            urlParams.put("app_id", isInTestMode() ? AdParams.TokenAds.testAppID : AdParams.TokenAds.appID);
            urlParams.put("focus_cat", "4");
            int tokenAdsOsVersion = getTokenAdsOsVersion();
            // -1 means an SDK below 11, and then the os parameter is not sent.
            if (tokenAdsOsVersion != -1) {
                urlParams.put("os", "" + tokenAdsOsVersion);
            }

            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> p : urlParams.entrySet()) {
                sb.append(p.getKey()).append("=").append(p.getValue()).append("&");
            }
            // Removes the trailing "&" left by the loop.
            sb.setLength(sb.length() - 1);

            String req = "https://offers.tokenads.com/show?style=xml&client_xml&" + sb;

            Log.d("==330==", "req = " + req);
            HttpUriRequest request = new HttpGet(req);
            // Only IOException is caught here; other exceptions go to the caller after the finally
            // shuts the client down.
            try {

                HttpResponse response = httpClient.execute(request);
                StatusLine statusLine = response.getStatusLine();
                Log.d("==330==", "statusLine = " + statusLine);
                if (statusLine.getStatusCode() != 200) {
                    Logger.error("==330==", "status code is not 200, returning");
                    return;
                }

                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    try {
                        String s = EntityUtils.toString(entity, "UTF-8");
                        Log.d("==330==", "s = " + s);
                        if (s != null) {
                            parse010(s, offers);
                        }
                    } finally {
                        try {
                            entity.consumeContent();
                        } catch (IOException e) {
                            Log.e(TAG, "" + e, e);
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "" + e, e);
            }
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Any exception, including a non-numeric tokens value, is logged and ends the parse. Offers
     * already added stay in the list, and the one being built is dropped.
     */
    private void parse010(String s, List<Offer> offers) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(s));
            int eventType = xpp.getEventType();
            Offer offer = null;
            // Holds the names of open elements, so the last entry is the element whose text is
            // being read.
            LinkedList<String> tagStack = new LinkedList<String>();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    Logger.debug("==330==", "START_DOCUMENT");
                } else if(eventType == XmlPullParser.START_TAG) {
                    Logger.debug("==330==", "START_TAG " + xpp.getName());
                    tagStack.addLast(xpp.getName());
                    if ("offer".equals(xpp.getName())) {
                        // A new offer starts at each offer start tag; a nested offer tag would
                        // replace the one being built.
                        offer = new Offer();
                    }
                } else if(eventType == XmlPullParser.END_TAG) {
                    Logger.debug("==330==", "END_TAG " + xpp.getName());
                    if ("offer".equals(xpp.getName())) {
                        if (offer != null) {
                            offers.add(offer);
                        }
                        offer = null;
                    }
                    // Popped for every end tag, so it stays in step with addLast on start tags.
                    tagStack.removeLast();
                } else if(eventType == XmlPullParser.TEXT) {
                    Logger.debug("==330==", "TEXT " + xpp.getText());
                    // Text outside an offer element, or inside tags not listed below, is ignored.
                    if (offer != null) {
                        if ("url".equals(tagStack.getLast())) {
                            offer.setLink(xpp.getText());
                        }
                        else if ("sub2".equals(tagStack.getLast())) {
                            offer.setRequiredAction(xpp.getText());
                        }
                        else if ("bin".equals(tagStack.getLast())) {
                            offer.setThumb(xpp.getText());
                        }
                        else if ("title".equals(tagStack.getLast())) {
                            offer.setTitle(xpp.getText());
                        }
                        else if ("tokens".equals(tagStack.getLast())) {
                            // The text is taken exactly as it arrives, so surrounding whitespace
                            // makes parseInt throw.
                            offer.setPoints(Integer.parseInt(xpp.getText()));
                        }
                    }
                }
                eventType = xpp.next();
            }
            Logger.debug("==330==", "END_DOCUMENT");

        } catch (Exception e) {
            Logger.debug("==330==", "" + e, e);
        }
    }

    @Override
    public boolean usePointsDivisor() {
        return false;
    }

    @Override
    public void startOffer(Offer offer) {
        super.startOffer(offer);
        // offer.link comes from the "url" tag; an offer without one has a null link, which fails
        // to parse and is logged as a failed start.
        try {
            Uri uri = Uri.parse(offer.link);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            main.startActivity(i);
        } catch (Exception e) {
            Logger.error("==330==", "startOffer TokenAds", e);
        }
    }

    @Override
    protected int getPoints() {
        if (isInTestMode()) {
            return getO7Points(getProviderID(), getUserID(), AdParams.TokenAds.testAppPackage);
        }
        return super.getPoints();
    }

    @Override
    public void spendPoints(int points) {
        if (!isInTestMode()) {
            super.spendPoints(points);
        }
        clearCache();
        spendO7Points(points, getProviderID(), getUserID(), AdParams.TokenAds.testAppPackage);
    }

    /**
     * Maps the device API level onto the endpoint's OS codes. For example, SDK 19 falls in 14–20
     * and gives 3; SDK 22 gives 8; 23 or above gives 10.
     */
    private int getTokenAdsOsVersion() {
        int sdkVersion = Build.VERSION.SDK_INT;
        int ret;
        if (sdkVersion < 11) {
            ret = -1;
        }
        else if (sdkVersion < 14) {
            ret = 2;
        }
        else if (sdkVersion < 21) {
            ret = 3;
        }
        else if (sdkVersion < 23) {
            ret = 8;
        }
        else {
            ret = 10;
        }
        Logger.debug(TAG, "Using TokenAds OS mapping number: " + ret);
        return ret;
    }

}
