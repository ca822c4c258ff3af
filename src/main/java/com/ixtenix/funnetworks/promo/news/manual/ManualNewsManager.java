/*
 * Builds the current manual-news context from a JSON payload and keeps two per-context counters,
 * the open count and the last next-shown creative position, in the "prefs" SharedPreferences file.
 * initNewsData parses news from dataJ.pc.gC and validates it. It then wires a NewsPreparer and a
 * ManualNewsButtonsPreparer into a ManualNewsContext, restores the counters unless the data is
 * fresh, and starts creative preparation. Button handlers are prepared on a background thread and
 * handed back on the main thread, where a ready button is announced on the EventBus. The two
 * setters write through the prefs field that initNewsData assigns, so they need a successful
 * initNewsData first.
 */
package com.ixtenix.funnetworks.promo.news.manual;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsData;
import com.ixtenix.promo.news.NewsManager;
import com.ixtenix.promo.news.NewsPreparer;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.promo.news.manual.ManualNewsButtonHandler;
import com.ixtenix.promo.news.manual.ManualNewsButtonsPreparer;
import com.ixtenix.promo.news.manual.ManualNewsData;
import com.ixtenix.promo.news.manual.ManualNewsEventReporter;
import com.ixtenix.promo.news.manual.ManualNewsPlacementPolicy;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.springframework.util.Assert;

public class ManualNewsManager extends NewsManager {

	/**
	 * Keys in the "prefs" file for the two persisted counters; both are removed on fresh data, on
	 * a forced clear and in clearPrefs.
	 */
	private final String CONTEXT_OPEN_COUNT_PREF_KEY = "ManualNewsManager.Context.OpenCount";
	private final String CONTEXT_LAST_NEXT_SHOWN_CREATIVE_POSITION_PREF_KEY = "ManualNewsManager.Context.LastNextShownCreative.Position";
	
	private SharedPreferences prefs;

