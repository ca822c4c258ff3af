/*
 * An offer provider that fetches a signed offers feed over HTTPS, filters it into the caller's
 * list, and opens an offer's link in an ACTION_VIEW intent. getOffers builds the query parameters
 * in sorted order and signs them with a SHA-1 hash of the parameters plus the API key. It keeps
 * offers whose payout is at least minPoints, whose link parses and, outside test mode, whose
 * payout still gives at least one point after the callback's divisor. startOffer records the start
 * time in the "offers" preferences before launching the link. Test mode switches the app id and
 * key and turns off the points divisor.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.google.gson.Gson;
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
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SponsorPayOffers extends OfferProvider {

	private static final String TAG = SponsorPayOffers.class.getName();

	private boolean isStarted;

	public SponsorPayOffers() {
		providerID = "sponsorpay";
		// Lets Offers.preloadOffers pass calls through to loadOffers.
		canPreload = true;
	}

	@Override
	protected void getOffers(final String offerID, List<Offer> offers) {
		// With no app id configured, nothing is added and the list stays unchanged.
		if ( AdParams.SponsorPay.appID == null ) {
			return;
		}

		// TreeMap keeps the keys in alphabetical order, so the hash input and the query string
		// list the parameters in the same order.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("appid", isInTestMode() ? AdParams.SponsorPay.testAppID : AdParams.SponsorPay.appID);
		params.put("locale", Locale.getDefault().getLanguage());
		// Seconds since the epoch.
		params.put("timestamp", "" + (System.currentTimeMillis() / 1000L));
		params.put("os_version", Build.VERSION.RELEASE);
		O7AdInfo adInfo = AdManager.getAdInfo(main);
		// When the ad info can't be used, no request is made. With an advertising id, that id is
		// the uid and both device identifiers are sent empty. Otherwise the user id, the Android
		// id and the telephony device id are sent.
		if (adInfo.canUse) {
			if (adInfo.ID != null) {
				params.put("uid", adInfo.ID);
				params.put("google_ad_id", adInfo.ID);
				params.put("google_ad_id_limited_tracking_enabled", "" + adInfo.isLAT);
				params.put("android_id", "");
				params.put("device_id", "");
			} else {
				params.put("uid", getUserID());
				params.put("android_id", Util.getAndroidId(main));
				
				TelephonyManager mTelephonyMgr = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
				String imei = mTelephonyMgr.getDeviceId();
				// null, empty, all-zero and "0" all count as having no device id and are sent as
				// "".
				if ( imei == null || imei.equals("") || imei.equals("000000000000000") || imei.equals("0") ) {
					imei = "";
				}
				params.put("device_id", imei);
			}
		} else {
			return;
		}

		try {
			// hashkey = SHA1(params, api_key)
			StringBuilder sb = new StringBuilder();
			for ( Map.Entry<String, String> entry : params.entrySet() ) {
				sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
			}
			sb.append(isInTestMode() ? AdParams.SponsorPay.testApiKey : AdParams.SponsorPay.apiKey);

			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(sb.toString().getBytes());
			// Added after hashing, so it is not part of its own input. The TreeMap places it among
			// the other keys in the query.
			params.put("hashkey", Util.convToHex(md.digest()));

			// Build request string
			sb = new StringBuilder();
			for ( Map.Entry<String, String> entry : params.entrySet() ) {
				sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
			}
			// Drops the trailing "&".
			sb.setLength(sb.length() - 1);
			String req = "https://api.sponsorpay.com/feed/v1/offers.json?" + sb;
			Logger.debug("==010==", "req = " + req);

			// Perform request
			HttpClient httpclient = new DefaultHttpClient();
			HttpUriRequest httpRequest = null;
			try {
				httpRequest = new HttpGet("https://api.sponsorpay.com/feed/v1/offers.json?" + sb);
				HttpResponse response = httpclient.execute(httpRequest);
				StatusLine statusLine = response.getStatusLine();
				Logger.debug("==010==", "statusLine = " + statusLine);
				// A status other than 200, or a missing body, yields no offers and logs no error.
				if ( statusLine.getStatusCode() == HttpStatus.SC_OK ) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						try {
							String json = EntityUtils.toString(entity);
							try {
								// Parse JSON response
								JSONResponse jsonResponse = new Gson().fromJson(json, JSONResponse.class);
								if ( jsonResponse != null && jsonResponse.offers != null ) {
									for ( JSONResponse.Offer i : jsonResponse.offers ) {
										// minPoints is the value set by Offers.init.
										if ( i.payout >= minPoints ) {
											try {
												Uri.parse(i.link);
											} catch (Throwable ignore) {
												continue;
											}

											int points = i.payout;
											// This is integer division. With a divisor of 100, a
											// payout of 50 gives 0 and is dropped, while 150 gives
											// 1 and is kept. In test mode the check is skipped.
											if (isInTestMode() || ((points / Offers.getOffersCallback().offersPointsDivisor()) > 0)) {
												offers.add(new Offer()
													.setTitle(i.title)
													.setRequiredAction(i.required_actions)
													.setLink(i.link)
													.setThumb(i.thumbnail.lowres)
													.setPoints(points));
											}
										}
									}
								}
							} catch (Exception e) {
								Log.e(TAG, "" + e, e);
							}
						} finally {
							// Releases the response body before the finally block below shuts the
							// connection down.
							entity.consumeContent();
						}
					}
				}
			} finally {
				// A new client is created and shut down on each call.
				httpclient.getConnectionManager().shutdown();
			}
		} catch ( NoSuchAlgorithmException e ) {
			Log.e(TAG, "" + e, e);
		} catch ( IOException e ) {
			Log.e(TAG, "" + e, e);
		}
	}

	@Override
	public void spendPoints(int value) {
		clearCache();
	}

	/**
	 * Stores the current time in milliseconds, and any failure is ignored.
	 */
	private void updateStartOfferTime() {
		try {
			SharedPreferences settings = main.getSharedPreferences("offers", 0);
			SharedPreferences.Editor editor = settings.edit();
			long now = System.currentTimeMillis();
			editor.putLong("sponsorpay.lastStartOffer", now);
			editor.commit();
		} catch (Throwable ignore) { /* Silent */ }
	}

	/**
	 * True once updateStartOfferTime has stored a non-zero time. A read failure counts as false.
	 */
	private boolean haveStartedAnOfferBefore() {
		try {
			long lastOffer = main.getSharedPreferences("offers", 0).getLong("sponsorpay.lastStartOffer", 0);
			return lastOffer != 0;
		} catch (Throwable ignore) { /* Silent */ }
		return false;
	}

	@Override
	public void startOffer(Offer offer) {
		// The start time is recorded before the activity launches, so it is stored even if
		// startActivity throws.
		super.startOffer(offer);

		updateStartOfferTime();

		Uri incentivizedUri = Uri.parse(offer.link);
		Intent sponsorPayIntent = new Intent(Intent.ACTION_VIEW, incentivizedUri);
		main.startActivity(sponsorPayIntent);
	}

	@Override
	public boolean usePointsDivisor() {
		// This matches getOffers, which keeps offers regardless of the divisor in test mode.
		if (isInTestMode()) {
			return false;
		}

		return super.usePointsDivisor();
	}

	// Structure of the offers feed JSON response
	private static class JSONResponse {
		Information information;

		String code;

		int count;

		int pages;

		String message;

		Offer[] offers;

		private static class Information {
			String app_name;

			int appid;

			String country;

			String language;

			String support_url;

			String virtual_currency;
		}

		private static class Offer {
			String link;

			String title;

			String teaser;

			Thumbnail thumbnail;

			int payout;

			TimeToPayout time_to_payout;

			OfferType[] offer_types;

			String required_actions;


			private static class Thumbnail {
				String hires;

				String lowres;
			}

			private static class TimeToPayout {
				int amount;

				String readable;
			}

			private static class OfferType {
				int offer_type_id;

				String readable;
			}
		}
	}
}
