/*
 * Connects the activity and the native game code to a rewarded-advertising and game-wall SDK.
 * initialize builds the Advertiser and the game wall, then an AsyncTask fetches the advertising ID
 * off the main thread and starts the Advertiser. Once it starts, or later turns enabled,
 * cachePublisherData fills the shared PublisherInfo from the accumulated reward and caches its
 * icons as app-private files. Session, reward and PublisherInfo calls do nothing, or return 0 or
 * null, until the Advertiser exists and is enabled. The activity forwards lifecycle, intent, back
 * and configuration events, and SDK callbacks send rewards and wall availability to native code
 * through libO7.
 */
package com.soltavia.swampattack;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.cybeto.gamewall.GameWallImpl;
import com.cybeto.gamewall.interfaces.Bee7GameWallManager;
import com.cybeto.sdk.advertiser.Advertiser;
import com.cybeto.sdk.advertiser.DefaultAdvertiser;
import com.cybeto.sdk.advertiser.RewardedSessionException;
import com.cybeto.sdk.common.ClaimRewardException;
import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.Reward;
import com.ixtenix.talkingfriends.task.TaskFeedback;
import com.cybeto.sdk.publisher.Publisher;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixtenix.funnetworks.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * This class exposes and handles callbacks between the native executable and Bee7().
 *
 */
class bee7_wrapper implements Bee7GameWallManager
{
	// -------------------------------------------------------------------------
	// Private methods and data members
	// -------------------------------------------------------------------------

	// Constants
    private static final String TAG = "bee7_wrapper";	
    /**
     * Set once by initialize: the advertiser key is applied in startAdvertiser, the publisher key
     * is passed to the game wall.
     */
    private	String		BEE7_ADVERTISER_API_KEY;
    private	String		BEE7_PUBLISHER_API_KEY;
    
    /**
     * While false, rewards from onGiveReward are queued in pendingRewards instead of shown;
     * setShowRewards flushes the queue.
     */
    private boolean       showRewards = false;
    /**
     * Every access locks on the list itself, so adding and flushing rewards do not interleave.
     */
    private ArrayList<Reward> pendingRewards = new ArrayList<Reward>();

    // Helper instances
    private MainActivity activity = null;
    private Advertiser advertiser = null; 
    /**
     * Created up front, so getPublisherInfo hands back empty strings until cachePublisherData
     * fills the fields.
     */
    private PublisherInfo publisherInfo = new PublisherInfo();
    private Publisher publisher = null;
    private GameWallImpl gameWall = null;

	// -------------------------------------------------------------------------
	// Public methods
	// -------------------------------------------------------------------------

    /**
     * Initializer.
     * 
     * @param activity The parent Android activity.
	 * @param bee7AdvertiserApiKey API key of the Advertiser.
	 * @param bee7PublisherApiKey API key of the Publisher (game wall).
     */
	public void initialize(final MainActivity activity, final String bee7AdvertiserApiKey, final String bee7PublisherApiKey) {
		Log.d(TAG, "initialize(" + bee7AdvertiserApiKey + ", " + bee7PublisherApiKey + ") called");

        // A non-null advertiser marks initialization; a repeated call returns before replacing the
        // activity, keys or game wall.
        if (advertiser != null) {
            Log.w(TAG, "Already initialized!");
            return;
        }
        
        this.activity = activity;
		BEE7_ADVERTISER_API_KEY = bee7AdvertiserApiKey;
		BEE7_PUBLISHER_API_KEY = bee7PublisherApiKey;
	  
	  	// Create the Advertiser instance
	    advertiser = new DefaultAdvertiser();

	    // React on enable/disable events.
	    advertiser.setOnEnableChangeListener(new OnEnableChangeListener() {
	      @Override
	      public void onEnableChange(final boolean enabled) {
	    	  Log.d(TAG, "Advertiser onEnableChange, enabled: " + enabled);
	    	  // Enabling after start re-reads the reward data, so PublisherInfo follows the
	    	  // current accumulated reward.
	    	  if (enabled)
	    	  {
	    		  cachePublisherData();
	    	  }
	      }
	    });

        // Passing this as the manager routes the wall's callbacks (onGiveReward,
        // onAvailableChange, onVisibleChange) to this object.
        gameWall = new GameWallImpl(activity, this, BEE7_PUBLISHER_API_KEY, null, null);

        // Claim data in the launching intent is checked here; intents arriving later are checked
        // in onNewIntent.
        gameWall.checkForClaimData(activity.getIntent());
        gameWall.setImmersiveMode(true);

		// Runs last because onPostExecute reads advertiser, which must already be assigned.
		startRetrieveAdvertisingIdAndAdvertiserAndPublisher();
	}

