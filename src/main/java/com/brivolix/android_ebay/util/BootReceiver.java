package com.brivolix.android_ebay.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivolix.android_ebay.ebayApplication;

public class BootReceiver extends BroadcastReceiver {		

			@Override
			public void onReceive(Context context, Intent intent) {
					
					// Preferences and the item lists are loaded before any alarms are set, since
					// the loops below read mUserId, the alert flags and both item lists.
					ebayApplication.mContext.ReadManualPrefs();
					ebayApplication.mContext.ReadAutomatedPrefs();
					ebayApplication.mContext.ReadWatchedItemsFromDB();
					ebayApplication.mContext.ReadBiddingItemsFromDB();
										
					if (ebayApplication.mGoogleAnalyticsTracker != null) {
						ebayApplication.mGoogleAnalyticsTracker.trackEvent(
								"App",
								"BootReceiver.onReceive()",
								ebayApplication.mPackageName,  // category, action, label, value
								ebayApplication.mAppVersion);
					}					
															
					// Alarms are set up again only for a signed-in user.
					if (ebayApplication.mUserId != null) {
						// if alerts are enabled, repopulate alarm timers per item id...
						
						if (ebayApplication.mBiddingListAlerts) {
							for (long loopid : ebayApplication.mBiddingItems) {
								ebay_AlertBroadcastReceiver.SetEndingSoonAlarm(context, loopid, ebay_AlertBroadcastReceiver.ALERT_BIDDING);		// bidding alarm
							}
						}
						
						if (ebayApplication.mWatchListAlerts) {
							for (long loopid : ebayApplication.mWatchedItems) {
								ebay_AlertBroadcastReceiver.SetEndingSoonAlarm(context, loopid, ebay_AlertBroadcastReceiver.ALERT_WATCHING);		// watch alarm
							}
						}	
						
					}					
			
			}
	
}
