package com.brivolix.android_ebay.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brivolix.android_ebay.data.ClientItem;
import com.brivolix.android_ebay.ebayApplication;

/**
 * Receives the ending-soon alarm and hands the work to ebay_AlertService, because a receiver may
 * not block.
 */
public class ebay_AlertBroadcastReceiver extends BroadcastReceiver 
{
	public static final int ALERT_WATCHING = 0;
	public static final int ALERT_BIDDING = 1;
	
	int mAlertType;
	String mUserId;
	long mItemId;
	String mItemTitle;
	long mItemEndTime;
	
	/**
	 * This method is called on the main (UI) thread of the application, and must not do blocking mischief
	 * like network or anything that should take more than 10 seconds. Instead, we'll start a service.
	 */
	public void onReceive(Context context, Intent intent) 
	{
		// Keeps the device awake until the service finishes; every exit path in ebay_AlertService
		// releases this lock.
		AlarmAlertWakeLock.acquire(context);
    	
		Log.d("android_ebay", "ebay_AlertBroadcastReceiver.onReceive() fired");
		Bundle extras = intent.getExtras();		
        Intent intentforAlert = new Intent(context, ebay_AlertService.class);
        
        // -98 marks a missing extra; the service sees it as an unknown alert type or item.
        intentforAlert.putExtra("AlertType",  extras.getInt("AlertType", -98));
        intentforAlert.putExtra("UserId",     extras.getString("UserId"));
        intentforAlert.putExtra("ItemId",     extras.getLong("ItemId", -98));
        intentforAlert.putExtra("ItemTitle",  extras.getString("ItemTitle"));
        intentforAlert.putExtra("ItemEndTime",extras.getLong("ItemEndTime", -98));
        context.startService(intentforAlert);
	}
	
	/**
	 * Set an alarm to fire 15 minutes 15 seconds before the end of an item.
	 * @param context The context in which the alarm is fired
	 * @param itemId The item's Id, for which the alarm should be fired for.
	 */
	public static void SetEndingSoonAlarm(Context context, long itemId, int whichList)
	{
		ClientItem item = ebayApplication.getItemFromAppCache(itemId);
		if(item==null)
		{
			return;
		}
		
    	// Skip if settings are off
    	if(ebayApplication.mBiddingListAlerts==false && (whichList==ALERT_BIDDING))
    	{
    		return;
    	}
    	if(ebayApplication.mWatchListAlerts==false && (whichList==ALERT_WATCHING))
    	{
    		return;
    	}
    	
		// No sense in setting an alarm if the item has less than 15 minutes left; we'd get the alert instantly.
		if( item.GetTimeLeftAdjustedForPhoneOffset()<(15*60*1000))
		{
			return;
		}

		Intent intentforAlert = new Intent(context, ebay_AlertBroadcastReceiver.class);
        intentforAlert.putExtra("AlertType",   whichList); 
        intentforAlert.putExtra("UserId",      ebayApplication.mUserId);
        intentforAlert.putExtra("ItemId",      item.mId);
        intentforAlert.putExtra("ItemTitle",   item.mTitle);
        intentforAlert.putExtra("ItemEndTime", item.mEndTimeGMT);
        
		// Create a pending Alarm Intent - the Intent created earlier, but which has not been broadcast yet.
		// One per item: setting it again replaces its alarm and its extras.
        PendingIntent pi = PendingIntent.getBroadcast(context, Utilities.GetItemIdAsInt(itemId), intentforAlert, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Fire 15 minutes 15 seconds before the item ends
        am.set(AlarmManager.RTC_WAKEUP,
        	   item.mEndTimeGMT - (15*60*1000 + 15*1000),
        	   pi);
	}
}
