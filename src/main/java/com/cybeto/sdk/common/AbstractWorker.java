package com.cybeto.sdk.common;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.cybeto.sdk.common.event.TrackingEventHelper;
import com.ixtenix.talkingfriends.task.HandlerTaskFeedbackWrapper;
import com.ixtenix.talkingfriends.task.TaskFeedback;
import com.cybeto.sdk.common.util.Assert;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.PublisherConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONObject;

/**
 * This class is responsible for offloading work into background thread.
 *
 * @param <T> Configuration type
 */
public abstract class AbstractWorker<T extends AbstractConfiguration> {

	protected String USER_AGENT;

	// /////////

	// Logger tag (same as class name)
	protected final String TAG = this.getClass().getName();

	// Platform description
	protected String platform = Utils.getPlatform();

	// Android context
	private Context context;

	// Api key
	private String apiKey;

	// Advertising id
	private String advertisingId;

	// Limit advertising
	private boolean advertisingOptOut;

	// Test vendor id
	private String testVendorId;

	// Database instance
	private AbstractDatabase database;

	// State store instance
	private AbstractStateStore stateStore;

	// Backend communication
	private AbstractBackendCommunication backendCommunication;

	// Event sending helper
	protected TrackingEventHelper trackingEventHelper;

	// Use proxy
	private boolean proxyEnabled = false;

	// Executor of asynchronous tasks
	protected Handler executor;

	// //////////////////////////////////////////////////////////////
	// Initializers
	// //////////////////////////////////////////////////////////////

