/*
 * Extends the news interaction with manual news rules for counting opens, choosing the next
 * creative and preparing its button image. Each of opened, shown and closed runs the parent step
 * first and does its own work only when the parent reports the event as written. The shown
 * creative's position is kept in the context, and findNextCreativeHandler uses it to pick the
 * creative that follows. The upcoming creative's button handler is found through the context's
 * buttons preparer and is prepared with force when the news closes.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.funnetworks.promo.news.manual.ManualNewsContext;
import com.ixtenix.funnetworks.promo.news.manual.ManualNewsManager;
import com.ixtenix.funnetworks.promo.news.manual.ManualNewsShowPolicy;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;

import java.util.List;

import org.springframework.util.Assert;

/**
 * News manager interaction.
 * 
 */
public class ManualNewsInteraction extends NewsInteraction {

	// API METHODS

	public boolean buttonTextureLoadFailed(NewsContext context, ManualNewsButtonHandler handler) {

		Log.d(TAG, "News UI button texture loading failed " + "handler: " + handler);

		// validate parameters
		validateNewsButtonHandler(context, handler);

		// validate state
		boolean written = getNewsManager().validateNewsContext(context);

		// report event
		((ManualNewsEventReporter) getNewsEventReporter()).onButtonTextureError(context, handler, written);
		
		// Returns the manager's context check, which is reported together with the texture error;
		// a handler outside this context makes validateNewsButtonHandler throw before either step
		// happens.
		return written;
	}
	
	@Override
	public boolean opened(NewsContext context) {
		boolean written = super.opened(context);
		if (!written) {
			return false;
		}
		
		//increase open count
		ManualNewsManager manager=(ManualNewsManager)getNewsManager();
		ManualNewsContext mcontext=(ManualNewsContext)context;
		// Only opens that the parent recorded are counted, so a rejected context does not raise
		// the count.
		manager.setContextOpenCount(mcontext, mcontext.getOpenCount()+1);
		
		return written;
	}
	
	@Override
	public boolean shown(NewsContext context, NewsCreativeHandler creativeHandler) {
		boolean written = super.shown(context,creativeHandler);
		if (!written) {
			return false;
		}
		
		//update last-shown position
		ManualNewsData mdata=(ManualNewsData)context.getData();
		if(mdata.getShowPolicy() != ManualNewsShowPolicy.NONE){
			ManualNewsContext mcontext=(ManualNewsContext)context;
			//show-policy is next, however, we need to see if all creatives must be shown before "show again"
			NewsCreativeHandler nextHandler=findNextCreativeHandler(mcontext);
			// The position advances only when the shown creative is the expected next one, or when
			// there is no next one. For example, with positions 1, 2, 3 and a last position of 1,
			// showing 2 stores 2, while showing 3 keeps 1, so creative 2 is still offered next.
			if(nextHandler!=creativeHandler && nextHandler!=null){
				//don't advance position and let user to see all creatives
				return written;
			}
			
			ManualNewsManager manager=(ManualNewsManager)getNewsManager();
			manager.setContextLastNextShownCreativePosition(mcontext, creativeHandler.getCreativeData().getPosition());
		}
		
		return written;
	}

	@Override
	public boolean closed(NewsContext context) {
		boolean written = super.closed(context);
		if (!written) {
			return false;
		}
		
		//prepare button of next creative
		ManualNewsButtonHandler nextButtonHandler = getUpcomingButtonHandler(context);
		if (nextButtonHandler != null) {
			ManualNewsContext mcontext = (ManualNewsContext) context;
			// Forces preparation of the next creative's button with no done callback, so a button
			// that failed earlier is tried again.
			mcontext.getButtonsPreparer().startPreparingHandlerForShow(nextButtonHandler, null);
		}
		
		return written;
	}
	
	// HELPERS

	protected int validateNewsButtonHandler(NewsContext context, ManualNewsButtonHandler handler) {
		ManualNewsContext mcontext = (ManualNewsContext) context;

		// indexOf uses equals, which the button handler class does not override, so only the exact
		// handler object is found.
		int handlerI = mcontext.getButtonsPreparer().getButtonHandlers().indexOf(handler);
		Assert.isTrue(handlerI != -1, String.format("Handler %s not found in context %s", handler, context));

		return handlerI;
	}


	@Override
	public NewsCreativeHandler getUpcomingCreativeHandler(NewsContext context){
		ManualNewsData mdata=(ManualNewsData) context.getData();
		List<NewsCreativeHandler> handlers=context.getPreparer().getCreativeHandlers();
		NewsCreativeHandler nextHandler=null;
		// With policy NONE the first creative is always the upcoming one. Otherwise it is the one
		// after the last shown, wrapping to the first when the last shown was the final creative.
		if(mdata.getShowPolicy() == ManualNewsShowPolicy.NONE){
			nextHandler=handlers.get(0); //always display first
		}
		else{
			ManualNewsContext mcontext=(ManualNewsContext)context;
			nextHandler=findNextCreativeHandler(mcontext);
			if(nextHandler==null){
				nextHandler=handlers.get(0); //if it fails to find next creative, loop
			}
		}
		return nextHandler;
	}
	
