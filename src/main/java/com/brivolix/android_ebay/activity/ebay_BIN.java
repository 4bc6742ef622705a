/*
 * Buys an item at its Buy It Now price after the user confirms. The item id, amount and currency
 * come from the intent or from saved state. The first screen asks for confirmation, and once
 * confirmed the next window focus sends a BuyNow request that also asks for the refreshed item.
 * The reply's status byte picks a toast, a sign-out, or a captcha step whose answer resends the
 * request with the token. On an OK status the refreshed item is read into the app cache, and the
 * screen then returns the status and result to its caller.
 */
package com.brivolix.android_ebay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.data.ClientItem;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;

public class ebay_BIN extends
_ebay_BonfireGenericWaitScreen_Activity
{
	public static final int BUYNOW_OK_SUCCESS                = 0;
	public static final int BUYNOW_FAILURE_QUANTITY_TOO_HIGH = 1;
	public static final int BUYNOW_FAILURE_NOT_OFFERED_AS_BIN = 2;
	public static final int BUYNOW_FAILURE_BIN_HAS_DISAPPEARED = 3;
	public static final int BUYNOW_FAILURE_ITEM_ALREADY_ENDED = 4;
	public static final int BUYNOW_FAILURE_ITEMNOLONGEREXISTS = 5;
	public static final int BUYNOW_FAILURE_OWN_ITEM = 6;
	public static final int BUYNOW_FAILURE_INVALID_BID = 7;
	/**
	 * Also the result code returned when the status is not OK.
	 */
	public static final int BUYNOW_FAILURE_UNKNOWN = -99;
	
	private static final long HTTP_RESPONSE_BIN = 1;
	
	/**
	 * Request code for the captcha screen, matched in onActivityResult.
	 */
	private static final int BOT_BLOCK = 0;

	long mItemId;
	String mCurrencyId;
	/**
	 * Price as an integer, handed to CentsToDollars for display and to the analytics event as its
	 * value.
	 */
	int mBINAmount;
	/**
	 * Set from a captcha reply and sent with the next request together with the user's answer.
	 */
	private String mBotBlockToken = null;
	private String mCaptchaResponse = null;
	
	/* (non-Javadoc)
	 * @see com.brivolix.android_ebay.activity._ebay_BonfireGenericWaitScreen_Activity#onCreate()
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the BIN amounts
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			mItemId = extras.getLong("ItemId");
			mBINAmount = extras.getInt("BINAmount");
			mCurrencyId = extras.getString("CurrencyId");
		} else {
			mItemId = savedInstanceState.getLong("ItemId");
			mBINAmount = savedInstanceState.getInt("BINAmount");
			mCurrencyId = savedInstanceState.getString("CurrencyId");
		}
		// The item id and price are recorded on every creation, confirmed or not, recreation
		// included.
		ebayApplication.mGoogleAnalyticsTracker.trackEvent(
				"Item",  // Category
				"Buy it Now",  // Action
				Long.toString(mItemId), // mLabel
				mBINAmount);       // mValue
		ebayApplication.mGoogleAnalyticsTracker.dispatch();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong("ItemId", mItemId);
		outState.putInt("BINAmount", mBINAmount);
		outState.putString("CurrencyId", mCurrencyId);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Waits for OK, which sets mConfirmed and calls back here; the null check keeps later
			// focus gains from buying twice.
			if (mConfirmed && mHTTPRequestThread == null) {
				DoIt();
			}
			RefreshFields();
		}
	}
	
	private void DoIt() {
		String botBlockParameters = "";
		// Both values are needed; before any captcha the request carries no extra parameters.
		if (mBotBlockToken != null && mCaptchaResponse != null) {
			botBlockParameters = "&bbt=" + Utilities.encode(mBotBlockToken) + "&bbui=" + Utilities.encode(mCaptchaResponse);
		}
		// Each call replaces mHTTPRequestThread, so Cancel aborts the latest attempt.
		mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this,
				"https://s2.auction-client.example/es/s/Ctrl",
				"Command=BuyNow&ce=1&i=" + mItemId + "&q=1&pid=android"  + botBlockParameters, // "ce" tells us to return the Client Item form
				true,
				45000,
				HTTP_RESPONSE_BIN);
	}
	
	public void RefreshFields()
	{
		// Before confirmation the title and message ask a question and OK stays; afterwards OK is
		// removed and the text says the request is being sent.
		if (mConfirmed) {
			String msg = getString(R.string.sending_bin_request_for);
			mMessage.setText(msg + " " + Utilities.CentsToDollars(mCurrencyId, mBINAmount, ebayApplication.mCurrentCountryCode) + " ...");
			RemoveView(mBtnOK);
		} else {
			setTitle(R.string.confirmation);
			String msg = getString(R.string.confirm_bin_request_for);
			mMessage.setText(msg + " " + Utilities.CentsToDollars(mCurrencyId, mBINAmount, ebayApplication.mCurrentCountryCode) + " ?");
		}
	}

	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt)
	{
		DataInputStream dis = hrt.getReturnedData();
		int runningState = hrt.getRunningState();
		long requestId = hrt.getRequestId();
		if (dis == null) {
			runningState = HTTPRequestThread.SYSTEM_ABORTED; // failed
		}

		// Replies with any other request id are ignored.
		if (requestId == HTTP_RESPONSE_BIN) {
			switch (runningState) {
			case HTTPRequestThread.FINISHED_NORMALLY: // succeeded
				try {
					// See what the status was
					byte status = dis.readByte();
					byte returnCode = BUYNOW_FAILURE_UNKNOWN;
					switch (status) {
					case Utilities.OK: // OK
						{
							returnCode = dis.readByte();
							// Each branch reads only what belongs to its code, so the stream is
							// left at the item form read below.
							switch (returnCode) {
							case BUYNOW_OK_SUCCESS:
								Toast.makeText(this, getString(R.string.buynow_ok_success),               Toast.LENGTH_LONG).show();
								break;
							case BUYNOW_FAILURE_ITEM_ALREADY_ENDED:
								Toast.makeText(this, getString(R.string.failure_item_already_ended),               Toast.LENGTH_LONG).show();
								break;
							case BUYNOW_FAILURE_ITEMNOLONGEREXISTS:
								Toast.makeText(this, getString(R.string.failure_item_no_longer_exists), Toast.LENGTH_LONG).show();
								break;
							case BUYNOW_FAILURE_OWN_ITEM:
								Toast.makeText(this, getString(R.string.failure_own_item), Toast.LENGTH_LONG).show();
								break;
							case BUYNOW_FAILURE_INVALID_BID:
								Toast.makeText(this, getString(R.string.failure_invalid_bid), Toast.LENGTH_LONG).show();
								break;
							case BUYNOW_FAILURE_BIN_HAS_DISAPPEARED:
								Toast.makeText(this, getString(R.string.buynow_failure_bin_has_disappeared), Toast.LENGTH_LONG).show();
								break;
							case BUYNOW_FAILURE_NOT_OFFERED_AS_BIN:
								Toast.makeText(this, getString(R.string.buynow_failure_not_offered_as_bin), Toast.LENGTH_LONG).show();
								break;
							case BUYNOW_FAILURE_QUANTITY_TOO_HIGH:
								Toast.makeText(this, getString(R.string.buynow_failure_quantity_too_high),Toast.LENGTH_LONG).show();
								break;
							default:         Toast.makeText(this, getString(R.string.unknown_error),        Toast.LENGTH_LONG).show();
								// falls through to read the custom error message
							case Utilities.CUSTOM_RESULT_ERROR_MSG:
								{
									String customErrMsg = dis.readUTF();
									Toast.makeText(this, customErrMsg, Toast.LENGTH_LONG).show();
									break;
								}
							}
							// Read in the Client Item form as returned by the server and add it to the ItemsAllInMemory Cache
							ClientItem refreshedItem = new ClientItem();
							// This form follows every OK status because the request sent ce=1, and
							// the refreshed copy goes to the app-wide cache.
							refreshedItem.PopulateFieldsFromDataInputStream(dis, true);
							ebayApplication.addItemToAppCache(refreshedItem);
						}
						break;
					case Utilities.GENERIC_CUSTOM_ERROR: // generic error message
						((ebayApplication) getApplication()).ReadAndToastGenericErrorStatus(this, dis);
						break;
					case Utilities.BAD_USERID_PASSWORD: // invalid login
						Toast.makeText(this, getString(R.string.invalid_userid_or_password), Toast.LENGTH_LONG).show();
						((ebayApplication) getApplication()).SignOut(false);
						break;
					case Utilities.BOT_BLOCK: // captcha needed
						// The reply carries the token and then the captcha address, in that order.
						mBotBlockToken = dis.readUTF();
						String botBlockURL = dis.readUTF();
						Intent intent = new Intent(this, ebay_BotBlock.class);
						intent.putExtra("CaptchaURL", botBlockURL);
						startActivityForResult(intent, BOT_BLOCK);
						return;	// stays open: the answer comes back to onActivityResult
					default:
						// Any other status is shown as its number, and returnCode stays
						// BUYNOW_FAILURE_UNKNOWN.
						Toast.makeText(this, "Failed with status=" + status, Toast.LENGTH_LONG).show();
						
						break;
					} // end switch
					// Return with OK
					ReturnWithOK(status, returnCode);
				} catch (IOException e) {
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
					ReturnWithCancel();
				}
				break;
			default: // no answer: say so and return, unless Cancel already did
				// Cancel finishes the screen first, so an abort it caused reaches here without a
				// second toast.
				if (!isFinishing()) {
					Toast.makeText(this, getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
					ReturnWithCancel();
				}
				break;
			} // end switch
		} // end if BIN
	} // end onHTTPRequestDone
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Bundle extras = null;
		if (data != null) {
			extras = data.getExtras();
		}
		// Only the captcha request is handled; other request codes change nothing.
		switch(requestCode) { 
		case BOT_BLOCK:
			if (resultCode != Activity.RESULT_OK) { // no captcha response, don't retry
				ReturnWithCancel();
				break;
			}
			// The answer goes out with the saved token in a fresh BuyNow request that replaces
			// mHTTPRequestThread, and its reply comes back to onHTTPRequestDone.
			mCaptchaResponse = extras.getString("CaptchaResponse");
			DoIt();
			break;
		}		
	}

}
