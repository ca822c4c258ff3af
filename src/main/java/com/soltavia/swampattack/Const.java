/*
 * Build-wide switches kept as compile-time boolean constants.
 */
package com.soltavia.swampattack;

public class Const {
	public final static boolean DEVEL = false;
	public final static boolean ADS = true;
}
