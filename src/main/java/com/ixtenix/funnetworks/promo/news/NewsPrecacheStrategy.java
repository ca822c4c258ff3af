/*
 * Six precaching modes as plain constants with no fields or methods.
 */
package com.ixtenix.funnetworks.promo.news;

public enum NewsPrecacheStrategy {
	NONE,
	ALL_ON_OPEN,
	FIRST,
	FIRST_THEN_OPEN,
	FIRST_THEN_ALL,
	ALL;
}
