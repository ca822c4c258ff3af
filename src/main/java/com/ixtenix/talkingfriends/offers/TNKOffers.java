/*
 * Fetches app-install offers from a backend REST endpoint, keeps the ones that qualify, and opens
 * a click link when an offer is started. getOffers builds a query of sorted parameters plus a SHA1
 * signature, downloads JSON, and turns each qualifying O7Payload entry into a TNKOffer added to
 * the caller's list. The shared static ObjectMapper reads that response and also backs
 * serialise/deserialise, which store and reload offer lists as JSON. Both getOffers and the offer
 * start check AdManager.getAdInfo(main).canUse first and do nothing when it is false. In test
 * mode, points go through the test app package instead of the base class.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Intent;
import android.net.Uri;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.O7AdInfo;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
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
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class TNKOffers extends OfferProvider {

    private static final String TAG = TNKOffers.class.getName();
    /**
     * One mapper is shared by all instances, so the static block below configures it once before
     * any use.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    static {
        // Extra JSON fields in the response, such as ones not declared on TNKPayload, are skipped
        // instead of failing the whole parse.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Lets "list" arrive as a single object instead of an array and still fill a one-element
        // list.
        mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        // With setter detection off, the private chaining setters on TNKOffer are not used for
        // binding; fields are used instead.
        mapper.configure(DeserializationConfig.Feature.AUTO_DETECT_SETTERS, false);
    }


    private String urlPrefix;
    private String puid;

    /**
     * Preloading is allowed because the fetched offers can be stored with serialise and reloaded
     * with deserialise.
     */
    public TNKOffers() {
        providerID = "tnkfactory";
        canPreload = true;
    }

    @Override
    protected void getOffers(String offerID, List<Offer> offers) {
        O7AdInfo adInfo = AdManager.getAdInfo(main);
        // Without usable ad info no request is made, and the caller's list is left unchanged.
        if (!adInfo.canUse) {
            return;
        }

        HttpClient httpClient = null;
        try {
            httpClient = new DefaultHttpClient();

            Uri.Builder b = new Uri.Builder();
            FunNetworks.getProperAuthorityURI(main);

            b.scheme("https");
            b.authority(FunNetworks.getProperAuthorityURI(main));
            b.path("rest/talkingFriends/v2/offers/tnkfactory/offers");
            // A TreeMap keeps the keys in sorted order, so the signed string and the query string
            // use the same order. With an ad ID it is "adid=…&appId=…&lc=…&"; without one it is
            // "appId=…&lc=…&uid=…&".
            Map<String, String> urlParams = new TreeMap<String, String>();
            if (adInfo.ID != null) {
                urlParams.put("adid", adInfo.ID);
            }
            else {
                urlParams.put("uid", getUserID());
            }
            // In test mode the test app package is sent instead of the real package name.
            urlParams.put("appId", isInTestMode() ? AdParams.TNKFactory.testAppPackage : main.getPackageName());
            urlParams.put("lc", "" + Locale.getDefault().getLanguage());
            // signature: SHA1 over the sorted params followed by the shared secret
            StringBuilder sb = new StringBuilder();
            // Each parameter is added both to the string being signed and to the URI, so both hold
            // the same values.
            for (Map.Entry<String, String> p : urlParams.entrySet()) {
                sb.append(p.getKey()).append("=").append(p.getValue()).append("&");
                b.appendQueryParameter(p.getKey(), p.getValue());
            }
            // The secret goes after the trailing "&" of the last parameter, and it is part of the
            // hashed string only, never the URI.
            sb.append("YOUR_SIGNATURE_SECRET");
            try {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                String s = sb.toString();
                md.update(s.getBytes());
                byte[] digest = md.digest();
                // If SHA1 is unavailable the exception is logged and the request still goes out
                // without an "s" parameter.
                b.appendQueryParameter("s", Util.convToHex(digest));
            } catch (NoSuchAlgorithmException e) {
                Logger.error(TAG, "" + e, e);
            }

            Logger.debug("==180==", "url = " + b.build().toString());
            HttpUriRequest request = new HttpGet(b.build().toString());
            try {

                HttpResponse response = httpClient.execute(request);
                StatusLine statusLine = response.getStatusLine();
                Logger.debug("==180==", "statusLine = " + statusLine);
                // Any non-200 status ends the fetch with nothing added; the finally block still
                // shuts the client down.
                if (statusLine.getStatusCode() != 200) {
                    Logger.error("==180==", "status code is not 200, returning");
                    return;
                }

                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    try {
                        String s = EntityUtils.toString(entity, "UTF-8");
                        Logger.debug("==180==", "s = " + s);
                        try {
                            // A parse failure is logged and drops the whole response; offers added
                            // before the failure stay in the list.
                            O7Payload payload = mapper.readValue(s, O7Payload.class);
                            if (payload.list != null) {
                                for (O7Payload.TNKPayload l : payload.list) {
                                    // An entry is kept only when os_type is "A", it names a
                                    // package, app_rate is 12 or lower, and that package is not
                                    // already installed.
                                    if ("A".equals(l.os_type) && l.app_pkg != null && l.app_rate <= 12 && !isPackageInstalled(l.app_pkg)) {
                                        int points = l.pnt_amt;
                                        // Entries with zero or negative pnt_amt are skipped, even
                                        // if they pass the filter above.
                                        if (points > 0) {
                                            offers.add(new TNKOffer().setAppID(l.app_id).setPackageName(l.app_pkg).setTitle(l.corp_desc).setRequiredAction(l.actn_desc).setThumb("http://api2.tnkfactory.com/tnk/ad.icon.main?app_id=" + l.app_id).setPoints(points));
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "" + e, e);
                        }

                    } finally {
                        try {
                            // Runs even when reading or parsing fails, so the response body is
                            // always consumed.
                            entity.consumeContent();
                        } catch (IOException e) {
                            Logger.error(TAG, "" + e, e);
                        }
                    }
                }
            } catch (IOException e) {
                Logger.error(TAG, "" + e, e);
            }
        } catch (Exception e) {
            Logger.error(TAG, "" + e, e);
        } finally {
            if (httpClient != null) {
                // The client is created per call, so its connections are shut down here on every
                // exit path, including the early returns.
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * The click URL is built and opened on a new thread, so this method returns at once.
     */
    @Override
    public void startOffer(final Offer offer) {
        new Thread() { public void run() {
            startOffer010((TNKOffer) offer);
        }}.start();
    }

    /**
     * super.startOffer runs only after canUse passes, so an unusable ad ID means nothing is
     * recorded and nothing opens.
     */
    private void startOffer010(TNKOffer offer) {
        O7AdInfo adInfo = AdManager.getAdInfo(main);

        if (!adInfo.canUse) {
            return;
        }

        super.startOffer(offer);
        try {
            Uri.Builder b = new Uri.Builder();
            b.scheme("https");
            b.authority("api2.tnkfactory.com");
            b.path("tnk/ad.click.main");
            b.appendQueryParameter("pid", isInTestMode() ? AdParams.TNKFactory.testPid : AdParams.TNKFactory.pid);
            // The same identifier goes in twice, once as the id parameter and once as md_user_nm:
            // the ad ID when present, otherwise the user ID.
            if (adInfo.ID != null) {
                b.appendQueryParameter("adid", adInfo.ID);
                b.appendQueryParameter("md_user_nm", adInfo.ID);
            }
            else {
                b.appendQueryParameter("uid", getUserID());
                b.appendQueryParameter("md_user_nm", getUserID());
            }
            b.appendQueryParameter("app_id", offer.appid);
            b.appendQueryParameter("ext_data", isInTestMode() ? AdParams.TNKFactory.testAppPackage : main.getPackageName());

            Logger.debug("==180==", "url = " + b.build().toString());
            // The URL opens through an ACTION_VIEW intent.
            Intent intent = new Intent(Intent.ACTION_VIEW, b.build());
            main.startActivity(intent);
        } catch (Exception e) {
            Logger.error(TAG, "" + e, e);
        }
    }

    /**
     * Returns null if the cached JSON cannot be read, after logging the error.
     */
    @Override
    protected List<Offer> deserialise(String cached) {
        List<Offer> ret = null;
        try {
            ret = mapper.readValue(cached, new TypeReference<List<TNKOffer>>() {});
        } catch (IOException e) {
            Logger.error(TAG, "" + e, e);
        }
        return ret;
    }

    /**
     * Returns null if writing fails, after logging the error.
     */
    @Override
    protected String serialise(List<Offer> offers) {
        String ret = null;
        try {
            ret = mapper.writeValueAsString(offers);
        } catch (IOException e) {
            Logger.error(TAG, "" + e, e);
        }
        return ret;
    }

    @Override
    public boolean usePointsDivisor() {
        return false;
    }

    /**
     * In test mode the balance is read for the test app package.
     */
    @Override
    protected int getPoints() {
        if (isInTestMode()) {
            return getO7Points(getProviderID(), getUserID(), AdParams.TNKFactory.testAppPackage);
        }
        return super.getPoints();
    }

    /**
     * spendO7Points and clearCache run in both modes; the base-class spend is skipped only in test
     * mode.
     */
    @Override
    public void spendPoints(int points) {
        if (!isInTestMode()) {
            super.spendPoints(points);
        }
        clearCache();
        spendO7Points(points, getProviderID(), getUserID(), AdParams.TNKFactory.testAppPackage);
    }

    /**
     * Only fields take part in JSON binding; getters and setters are ignored, so appid and
     * packageName are stored by name.
     */
    @JsonAutoDetect(
            fieldVisibility=JsonAutoDetect.Visibility.DEFAULT,
            getterVisibility=JsonAutoDetect.Visibility.NONE,
            setterVisibility=JsonAutoDetect.Visibility.NONE
    )
    public static class TNKOffer extends Offer implements NonObfuscatable {
        public String appid;
        public String packageName;

        private TNKOffer setAppID(String s) {
            appid = s;
            return this;
        }

        private TNKOffer setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }
    }


    /**
     * Mirrors the response JSON; only list and, in each entry, the fields read in getOffers are
     * used.
     */
    private static class O7Payload implements NonObfuscatable {
        public static class TNKPayload implements NonObfuscatable {
            public String app_id;
            public String app_pkg;
            public String app_nm;
            public String pnt_unit;
            public int pnt_amt;
            public String actn_id;
            public String actn_desc;
            public String corp_desc;
            public String bid_amt;
            public String free_yn;
            public int app_rate;
            public String os_type;
        }
        public List<TNKPayload> list;
    }

}
