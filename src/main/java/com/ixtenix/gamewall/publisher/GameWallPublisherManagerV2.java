/*
 * Combines the base manager with the V2 manager interface, adding no state or behaviour; the
 * constructor only forwards to the base.
 */
package com.ixtenix.gamewall.publisher;

import android.app.Activity;
import android.view.ViewGroup;

import com.cybeto.gamewall.interfaces.Bee7GameWallManagerV2;

public abstract class GameWallPublisherManagerV2 extends GameWallPublisherManager implements Bee7GameWallManagerV2 {

	public GameWallPublisherManagerV2(Activity activity, ViewGroup placeholderViewGroup) {
		super(activity, placeholderViewGroup);
	}

}