	public bee7_wrapper() {
		super();
	}
	
	public void startOrResumeRewardedSession() {
        if (advertiser != null && advertiser.isEnabled()) {
            Log.d(TAG, "startOrResumeRewardedSession()");
    		try {
    			advertiser.startOrResumeRewardedSession();
    		} catch (RewardedSessionException e) {
            	Log.e(TAG, "startOrResumeRewardedSession() exception: " + e.toString());
    		}
        }
	}

	public void pauseRewardedSession() {
        if (advertiser != null && advertiser.isEnabled()) {
            Log.d(TAG, "pauseRewardedSession()");
            advertiser.pauseRewardedSession();
        }
	}

	public void endRewardedSession(int valueInApp) {
        if (advertiser != null && advertiser.isEnabled()) {
            Log.d(TAG, "endRewardedSession(" + valueInApp + ")");
    		try {
    			advertiser.endRewardedSession(valueInApp);
    		} catch (RewardedSessionException e) {
            	Log.e(TAG, "endRewardedSession() exception: " + e.toString());
    		}
        }
	}

	/**
	 * Gives 0 when the Advertiser is missing or disabled, otherwise the virtual-currency amount of
	 * its accumulated reward.
	 */
	public int getAccumulatedReward() {
		int result = 0;
        if (advertiser != null && advertiser.isEnabled()) {
            Log.d(TAG, "getAccumulatedReward()");
    		result = advertiser.getAccumulatedReward().getVirtualCurrencyAmount();
        }
        
        return result;
	}

	public void claimReward(int amount) {
        if (advertiser != null && advertiser.isEnabled()) {
            Log.d(TAG, "claimReward(" + amount + ")");

    		// The feedback only logs each stage; the claimed Reward passed to onFinish is not used
    		// here.
    		TaskFeedback<Reward> feedback = new TaskFeedback<Reward>() {
    			@Override
    			public void onStart() {
    				Log.d(TAG, "Advertiser claim started.");
    			}
    			@Override
    			public void onCancel() {
    				Log.d(TAG, "Advertiser claim canceled.");
    			}
    			@Override
    			public void onResults(Reward result) { }
    			@Override
    			public void onFinish(Reward result) {
    				Log.d(TAG, "Advertiser claim finished.");
    			}
    			@Override
    			public void onError(Exception exception) {
    				Log.e(TAG, "Advertiser cannot claim", exception);
    			}
    		};
    		
    		try {
    			advertiser.claimReward(feedback);
    		}
    		catch (ClaimRewardException exception) {
    			Log.e(TAG, "Advertiser cannot claim", exception);
    		}
        }
	}	

	/**
	 * Callers must handle null while disabled; a non-null result may still hold empty strings if
	 * caching has not run.
	 */
	public PublisherInfo getPublisherInfo() {
        if (advertiser != null && advertiser.isEnabled())
            return publisherInfo;
        else
        	return null;
	}
	
	public void startAppOffer(String offerId) {
		if (gameWall != null) {
			gameWall.startAppOffer(offerId);
		}
	}

	public void updatePromoConfiguration(String promoConfiguration) {
		if (gameWall != null) {
            gameWall.updatePromoConfiguration(promoConfiguration);
		}
	}

	public void setDidUserBuyAnything (boolean didUserBuyAnything) {
		// Only true triggers the cross-promotion offer request; false does nothing and undoes no
		// earlier request.
		if (didUserBuyAnything == true && gameWall != null) {
			gameWall.requestAppOffersOfType (Publisher.AppOffersType.XPROMO);
		}
	}

	protected void updatePublisherGUI() {
    }

    /**
     * Each helper is null-checked and resumed in the order advertiser, publisher, game wall;
     * onPause uses the same order.
     */
    public void onResume() {
        if (advertiser != null)
        {
		    advertiser.resume();
        }
        if (publisher != null)
        {
		    publisher.resume();
        }
        if (gameWall != null)
        {
		    gameWall.resume();
        }
    }

    public void onPause() {
        if (advertiser != null)
        {
		    advertiser.pause();
        }
        if (publisher != null)
        {
		    publisher.pause();
        }
        if (gameWall != null)
        {
	     	gameWall.pause();
        }
    }

