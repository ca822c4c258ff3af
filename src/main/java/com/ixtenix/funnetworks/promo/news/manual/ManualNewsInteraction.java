package com.ixtenix.funnetworks.promo.news.manual;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.promo.news.manual.ManualNewsButtonHandler;
import com.ixtenix.promo.news.manual.ManualNewsCreativeData;
import com.ixtenix.promo.news.manual.ManualNewsData;
import com.ixtenix.promo.news.manual.ManualNewsEventReporter;

import java.util.List;

import org.springframework.util.Assert;

/**
 * Player interaction with (promo) Manual News.
 * 
 */
public class ManualNewsInteraction extends NewsInteraction {

	/**
	 * Called when button texture loading has failed for the user, i.e.: it will not appear in the UI.
	 * 
	 * @param context
	 *            News context.
	 * @param handler
	 *            News button handler.
	 * @return {@code true} if the context is valid and event reported, {@code false} if the context is not valid or some
	 *         other error occurred -- and the event was not reported.
	 */
	public boolean buttonTextureLoadFailed(NewsContext context, ManualNewsButtonHandler handler) {
		Log.d(TAG, "News UI button texture loading failed handler: " + handler);

		// Validate handler
		validateNewsButtonHandler(context, handler);

		// Report event
		boolean valid = getNewsManager().validateNewsContext(context);
		((ManualNewsEventReporter) getNewsEventReporter()).onButtonTextureError(context, handler, valid);

		return valid;
	}

	// ----- Callbacks

	/**
	 * Called when the promo demand is opened.
	 * 
	 * @param context
	 *            News context.
	 * @return {@code true} if the context is valid and event reported, {@code false} if the context is not valid or some
	 *         other error occurred -- and the event was not reported.
	 */
	@Override
	public boolean opened(NewsContext context) {
		boolean valid = super.opened(context);
		if (!valid) {
			return false;
		}

		ManualNewsManager manager = (ManualNewsManager) getNewsManager();
		ManualNewsContext mcontext = (ManualNewsContext) context;

		// Update open count
		manager.setContextOpenCount(mcontext, mcontext.getOpenCount() + 1);
		return true;
	}

	/**
	 * Called when a creative has been shown.
	 * 
	 * @param context
	 *            News context.
	 * @param handler
	 *            News creative handler.
	 * @return {@code true} if the context is valid and event reported, {@code false} if the context is not valid or some
	 *         other error occurred -- and the event was not reported.
	 */
	@Override
	public boolean shown(NewsContext context, NewsCreativeHandler handler) {
		boolean valid = super.shown(context, handler);
		if (!valid) {
			return false;
		}

		// Some creative has just been shown -- register?
		ManualNewsData mdata = (ManualNewsData) context.getData();
		// With the NONE policy the next creative is always the first, so no position is stored.
		if (mdata.getShowPolicy() == ManualNewsShowPolicy.NONE) {
			return true;
		}

		// Get context for current display
		ManualNewsContext mcontext = (ManualNewsContext) context;
        NewsCreativeHandler nextHandler = getUpcomingCreativeHandler(context);

		// Check that it was a next-cycle creative
		if (nextHandler == handler) {
			ManualNewsManager manager = (ManualNewsManager) getNewsManager();
			manager.setContextLastNextShownCreativePosition(mcontext, handler.getCreativeData().getPosition());
		}

		return true;
	}

	/**
	 * Called when the promo demand is closed.
	 * 
	 * @param context
	 *            News context.
	 * @return {@code true} if the context is valid and event reported, {@code false} if the context is not valid or some
	 *         other error occurred -- and the event was not reported.
	 */
	@Override
	public boolean closed(NewsContext context) {
		boolean valid = super.closed(context);
		if (!valid) {
			return false;
		}

		// Start preparing new button for next show
		ManualNewsButtonHandler handler = getUpcomingButtonHandler(context);
		if (handler != null) {
			ManualNewsContext mcontext = (ManualNewsContext) context;
			mcontext.getButtonsPreparer().startPreparingHandlerForShow(handler, null);
		}

		return true;
	}

	// ----- Overridden Methods

	/**
	 * Checks that the given button handler belongs to the given context.
	 * 
	 * @param context
	 *            News context.
	 * @param handler
	 *            News button handler.
	 * @return Index of the handler in the context's button handlers.
	 */
	protected int validateNewsButtonHandler(NewsContext context, ManualNewsButtonHandler handler) {
		// Check that handler is actually in given context
		ManualNewsContext mcontext = (ManualNewsContext) context;
		int handlerI = mcontext.getButtonsPreparer().getButtonHandlers().indexOf(handler);

		// Throws IllegalArgumentException if the handler belongs to another preparer or was never
		// made.
		Assert.isTrue(handlerI != -1, String.format("Handler %s not found in context %s", handler, context));
		return handlerI;
	}

	/** {@inheritDoc} */
	@Override
	public NewsCreativeHandler getUpcomingCreativeHandler(NewsContext context) {
		ManualNewsData mdata = (ManualNewsData) context.getData();
		NewsCreativeHandler nextHandler;
		List<NewsCreativeHandler> handlers = context.getPreparer().getCreativeHandlers();

		// What is the next creative to be shown in the UI?
		if (mdata.getShowPolicy() == ManualNewsShowPolicy.NONE) {
			// For NONE policy, it's always just the first creative
			nextHandler = handlers.get(0);
		} else {
			// Find if there is a "next" creative?
			ManualNewsContext mcontext = (ManualNewsContext) context;
			nextHandler = findNextCreativeHandler(mcontext);
			// If there is no "next" creative, loop around
			if (nextHandler == null) {
				// Start from beginning
				nextHandler = handlers.get(0);
			}
		}

		return nextHandler;
	}