	public ManualNewsButtonHandler getUpcomingButtonHandler(NewsContext context){
		ManualNewsContext mcontext=(ManualNewsContext)context;
		NewsCreativeHandler handler=getUpcomingCreativeHandler(context);
		// Returns null when the upcoming creative has no button handler, as with creatives whose
		// app was installed when the buttons preparer ran init.
		return mcontext.getButtonsPreparer().getButtonHandler((ManualNewsCreativeData)handler.getCreativeData());
	}
	
	public ManualNewsButtonHandler getRecommendedUpcomingButtonHandler(NewsContext context){
		ManualNewsButtonHandler handler=getUpcomingButtonHandler(context);
		ManualNewsContext mcontext=(ManualNewsContext)context;
		// Returns the handler once the news has been opened at least once, even if its image is
		// not done, or when its preparation is done, which does not mean it succeeded; in every
		// other case it returns null.
		if(mcontext.getOpenCount()>0 || (handler!=null && handler.isDone())){
			return handler;//if news was ever opened, button is safe to be used
		}
		else{
			return null;//refuse to use buttons that are NOT verified by news opening
		}
	}
	
	protected NewsCreativeHandler findNextCreativeHandler(ManualNewsContext context){
		List<NewsCreativeHandler> handlers=context.getPreparer().getCreativeHandlers();
		// A position of 0 means none has been recorded yet, so the first creative is chosen. For
		// example, with positions 1, 2, 3, a last position of 2 returns the handler at 3, a last
		// position of 3 returns null, and a position not in the list returns the first.
		if(context.getLastNextShownCreativePosition()!=0){
			for(int i=0;i<handlers.size();i++){
				NewsCreativeHandler h=handlers.get(i);
				if(h.getCreativeData().getPosition() == context.getLastNextShownCreativePosition()){
					//return preparing handler for next creative
					return (i==handlers.size()-1)?null:handlers.get(i+1);
				}
			}

			//if last is not found, take first (just in case)
			return handlers.get(0);
		}
		else{
			return handlers.get(0);
		}
	}
	
	@Override
	public void dumpAllStatus() {
		Log.i(TAG,"Manual news ready: "+getNewsManager().isNewsReady());
		
		ManualNewsContext mcontext=(ManualNewsContext)getNewsManager().getCurrentNewsContext();
		if(mcontext==null){
			Log.w(TAG,"No context");
			return;
		}
		
		Log.i(TAG,"Open count: "+mcontext.getOpenCount());
		Log.i(TAG,"Last next-shown creative position: "+mcontext.getLastNextShownCreativePosition());
		
		//upcoming creative and button
		Log.i(TAG,"Upcoming creative: "+getUpcomingCreativeHandler(mcontext));
		Log.i(TAG,"Upcoming button: "+getUpcomingButtonHandler(mcontext));
		
		//creatives
		List<NewsCreativeHandler> chs=mcontext.getPreparer().getCreativeHandlers();
		if(chs!=null && chs.size()!=0){
			for(NewsCreativeHandler h:chs){
				dumpCreativeHandlerStatus(h);
			}
		}
		else{
			Log.w(TAG,"No creative handlers");
		}
		
		//buttons
		List<ManualNewsButtonHandler> bhs=mcontext.getButtonsPreparer().getButtonHandlers();
		if(bhs!=null && bhs.size()!=0){
			for(ManualNewsButtonHandler h:bhs){
				dumpButtonHandlerStatus(h);
			}
		}
		else{
			Log.w(TAG,"No button handlers");
		}
	}
	
	public void dumpButtonHandlerStatus(ManualNewsButtonHandler handler){
		Log.i(TAG,"Checking button handler: "+handler);
		ManualNewsCreativeData mcdata=handler.getCreativeData();
		Log.i(TAG,"* Data: "+mcdata);
		Log.i(TAG,"* Button Image Url: "+mcdata.getButtonImageUrl());
		if(handler.isReady()){
			Log.i(TAG,"** Ready");
			// The size is in whole kilobytes by integer division, so an image under 1024 bytes
			// shows 0 kB.
			Log.i(TAG,String.format("*** Cache: %d kB %s",handler.getButtonImageData().length/1024,handler.getButtonImageHandler().getCache().getFilePath()));
		}
		else if(handler.isPreparing()){
			Log.w(TAG,"** Preparing...");
		}
		else{
			Log.w(TAG,"** Not prepared / Error");
		}
	}
	
	@Override
	protected String adjustBackendLink(String link) {
		String adjustedLink = super.adjustBackendLink(link);
		
		// Appends o with the lower-cased placement id after the parent's adjustment. The separator
		// is ? when the original link has no query and & otherwise; for example, if the parent
		// returns a?b=1 and the id is Home, the result is a?b=1&o=home.
		if (nonClassicEnabled && placementId != null) {
			// append lower-cased placement id as o param
			String sep = "&";

			if (!link.contains("?")) {
				sep = "?";
			}

			StringBuilder sb = new StringBuilder(adjustedLink);
			sb.append(sep)
			.append("o=")
			.append(placementId.toLowerCase());
			adjustedLink = sb.toString();

		}
		
		return adjustedLink;
	}

}
