/*
 * Stand-in for the MdotM ad network's install-referrer receiver, which can't be had here: it takes
 * the referrer broadcast and logs it. No ad service is behind it.
 */
package com.brivolix.android_ebay.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MdotmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("MdotmReceiver", "referrer " + intent.getStringExtra("referrer"));
	}
}
