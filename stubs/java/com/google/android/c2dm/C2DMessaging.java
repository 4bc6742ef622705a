/*
 * Stand-in for the C2DM client library's registration calls, which can't be had here: register
 * sends the registration request to the push service (none answers it here), and the store keeps
 * the registration id the push service gave this device, "" until it gives one.
 */
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class C2DMessaging {
	static final String PREFERENCE = "com.google.android.c2dm";
	static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
	static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";

	public static void register(Context context, String senderId) {
		Intent request = new Intent(REGISTER).setPackage(PUSH_SERVICE_PACKAGE);
		request.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		request.putExtra("sender", senderId);
		context.startService(request);
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getString("dm_registration", "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit().putString("dm_registration", registrationId).commit();
	}
}
