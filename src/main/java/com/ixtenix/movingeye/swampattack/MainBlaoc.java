/*
 * Empty Activity subclass; it declares no members, so all behavior comes from Activity.
 */
package com.ixtenix.movingeye.swampattack;

import android.app.Activity;

public class MainBlaoc extends Activity{

}
