/*
 * Stand-in for Tapjoy's install-referrer receiver, which can't be had here: it takes the referrer
 * broadcast and logs it. No Tapjoy service is behind it.
 */
package com.tapjoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TapjoyReferralTracker extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("TapjoyReferralTracker", "referrer " + intent.getStringExtra("referrer"));
	}
}
