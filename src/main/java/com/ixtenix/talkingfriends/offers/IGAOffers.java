/*
 * Fetches reward campaigns from the IGAworks third-party service, turns them into point-valued
 * offers, starts a chosen offer through a participation redirect, and later confirms installs of
 * CPI offers. getOffers sends a GET with media key, country, language and platform, parses the
 * JSON with the shared mapper, and filters campaigns by type and installed state. startOffer runs
 * startOffer010 on a new thread, which opens the redirect URL and, for CPI offers, saves the offer
 * in the persisted "igaoffers" list. checkRewards first runs scanPendingOffers, which posts a
 * completion event for each pending package that is now installed and drops it once the service
 * confirms. puid, an encrypted hex form of the user ID, is computed once in the constructor and
 * sent with confirmation and non-ad-ID participation requests.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.O7AdInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * IGAworks offers.
 */
public class IGAOffers extends OfferProvider {

    private static final String TAG = IGAOffers.class.getName();
    /**
     * One mapper, configured in the static block, parses every service response and also writes
     * the pending list, the serialised offers and the mediacustom payload.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private static final int PLATFORM_ID = 1;
    
    /**
     * Encrypted hex form of the user ID; null when encryption fails.
     */
    private String puid;
    private String urlPrefix;

    static {
        // Ignoring unknown properties lets responses carry keys that the nested classes do not
        // declare, and accepting single values as arrays lets a lone CampaignInfo object fill the
        // list.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        // Will match all fields by default

        mapper.configure(DeserializationConfig.Feature.AUTO_DETECT_SETTERS, false);
    }

    public IGAOffers() {
        providerID = "igaworks";
        canPreload = true;

        // Computed once here, so a user ID that changes later is not reflected in puid.
        puid = getPUID();

        // Test mode picks the staging host; both hosts share the same service path, to which each
        // request appends its operation name.
        urlPrefix = isInTestMode() ?
                "https://staging.igaworks.com/AdPOPcorn/2/service/ThirdParty/ThirdPartyService.svc"
        :
                "https://live.adbrix.igaworks.com/AdPOPcorn/2/service/ThirdParty/ThirdPartyService.svc";
    }