    public void onDestroy() {
        if (advertiser != null)
        {
            advertiser.stop();
        }
        if (publisher != null)
        {
            publisher.stop();
        }
        if (gameWall != null)
        {
            gameWall.destroy();
            // Nulling the wall turns showGameWall, startAppOffer and the other wall calls into
            // no-ops; advertiser stays set, so initialize still refuses to run again.
            gameWall = null;
        }
    }

    public void onNewIntent(Intent intent) {
        if (publisher != null)
        {
            updatePublisherGUI();
        }
        if (gameWall != null)
        {
            gameWall.checkForClaimData(intent);
        }
    }

    /**
     * Returns true when the activity should do its default back handling; if the wall reports it
     * handled the press (true), the result is false.
     */
    public boolean onBackPressed() {
        boolean result = true;
        if (gameWall != null)
        {
            result = (gameWall.onBackPressed() != true);
            if (!result)
            {
        		Log.d(TAG, "onBackPressed: GameWall has consumed event, don't call super");
            }
        }
        return result;
    }

    public void onConfigurationChanged() {
        if (gameWall != null)
        {
            gameWall.updateView();
        }
    }

    /**
     * Starts retrieving of Android Advertising Id and starting of Advertiser and Publisher.
     */
    private void startRetrieveAdvertisingIdAndAdvertiserAndPublisher() {
        AsyncTask<Void, Void, String> retriever = new AsyncTask<Void, Void, String>() {

        	// Runs on a worker thread because the ID lookup blocks; onPostExecute then runs on the
        	// main thread.
        	@Override
        	protected String doInBackground(Void... params) {
        		// Retrieve the advertisingId
        		return retrieveAdvertisingId();
        	}

        	@Override
        	protected void onPostExecute(String advertisingId) {
        		Log.d(TAG, "Retrieved advertising ID: " + advertisingId);

        		// Start Advertiser and/or Publisher
        		if (advertisingId != null) {
        			if (advertiser != null) {
        		  		startAdvertiser(advertisingId);
        			}
        	    	if (publisher != null) {
        	    		startPublisher(advertisingId);
        	    	}
        		}
        	}
        };
        // call async task execute method with no params (Void...)
        retriever.execute();
    }

    /**
     * Retrieves Android Advertising ID; this method should be called in a worker thread as it blocks.
     * 
     * @return Returns Android Advertising ID in case of success or null in case of error.
     */
    private String retrieveAdvertisingId() {
    	Log.d(TAG, "retrieveAdvertisingIdAndStartPublisher()");

    	String advertisingId = null;
    	try {
    		// Uses the activity stored by initialize as the context for the lookup.
    		AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
    		advertisingId = adInfo.getId();
    	} catch (IOException e) {
    		Log.w(TAG, "Cannot retrieve advertising ID: Google Play services too old:" + e.getMessage());
    		e.printStackTrace();
    	} catch (GooglePlayServicesNotAvailableException e) {
    		Log.w(TAG, "Cannot retrieve advertising ID: Google Play services unavailable:" + e.getMessage());
    		e.printStackTrace();
    	} catch (GooglePlayServicesRepairableException e) {
    		Log.w(TAG, "Cannot retrieve advertising ID: Google Play services temporarily unavailable:" + e.getMessage());
    		e.printStackTrace();
    	}
    	return advertisingId;
    }

	/*
	 * Shows the Bee7 game wall.
	 */
	public void showGameWall() {
		if (gameWall != null)
			gameWall.show(activity);
	}

	/*
	 * Sets whether rewards are shown and shows the rewards that are pending.
	 */
	public void setShowRewards(boolean show) {

		showRewards = show;
		synchronized (pendingRewards) {
			// With no game wall yet, the queue is kept for a later call instead of being cleared.
			if (gameWall != null && pendingRewards != null && !pendingRewards.isEmpty()) {
				for (Reward reward : pendingRewards) {
					gameWall.showReward(reward, activity);
				}
				pendingRewards.clear();
			}
		}
	}

	/*
	 * Bee7() handlers
	 */
	@Override
	public void onGiveReward(Reward reward) {
		Log.d(TAG,"Received reward: " + reward.toString());
		// Native code receives the amount at once; showing or queueing below only affects the
		// on-screen notice.
		libO7.native_libO7_bee7_SendRewardToApp(reward.getVirtualCurrencyAmount());
		// Example: with showRewards false, a reward is queued and shown on the next
		// setShowRewards(true) once the wall exists.
		if (showRewards && gameWall != null) {
			gameWall.showReward(reward, activity);
		} else {
			synchronized (pendingRewards) {
				pendingRewards.add(reward);
			}
		}
	}

