/*
 * Abstract base that turns loaded grid JSON into news data, prepares its creatives and tracks
 * whether the current news context is ready to show. init needs the context, grid proxy, parser
 * and reporter set first. It wires the reporter into the parsers, wipes the creative cache after
 * an app update, hands any already loaded grid to initNewsData, then registers for later loads
 * through onDataLoad. Preparation runs on a background thread and its completion is posted to the
 * main thread. There, only the context still held as current may change the ready flag and fire
 * NEWS_READY on the event bus.
 */
package com.ixtenix.funnetworks.promo.news;

import android.content.Context;

import com.ixtenix.promo.news.NewsCreativeData;
import com.ixtenix.promo.news.NewsData;
import com.ixtenix.promo.news.NewsDataParser;
import com.ixtenix.promo.news.NewsGridDataProxy;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsEventReporter;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;
import org.springframework.util.StringUtils;

public abstract class NewsManager implements OnDataLoad {

	protected final String TAG = getClass().getSimpleName();
	protected final String cacheDirName = "promocreatives";

	private NewsGridDataProxy newsGridDataProxy;
	private NewsDataParser newsDataParser;
	private NewsEventReporter newsEventReporter;

	private PromoCreativeImageHandlerPool imageHandlerPool;

	private String cacheDirPath;

	private Context context;

	/**
	 * Only the context stored here counts as current; any other context is treated as stale.
	 */
	private NewsContext currentNewsContext;

	private boolean isNewsReady;

	public void init() {
		cacheDirPath = createCacheDirPath();

		// Registered before any data is handled, so the reporter sees parse events from the first
		// initNewsData call.
		newsDataParser.addNewsDataParserCallback(newsEventReporter);
		newsDataParser.getCreativeDataParser().addCreativeDataParserCallback(
				newsEventReporter);

		// If app version was updated, clear old cache and start fresh
		if (newsGridDataProxy.isAppUpdate()) {
			// Runs before the existing grid is handed to initNewsData, so that data starts with an
			// empty cache.
			clear(true);
		}

		// Use grid data that is already loaded
		if (newsGridDataProxy.getData() != null) {
			// Already loaded data is handled right away; registering as a callback comes only
			// afterwards, and later loads arrive through onDataLoad.
			initNewsData(newsGridDataProxy.getData(), newsGridDataProxy.getDataTime(),
					newsGridDataProxy.isFreshData());
		}

		// Now, for updates
		newsGridDataProxy.addOnDataLoadCallback(this);
	}

	public void clear(boolean completely) {
		if (completely) {
			// Delete all cache files
			deleteCacheDir();
		}

		// Stop running, make not ready
		currentNewsContext = null;
		// Setting the field to null first lets setNewsReady accept the null context. If news was
		// ready, it becomes not ready and NEWS_READY fires with false; if it was not ready,
		// nothing fires.
		setNewsReady(currentNewsContext, false, true);
	}

	/**
	 * Only removes cached creative files; no preference is touched here.
	 */
	public void clearPrefs() {
		deleteCacheDir();
	}

	// News cache

	protected String createCacheDirPath() {
		return new File(context.getFilesDir().getPath(), cacheDirName).getPath();
	}

	protected void deleteCacheDir() {
		try {
			// Builds the path again from the context instead of using the stored cacheDirPath, and
			// logs failures instead of throwing.
			Util.deleteRecursive(createCacheDirPath());
		} catch (Exception e) {
			Log.w(TAG, "Cannot delete cache: " + createCacheDirPath(), e);
		}
	}

	// News creatives

	protected NewsData parseNewsData(JSONObject jsonObject) {
		NewsData news = null;

		if (jsonObject == null) {
			Log.i(TAG, "No news data");
			// A null result tells callers there is nothing to show.
			newsEventReporter.onMissingNewsData();
		} else {
			news = newsDataParser.parseData(jsonObject);
		}
		return news;
	}

	protected boolean validateNewsData(NewsData news) {
		boolean hasValidCreatives = true;

		// Check if needed to filter advertised apps installed
		int installedC = 0;
		// Counts the creatives whose advertised app id is non-empty and installed, and flags each
		// of them.
		for (int i = 0; i < news.getCreatives().size(); i++) {
			NewsCreativeData c = (NewsCreativeData) news.getCreatives().get(i);
			if (StringUtils.hasText(c.getAdvertisedAppId()) &&
					Util.isAppInstalled(context, c.getAdvertisedAppId())) {
				Log.d(TAG, "Advertised app '" + c.getAdvertisedAppId()
						+ "' is already installed");
				c.setIsAdvertisedAppInstalled(true);
				installedC++;
			}
		}

		// All creatives advertise installed apps. Nothing to show
		if (news.getCreatives().size() == installedC) {
			// Example: 3 creatives with 3 installed gives false. An empty creative list also
			// matches, since 0 equals 0, and is reported as having no valid creatives.
			Log.w(TAG, "All advertised apps are already installed");
			newsEventReporter.onNoValidCreatives(news);
			hasValidCreatives = false;
		}

		return hasValidCreatives;
	}