    @Override
    protected void getOffers(String offerID, List<Offer> offers) {
        O7AdInfo adInfo = AdManager.getAdInfo(main);
        
        // When the ad info cannot be used, no request is sent and the offers list is left
        // unchanged.
        if(!adInfo.canUse) {
        	return;
        }

        try {
            // Always at least 1, since getExchangeRate maps non-positive rates to 1.
            int exchange = getExchangeRate();

            DefaultHttpClient httpclient = new DefaultHttpClient();
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(urlPrefix).append("/GetCampaignMetaData?")
                        .append("mediakey=").append(AdParams.IGAWorks.mediaKey).append("&")
                        .append("country=").append(AdParams.IGAWorks.country).append("&")
                        .append("language=").append(AdParams.IGAWorks.language)
                        .append("&platform=").append(PLATFORM_ID);                        
        		Logger.debug("==160==", "req = " + sb);
                HttpUriRequest get = new HttpGet(sb.toString());
                HttpResponse response = httpclient.execute(get);
                StatusLine statusLine = response.getStatusLine();
				Logger.debug("==160==", "statusLine = " + statusLine);

                // Non-200 responses add nothing and are not logged beyond the status line.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    if(entity == null) {
                        return;
                    }
                    try {
                        String s = EntityUtils.toString(entity);
                        try
                        {
                        	Logger.debug("==160==", "s = " + s);
	                        // Parse errors are caught by the inner catch, so the finally block
	                        // still consumes the entity.
	                        GetCampaignList campaignList = mapper.readValue(s, GetCampaignList.class);
	                        Logger.debug("==160==", " campaignList = " + campaignList);
	                        if(campaignList.CampaignInfo != null)
	                        {
		                        for (GetCampaignList.CampaignInfo offer : campaignList.CampaignInfo) {
		                        	
		                        	String campaignType;
		                        	// Type 0 becomes CPI only when there is no ad ID and the
		                        	// campaign names a package that is not installed yet; when an
		                        	// ad ID is present, type 0 falls through to the final else and
		                        	// is skipped. Types 1 and 2 map to CPA and CPR, and any other
		                        	// type is skipped.
		                        	if(offer.CampaignType == 0 && adInfo.ID==null) {
		                        		if(offer.PackageName == null || isPackageInstalled(offer.PackageName)) {
		                        			continue;
		                        		}
		                        		campaignType = "CPI";
		                        	}
		                        	
		                        	else if(1 == offer.CampaignType) {
		                        		campaignType = "CPA";
		                        	} else if(2 == offer.CampaignType) {
		                        		campaignType = "CPR";
		                        	} else {
		                        		continue;
		                        	}

                                    try {
		                        		// Reward quantity is scaled by the exchange rate and then
		                        		// divided by the denominator when one is set. For example,
		                        		// RewardQuantity "10", exchange 3 and denominator 2 give
		                        		// 30 / 2 = 15 points.
		                        		int points = Integer.parseInt(offer.RewardQuantity)*exchange;

                                        if(exchangeRateDenominator!=0) {
                                            points /= exchangeRateDenominator;
                                        }

                                        // Integer division drops offers worth less than one
                                        // divisor unit; with a divisor of 20, the 15 points above
                                        // would be dropped.
                                        if(points/ Offers.getOffersCallback().offersPointsDivisor()>0) {
                    	                    offers.add(new IGAOffer()
                                                    .setID(offer.CampaignKey)
                                                    .setPackageName(offer.PackageName)
                                                    .setCampaignType(campaignType)
                                                    .setTitle(offer.Title)
                                                    .setRequiredAction(offer.ActionDescription)
                                                    .setLink(offer.ParticipateURL)
                                                    .setThumb(offer.ListIcon)
                                                    .setPoints(points));
                                        }
                                    } catch (NumberFormatException nfe) {
					    		        // A non-numeric RewardQuantity skips only that campaign;
					    		        // the loop goes on.
					    		        Logger.error(TAG, "", nfe);
                                    }
		                        }
	                        }
                        } 
                        catch(final Exception e) {
                            Log.e(TAG, ""+e, e);
                        }
                    } finally {
                        // Releases the response body before the connection manager is shut down.
                        entity.consumeContent();
                    }
                }
            } finally {
                // Each call owns a fresh client and shuts it down here, whether or not the request
                // succeeded.
                httpclient.getConnectionManager().shutdown();
            }
        } catch(final Exception e) {
            Log.e(TAG, ""+e, e);
        }
    }

    @Override
    public void checkRewards() {
        // confirm installations of pending CPI offers first
        scanPendingOffers();

        // Pending CPI installs are confirmed before the inherited reward check runs.
        super.checkRewards();
    }

    @Override
    public void startOffer(final Offer offer) {
        super.startOffer(offer);

        // The network request and activity launch run off the calling thread, and failures are
        // only logged inside startOffer010.
        new Thread() {
            @Override
            public void run() {
                IGAOffers.this.startOffer010((IGAOffer)offer);
            }
        }.start();
    }

    /**
     * Synchronized on this instance, as is scanPendingOffers, so the read-modify-write of the
     * stored list is not interleaved. A missing or unreadable store starts an empty list, an offer
     * whose package is already pending is ignored, and a failed write is rethrown unchecked.
     */
    private synchronized void addPendingOffer(IGAOffer offer) {
        Context context = AdManager.getAdManagerCallback().getActivity();

        PendingOffers pendingOffers;
        try {
            pendingOffers = Util.JSONToObj(context, "igaoffers", PendingOffers.class);
        } catch(IOException ioe) {
            pendingOffers = new PendingOffers();
        }

        for(IGAOffer of : pendingOffers.offers) {
            if(of.packageName.equals(offer.packageName)) {
                return;
            }
        }

        pendingOffers.offers.add(offer);
        try {
            Util.ObjToJSON(context, "igaoffers", pendingOffers);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With no readable stored list there is nothing to confirm.
     */
    private synchronized void scanPendingOffers() {
        Context context = AdManager.getAdManagerCallback().getActivity();

        PendingOffers pendingOffers;
        try {
            pendingOffers = Util.JSONToObj(context, "igaoffers", PendingOffers.class);
        } catch(IOException ioe) {
            return;
        }

        for(Iterator<IGAOffer> i = pendingOffers.offers.iterator(); i.hasNext();) {
            IGAOffer pendingOffer = i.next();
            Logger.debug("==170==", "pendingOffer = " + pendingOffer.packageName);
            // Offers whose package is still not installed stay pending for the next scan.
            if(isPackageInstalled(pendingOffer.packageName)) {

                // An unconfirmed install also stays pending and is retried on the next scan.
                if(!confirmInstallation(pendingOffer)) {
                    continue;
                }

                // Removing through the iterator avoids a concurrent modification error, and saving
                // after each removal keeps earlier confirmations even if a later write fails and
                // ends the scan.
                i.remove();

                try {
                    Util.ObjToJSON(context, "igaoffers", pendingOffers);
                } catch (IOException e) {
                    return;
                }
            }
        }
    }

    /**
     * Returns true only for a 200 response with a body whose Result is true; a missing body, any
     * other status or any exception gives false.
     */
    private synchronized boolean confirmInstallation(IGAOffer offer) {
        boolean success = false;
        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(urlPrefix).append("/EventCompleteJSON");
                Logger.debug("==160==", "sb = " + sb);
                HttpPost post = new HttpPost(sb.toString());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("mediakey", AdParams.IGAWorks.mediaKey));
                nameValuePairs.add(new BasicNameValuePair("campaignkey", offer.id));
                nameValuePairs.add(new BasicNameValuePair("puid", puid));
                // Parameters go in a form-encoded POST body rather than the URL.
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(post);
                StatusLine statusLine = response.getStatusLine();
                Logger.debug("==160==", "statusLine = " + statusLine);

                if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    if(entity == null) {
                        return false;
                    }
                    try {
                        String s = EntityUtils.toString(entity);
                        Logger.debug("==160==", "s = " + s);
                        ConfirmInstallation confirm = mapper.readValue(s, ConfirmInstallation.class);
                        success = confirm.Result;
                    } finally {
                        entity.consumeContent();
                    }
                }
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
        } catch(final Exception e) {
            Log.e(TAG, ""+e, e);
            success = false;
        }
        return success;
    }

    /**
     * Builds a JSON object holding the ad ID as aaid when present, otherwise the user ID as udid,
     * plus the app package and amount. It is then Base64 encoded URL-safe, unpadded and unwrapped
     * so it can sit directly in a query parameter.
     */
    private String mediaCustom(int amount, String adid) {
        MediaCustom mc = new MediaCustom();
        if(adid!=null) {
            mc.aaid = adid; 
        } else {
            mc.udid = getUserID();
        }
        mc.appid = main.getPackageName();
        mc.amount = amount;

        String s;
        try {
            s = mapper.writeValueAsString(mc);
            return Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Shares the instance lock with the pending-list methods, so addPendingOffer can be called
     * here without contention from a concurrent scan.
     */
    public synchronized void startOffer010(IGAOffer offer) {
    	O7AdInfo adInfo = AdManager.getAdInfo(main);
    	
    	if(!adInfo.canUse) {
    		return;
    	}    	
    	
    	try {
	        DefaultHttpClient httpclient = new DefaultHttpClient();
	        try {
		        StringBuilder sb = new StringBuilder();
	        	sb.append(urlPrefix).append("/ParticipateCampaign?")
	        		.append("mediakey=").append(AdParams.IGAWorks.mediaKey).append("&")
	        		.append("campaignkey=").append(offer.id).append("&")
	        		.append("mediacustom=").append(mediaCustom(offer.points/(exchangeRateDenominator!=0?1:getExchangeRate()),adInfo.ID));
	        	// With an ad ID, it serves as both adid and usn; otherwise puid and the plain user
	        	// ID identify the user.
	        	if(adInfo.ID!=null) {
	        		sb.append("&").append("adid=").append(adInfo.ID).append("&")
	        			.append("usn=").append(adInfo.ID);
	        	} else {
	        		sb.append("&").append("puid=").append(puid).append("&")
	        			.append("usn=").append(getUserID());
	        	}
	        	
	        	sb.append("&platform=").append(PLATFORM_ID);        		        	
	        	
	        	Logger.debug("==160==", "sb = " + sb);
	            HttpUriRequest get = new HttpGet(sb.toString());
	            HttpResponse response = httpclient.execute(get);
	            StatusLine statusLine = response.getStatusLine();
	            Logger.debug("==160==", "statusLine = " + statusLine);

	            if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
	                HttpEntity entity = response.getEntity();
	                if(entity == null) {
	                    return;
	                }
	                try {
	                    String s = EntityUtils.toString(entity);
	                    Logger.debug("==160==", "s = " + s);
	                    AdParticipate adParticipate = mapper.readValue(s, AdParticipate.class);
	                    // Without a redirect URL nothing is launched and the offer is not recorded
	                    // as pending.
	                    if(adParticipate.RedirectURL != null) {
	                        Uri uri = Uri.parse(adParticipate.RedirectURL);
	                        Intent launchOffer = new Intent(Intent.ACTION_VIEW, uri);
	                        main.startActivity(launchOffer);

                            // Only CPI offers need a later install confirmation; the others are
                            // not saved.
                            if("CPI".equals(offer.campaignType)) {
                                addPendingOffer(offer);
                            }
	                    }
	                } finally {
	                    entity.consumeContent();
	                }
	            }
	        } finally {
	                httpclient.getConnectionManager().shutdown();
	        }
    	} catch(final Exception e) {
    			Log.e(TAG, ""+e, e);
    	}
    }
    
    /**
     * Response shape for the campaign list; public field names match the JSON keys exactly.
     */
    public static class GetCampaignList implements NonObfuscatable {
    	public List<CampaignInfo> CampaignInfo;
    	public String ResultMsg;
    	public boolean IsTest;
    	public int ResultCode;
    	public boolean Result;

        @Override
        public String toString() {
            // Prints only the campaign list, for the debug log.
            StringBuilder sb = new StringBuilder();
            sb.append("CampaignInfo = ").append(CampaignInfo);
            return sb.toString();
        }

        public static class CampaignInfo implements NonObfuscatable {
    		public String CampaignDescription;
    		public int RemainDay;
    		public int TotalAmount;
    		public String RewardUnit;
    		public String ListIcon;
    		public String RewardQuantity;
    		public String ParticipateURL;
    		public String CampaignKey;
    		public String Stamp;
    		public String Title;
    		public String RedirectURL;
    		public String StartDate;
    		public boolean Purchase;
    		public String ActionDescription;
    		public int UnitPrice;
    		public String PackageName;
    		public int CampaignType;
    		public String MainBanner;

            @Override
            public String toString() {
                // Debug summary of the fields used for filtering and pricing.
                StringBuilder sb = new StringBuilder();
                sb.append("{").append("Description = ").append(ActionDescription).append(", ")
                        .append("RewardQuantity = ").append(RewardQuantity).append(", ")
                        .append("Package = ").append(PackageName).append(", ")
                        .append("CampaignType = ").append(CampaignType).append("}");
                return sb.toString();
            }

            public static class Promoting implements NonObfuscatable {
    			public boolean isPromotingCampaign;
    			public int Platform;
    		}
    	}
    }
    
    /**
     * Participation response; only RedirectURL is read.
     */
    public static class AdParticipate implements NonObfuscatable {
    	public String ResultMsg;
    	public String Identifier;
    	public boolean IsTest;
    	public String RedirectURL;
    	public int ResultCode;
    	public boolean Result;
    	
    }

    /**
     * Completion response; only Result decides whether a pending offer is removed.
     */
    public static class ConfirmInstallation implements NonObfuscatable {
        public String ResultMsg;
        public boolean IsTest;
        public int ResultCode;
        public boolean Result;   	
    }

    /**
     * Serialised into the mediacustom query value; only one of udid and aaid is set.
     */
    private static class MediaCustom implements NonObfuscatable {
        public String udid;
    	public String aaid;
        public String appid;
    	public int amount;

    }
    
    /**
     * Field-only detection keeps inherited getters and setters out of the JSON, so stored offers
     * round-trip by field through the pending list and serialise or deserialise.
     */
    @JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.DEFAULT, getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE)
    public static class IGAOffer extends Offer implements NonObfuscatable {
        public String id;
        public String packageName;
        /**
         * Stays CPI for offers deserialised from JSON that lacks a campaignType key.
         */
        public String campaignType = "CPI";

        private IGAOffer setID(String id) {
            this.id = id;
            return this;
        }

        private IGAOffer setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        private IGAOffer setCampaignType(String campaignType) {
            this.campaignType = campaignType;
            return this;
        }
    }

    /**
     * Wrapper persisted under the "igaoffers" name; starts empty.
     */
    private static class PendingOffers implements NonObfuscatable {
        public List<IGAOffer> offers = new ArrayList<IGAOffer>();
    }

    private String getPUID() {
        return getUID(getUserID());
    }

    /**
     * AES in CBC mode with PKCS5 padding, keyed by the bytes of the fixed string and using its
     * first 16 characters as the IV, so the same input always yields the same output. Any
     * exception returns null.
     */
    private String getUID(String s) {
        String encryptedResult = null;
        String standardName = "YOUR_32_CHARACTER_AES_PASSKEY_XX";
        SecretKeySpec skeySpec = new SecretKeySpec(standardName.getBytes(), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(standardName.substring(0, 16).getBytes());

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);

            byte[] encrypted = cipher.doFinal(s.getBytes());
            if(encrypted==null || encrypted.length == 0) {
                return null;
            }

            StringBuffer sb = new StringBuffer(encrypted.length*2);
            for (int i = 0; i < encrypted.length; i++) {
                // Left-pads to two hex digits: byte 0x0A gives "00a" then "0a", and byte 0xFF
                // gives "0ff" then "ff".
                String hex = "0"+Integer.toHexString((0xFF & encrypted[i]));
                sb.append(hex.substring(hex.length()-2));
            }
            encryptedResult = sb.toString();
        } catch (Exception e) {
            return null;
        }
        return encryptedResult;
    }
    
    @Override
    protected String serialise(List<Offer> offers) {
        try {
            return mapper.writeValueAsString(offers);
        } catch (IOException e) {
            Log.e(TAG, ""+e, e);
        }
        return null;
    }

    @Override
    protected List<Offer> deserialise(String s) {
        try {
            // Reads elements as IGAOffer so the subclass fields are restored; returns null on
            // failure.
            return mapper.readValue(s, new TypeReference<List<IGAOffer>>() {});
        } catch (IOException e) {
            Log.e(TAG, ""+e, e);
        }
        return null;
    }

    private int getExchangeRate() {
        int exchange = AdManager.getAdManagerCallback().getExchangeRate("igaworks");
        // Non-positive rates become 1, so callers never multiply or divide by zero or a negative.
        return exchange<=0?1:exchange;
    }
}