	@Override
	protected void initNewsData(JSONObject dataJ, Date dataTimestamp,
			boolean freshData) {

		// dataTimestamp must be non-null, since toString is called on it here.
		Log.d(TAG, String.format("Initing news data (timestamp=%s, fresh=%b)...", dataTimestamp.toString(), freshData));

		// With cached (non-fresh) data and a context already set, the existing context and its
		// stored counters stay as they are.
		if (freshData==false && this.getCurrentNewsContext()!=null) {
			// news already inited
			Log.d(TAG, "News data already inited (no fresh data)");
			return;
		}

		NewsData news = null;
		
		// News sits at dataJ.pc.gC; a missing "pc" object leaves news null, which clears the
		// manager below.
		JSONObject pcJSON = dataJ.optJSONObject("pc");
		if (pcJSON!=null) {
			JSONObject gCJSON = pcJSON.optJSONObject("gC");	
			news = parseNewsData(gCJSON);
		}
		
		if (news==null) {
			// no news 
			this.clear(false);
		} else {
			
			// prefs is assigned only here, once parsed news exists. Only the two setters read it
			// afterwards.
			prefs = this.getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
			
			// Fresh data resets both stored counters, so the new context starts from zero instead
			// of inheriting values saved for the previous payload.
			if (freshData) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove(CONTEXT_OPEN_COUNT_PREF_KEY);
				editor.remove(CONTEXT_LAST_NEXT_SHOWN_CREATIVE_POSITION_PREF_KEY);
				editor.commit();
			}
			
			// validate news
			boolean valid = validateNewsData(news);

			if (valid==false) {
				this.clear(false);
			} else {
				// news ok
				
				// preparers and context
				NewsPreparer preparer = new NewsPreparer();
				preparer.setNewsData(news);
				preparer.setEventReporter(this.getNewsEventReporter());
				preparer.setImageHandlerPool(this.getImageHandlerPool());
				preparer.setCacheDirPath(this.getCacheDirPath());
				preparer.init();

				ManualNewsButtonsPreparer buttonsPreparer = new ManualNewsButtonsPreparer();
				buttonsPreparer.setNewsData(news);
				// The cast requires the reporter to be a ManualNewsEventReporter; any other type
				// throws ClassCastException here.
				buttonsPreparer.setEventReporter((ManualNewsEventReporter) this.getNewsEventReporter());
				buttonsPreparer.setImageHandlerPool(this.getImageHandlerPool());
				buttonsPreparer.setCacheDirPath(this.getCacheDirPath());
				buttonsPreparer.init();

				ManualNewsContext context = new ManualNewsContext(news, preparer, buttonsPreparer);

				// Cached data restores the values saved by the setters; a missing key reads as 0.
				if (freshData==false) {
					context.setOpenCount(prefs.getInt(CONTEXT_OPEN_COUNT_PREF_KEY, 0));
					context.setLastNextShownCreativePosition(prefs.getInt(CONTEXT_LAST_NEXT_SHOWN_CREATIVE_POSITION_PREF_KEY, 0));
				}
				
				this.setCurrentNewsContext(context);

				setNewsReady(getCurrentNewsContext(), false, true);
				Log.d(TAG, "News data valid: " + news);

				// Creative preparation starts only after the new context has been stored and
				// marked ready.
				this.prepareNewsCreatives(this.getCurrentNewsContext());
			}
		}

	}

	@Override
	public void init() {
		Log.d(TAG, "Initing...");

		super.init();

		Log.d(TAG, "Done, cache: " + getCacheDirPath());
	}
	
	@Override
	public void clear(boolean force) {
		
		// A forced clear also drops the two stored counters before the base clear runs.
		if (force) {
			// clear prefs
			SharedPreferences.Editor editor = this.getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
			editor.remove(CONTEXT_OPEN_COUNT_PREF_KEY);
			editor.remove(CONTEXT_LAST_NEXT_SHOWN_CREATIVE_POSITION_PREF_KEY);
			editor.commit();
		}
		
		super.clear(force);

		// Every clear fires the ready event with no handler attached, unlike onButtonDone, which
		// passes the handler.
		EventBus.getInstance().fireEvent(CommonEvents.MANUAL_NEWS_BUTTON_READY);	
	}

	@Override
	public void clearPrefs() {
		super.clearPrefs();
		
		// clear my prefs
		SharedPreferences.Editor editor = this.getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
		editor.remove(CONTEXT_OPEN_COUNT_PREF_KEY);
		editor.remove(CONTEXT_LAST_NEXT_SHOWN_CREATIVE_POSITION_PREF_KEY);
		editor.commit();
	}
	
	@Override
	protected void prepareNewsCreatives(final NewsContext context) {
		super.prepareNewsCreatives(context);
		
		// run preparer in another thread
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// start preparing
				ManualNewsContext mcontext = ((ManualNewsContext) context); 
				// Runs on the background thread and needs a ManualNewsContext for the cast. Each
				// finished handler is reposted to the main thread, so onButtonDone and the
				// EventBus run there.
				mcontext.getButtonsPreparer().startPreparingHandlers(
						new OnButtonPreparer() {

							@Override
							public void onButtonPreparerDone(
									final ManualNewsButtonHandler handler) {
								// go onMainThread and start maybe showing button
								Util.postOnMainThread(new Runnable() {

									@Override
									public void run() {
										onButtonDone(context, handler);
									}
								});
							}
						});
			}
		});
		thread.start();
	}

	protected void onButtonDone(NewsContext context, ManualNewsButtonHandler handler) {
		// Only finished handlers whose context still passes validateNewsContext are announced; any
		// others are dropped silently.
		if (handler.isDone()) {
			boolean validContext = validateNewsContext(context);
			if (validContext) {

				// show button
				Log.d(TAG, "Manual-news button ready to show: " + handler);
				EventBus.getInstance().fireEvent(CommonEvents.MANUAL_NEWS_BUTTON_READY, handler);
			}
		}
	}
	
	/**
	 * The placements ready news may open on, comma separated in lower case ("default" when the
	 * news names none); empty while no news is ready.
	 */
	public String getPlacementsReadyStateString() {
		NewsContext context = getCurrentNewsContext();
		if (!isNewsReady() || context == null) {
			return "";
		}
		List<ManualNewsPlacementPolicy> placements = ((ManualNewsData) context.getData()).getPlacementPolicy();
		if (placements == null) {
			return ManualNewsPlacementPolicy.DEFAULT.name().toLowerCase();
		}
		// Names are joined by commas with no spaces, so two policies A and B give "a,b". An empty
		// list gives "" because the loop appends nothing.
		StringBuilder sb = new StringBuilder();
		for (ManualNewsPlacementPolicy placement : placements) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(placement.name().toLowerCase());
		}
		return sb.toString();
	}

	public boolean setContextOpenCount(ManualNewsContext context, int openCount) {
		boolean changed = false;
		
		// Spring's Assert throws IllegalArgumentException for a negative count.
		Assert.isTrue(openCount>=0, "openCount must be >= 0");
		
		// Writes only on change: setting 2 when the count is already 2 returns false and leaves
		// prefs untouched.
		if (context.getOpenCount()!=openCount) {
			context.setOpenCount(openCount);
			prefs.edit().putInt(CONTEXT_OPEN_COUNT_PREF_KEY, openCount).commit();
			changed = true;
		}
	
		return changed;
	}
	
	public boolean setContextLastNextShownCreativePosition(ManualNewsContext context, int lastNextShownCreativePosition) {
		boolean changed = false;
		
		Assert.isTrue(lastNextShownCreativePosition>=0, "lastNextShownCreativePosition must be >= 0");
		
		// Same write-on-change rule as setContextOpenCount, persisted under the position key.
		if (context.getLastNextShownCreativePosition()!=lastNextShownCreativePosition) {
			context.setLastNextShownCreativePosition(lastNextShownCreativePosition);
			prefs.edit().putInt(CONTEXT_LAST_NEXT_SHOWN_CREATIVE_POSITION_PREF_KEY, lastNextShownCreativePosition).commit();
			changed = true;
		}
	
		return changed;
	}
	
}
