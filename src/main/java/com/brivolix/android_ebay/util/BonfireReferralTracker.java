package com.brivolix.android_ebay.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brivolix.android_ebay.ebayApplication;
import com.google.android.apps.analytics.AnalyticsReceiver;
import com.tapjoy.TapjoyReferralTracker;

import java.net.URLDecoder;
import java.util.Date;

/**
 * Intercepts incoming referrer information and forwards to Google Referral Tracker, Tapjoy...
 */
public class BonfireReferralTracker extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent i) {
					
				String referrerString = i.getStringExtra("referrer");
				
				// A missing extra becomes empty so the decode and contains calls below never see
				// null.
				if (referrerString == null) {
					referrerString = "";
				}				
				
				// decode utm_referrer in case it is not properly encoded for url params
				// first, URLDecoder the parameter coming in; one with a malformed escape is kept as received
				try {
					referrerString = URLDecoder.decode(referrerString);
				} catch (IllegalArgumentException e) {
					// kept as received
				}
				
				// next check that the referrer is a google referrer that contains the campaign, medium, name fields
				if ((!referrerString.contains("utm_source")) & (referrerString.length() > 0)) {				
					// A referrer without utm_source is wrapped as the campaign value, so "abc"
					// becomes "utm_source=Other&utm_medium=Unknown&utm_campaign=abc"; an empty
					// referrer stays empty.
					referrerString = "utm_source=Other&utm_medium=Unknown&utm_campaign=" + referrerString; 
				}

				// *** Google Analytics by Google ***
								
				// Google Analytics gets a copy of the Intent carrying the clean referrer

				Intent ii = i.cloneFilter();				
				// Only this filter copy carries the rewritten referrer; the original Intent is
				// passed on unchanged.
				ii.putExtra("referrer", referrerString);
												
				// *** Tapjoy ***
				
				TapjoyReferralTracker tapjoy = new TapjoyReferralTracker();
				// Tapjoy and MdotM receive the original Intent with the raw referrer, not the
				// rewritten one.
				tapjoy.onReceive(c, i);
								
				// *** MdotM ***
				
				MdotmReceiver mdotm2 = new MdotmReceiver();
				mdotm2.onReceive(c, i);				
				
				
				// *** Google Analytics, Bonfire *** 
				
				AnalyticsReceiver g = new AnalyticsReceiver();
				
				try {
					
					// A failure here is reported as an error event so that the referrer is still
					// saved below.
					g.onReceive(c, ii);
					
				} catch (Exception e) {
					ebayApplication.mGoogleAnalyticsTracker.trackEvent(
							"Error",
							"BonfireReferralTracker.onReceive.GA - " + e.toString(),
							i.toURI(),
							Utilities.ANDROID_FREE);					
				}
				

				// *** Bonfire Housekeeping ***
				
				// save referrer to prefs file
				
				SharedPreferences settings = c.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
				
				// was previously installed?
				boolean wasAlreadyInstalled = true;
								
				// The install counts as new only when no referrer was saved before, the EULA is
				// not accepted and there is no user id; any one of these marks it as an update.
				if ((settings.getString("referrer",null) == null) & (ebayApplication.mAcceptedEULA == false) & (ebayApplication.mUserId == null)) {
					wasAlreadyInstalled = false;
				} 				
				
				SharedPreferences.Editor editor = settings.edit();
				// The saved referrer is overwritten on every broadcast, including with an empty
				// string.
				editor.putString("referrer", referrerString);
				editor.commit();			
				
				ebayApplication.mMarketInstallReferrer = referrerString;
				
				// is this an update or install?
				
				String eventName = "";
				
				if (wasAlreadyInstalled) {
					eventName = "Update Install";
				} else {
					eventName = "New Install";
				}				
				
				// is referrer present?
				
				if (ebayApplication.mGoogleAnalyticsTracker != null) {
					// The action text tells apart installs that came with a referrer from those
					// with an empty one.
					if (referrerString.length() > 0) {
						ebayApplication.mGoogleAnalyticsTracker.trackEvent(
								"App",
								eventName + " with referrer saved",
								i.toURI(),
								Utilities.ANDROID_FREE);						
					} else {
						ebayApplication.mGoogleAnalyticsTracker.trackEvent(
								"App",
								eventName + " with blank referrer saved",
								i.toURI(),
								Utilities.ANDROID_FREE);						
					}
										
					Date now = new Date();
	
					if (now != null) {
						ebayApplication.mGoogleAnalyticsTracker.trackEvent(
									"Misc",
									"Install Date Time ",
									now.toString() + " v" + ebayApplication.mAppVersion,  // category, action, label, value
									Utilities.ANDROID_FREE);
					}
					
					// Events are sent at once rather than waiting for a later dispatch.
					ebayApplication.mGoogleAnalyticsTracker.dispatch();									
					
				}
				
				

		}

}
