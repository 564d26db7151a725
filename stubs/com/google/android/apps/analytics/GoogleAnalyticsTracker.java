/*
 * Stand-in for the Google Analytics SDK's tracker (a tracking service, not served here): page views and
 * events are queued; dispatch() logs what is queued for the account and empties the queue.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class GoogleAnalyticsTracker {

	static GoogleAnalyticsTracker instance;

	String accountId;
	ArrayList<String> queue = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new GoogleAnalyticsTracker();
		}
		return instance;
	}

	public void start(String accountId, Context context) {
		this.accountId = accountId;
		Log.v("GoogleAnalyticsTracker", "started " + accountId);
	}

	public void trackPageView(String page) {
		queue.add("page view " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		queue.add("event " + category + "/" + action + "/" + label + "/" + value);
	}

	/**
	 * This only logs the queued hits. The SDK sends them to Google Analytics.
	 */
	public boolean dispatch() {
		for (int i = 0; i < queue.size(); i++) {
			Log.v("GoogleAnalyticsTracker", "dispatched to " + accountId + ": " + queue.get(i));
		}
		queue.clear();
		return true;
	}

	public void stop() {
		Log.v("GoogleAnalyticsTracker", "stopped " + accountId);
		accountId = null;
	}
}
