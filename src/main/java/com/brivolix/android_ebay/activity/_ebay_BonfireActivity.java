package com.brivolix.android_ebay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.net.HTTPRequestThread;

/**
 * Base of the app's screens: the title bar carries the progress spinners that HTTP calls turn on
 * and off, and each resume shows the screen's default title and reports the page view.
 */
public abstract class _ebay_BonfireActivity extends Activity {

	abstract View[] getAllButtonsAndImageViews();

	// may return null: the title is then left as it is
	abstract String getDefaultWindowTitle();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RequestProgressFeatures(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ShowDefaultTitleAndTrack(this, getDefaultWindowTitle());
	}

	static void RequestProgressFeatures(Activity a) {
		a.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		a.requestWindowFeature(Window.FEATURE_PROGRESS);
	}

	static void ShowDefaultTitleAndTrack(Activity a, String title) {
		if (title != null)
			a.setTitle(title);
		ebayApplication.mGoogleAnalyticsTracker.trackPageView(a.getLocalClassName().replaceAll("\\Qactivity.\\E", ""));
		if (HTTPRequestThread.getActiveThreads().size() == 0)
			a.setProgressBarIndeterminateVisibility(false);
	}
}
