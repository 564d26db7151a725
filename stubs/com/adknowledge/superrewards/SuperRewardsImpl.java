/*
 * Stand-in for the SuperRewards offer wall (an ad service, not served here). Opening the wall is
 * recorded; the points each uid has earned on it in all are set by the start's input or a test's own
 * call, and SRUserPoints reads them from here.
 */
package com.adknowledge.superrewards;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;

public class SuperRewardsImpl implements SuperRewards {

	public static String openedFor;
	public static HashMap<String, Integer> earned = new HashMap<String, Integer>();

	public SuperRewardsImpl(Class<?> resources) {
	}

	/**
	 * This only records the uid and shows nothing, unlike the SDK, which opens the offer wall.
	 */
	public void showOffers(Activity activity, String appKey, String uid, String country) {
		Log.v("SuperRewards", "offers shown for " + uid + " in " + country);
		openedFor = uid;
	}
}