	protected void prepareNewsCreatives(final NewsContext context) {
		Log.d(TAG, "Preparing news creatives...");
		newsEventReporter.onPrepareCreativesStart(context.getData());

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				context.getPreparer().startPreparingHandlers(
						new OnNewsPrepared() {
							@Override
							public void onPreparerDone() {
								// The preparer's callback may come on any thread, so onNewsDone is
								// posted to the main thread.
								Util.postOnMainThread(new Runnable() {
									@Override
									public void run() {
										onNewsDone(context);
									}
								});
							}
						});
			}
		});
		thread.start();
	}

	protected void onNewsDone(NewsContext context) {
		// Skip old request
		boolean validContext = validateNewsContext(context);
		// A context that was replaced or cleared while preparing is ignored here without any
		// report.
		if (validContext) {
			// Preparation that left no handlers is reported as having no valid creatives, and the
			// news stays not ready.
			if (context.getPreparer().getCreativeHandlers().size() == 0) {
				Log.d(TAG, "News not ready to show: no valid creatives: "
						+ context);
				newsEventReporter.onNoValidCreatives(context.getData());
			} else {
				Log.d(TAG, "News ready to show: " + context);

				onNewsReady(context, null);
			}
		}
	}

	protected void onNewsReady(NewsContext context, String appStateDescription) {
		newsEventReporter.onNewsReady(context.getData(), appStateDescription);

		setNewsReady(context, true, true);
	}

	public boolean setNewsReady(NewsContext context, boolean ready, boolean fireEvent) {
		boolean changed = false;
		// Changes only for the current context and only on a real change, so a repeat call with
		// the same value fires nothing and returns false.
		if (context == currentNewsContext && ready != isNewsReady) {
			isNewsReady = ready;
			Log.v(TAG, "News set to ready: " + ready);

			if (fireEvent) {
				EventBus.getInstance().fireEvent(CommonEvents.NEWS_READY,
						Boolean.valueOf(ready));
			}
			changed = true;
		}
		return changed;
	}

	public boolean validateNewsContext(NewsContext context) {
		boolean validContext = false;
		// Compares by reference, so an equal but distinct context object counts as stale.
		if (currentNewsContext == null) {
			Log.d(TAG, "Old news context. No current news");
		} else if (context != currentNewsContext) {
			Log.d(TAG, "Old news context. Another news is on way");
		} else {
			validContext = true;
		}
		return validContext;
	}

	// OnDataLoad implementation

	@Override
	public void onDataLoad(JSONObject jsonObject, Date timeStamp, boolean freshData) {
		// NewsGridDataProxy has loaded grid data
		initNewsData(jsonObject, timeStamp, freshData);
	}

	// Internal

	public NewsGridDataProxy getNewsGridDataProxy() {
		return newsGridDataProxy;
	}

	public void setNewsGridDataProxy(NewsGridDataProxy newsGridDataProxy) {
		this.newsGridDataProxy = newsGridDataProxy;
	}

	public void setNewsDataParser(NewsDataParser newsDataParser) {
		this.newsDataParser = newsDataParser;
	}

	public NewsEventReporter getNewsEventReporter() {
		return newsEventReporter;
	}

	public void setNewsEventReporter(NewsEventReporter newsEventReporter) {
		this.newsEventReporter = newsEventReporter;
	}

	public PromoCreativeImageHandlerPool getImageHandlerPool() {
		return imageHandlerPool;
	}

	public void setImageHandlerPool(PromoCreativeImageHandlerPool imageHandlerPool) {
		this.imageHandlerPool = imageHandlerPool;
	}

	public boolean isNewsReady() {
		return isNewsReady;
	}

	public NewsContext getCurrentNewsContext() {
		return currentNewsContext;
	}

	public void setCurrentNewsContext(NewsContext currentNewsContext) {
		this.currentNewsContext = currentNewsContext;
	}

	public String getCacheDirPath() {
		return cacheDirPath;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Subclasses decide how to parse, validate and prepare the grid; it is called from init and
	 * from each later data load.
	 */
	protected abstract void initNewsData(JSONObject jsonObject, Date timeStamp,
			boolean freshData);
}
