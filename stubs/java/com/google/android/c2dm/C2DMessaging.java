/*
 * Stand-in for the C2DM client library's registration store, which can't be had here: the
 * registration id the push service gave this device, "" until it gives one.
 */
package com.google.android.c2dm;

import android.content.Context;

public class C2DMessaging {
	static final String PREFERENCE = "com.google.android.c2dm";

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getString("dm_registration", "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit().putString("dm_registration", registrationId).commit();
	}
}
