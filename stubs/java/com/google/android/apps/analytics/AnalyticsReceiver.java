/*
 * Stand-in for Google Analytics' install-referrer receiver, which can't be had here: it takes the
 * referrer broadcast and logs it. No analytics service is behind it.
 */
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AnalyticsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("AnalyticsReceiver", "referrer " + intent.getStringExtra("referrer"));
	}
}
