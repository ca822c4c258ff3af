/*
 * Static postitial entry points that mirror the setup and lifecycle calls of O7PostitialSpec;
 * every method body here is empty, so each call returns without any effect.
 */
package com.ixtenix.talkingfriends.ad.postitial;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

public class O7Postitial {
	private static O7PostitialSpec postitial;
	/**
	 * Public, mutable static flag that starts out true.
	 */
	public static boolean beAndroidCompliant = true;
	
	public static void setupCallback(PostitialCallback callback) {}
	
	public static void onResume(final Activity activity) {}
	
	public static void onPause(final Activity activity) {}
	
	public static void interceptStartActivity(Application main, Intent intent) {}
	
	public static void setup(final Activity activity) {}
	
	public static void init(Application app) {}
}
