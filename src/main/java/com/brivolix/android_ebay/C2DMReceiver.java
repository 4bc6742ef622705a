/*
 * Receives push messages from the Android C2DM service and turns a deal-of-the-day payload into a
 * status bar notification. The base receiver is built with the sender id, and registration only
 * records an analytics event. Each message's payload extra is split into item id, title and end
 * time, and a parse failure is logged and ends the call. Otherwise, and only while the
 * deal-of-the-day setting is on, it posts a notification whose tap opens the item view with those
 * three values.
 */
package com.brivolix.android_ebay;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brivolix.android_ebay.activity.ebay_ViewItem;
import com.brivolix.android_ebay.util.Utilities;
import com.google.android.c2dm.C2DMBaseReceiver;

import java.io.IOException;

public class C2DMReceiver extends C2DMBaseReceiver {

    /**
     * Notification id, reused on every message, so a newer deal replaces one still showing.
     */
    private static final int DOTD = 0;
    public static final String SENDER_ID = "c2dm-sender@auction-client.example";

    public C2DMReceiver() {
        super(SENDER_ID);
    }
    
    @Override
    public void onRegistered(Context context, String registrationId) throws IOException {
    	ebayApplication.mGoogleAnalyticsTracker.trackEvent("C2DMReceiver", "onRegistered", ebayApplication.mSubId, ebayApplication.mCurrentCountryCode);
	}
    
	@Override
	protected void onMessage(Context context, Intent intent) {
		String payload = null;
		Bundle extras = intent.getExtras();
		if (extras != null)
			payload = extras.getString("payload");
		ebayApplication.mGoogleAnalyticsTracker.trackEvent("C2DMReceiver", "C2DMReceiver.onMessage", ebayApplication.mSubId, ebayApplication.mCurrentCountryCode);
		long dotdItemId;
		String dotdItemTitle;
		long dotdItemEndtime;
		try {
			// Payload is "itemId|||title|||endTime"
			String[] payloadParts = payload.split("\\Q|||\\E");
			dotdItemId = Long.parseLong(payloadParts[0]);
			dotdItemTitle = payloadParts[1];
			dotdItemEndtime = Long.parseLong(payloadParts[2]);
		} catch (Exception e2) {
			// A null payload, fewer than three parts, or a non-numeric id or end time all land
			// here, and no notification is shown.
			Log.e("android_ebay", "C2DMReceiver.onMessage: " + e2);
			ebayApplication.mGoogleAnalyticsTracker.trackEvent("C2DMReceiver", "C2DMReceiver.onMessage got exception", e2.toString(), ebayApplication.mCurrentCountryCode);
			return;
		}
		if (ebayApplication.mDealOfTheDay) {
			String ticker_text = context.getString(R.string.deal_of_the_day_title);
			String content_title = dotdItemTitle;
			String content_text = ticker_text;
			
			Notification notification = new Notification(R.drawable.icon, ticker_text, System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL;
							
			Intent content_intent = new Intent(this, ebay_ViewItem.class);
			// NEW_TASK is needed to start an activity from this non-activity context; CLEAR_TOP
			// drops any screens above an item view already in the task.
			content_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			content_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			content_intent.putExtra("ItemId", dotdItemId);
			content_intent.putExtra("ItemTitle", dotdItemTitle);
			content_intent.putExtra("ItemEndTime", dotdItemEndtime);
			// With flags 0, an existing matching PendingIntent is handed back with its old extras,
			// so the request code comes from the item id to keep one deal's extras apart from
			// another's.
			PendingIntent contentIntent = PendingIntent.getActivity(this, Utilities.GetItemIdAsInt(dotdItemId), content_intent, 0);
							
			notification.contentIntent = contentIntent;
			notification.extras.putCharSequence(Notification.EXTRA_TITLE, content_title);
			notification.extras.putCharSequence(Notification.EXTRA_TEXT, content_text);
							
			// make the notification a little more friendly
			notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
							
			ebayApplication.mNM.notify(DOTD, notification);
			ebayApplication.mGoogleAnalyticsTracker.trackEvent("C2DMReceiver", "onMessage", ebayApplication.mSubId, ebayApplication.mCurrentCountryCode);
		}
	} // end onMessage 

	@Override
	public void onError(Context context, String errorId) {
		Log.e("C2DM", "ebay: Error occured!!! " + errorId);
	} // end onError

}
