/*
 * Holds weak references to a request thread, its listener and an optional activity, so queued
 * messages don't keep them alive; the handler built in MakeHTTPCall checks each for null.
 */
package com.brivolix.android_ebay.net;

import android.app.Activity;
import android.os.Handler;

import java.lang.ref.WeakReference;

public class HTTPResponseHandler extends Handler {
	public WeakReference<HTTPRequestThread> mHTTPRequestThread;
	public WeakReference<HTTPResultListener> mHTTPResultListener;
	public WeakReference<Activity> mActivity;
	
	public HTTPResponseHandler(HTTPRequestThread hrt, HTTPResultListener hrl, Activity a) {
		mHTTPRequestThread = new WeakReference<HTTPRequestThread>(hrt);
		mHTTPResultListener = new WeakReference<HTTPResultListener>(hrl);
		// With no activity given, mActivity stays null, which handleMessage checks before calling
		// get.
		if (a != null)
			mActivity = new WeakReference<Activity>(a);
	}
}
