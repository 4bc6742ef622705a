package com.brivolix.android_ebay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.data.ClientItem;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.util.Utilities;
import com.brivolix.android_ebay.util.ebay_AlertBroadcastReceiver;

import java.io.DataInputStream;
import java.io.IOException;

public class ebay_Bid extends _ebay_BonfireGenericWaitScreen_Activity {
	String mCurrencyId;
	private String mBotBlockToken = null;		// from BotBlock
	private String mCaptchaResponse = null;		// from BotBlock
	
	// Details of the data items that the calling activity helps us prepare
	private static final long HTTP_RESPONSE_BID = 1;
	long mItemId;								// Id of the item we're bidding on (note: not item lot)
	int mBidAmount;								// Amount we're bidding (in cents)
	
	/// Error codes
	public static final int PLACEBID_FAILURE_UNKNOWN = -99;
	public static final int PLACEBID_FAILURE_ITEMNOLONGEREXISTS = 5;
	public static final int PLACEBID_FAILURE_ITEM_ALREADY_ENDED = 4;
	public static final int PLACEBID_FAILURE_BID_TOO_LOW = 3;
	public static final int PLACEBID_FAILURE_BID_HIGHER_THAN_BIN = 6;
	public static final int PLACEBID_FAILURE_OWN_ITEM = 7;
	public static final int PLACEBID_FAILURE_INVALID_BID = 9;
	public static final int PLACEBID_FAILURE_NO_PAY_PAL = 10;
	
	private static final int BOT_BLOCK = 0;		// start activity ID

	// Return OK codes
	public final static int PLACEBID_OK_HIGH_BIDDER = 0;
	public final static int PLACEBID_OK_IMMEDIATELY_OUTBID = 1;
	public final static int PLACEBID_OK_HIGH_BIDDER_BUT_RESERVE_NOT_MET = 2;
	public final static int PLACEBID_OK_ALREADY_HIGH_BIDDER = 8;
	

