package com.ixtenix.funnetworks.promo.news.manual;

/**
 * Called once for each prepared button handler. It may run off the main thread.
 */
public interface OnButtonPreparer {
	void onButtonPreparerDone(ManualNewsButtonHandler handler);
}
