/*
 * Callback that receives a ManualNewsButtonHandler when the buttons preparer reports it done.
 */
package com.ixtenix.funnetworks.promo.news.manual;

import com.ixtenix.promo.news.manual.ManualNewsButtonHandler;

public interface OnButtonPreparer {
	void onButtonPreparerDone(ManualNewsButtonHandler handler);
}