	@Override
	/**
	 * On create, we pull all of the data we'll need out of the bundle or the saved
	 * instance, and save it into member variables
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Pull data out of the bundle or saved instance and save it into member variables
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras(); 
			mItemId = extras.getLong("ItemId");
			mBidAmount = extras.getInt("BidAmount");
			mCurrencyId = extras.getString("CurrencyId");
			
		}else {
			mItemId = savedInstanceState.getLong("ItemId");
			mBidAmount = savedInstanceState.getInt("BidAmount");
			mCurrencyId = savedInstanceState.getString("CurrencyId");
		}
		
        // GOOGLE ANALYTICS - Track Bids
        ebayApplication.mGoogleAnalyticsTracker.trackEvent(
        		"Item",
        		"Bid",
        		Long.toString(mItemId),
        		mBidAmount);
        ebayApplication.mGoogleAnalyticsTracker.dispatch();
		
	}
	

	@Override
	/**
	 * On save instance state we just write parameters into the state
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putLong("ItemId", mItemId);
		outState.putInt("BidAmount", mBidAmount);
		outState.putString("CurrencyId", mCurrencyId);
	}

	
	@Override
	/**
	 * On window focused we can do some or all of our work,
	 * depending on where we are in the workflow.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if(hasFocus){
			// we only do this work when we're invoking an HTTP call in 'confirmed' mode, once
			if (mConfirmed && mHTTPRequestThread == null){
				// Invoke HTTP call
				DoIt();
			}
			
			// Update all user-viewable fields/buttons
			RefreshFields();
		}
	}
	
	
	/**
	 * One place for the HTTP call itself, so that it can be invoked
	 * both on focus and after the BotBlock result comes back
	 */
	private void DoIt(){
		// invoke web service
		String botBlockParameters = "";
		if ((mBotBlockToken!=null)&&
			(mCaptchaResponse!=null)){
			
			botBlockParameters =	"&bbt=" + Utilities.encode(mBotBlockToken) + 
									"&bbui=" + Utilities.encode(mCaptchaResponse);
			
		}
		mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this,
					this, 
					"https://s2.auctionservice.example/es/s/Ctrl",
					"Command=PlaceBid" +
						"&ce=1" +									// Ebay integrated content
						"&i=" + mItemId + 
						"&q=1" + 
						"&b=" + mBidAmount +
						"&pid=android" + 							// platform id
						botBlockParameters,
					true,
					45000,
					HTTP_RESPONSE_BID);
	}
	
	
	/**
	 * Switch back and forth between "confirm mode" and "wait mode"
	 */	
	public void RefreshFields(){
		// a variety of fields need to get filled correctly based on
		// which 'mode' we're in: 'confirm' vs 'wait'
		if (mConfirmed){													// "WAIT MODE"
			String msg = getString(R.string.placing_bid_for);	// Placing bid for
			mMessage.setText(msg + " " + Utilities.CentsToDollars(mCurrencyId, mBidAmount, ebayApplication.mCurrentCountryCode) + " ...");

			RemoveView(mBtnOK);
		}else{																// "CONFIRM MODE"
			// title
			setTitle(R.string.confirmation);

			// message
			String msg = getString(R.string.confirm_bid_for);	// Confirm bid for XX on item #	
			msg = msg.replace("XX", Utilities.CentsToDollars(mCurrencyId, mBidAmount, ebayApplication.mCurrentCountryCode));
			mMessage.setText(msg);

		}	
	}
	

	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		DataInputStream dis = hrt.getReturnedData();
		int runningState = hrt.getRunningState();
		if (dis==null){
			runningState = HTTPRequestThread.SYSTEM_ABORTED;		// request failed
		}
		long requestId = hrt.getRequestId();
		
		if (requestId == HTTP_RESPONSE_BID){											
			switch (runningState){
			case HTTPRequestThread.FINISHED_NORMALLY:					// request finished
				try {
					
					byte status = dis.readByte();

					byte result = PLACEBID_FAILURE_UNKNOWN;
					switch(status){
						// Success
						case Utilities.OK: 
							result = dis.readByte();
							String customErrMsg;
							
							// look for specific error codes
							switch (result){
								case PLACEBID_OK_HIGH_BIDDER:
									Toast.makeText(ebay_Bid.this, getString(R.string.ok_high_bidder), Toast.LENGTH_LONG).show();
									
									// Add item to my bidding
									((ebayApplication)getApplication()).AddBiddingToBothDBandRAM(mItemId);
									
									// Add alarm so the user will be alerted if he/she is outbid before the item ends
									ebay_AlertBroadcastReceiver.SetEndingSoonAlarm(ebay_Bid.this, mItemId, ebay_AlertBroadcastReceiver.ALERT_BIDDING);

									
									break;
								case PLACEBID_OK_ALREADY_HIGH_BIDDER:
									Toast.makeText(ebay_Bid.this, getString(R.string.ok_already_high_bidder), Toast.LENGTH_LONG).show();
									
									// Add item to my bidding
									((ebayApplication)getApplication()).AddBiddingToBothDBandRAM(mItemId);
									
									// Add alarm so the user will be alerted if he/she is outbid before the item ends
									ebay_AlertBroadcastReceiver.SetEndingSoonAlarm(ebay_Bid.this, mItemId, ebay_AlertBroadcastReceiver.ALERT_BIDDING);
									
									break;
								case PLACEBID_OK_IMMEDIATELY_OUTBID:
									Toast.makeText(ebay_Bid.this, getString(R.string.ok_immediately_outbid), Toast.LENGTH_LONG).show();
									
									// Add item to my bidding
									((ebayApplication)getApplication()).AddBiddingToBothDBandRAM(mItemId);
									
									// Add alarm so the user will be alerted if he/she is outbid before the item ends
									ebay_AlertBroadcastReceiver.SetEndingSoonAlarm(ebay_Bid.this, mItemId, ebay_AlertBroadcastReceiver.ALERT_BIDDING);
									
									break;
								case PLACEBID_OK_HIGH_BIDDER_BUT_RESERVE_NOT_MET:	// high bidder, but reserve not met
									
									Toast.makeText(ebay_Bid.this, getString(R.string.ok_high_bidder_but_reserve_not_met), Toast.LENGTH_LONG).show();
									
									// Add item to my bidding
									((ebayApplication)getApplication()).AddBiddingToBothDBandRAM(mItemId);

									// Add alarm so the user will be alerted if he/she is outbid before the item ends
									ebay_AlertBroadcastReceiver.SetEndingSoonAlarm(ebay_Bid.this, mItemId, ebay_AlertBroadcastReceiver.ALERT_BIDDING);

									
								
									break;

								
								
								// Failure
								case Utilities.CUSTOM_RESULT_ERROR_MSG:
									customErrMsg = dis.readUTF();
									Toast.makeText(ebay_Bid.this, customErrMsg, Toast.LENGTH_LONG).show();
									break;
								case PLACEBID_FAILURE_ITEMNOLONGEREXISTS:
									Toast.makeText(ebay_Bid.this, getString(R.string.failure_item_no_longer_exists), Toast.LENGTH_LONG).show();
									break;
								case PLACEBID_FAILURE_ITEM_ALREADY_ENDED:
									Toast.makeText(ebay_Bid.this, getString(R.string.failure_item_already_ended), Toast.LENGTH_LONG).show();
									break;
								case PLACEBID_FAILURE_BID_TOO_LOW:
									Toast.makeText(ebay_Bid.this, getString(R.string.failure_bid_too_low), Toast.LENGTH_LONG).show();
									break;
								case PLACEBID_FAILURE_BID_HIGHER_THAN_BIN:
									Toast.makeText(ebay_Bid.this, getString(R.string.failure_item_bid_higher_than_bin), Toast.LENGTH_LONG).show();
									break;
								case PLACEBID_FAILURE_OWN_ITEM:
									Toast.makeText(ebay_Bid.this, getString(R.string.failure_own_item), Toast.LENGTH_LONG).show();
									break;
								case PLACEBID_FAILURE_INVALID_BID:
									Toast.makeText(ebay_Bid.this, getString(R.string.failure_invalid_bid), Toast.LENGTH_LONG).show();
									break;
								case PLACEBID_FAILURE_NO_PAY_PAL:
									Toast.makeText(ebay_Bid.this, getString(R.string.failure_no_paypal), Toast.LENGTH_LONG).show();
									break;
								default:
									Toast.makeText(ebay_Bid.this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
							}
							
							// Load the item result from ebay.
							// This is somewhat important because it not only refreshes
							// the information on the item (minor) but it also tells us
							// whether or not we are winning it now (important).
							// Also, if we received one of the above error messages, there
							// is a possibility that the item is no longer available.
							ClientItem refreshedItem = new ClientItem();
							refreshedItem.PopulateFieldsFromDataInputStream(dis, true);

							// Will replace the currently cached version in the AppCache
							ebayApplication.addItemToAppCache(refreshedItem);
							



							// Only process these codes if we succeeded
							if((result == PLACEBID_OK_HIGH_BIDDER)||
								(result == PLACEBID_OK_IMMEDIATELY_OUTBID)||
								(result == PLACEBID_OK_HIGH_BIDDER_BUT_RESERVE_NOT_MET)||
								(result == PLACEBID_OK_ALREADY_HIGH_BIDDER)){
								
								// Update our 'myMax'
								refreshedItem.mMyMax = mBidAmount;
							}

							break;
						// Invalid login - reject user, send back to login screen and erase prefs
						case Utilities.BAD_USERID_PASSWORD:
							Toast.makeText(ebay_Bid.this, getString(R.string.invalid_userid_or_password), Toast.LENGTH_LONG).show();
							((ebayApplication)getApplication()).SignOut(false);
							break;
						
						// generic error
						case Utilities.GENERIC_CUSTOM_ERROR:
							((ebayApplication)getApplication()).ReadAndToastGenericErrorStatus(ebay_Bid.this, dis);
							break;
							
						// BotBlock
						case Utilities.BOT_BLOCK:
							mBotBlockToken = dis.readUTF();
							String botBlockURL = dis.readUTF();

							// Start activity, asking the user for the Captcha response
							Intent intentBot = new Intent(this, ebay_BotBlock.class);
							intentBot.putExtra("CaptchaURL", botBlockURL);
							startActivityForResult(intentBot, BOT_BLOCK);
							return;		// stays open: the answer comes back to onActivityResult
							
						// result failed
						default:
							Toast.makeText(ebay_Bid.this, "Failed with status="+ status, Toast.LENGTH_LONG).show();
							break;
					}
					
					// return this result back to the caller
					ReturnWithOK(status, result);
				} catch (IOException e) {
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
					ReturnWithCancel();
				}
				
				break;
			default:				// no answer: say so and return, unless Cancel already did
				if (!isFinishing()) {
					Toast.makeText(this, getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
					ReturnWithCancel();
				}
				break;
			}
		}
	}
	
	@Override
	/**
	 * Handles the result of the BotBlock activity: once the captcha
	 * response is in, the bid is placed again
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		
		Bundle extras = null;
		if(intent != null){
			extras = intent.getExtras();
		}
		
		// process result depending on incoming activity ID
		switch (requestCode){
			
			case BOT_BLOCK:
				if (resultCode == RESULT_OK){ 							// Okay
					mCaptchaResponse = extras.getString("CaptchaResponse");
					
					// Now that we have the CaptchaResponse and BotBlockToken, we can
					// proceed to call the actual web service.
					DoIt();
				} else
					ReturnWithCancel();
				break;
		}
	}

}
