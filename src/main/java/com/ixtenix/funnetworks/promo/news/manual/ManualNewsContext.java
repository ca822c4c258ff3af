package com.ixtenix.funnetworks.promo.news.manual;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsData;
import com.ixtenix.promo.news.NewsPreparer;
import com.ixtenix.promo.news.manual.ManualNewsButtonsPreparer;

/**
 * A (promo) Manual News context, containing data for the context.
 * 
 * 
 */
public class ManualNewsContext extends NewsContext {

	/** Open count. */
	private int openCount;

	/** Last next-shown creative position. */
	private int lastNextShownCreativePosition;

	/** Buttons preparer. */
	private ManualNewsButtonsPreparer buttonsPreparer;

	/**
	 * Constructor.
	 * 
	 * @param data
	 *            News data.
	 * @param preparer
	 *            News preparer.
	 * @param buttonsPreparer
	 *            Buttons preparer.
	 */
	public ManualNewsContext(NewsData data, NewsPreparer preparer, ManualNewsButtonsPreparer buttonsPreparer) {
		super(data, preparer);
		this.buttonsPreparer = buttonsPreparer;
	}

	@Override
	public String toString() {
		// The buttons preparer is left out, so logging a context does not log every button
		// handler.
		return String.format("[ManualNewsContext: OpenCount=%d, LastNextShownCreativePosition=%d, Data=%s]", openCount,
				lastNextShownCreativePosition, getData());
	}

	// Getters & setters

	/**
	 * Get open count.
	 * <p>
	 * 
	 * @see {@link #openCount}
	 * 
	 * @return Open count.
	 */
	public int getOpenCount() {
		return openCount;
	}

	/**
	 * Set open count.
	 * <p>
	 * 
	 * @see {@link #openCount}
	 * 
	 * @param openCount
	 *            Open count.
	 */
	public void setOpenCount(int openCount) {
		// The count is stored as given; ManualNewsInteraction raises it through the manager, not
		// directly.
		this.openCount = openCount;
	}

	/**
	 * Get buttons preparer.
	 * <p>
	 * 
	 * @see {@link #buttonsPreparer}
	 * 
	 * @return Buttons preparer.
	 */
	public ManualNewsButtonsPreparer getButtonsPreparer() {
		return buttonsPreparer;
	}

	/**
	 * Get last next-shown creative position.
	 * <p>
	 * 
	 * @see {@link #lastNextShownCreativePosition}
	 * 
	 * @return Last next-shown creative position.
	 */
	public int getLastNextShownCreativePosition() {
		return lastNextShownCreativePosition;
	}

	/**
	 * Set last next-shown creative position.
	 * <p>
	 * 
	 * @see {@link #lastNextShownCreativePosition}
	 * 
	 * @param lastNextShownCreativePosition
	 *            Last next-shown creative position.
	 */
	public void setLastNextShownCreativePosition(int lastNextShownCreativePosition) {
		// Zero means no next-cycle creative has been shown yet, and the next one is the first
		// creative.
		this.lastNextShownCreativePosition = lastNextShownCreativePosition;
	}

}
