/*
 * Stand-in for the Google Analytics for Android tracker, which can't be had here: the members the
 * app calls, logging what would be sent. No analytics service is behind it.
 */
package com.google.android.apps.analytics;

import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void trackPageView(String page) {
		Log.d("GoogleAnalyticsTracker", "page view " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d("GoogleAnalyticsTracker", "event " + category + "/" + action + "/" + label + "/" + value);
	}

	public boolean dispatch() {
		return true;
	}
}
