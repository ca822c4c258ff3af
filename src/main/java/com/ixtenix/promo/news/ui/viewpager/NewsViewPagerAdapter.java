/*
 * Feeds a ViewPager with news pages that appear to loop: the count is the list size times
 * LOOPS_COUNT, and each pager position is folded back onto the list by modulo. Each position gets
 * a new NewsPageFragment whose view is built into the container and then removed again in
 * destroyItem. setPrimaryItem tracks the page now shown, and when auto adjust is on it reports
 * that page to the view callback. It does so either at once or later through onCreativeSet, when
 * that method is called for the current page. setViewCallback and setAutoAdjustView must be called
 * before pages are instantiated, or those pages never get this adapter as their page callback.
 */
package com.ixtenix.promo.news.ui.viewpager;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;
import com.ixtenix.promo.news.OnNewsController;
import com.ixtenix.promo.news.OnNewsPageController;
import com.ixtenix.promo.news.OnNewsViewController;
import com.ixtenix.promo.news.ui.NewsPageFragment;

import java.util.List;

public class NewsViewPagerAdapter extends PagerAdapter implements OnNewsPageController {

	public static int LOOPS_COUNT = 500;
	/**
	 * Shared by every adapter; the constructor clears it, and until other code sets it to true
	 * instantiateItem builds nothing and returns null.
	 */
	public static boolean IS_INITIALIZED = false;	
	private Activity newsActivity;
	private List<NewsCreativeHandler> listNews;
	private OnNewsController callback; 
	private OnNewsViewController viewCallback;
	private NewsInteraction newsInteraction;
	private NewsContext newsContext;
	private boolean autoAdjustView;
	private int currVisiblePosition;
	private NewsPageFragment currVisiblePage;
	
	public NewsViewPagerAdapter(Activity activity, NewsInteraction interaction, NewsContext context, List<NewsCreativeHandler> listNews, OnNewsController callback) {		
		IS_INITIALIZED = false;
		this.newsActivity = activity;
		this.listNews = listNews;
		this.newsInteraction = interaction;
		this.newsContext = context;
		this.callback = callback;
		// -1 matches no pager position, so the first setPrimaryItem call always counts as a
		// change.
		this.currVisiblePosition = -1;
	}	
	
	@Override
	public boolean isViewFromObject(View view, Object object) {		
		if(!(object instanceof NewsPageFragment)) {
			return false;
		}
		return ((NewsPageFragment) object).isViewFromObject(view);
	}	

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		NewsPageFragment object = null;
		if(IS_INITIALIZED) {
			// Folds the looping position onto the list, e.g. with 3 items position 7 becomes 7 % 3
			// = 1.
			position = getRealPosition(position); 
			object =  new NewsPageFragment(newsActivity, newsInteraction, newsContext, listNews.get(position), callback);
			// A page is only wired back to this adapter when both auto adjust and a view callback
			// were set before it was created.
			if(autoAdjustView && viewCallback!=null) {
				object.setPageCallback(this);
				object.setAutoAdjustView(true);
			}
			object.createView(newsActivity.getLayoutInflater(), container);
		}
		return object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if(object instanceof NewsPageFragment) {
			NewsPageFragment page = (NewsPageFragment) object;
			// Walks children from the end so that removing one does not shift the indices still to
			// be visited; every child the page claims is removed.
			for(int i = container.getChildCount() - 1; i >= 0; i--) {
				View child = container.getChildAt(i);
				if(page.isViewFromObject(child)) {
					container.removeView(child);
				}
			}
		}
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		if(object != null && object instanceof NewsPageFragment) {
			// The pager can call this repeatedly for the same item, so work is only done when the
			// primary position changes.
			if(position != currVisiblePosition) {
				NewsPageFragment fragmnet = (NewsPageFragment) object;
				fragmnet.setUserVisibleHint(true);
				currVisiblePosition = position;
				currVisiblePage = fragmnet;
				if(autoAdjustView) {
					setPrimaryPageReady(currVisiblePage);
				}
			}
		}
	}	
	
	public int getRealPosition(int position) {
		return position%listNews.size();
	}

	@Override
	public int getCount() {
		// With 3 items the pager sees 1500 positions; an empty list gives 0, so no item is
		// requested.
		return listNews.size()*LOOPS_COUNT;
	}
	
	public List<NewsCreativeHandler> getItems() {
		return this.listNews;
	}
	
	public void setViewCallback(OnNewsViewController callback) {
		this.viewCallback = callback;		
	}


	@Override
	public void onCreativeSet(NewsPageFragment fragment) {
		// A creative arriving on a page that is no longer primary is ignored; only the current
		// page is reported.
		if(fragment == currVisiblePage) {
			setPrimaryPageReady(fragment);
		}
	}
		
	private void setPrimaryPageReady(NewsPageFragment fragment) {
    	if(fragment != null && viewCallback != null)
    		viewCallback.onPrimaryPage(fragment);
    }
	
	public void setAutoAdjustView(boolean autoAdjustView) {
		this.autoAdjustView = autoAdjustView;
	}
}
