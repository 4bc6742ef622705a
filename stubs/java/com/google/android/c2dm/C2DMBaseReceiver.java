/*
 * Stand-in for the C2DM client library's base service, which can't be had here: it takes the
 * intents C2DMBroadcastReceiver hands on and calls the app's onMessage, onRegistered or onError.
 * No push service is behind it.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public abstract class C2DMBaseReceiver extends IntentService {
	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	public void onRegistered(Context context, String registrationId) throws IOException {
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (RECEIVE.equals(intent.getAction())) {
			onMessage(this, intent);
		} else if (REGISTRATION.equals(intent.getAction())) {
			String error = intent.getStringExtra("error");
			if (error != null) {
				onError(this, error);
				return;
			}
			String registrationId = intent.getStringExtra("registration_id");
			C2DMessaging.setRegistrationId(this, registrationId);
			try {
				onRegistered(this, registrationId);
			} catch (IOException e) {
				onError(this, e.toString());
			}
		}
	}
}
