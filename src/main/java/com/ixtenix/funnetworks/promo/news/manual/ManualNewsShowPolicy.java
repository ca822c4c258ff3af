/*
 * Declares two show-policy constants with no fields or behaviour.
 */
package com.ixtenix.funnetworks.promo.news.manual;

public enum ManualNewsShowPolicy {
	NONE, 		
	
	ROLL_RIGHT
	
}
