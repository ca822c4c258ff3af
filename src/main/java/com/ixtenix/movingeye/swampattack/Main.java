/*
 * Activity subclass that adds nothing to the inherited MainActivity behavior.
 */
package com.ixtenix.movingeye.swampattack;

import com.soltavia.swampattack.MainActivity;

public class Main extends MainActivity {

}
