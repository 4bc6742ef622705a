/*
 * Receives a request's status text, progress from 1 to 100, and completion through its response
 * handler.
 */
package com.brivolix.android_ebay.net;

public interface HTTPResultListener {
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String statusMessage);
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress);
	public void onHTTPRequestDone(HTTPRequestThread hrt);
}