	/**
	 * Get the button handler of the upcoming creative.
	 * 
	 * @param context
	 *            News context.
	 * @return Upcoming button handler, or {@code null} if the upcoming creative has none.
	 */
	public ManualNewsButtonHandler getUpcomingButtonHandler(NewsContext context) {
		ManualNewsContext mcontext = (ManualNewsContext) context;
		NewsCreativeHandler handler = getUpcomingCreativeHandler(context);
		// Returns null when the upcoming creative's app is installed, as no button handler was
		// made for it.
		return mcontext.getButtonsPreparer().getButtonHandler((ManualNewsCreativeData) handler.getCreativeData());
	}

	/**
	 * Get the upcoming button handler, if it is recommended to be shown.
	 * 
	 * @param context
	 *            News context.
	 * @return Recommended upcoming button handler, or {@code null} if none.
	 */
	public ManualNewsButtonHandler getRecommendedUpcomingButtonHandler(NewsContext context) {
		ManualNewsButtonHandler handler = getUpcomingButtonHandler(context);

		ManualNewsContext mcontext = (ManualNewsContext) context;
		// Before the first open, a button still downloading is hidden. After any open, the handler
		// is returned even if it is not ready.
		if (handler != null && mcontext.getOpenCount() <= 0 && !handler.isDone()) {
			// Never opened yet and the button is not done -- recommend none
			return null;
		} else {
			// Return upcoming
			return handler;
		}
	}

	/**
	 * Finds the next creative handler based on the last next-shown creative position.
	 * 
	 * @param context
	 *            The context providing the data.
	 * @return Next creative handler, or {@code null} if none.
	 */
	protected NewsCreativeHandler findNextCreativeHandler(ManualNewsContext context) {
		List<NewsCreativeHandler> handlers = context.getPreparer().getCreativeHandlers();

		// Move creative by creative and find the "next" one
		if (context.getLastNextShownCreativePosition() == 0) {
			// Upcoming is first creative
			return handlers.get(0);
		}
		for (int i = 0; i < handlers.size(); i++) {
			NewsCreativeHandler h = handlers.get(i);
			if (h.getCreativeData().getPosition() == context.getLastNextShownCreativePosition()) {
				// After the last creative this returns null, and getUpcomingCreativeHandler wraps
				// to the first. Example: positions 1, 2, 3 with last 3 go back to 1.
				if (i == handlers.size() - 1) {
					// If already at last creative, then "next" creative is null
					return null;
				}
				// Get next creative
				return handlers.get(i + 1);
			}
		}
		// In case the upcoming position was not found -- start from beginning
		return handlers.get(0);
	}

	/** {@inheritDoc} */
	@Override
	public void dumpAllStatus() {
		Log.i(TAG, "Manual news ready: " + getNewsManager().isNewsReady());
		ManualNewsContext mcontext = (ManualNewsContext) getNewsManager().getCurrentNewsContext();
		if (mcontext == null) {
			Log.w(TAG, "No context");
		} else {
			Log.i(TAG, "Open count: " + mcontext.getOpenCount());
			Log.i(TAG, "Last next-shown creative position: " + mcontext.getLastNextShownCreativePosition());
			Log.i(TAG, "Upcoming creative: " + getUpcomingCreativeHandler(mcontext));
			Log.i(TAG, "Upcoming button: " + getUpcomingButtonHandler(mcontext));

			// Creative handlers
			List<NewsCreativeHandler> chs = mcontext.getPreparer().getCreativeHandlers();
			if (chs == null || chs.size() == 0) {
				Log.w(TAG, "No creative handlers");
			} else {
				for (NewsCreativeHandler h : chs) {
					dumpCreativeHandlerStatus(h);
				}
			}

			// Button handlers
			List<ManualNewsButtonHandler> bhs = mcontext.getButtonsPreparer().getButtonHandlers();
			if (bhs == null || bhs.size() == 0) {
				Log.w(TAG, "No button handlers");
			} else {
				for (ManualNewsButtonHandler h : bhs) {
					dumpButtonHandlerStatus(h);
				}
			}
		}
	}

	/**
	 * Dump a given button handler status.
	 * 
	 * @param handler
	 *            Button handler.
	 */
	public void dumpButtonHandlerStatus(ManualNewsButtonHandler handler) {
		Log.i(TAG, "Checking button handler: " + handler);
		ManualNewsCreativeData data = handler.getCreativeData();
		Log.i(TAG, "* Data: " + data);
		Log.i(TAG, "* Button Image Url: " + data.getButtonImageUrl());
		if (handler.isReady()) {
			Log.i(TAG, "** Ready");
			// Integer division rounds down, so an image under 1024 bytes shows as 0 kB.
			Log.i(TAG, String.format("*** Cache: %d kB %s", handler.getButtonImageData().length / 1024, handler
					.getButtonImageHandler().getCache().getFilePath()));
		} else if (handler.isPreparing()) {
			Log.w(TAG, "** Preparing...");
		} else {
			Log.w(TAG, "** Not prepared / Error");
		}
	}

}
