/*
 * Adds an item to, or removes it from, the user's watch list on the server, with no confirmation
 * step. The item id and the ADD or REMOVE action come from the intent or from saved state. The
 * first window focus sends one AddWatch request and shows a progress message. The reply's one-byte
 * status and, on OK, one-byte result pick a toast and decide whether the local watch list
 * (database and memory) and the ending-soon alarm are updated; the screen then returns the status
 * and result to its caller.
 */
package com.brivolix.android_ebay.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.util.Utilities;
import com.brivolix.android_ebay.util.ebay_AlertBroadcastReceiver;

import java.io.DataInputStream;
import java.io.IOException;

public class ebay_AddWatch extends
_ebay_BonfireGenericWaitScreen_Activity
{
	public static final int ADD = 0;
	public static final int REMOVE = 1;
	
	/**
	 * Result codes the server sends after an OK status; codes with no case below, such as SIGNIN
	 * and UNKNOWN, end in the unknown-error toast.
	 */
	public static final int ADDWATCH_OK_SUCCESS = 0;
	public static final int ADDWATCH_FAILURE_REACHEDLIMIT = 1;
	public static final int ADDWATCH_FAILURE_ITEMNOLONGEREXISTS = 2;
	public static final int ADDWATCH_FAILURE_ALREADYWATCHING = 3;
	public static final int ADDWATCH_FAILURE_SIGNIN = 4;
	public static final int ADDWATCH_FAILURE_UNKNOWN = 5;
	public static final int ADDWATCH_FAILURE_REMOVE_WATCH_NOT_IN_WATCH_LIST = 6;

	/**
	 * Request id passed to MakeHTTPCall and checked in onHTTPRequestDone to match the reply.
	 */
	private static final long HTTP_RESPONSE_WATCH = 1;

	long mItemId;
	int mAction;

	/* (non-Javadoc)
	 * @see com.brivolix.android_ebay.activity._ebay_BonfireGenericWaitScreen_Activity#onCreate()
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the current item ID
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			mItemId = extras.getLong("ItemId");
			mAction = extras.getInt("Action");
		} else {
			mItemId = savedInstanceState.getLong("ItemId");
			mAction = savedInstanceState.getInt("Action");
		}
		ebayApplication.mGoogleAnalyticsTracker.trackEvent(
				"Item",  // Category
				"Add Watch",  // Action
				Long.toString(mItemId), // mLabel
				0);       // mValue
		ebayApplication.mGoogleAnalyticsTracker.dispatch();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong("ItemId", mItemId);
		outState.putInt("Action", mAction);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// The null check sends the request only on the first focus gain; later focus changes,
		// including the base class's OK callback, don't send it again.
		if (hasFocus && mHTTPRequestThread == null) {
			mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this,
															"https://s2.auction-client.example/es/s/Ctrl",
															"Command=AddWatch&i=" + mItemId + "&rm=" + (mAction == REMOVE ? "1" : "0"),
															true,
															45000,
															HTTP_RESPONSE_WATCH);
			RefreshFields();
		}
	}
	
	public void RefreshFields()
	{
		if (mAction == ADD) {
			mMessage.setText(R.string.adding_to_watch_list);
		}
		if (mAction == REMOVE) {
			mMessage.setText(R.string.removing_from_watch_list);
		}
		// No confirmation is asked, so the OK button is dropped and only Cancel remains.
		RemoveView(mBtnOK);
	}

	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt)
	{
		DataInputStream dis = hrt.getReturnedData();
		int runningState = hrt.getRunningState();
		long requestId = hrt.getRequestId();
		if (dis == null) {
			// Missing data is treated like an abort, which sends the reply to the
			// connection-failed branch.
			runningState = HTTPRequestThread.SYSTEM_ABORTED; // failed
		}

		if (requestId == HTTP_RESPONSE_WATCH) {
			switch (runningState) {
			case HTTPRequestThread.FINISHED_NORMALLY: // succeeded
				try {
					// See what the status was
					byte status = dis.readByte();
					// Placeholder result for statuses other than OK, passed back to the caller
					// unchanged.
					byte returnCode = -99;
					switch (status) {
					case Utilities.OK: // OK
						{
							returnCode = dis.readByte();
							switch (returnCode) {
							case ADDWATCH_OK_SUCCESS:
								// Success means the server now matches the requested action, so
								// the local list is updated to agree, and an added item also gets
								// its ending-soon alarm.
								if (mAction == ADD) {
									Toast.makeText(this, getString(R.string.add_watch_successful), Toast.LENGTH_LONG).show();
									((ebayApplication) getApplication()).AddWatchToBothDBandRAM(mItemId);
									ebay_AlertBroadcastReceiver.SetEndingSoonAlarm(this, mItemId, ebay_AlertBroadcastReceiver.ALERT_WATCHING); // Add this item to the alert monitor
								} else {
									Toast.makeText(this, getString(R.string.remove_watch_successful), Toast.LENGTH_LONG).show();
									((ebayApplication) getApplication()).RemoveWatchFromBothDBandRAM(mItemId);
								}
								break;
							// The item was already off the server's list, so it is reported as
							// removed and the local copy is dropped too.
							case ADDWATCH_FAILURE_REMOVE_WATCH_NOT_IN_WATCH_LIST:
								Toast.makeText(this, getString(R.string.remove_watch_successful), Toast.LENGTH_LONG).show();
								((ebayApplication) getApplication()).RemoveWatchFromBothDBandRAM(mItemId);
								break;
							// Already watched on the server: the local list and alarm are brought
							// into line as if the add had succeeded.
							case ADDWATCH_FAILURE_ALREADYWATCHING:
								Toast.makeText(this, getString(R.string.add_watch_already_watching), Toast.LENGTH_LONG).show();
								((ebayApplication) getApplication()).AddWatchToBothDBandRAM(mItemId);
								ebay_AlertBroadcastReceiver.SetEndingSoonAlarm(this, mItemId, ebay_AlertBroadcastReceiver.ALERT_WATCHING); // Add this item to the alert monitor
								break;
							case ADDWATCH_FAILURE_REACHEDLIMIT:
								Toast.makeText(this, getString(R.string.add_watch_reached_limit), Toast.LENGTH_LONG).show();
								break;
							case ADDWATCH_FAILURE_ITEMNOLONGEREXISTS:
								Toast.makeText(this, getString(R.string.add_watch_item_no_longer_exists), Toast.LENGTH_LONG).show();
								break;
							default:         Toast.makeText(this, getString(R.string.unknown_error),        Toast.LENGTH_LONG).show();
								break;
							} // end switch
						}
						break;
					case Utilities.BAD_USERID_PASSWORD: // invalid login
					case 4: // invalid authentication token
						// Both login failures sign the user out before the screen returns.
						Toast.makeText(this, getString(R.string.invalid_userid_or_password), Toast.LENGTH_LONG).show();
						((ebayApplication) getApplication()).SignOut(false);
						break;
					// The application object reads the rest of the reply and shows it.
					case Utilities.GENERIC_CUSTOM_ERROR: // generic error message
						((ebayApplication) getApplication()).ReadAndToastGenericErrorStatus(this, dis);
						break;
					default:
						Toast.makeText(this, "Failed with status=" + status, Toast.LENGTH_LONG).show();

						break;
					} // end switch
					// Return with OK
					ReturnWithOK(status, returnCode);
				} catch (IOException e) {
					// A reply cut short while reading ends with the exception text and a canceled
					// result.
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
					ReturnWithCancel();
				}
				break;
			default: // no answer: say so and return, unless Cancel already did
				if (!isFinishing()) {
					Toast.makeText(this, getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
					ReturnWithCancel();
				}
				break;
			} // end switch
		} // end if
	} // end onHTTPRequestDone

}
