/*
 * Turns an ending-soon alarm into a status-bar notification, using the alert type, user id, item
 * id, title and end time passed as intent extras. onStart reloads preferences and the watched and
 * bidding lists, then stops early, releasing the wake lock, when alerts of that type are off, the
 * user has changed or a watched item is no longer watched. Otherwise it stores a ParameterSet in
 * the static table under a request id and starts an HTTP GetItem call. onHTTPRequestDone finds
 * that set by the same id, attaches the parsed item if the call worked, shows the notification,
 * drops the entry, releases the wake lock and stops the service.
 */
package com.brivolix.android_ebay.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.activity.ebay_ViewItem;
import com.brivolix.android_ebay.data.ClientItem;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;

import java.io.DataInputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public class ebay_AlertService extends Service implements HTTPResultListener
{
	public static final int ALERT_WATCHING = 0;
	public static final int ALERT_BIDDING = 1;
	
	// Hashtable of ParameterSet
	private static Hashtable<Long,ParameterSet> mParameterSets;
	
	/**
	 * Holds one alert's values between the start of the HTTP call and its callback.
	 */
	class ParameterSet
	{
		int mAlertType;
		String mUserId;
		long mItemId;
		String mItemTitle;
		long mItemEndTime;		
		/**
		 * Stays null unless the response's status byte is OK; showNotification then leaves out the
		 * price and bid status.
		 */
		ClientItem mItem;
		
		public ParameterSet(int at, String u, long id, String title, long end)
		{
			mAlertType=at;
			mUserId=u;
			mItemId=id;
			mItemTitle=title;
			mItemEndTime=end;
		}
	}
	
	static
	{
		mParameterSets = new Hashtable<Long,ParameterSet>();
	}
	
    /**
     * Passes every transaction to the default Binder handling, so a bound client gets no
     * service-specific calls.
     */
    private final IBinder mBinder = new Binder()
    {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
        	return super.onTransact(code, data, reply, flags);
        }
    };
    
	/**
	 * Each failed check below releases the wake lock and stops the service before returning;
	 * otherwise the lock stays held until onHTTPRequestDone.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		Log.d("android_ebay", "ebay_AlertService.onStart() fired");
		super.onStart(intent, startId);
		// A null intent has no extras, so there is no alert to handle.
		if(intent==null)
		{
			Log.e("android_ebay", "ebay_AlertService.onStart(): intent == null!");
			ebayApplication.mGoogleAnalyticsTracker.trackEvent("Error", "ebay_AlertService.onStart - intent==null", ebayApplication.mSubId, ebayApplication.mAppVersion);
        	AlarmAlertWakeLock.release();
			this.stopSelf();
			return;
		}

		Bundle extras = intent.getExtras();
		// -98 marks a missing id.
		long itemId = extras.getLong("ItemId", -98);

		// A version of 0 means it was never read in this process; if the lookup fails it is only
		// logged and stays 0.
		if(ebayApplication.mAppVersion==0)
		{
			Log.w("android_ebay", "ebay_AlertService.onStart() mAppVersion was 0");
	        try
	        {
	            PackageManager manager = this.getPackageManager();
	            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
	            ebayApplication.mAppVersion = info.versionCode;
	        } catch (Exception e) 
	        {
	        	Log.e("android_ebay", "ebay_AlertService.onStart() Got " + e);
	        }
        }
        
		((ebayApplication)(this.getApplication())).ReadManualPrefs();
		((ebayApplication)(this.getApplication())).ReadAutomatedPrefs();
		((ebayApplication)(this.getApplication())).ReadWatchedItemsFromDB();
		((ebayApplication)(this.getApplication())).ReadBiddingItemsFromDB();
        
		// Respect alert-generation settings
		int alertType = extras.getInt("AlertType", -98);
		// An unknown alert type, such as the -98 default, matches neither test and goes on.
		if( (ebayApplication.mBiddingListAlerts==false && alertType==ALERT_BIDDING) ||
			(ebayApplication.mWatchListAlerts==false && alertType==ALERT_WATCHING))
		{
        	AlarmAlertWakeLock.release();
        	this.stopSelf();
			return;
		}
		
		String intendedRecipient = extras.getString("UserId");
		// The alarm was set for one user; if the signed-in user is different or either id is
		// missing, no alert is shown.
		if(ebayApplication.mUserId==null || intendedRecipient==null || !ebayApplication.mUserId.equals(intendedRecipient))
		{
			AlarmAlertWakeLock.release();
        	this.stopSelf();
			return;
		}
		
		// At this point, we know the alert should fire, but this item may have dropped off the watched-items list
		// since the alarm was set
		if(alertType==ALERT_WATCHING &&
		   ebayApplication.mWatchedItems.contains(itemId)==false)
		{
        	AlarmAlertWakeLock.release();
        	this.stopSelf();
			return;
		}
		
		ParameterSet ps = new ParameterSet(
				alertType, 
				intendedRecipient, 
				itemId, 
				extras.getString("ItemTitle"),
				extras.getLong("ItemEndTime", -98));
		// The entry is looked up again in onHTTPRequestDone by the request id passed as the last
		// argument below: the item id, negated for a bidding alert, so that a watching and a
		// bidding alert for one item each keep their own entry and request.
		long requestId = (alertType == ALERT_BIDDING) ? -itemId : itemId;
		// A newer alert with the same request id replaces any entry still waiting.
		mParameterSets.put(requestId, ps);
		
	    // The reply arrives through onHTTPRequestDone with requestId, which is how the stored
	    // ParameterSet is found again.
	    HTTPRequestThread.MakeHTTPCall(this, 
	    							   null,
		    						   "http://s2.auction-relay.example/es/s/Ctrl", 
		    						   "Command=GetItem&i=" + itemId + "&nod=1", 
		    						   true,
		    						   45000, 
		    						   requestId);		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Builds a short ticker line and a longer panel line. For example, if the item ends 900000 ms
	 * from now, that gap is formatted and put in place of ZZ in the ends-in text.
	 */
	private void showNotification(ParameterSet ps)
	{
		Log.d("android_ebay", "ebay_AlertService.showNotification() fired");
		
		long nowTime = System.currentTimeMillis();
		String endsIn = getString(R.string.notification_ends_in);
		endsIn = endsIn.replace("ZZ", Utilities.ConvertMsTimeToString(
				ps.mItemEndTime - nowTime, 1, ebayApplication.mCurrentCountryCode));
		
		// Set the text in the notification in the status bar
		String currentPrice = "";
		// Both parts stay empty when the request failed or its status byte was not OK, so the
		// panel shows only the time left.
		String bidStatus = "";
		if(ps.mItem!=null)
		{
			currentPrice = " " + getString(R.string.notification_current_price);
			currentPrice = currentPrice.replace("XX", 
			Utilities.CentsToDollars(ps.mItem.mCurrencyId, 
									 ps.mItem.mCurrentPrice, 
									 ebayApplication.mCurrentCountryCode));
			
			// Add (bidding status) here
			if(ps.mItem.mBidCount==0)
			{
				bidStatus = " " + getString(R.string.notification_no_bids);
			}
			else if(ebayApplication.mUserId!=null && 
					ps.mItem.mHighBidder!=null && 
					ps.mItem.mHighBidder.mUserId!=null)
			{
				// With bids present and both ids known, the text depends on whether the signed-in
				// user is the high bidder; if an id is missing, no bid status is shown.
				if(ebayApplication.mUserId.equals(ps.mItem.mHighBidder.mUserId))
				{
					bidStatus = " " + getString(R.string.notification_you_are_high_bidder);
				}
				else
				{
					bidStatus = " " + getString(R.string.notification_not_high_bidder);
				}
			}
		}
		String tickerText = ps.mItemTitle + " - " + endsIn;
		String panelText = endsIn + bidStatus + currentPrice;
        Notification notification = new Notification(R.drawable.icon, tickerText, nowTime);
        // The notification is removed once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
		        
        // Launch ViewItem
		// The PendingIntent to launch our activity if the user selects this notification
		Intent intentForViewItem = new Intent(this, ebay_ViewItem.class);
		// NEW_TASK is needed to start an activity from a service; CLEAR_TOP reuses an
		// ebay_ViewItem already in the task.
		intentForViewItem.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentForViewItem.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		intentForViewItem.putExtra("ItemId", ps.mItemId);
		intentForViewItem.putExtra("ItemTitle", ps.mItemTitle);
		intentForViewItem.putExtra("ItemEndTime", ps.mItemEndTime);
				
        // The item-based request code gives each item its own PendingIntent; with flags 0, an
        // existing match keeps the extras it was first given.
        PendingIntent contentIntent = PendingIntent.getActivity(this, Utilities.GetItemIdAsInt(ps.mItemId), intentForViewItem, 0);
                
        // Set the info for the views that show in the notification panel.
        notification.contentIntent = contentIntent;
        // Title and text go into the notification's extras bundle.
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, tickerText);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, panelText);
        
        // Sound, vibrate & blink the lights; Vibrate & LED are unsupported on emulator
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
    	
        // Send the notification, using the item id as the notification id.
        ebayApplication.mNM.notify(Utilities.GetItemIdAsInt(ps.mItemId), notification);
	}

	/**
	 * Runs once for each call started in onStart.
	 */
	public void onHTTPRequestDone(HTTPRequestThread hrt)
	{
		DataInputStream dis = hrt.getReturnedData();
		int runningState = hrt.getRunningState();
		// Forcing an aborted state sends a call with no data past the parsing branch.
		if(dis==null)
		{
			// No data returned; treat as an error
			runningState = HTTPRequestThread.SYSTEM_ABORTED;
		}
		long requestId = hrt.getRequestId();
		// Negative ids belong to bidding alerts, positive ones to watching alerts.
		ParameterSet ps = mParameterSets.get(requestId);
		
		// Only a normal finish is parsed; every other state falls through to a notification
		// without item details.
		switch(runningState)
		{
			// Request finished with data
			case HTTPRequestThread.FINISHED_NORMALLY:
				try
				{
					// The first byte is a status flag; any value other than OK leaves mItem null.
					byte getItemSuccess = dis.readByte();
					if(getItemSuccess==Utilities.OK)
					{
						ps.mItem = new ClientItem();
						ps.mItem.PopulateFieldsFromDataInputStream(dis, false);

						// Debugging alarm firing faster or slower than expected - count how many alarms fire too early
						// and how many fire too late
						String customVar = "Time left: " + ps.mItem.GetTimeLeftAdjustedForPhoneOffset() + 
										   "; Offset: " + ebayApplication.mTimeOffsetFromEbay;
						
						TimeZone usersTZ = TimeZone.getDefault();
						// Whole hours from UTC, with any fraction dropped: -18000000 ms gives -5,
						// and daylight time adds 1 to make -4. An offset of +5:30 gives 5.
						int tzo = usersTZ.getRawOffset()/1000/60/60;
						if(usersTZ.inDaylightTime(new Date()))
						{
							tzo++;
						}
						
						// The alarm is set 15 min 15 s before the end, so more than 20 min left
						// counts as early, 5 min or less as late, and anything between as on time.
						if(ps.mItem.GetTimeLeftAdjustedForPhoneOffset()>(20*60*1000))
						{
							ebayApplication.mGoogleAnalyticsTracker.trackEvent("Alarm Debugging", "Alarm fired too early", customVar, tzo);
						}
						else if(ps.mItem.GetTimeLeftAdjustedForPhoneOffset()<=(5*60*1000))
						{
							ebayApplication.mGoogleAnalyticsTracker.trackEvent("Alarm Debugging", "Alarm fired too late", customVar, tzo);
						}
						else
						{
							ebayApplication.mGoogleAnalyticsTracker.trackEvent("Alarm Debugging", "Alarm fired on time", customVar, tzo);
						}
						ebayApplication.mGoogleAnalyticsTracker.dispatch();
					}
				}
				catch(Exception e)
				{
					// If parsing throws partway through, mItem may be filled only in part and is
					// still used by the notification.
					ebayApplication.mGoogleAnalyticsTracker.trackEvent("Error", "ebay_AlertService.onHTTPRequestDone", e.toString(), 0);
				}
				break;
		}
    	// The notification is shown whatever happened above, then the entry is removed so the
    	// static table does not grow with each alert.
    	showNotification(ps);
    	mParameterSets.remove(requestId);
    	
    	AlarmAlertWakeLock.release();
    	this.stopSelf();
	}
	/**
	 * Status and progress updates are not used here.
	 */
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String s){}
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress){}

	@Override
	public IBinder onBind(Intent arg)
	{
		// Returns the same binder to every client.
		return mBinder;
	}
}