	@Override
	public void onAvailableChange(boolean available) {
		Logger.debug(TAG, "");
		// Availability maps to one of two native event codes: can-show when true, hide when false.
		if(available){
			// These event codes tell the native side that the game wall is available or
			// unavailable.
			libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_CanShowGameWall);
		} else {
			libO7.native_libO7_SendEventToApp(libO7.LIBO7_EVENT_HideGameWall);
		}
	}

	@Override
	public void onVisibleChange(boolean visible, boolean isGameWall) {
		// Only the game wall's visibility pauses or resumes the app; other visibility changes are
		// ignored.
		if (isGameWall) {
			if (visible) {
				MainActivity.pauseApp();
			} else {
				MainActivity.resumeApp();
			}
		}
	}

	@Override
	public void onReportingId(String id, long ts) {
	}

	@Override
	public boolean onGameWallWillClose() {
		// Always true, so the wall may close whenever it asks.
		return true;
	}

	/**
	 * Starts the Advertiser and caches the publisher data once it has started.
	 */
	private void startAdvertiser(String advertisingId) {
		Log.d(TAG, "startAdvertiser(advertisingId=" + advertisingId + ")");

		// Setup the Advertiser - the mandatory settings
		advertiser.setContext(activity);

		advertiser.setApiKey(BEE7_ADVERTISER_API_KEY);

		// Ready to start
		advertiser.start(new TaskFeedback<Boolean>() {

			@Override
			public void onStart() {
				Log.d(TAG, "Advertiser starting ...");
			}

			@Override
			public void onCancel() {
				Log.d(TAG, "Advertiser starting canceled.");
			}

			@Override
			public void onResults(Boolean results) {
			}

			@Override
			public void onFinish(Boolean result) {
				Log.d(TAG, "Advertiser staring finished: " + result);
				// Only a true result caches publisher data; an error or false result leaves
				// PublisherInfo unchanged.
				if (result) {
					cachePublisherData();
				}
			}

			@Override
			public void onError(Exception exception) {
				Log.d(TAG, "Advertiser starting error: " + exception.getMessage());
			}
		});
	}

	/**
	 * Starting the Publisher is not implemented; does nothing.
	 */
	private void startPublisher(String advertisingId) {
    }


	// -------------------------------------------------------------------------
	// PublisherInfo
	// -------------------------------------------------------------------------


	public class PublisherInfo {

		public PublisherInfo() {
		}

		/**
		 * Public fields defaulting to "" rather than null, so readers before caching get empty
		 * strings.
		 */
		public String  publisherAppId = "";
        public String  localizedAppName = "";
        public String  localIconPath = "";
        public String  inGameCurrency = "";
        public String  inGameCurrencyIconPath = "";
	}
	
	// Find or download to local file
    private String getPathToLocalFile(final Context context, final URL aURL) {
    	String filePath = "";
    	if (context == null) {
    		return filePath;
    	}
    	
    	try {
    		// The cache name is "F" plus the URL path with slashes turned into underscores, e.g.
    		// path "/img/a.png" gives "F_img_a.png". A failure here, such as a null URL, returns
    		// "".
    		filePath = "F" + aURL.getPath().replace('/', '_');
    	}
    	catch (final Exception ex) {
    		Log.e(TAG, "getPathToLocalFile() - invalid URL: " + aURL);
    		return "";
    	}

    	try {
	    	// Locks on the context to keep this read apart from the write in downloadToFile, which
	    	// locks on the same object.
	    	synchronized (context) {		    	
				final FileInputStream imageInputStream = context.openFileInput(filePath);
				try {
					// Only whether opening or decoding throws matters; the decoded bitmap is
					// discarded, and an exception sends the URL to downloadToFile.
					BitmapFactory.decodeStream(imageInputStream);
				}
	            finally {
	            	imageInputStream.close();
	            }
	    	}
    	} 
    	catch (final Exception ex) {
    		// Not cached yet: download it in the background
    		filePath = downloadToFile(context, filePath, aURL);
    	}
    	return filePath;
    }
    
    // Download to local file
    private String downloadToFile(final Context aContext, final String aFilePath, final URL aURL) {
    	
    	// The name is returned at once while the download runs on a new thread, so the file may
    	// not exist yet when the caller reads the path; "" comes back only if the thread cannot be
    	// created or started.
    	String filePath = aFilePath;
    	Log.d(TAG, "downloadToFile starting for URL:" + aURL.toString());
    	
		try {
			new Thread(new Runnable() {
				public void run() {
					try {
						final URLConnection conn = aURL.openConnection();
				    	// Sets a read timeout of 5000 milliseconds, so a stalled read fails
				    	// instead of blocking the thread indefinitely.
				    	conn.setReadTimeout(5000);
				    	conn.connect();
	
				        InputStream is = conn.getInputStream();
	
				        try {
				        	// The whole body is buffered before writing, so a download that fails
				        	// mid-read never reaches the file write.
				        	ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
				        	try {
					        	byte[] chunk = new byte[4096];
					        	int bytesRead;
			
					        	while((bytesRead = is.read(chunk)) != -1) {
					        		out.write(chunk, 0, bytesRead);
					        	}
					        	out.flush();
				        	}
				            finally {
				            	try {
				            		is.close();
				            	} catch (final IOException e) { 
				            		Log.w(TAG, "Failed to close connection: " + e.getMessage());
				            	}
				            	try {
				            		out.close();
				            	} catch (final IOException e) { 
				            		Log.w(TAG, "Failed to close stream: " + e.getMessage());
				            	}
				        	}
				        	
				        	// Write data to application cache file.
					    	try {
						    	synchronized (aContext) {		    	
									// MODE_PRIVATE replaces any existing file of that name in
									// app-private storage.
									final FileOutputStream imageOutputStream = aContext.openFileOutput(aFilePath, Context.MODE_PRIVATE);
				
									try {
										imageOutputStream.write(out.toByteArray());
									}
								    finally {
								    	try {
									    	imageOutputStream.close();
								    	} catch (final IOException e) { 
					            			Log.w(TAG, "Failed to close file stream: " + e.getMessage());
					            		}								    	
								    }
						    	}
					    	} 
					    	catch (final Exception ex) {
					    		// A write failure is only logged; the path already returned to the
					    		// caller stays the same.
					    		Log.w(TAG, "Failed write to stream: " + ex.getMessage());
					    	}

				        }
				        finally {
				        	is.close();
				        }
					} catch (final Exception ex) {
						// Any download failure is only logged on the worker thread and never
						// reaches the caller.
						Log.w(TAG, "Failed to download file: " + ex.toString());
					}
		        }
		    }).start();
		} catch (final Exception ex) {
			filePath = "";
			Log.w(TAG, "Failed to download file: " + ex.toString());
		}
		
		return filePath;
	}    

    private void cachePublisherData()
    {
        Log.d(TAG, "cachePublisherData starting ...");

    	// Skipped while the Advertiser is missing or disabled, leaving earlier values in place.
    	if (advertiser != null && advertiser.isEnabled())
    	{
    		Reward theReward = advertiser.getAccumulatedReward();
    		URL appIconURL = theReward.getIconUrl(Reward.IconUrlSize.LARGE);
    		URL vcIconURL = theReward.getVirtualCurrencyIconUrl(Reward.IconUrlSize.LARGE);
    		
    		publisherInfo.publisherAppId = theReward.getAppId();
    		publisherInfo.localizedAppName = theReward.getLocalizedName();
    		// Icon paths are set as soon as the names are known, even while their downloads may
    		// still be running.
    		publisherInfo.localIconPath = getPathToLocalFile(activity, appIconURL);
    		publisherInfo.inGameCurrency = theReward.getLocalizedVirtualCurrencyName();
    		publisherInfo.inGameCurrencyIconPath = getPathToLocalFile(activity, vcIconURL);

    		Log.d(TAG, "publisherAppId: "        + publisherInfo.publisherAppId);
    		Log.d(TAG, "publisherLocalizedAppName: " + publisherInfo.localizedAppName);
    		Log.d(TAG, "publisherLocalIconPath: "    + publisherInfo.localIconPath);
    		Log.d(TAG, "publisherInGameCurrency: "   + publisherInfo.inGameCurrency);
    		Log.d(TAG, "publisherInGameCurrencyIconPath: " + publisherInfo.inGameCurrencyIconPath);    				
    	} 
    	Log.d(TAG, "cachePublisherData ended");
    }
}
