/*
 * Stand-in for the C2DM client library's broadcast receiver, which can't be had here: the push
 * service's RECEIVE and REGISTRATION broadcasts are handed to the app's service named
 * <package>.C2DMReceiver, as the library does.
 */
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".C2DMReceiver");
		context.startService(intent);
	}
}
