/*
 * Abstract subclass of the base manager that adds nothing; its constructor only forwards the
 * activity and placeholder.
 */
package com.ixtenix.gamewall.publisher;

import android.app.Activity;
import android.view.ViewGroup;

public abstract class GamewallPublisherViewHelper extends GameWallPublisherManager {

	public GamewallPublisherViewHelper(Activity activity, ViewGroup placeholderViewGroup) {
		super(activity, placeholderViewGroup);
	}

}