	/**
	 * Initialize the worker.
	 */
	protected void init(String threadName) {
		// Every dependency except backendCommunication must be set before init;
		// backendCommunication is checked later in start().
		Assert.notNull(context, "context must not be null");
		Assert.hasText(apiKey, "apiKey must not be empty");
		Assert.notNull(database, "database must not be null");
		Assert.notNull(stateStore, "stateStore must not be null");

		// Load user agent
		try
		{
			// The system property can be absent, giving null, so the finally block below is what
			// guarantees USER_AGENT is non-null.
			USER_AGENT = System.getProperty("http.agent");
		}
		catch (Exception ex) {
			Logger.error(TAG, ex, "Exception retrieving user agent: {0}", ex.getMessage());
		}
		finally
		{
			// A null or implausibly long agent (over 10000 chars) falls back to the platform
			// string, so later headers never carry a huge value.
			if(USER_AGENT == null || USER_AGENT.length() > 10000) {
				USER_AGENT =  Utils.getPlatform();
			}
		}

		// Create handler thread
		HandlerThread handlerThread = new HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND);
		// The thread must be started before getLooper(), which blocks until the looper exists;
		// every post below runs on this one thread in order.
		handlerThread.start();
		Looper looper = handlerThread.getLooper();
		this.executor = new Handler(looper);
	}

	/**
	 * Post-initialize worker.
	 */
	protected void start() {
		// Must run after init and after setBackendCommunication, since the helper captures the
		// current database, store, backend and advertising id.
		Assert.notNull(backendCommunication, "backendCommunication must not be null");

		// Create helper instances
		trackingEventHelper = new TrackingEventHelper(getContext(), database, backendCommunication, stateStore,
			getAdvertisingId());
	}

	/**
	 * Stop this worker and its handler thread.
	 */
	public void stop() {
		// First close the database
		executor.post(new Runnable() {
			@Override
			public void run() {
				// Runs on the worker thread, after every task already queued, so pending work
				// finishes before the database closes.
				Logger.debug(TAG, "Closing DB...");
				database.close();
				Logger.debug(TAG, "Closed DB");
			}
		});
		// Then stop the handler thread
		executor.getLooper().quitSafely();
	}

	// //////////////////////////////////////////////////////////////
	// Configuration
	// //////////////////////////////////////////////////////////////

	/**
	 * Post operation to fetch new config.
	 *
	 * @param oldConfig Old config, or null
	 * @param feedback  Task feedback calback
	 */
	public void postFetchNewConfig(final T oldConfig, TaskFeedback<T> feedback) {
		final HandlerTaskFeedbackWrapper<T> feedbackWrapper = new HandlerTaskFeedbackWrapper<T>(feedback);

		// The fetch runs on the worker thread; callbacks go through the wrapper rather than
		// straight to the caller.
		executor.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "Fetching new config...");
				feedbackWrapper.onStart();

				T newConfig;
				try {
					// Any exception, including a failure to store the config, ends the task with
					// onError and leaves the helper settings unchanged.
					newConfig = fetchNewConfig(oldConfig);
				} catch (Exception ex) {
					Logger.error(TAG, ex, "Error fetching new config");
					feedbackWrapper.onError(ex);
					return; // exit task
				}

				// Verify if we got a new config
				if (newConfig == null) {
					// A null config counts as a cancel, not an error, and nothing is applied.
					Logger.warn(TAG, "Fetching new config canceled: got null config");
					feedbackWrapper.onCancel();
					return; // exit task
				}

				// Config fetched
				Logger.debug(TAG, "Fetched new config {0}", newConfig);

				// Apply values to TrackEventHelper
				trackingEventHelper.setActiveGroupIds(newConfig.getActiveEventGroups());
				// Requires start() to have run; otherwise trackingEventHelper is null here.
				trackingEventHelper.setEventsEnabled(newConfig.isEventsEnabled());
				trackingEventHelper.setEventsIntervalSeconds(newConfig.getEventsIntervalSeconds());
				trackingEventHelper.setReportingId(newConfig.getReportingId());
				trackingEventHelper.setEventsBatchSize(newConfig.getEventsBatchSize());

				// Apply values to BackendCommunication
				backendCommunication.setEventBaseUrl(newConfig.getEventsBaseUrl());
				// The last argument tells storePT whether this config is the publisher kind or the
				// other kind.
				TrackingEventHelper.storePT(context, newConfig.getPassThrough(), newConfig instanceof PublisherConfiguration);

				feedbackWrapper.onFinish(newConfig);
			}
		});
	}
	
	/**
	 * The ping is sent only when the device is online and the given config is enabled; otherwise
	 * the task does nothing.
	 */
	public void postPingRequest(final AbstractConfiguration conf) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "Checking if we should ping the server");
				if (Utils.isOnline(context) && conf.isEnabled()) {
					backendCommunication.sendPingRequest(conf.getDefaultHttpRetryIntervalSecs());
				}
			}
		});
	}

	/**
	 * Load app config.
	 * <p>
	 * This loads the current state from storage and recreates a config instance from it.
	 * </p>
	 * @return App config loaded from storage
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	protected T loadConfig() throws Exception {
		// Load config JSON from store
		JSONObject configJson = getStateStore().loadConfiguration();
		// No stored config yields null rather than an exception; callers must handle null.
		if (configJson == null) {
			return null;
		}

		// Load config fetch timestamp
		long fetchTs = getStateStore().loadConfigurationFetchTimestamp();

		// Re-create config instance
		T config = createConfig(configJson, fetchTs);

		return config;
	}

	/**
	 * Fetches new config from the server. This method is blocking and should not be invoked in main.
	 * Retrieves the config and stores/caches it automatically.
	 *
	 * @param oldConfig Old configuration
	 * @return Fetched config
	 * @throws Exception On error fetching config from server
	 */
	protected T fetchNewConfig(final T oldConfig) throws Exception {
		// Fetch config from backend
		JSONObject configJson = fetchConfig(oldConfig);

		// Re-create config instance
		long fetchTs = System.currentTimeMillis();
		// The config is built before it is stored, so JSON that createConfig rejects is never
		// saved.
		T config = createConfig(configJson, fetchTs);

		// Store JSON and fetching timestamp
		getStateStore().saveConfiguration(configJson);
		// JSON and timestamp are saved separately; loadConfig reads them back as a pair.
		getStateStore().saveConfigurationFetchTimestamp(fetchTs);

		return config;
	}

	/**
	 * Creates config instance. This is implemented by the implementing class to create a new instance
	 * of publisher or SDK config.
	 *
	 * @param configJson Config instance JSON
	 * @param fetchTs    Timestamp when config was fetched
	 * @return Config instance
	 */
	protected abstract T createConfig(JSONObject configJson, long fetchTs) throws Exception;

	/**
	 * Fetch config from backend. This operation is invoked when a new config is requested from backend.
	 * It is implemented by the implementing class in order to fetch publisher or SDK config.
	 *
	 * @param oldConfig Old configuration
	 * @return Fetched config instance
	 * @throws Exception
	 */
	protected abstract JSONObject fetchConfig(final T oldConfig) throws Exception;

	// //////////////////////////////////////////////////////////////
	// Sending events
	// //////////////////////////////////////////////////////////////

	/**
	 * Send un-posted events.
	 * <p>
	 * The method is responsible for fetching all not sent events from database and POST them to backend.
	 * </p>
	 * <p>
	 * This operation will be re-triggered automatically if there are more events to send.
	 * </p>
	 */
	public void postSendEventsToBackEnd() {
		// The first pass uses false; follow-up passes pass true.
		postSendEventsToBackEnd(false);
	}

	/**
	 * Run send events with the option to disable events checking
	 *
	 * @param lastRun - should we check events
	 */
	public void postSendEventsToBackEnd(final boolean lastRun) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				// Run post events
				boolean recheckEvents = trackingEventHelper.sendEventsToBackend(lastRun);

				// Resubmit request if there are more events to post
				if (recheckEvents) {
					// Re-posting puts the next batch at the back of the queue, so other queued
					// tasks run between batches instead of waiting for a loop.
					postSendEventsToBackEnd(true);
				}
			}
		});
	}

	// //////////////////////////////////////////////////////////////
	// Advertising Id sending
	// //////////////////////////////////////////////////////////////

	/**
	 * Retrieve advertising information from GooglePlay helper class.
	 *
	 * @param storeAdvertisingInfo Store result in store
	 * @param feedback             Call back with Info instance
	 */
	public void postRetrieveAdvertisingInfo(final boolean storeAdvertisingInfo,
			TaskFeedback<AdvertisingIdClient.Info> feedback) {
		final HandlerTaskFeedbackWrapper<AdvertisingIdClient.Info> feedbackWrapper = new HandlerTaskFeedbackWrapper<AdvertisingIdClient.Info>(
				feedback);

		executor.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "Retrieving advertising info...");
				feedbackWrapper.onStart();

				try {
					// Verify if GMS is available
					int availableResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
					// When Play services are missing, the call is skipped and the stored id is
					// used instead.
					if (availableResult == ConnectionResult.SUCCESS) {

						Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
						// A null Info from Play services falls through to the stored-id fallback
						// below.
						if (adInfo != null) {
							Logger.debug(TAG, "Retrieved advertising id: {0}", adInfo.getId());
							if (storeAdvertisingInfo) {
								// Store the advertising id and opt out state
								stateStore.saveAdvertisingId(adInfo.getId());
								stateStore.saveAdvertisingOptOut(adInfo.isLimitAdTrackingEnabled());
							}

							feedbackWrapper.onFinish(adInfo);
							return;
						}
					} else {
						reportGMSFailure(availableResult);
					}

					// This is also reached when services report success but return no Info.
					Logger.error(TAG, "Google Play Service not available: {0}", availableResult);

					// Try to load ad id from storage
					String advertisingId = stateStore.loadAdvertisingId();
					// A stored id that is empty or absent gives onCancel here but onError in the
					// exception path.
					if (Utils.hasText(advertisingId)) {
						// Read advertising opt out flag
						boolean advertisingOptOut = stateStore.loadAdvertisingOptOut();
						// The fallback Info is rebuilt from the last stored id and opt-out flag,
						// so the caller cannot tell it from a live result.
						AdvertisingIdClient.Info adInfo = new Info(advertisingId, advertisingOptOut);
						feedbackWrapper.onFinish(adInfo);
					} else {
						feedbackWrapper.onCancel();
					}
				} catch (Exception ex) {
					Logger.error(TAG, ex, "Failed to get advertising info");

					// Try to get advertising id stored in state store
					// This may exist if advertising service failed
					String advertisingId = stateStore.loadAdvertisingId();
					if (Utils.hasText(advertisingId)) {
						// Read advertising opt out flag
						boolean advertisingOptOut = stateStore.loadAdvertisingOptOut();
						AdvertisingIdClient.Info adInfo = new Info(advertisingId, advertisingOptOut);
						feedbackWrapper.onFinish(adInfo);
					} else {
						// On a real failure, call onError
						feedbackWrapper.onError(ex);
					}
				}
			}
		});
	}

	// //////////////////////////////////////////////////////////////
	// Getters and setters
	// //////////////////////////////////////////////////////////////

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getAdvertisingId() {
		return advertisingId;
	}

	public void setAdvertisingId(String advertisingId) {
		this.advertisingId = advertisingId;
	}

	public boolean isAdvertisingOptOut() {
		return advertisingOptOut;
	}

	public void setAdvertisingOptOut(boolean advertisingOptOut) {
		this.advertisingOptOut = advertisingOptOut;
	}

	public String getTestVendorId() {
		return testVendorId;
	}

	public void setTestVendorId(String testVendorId) {
		this.testVendorId = testVendorId;
		// Before a backend is set, the vendor id is only kept here and is not passed on when
		// setBackendCommunication is called later.
		if (backendCommunication != null) {
			this.backendCommunication.setTestVendorId(testVendorId);
		}
	}

	public AbstractDatabase getDatabase() {
		return database;
	}

	public void setDatabase(AbstractDatabase database) {
		this.database = database;
	}

	public AbstractStateStore getStateStore() {
		return stateStore;
	}

	public void setStateStore(AbstractStateStore stateStore) {
		this.stateStore = stateStore;
	}

	public AbstractBackendCommunication getBackendCommunication() {
		return backendCommunication;
	}

	public void setBackendCommunication(AbstractBackendCommunication backendCommunication) {
		this.backendCommunication = backendCommunication;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public boolean isProxyEnabled() {
		return proxyEnabled;
	}

	public void setProxyEnabled(boolean proxyEnabled) {
		this.proxyEnabled = proxyEnabled;
	}

	public abstract String getUserAgent();

	protected abstract void reportGMSFailure(int availableResult);

}
