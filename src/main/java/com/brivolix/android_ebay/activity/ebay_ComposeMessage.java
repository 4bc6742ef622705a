/*
 * Lets the user write a message about an item to a recipient, optionally as a reply to an entry in
 * the application's message list. Send checks that the text is not blank, sets mConfirmed and runs
 * the focus handler, which starts the request at most once and removes the Send button.
 * onHTTPRequestDone parses the reply, toasts the outcome and finishes with RESULT_OK and the
 * status and result bytes, while Cancel, read errors and failed connections finish with
 * RESULT_CANCELED.
 */
package com.brivolix.android_ebay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.data.Message_eBay;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;

public class ebay_ComposeMessage extends _ebay_BonfireActivity implements HTTPResultListener, View.OnClickListener {
	EditText mMessage;
	Button mBtnCancel;
	Button mBtnSend;
	View mRootView;
	
	/**
	 * Set by a valid Send; while true, each gain of focus makes sure the request was started and
	 * the Send button is gone.
	 */
	boolean mConfirmed = false;

    long  	mItemId;
    String 	mRecipient;
    byte 	mMsgType;
    
    String 	mSubject;
    
    /**
     * Index into ebayApplication.mMessageListAdapter.mMessageList; a negative value means the
     * message is not a reply.
     */
    int 	mPosition;
    Message_eBay mParentMsg = null;
    
    HTTPRequestThread mHTTPRequestThreadForSendMsg;
	
	/**
	 * The only request kind here; replies with any other id are ignored.
	 */
	private static final long HTTP_RESPONSE_SEND_MSG = 1;
		
	@Override
	View[] getAllButtonsAndImageViews() { return new View[] { mBtnCancel, mBtnSend }; }
	
	@Override
	String getDefaultWindowTitle() {
		return getString(R.string.send_message);
	}
	
	   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.composemessage);

		mMessage 	= (EditText) findViewById(R.id.message);
		mBtnCancel  = (Button) findViewById(R.id.btn_cancel);
		mBtnSend 	= (Button) findViewById(R.id.btn_send);
	    
	    mRootView 	= mMessage.getRootView();

    	mBtnCancel.setOnClickListener(this);
		mBtnSend.setOnClickListener(this);
		if (savedInstanceState==null) {
            Bundle extras 	= getIntent().getExtras();
            mPosition 		= extras.getInt("Position");
    	    mItemId 		= extras.getLong("ItemId");
    	    mRecipient 		= extras.getString("Recipient");
    	    mSubject 		= extras.getString("Subject");
    	    mMsgType 		= extras.getByte("MsgType");
		}
		else {
			mPosition 		= savedInstanceState.getInt("Position");
	        mItemId 		= savedInstanceState.getLong("ItemId");
	        mRecipient 		= savedInstanceState.getString("Recipient");
	        mSubject 		= savedInstanceState.getString("Subject");
	        mMsgType 		= savedInstanceState.getByte("MsgType");
		}
		// Reply, Original Message, or null. 
		if (mPosition>=0) {
			mParentMsg = ebayApplication.mMessageListAdapter.mMessageList.get(mPosition);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Position", 		mPosition);
        outState.putLong("ItemId", 			mItemId);
        outState.putString("Recipient", 	mRecipient);
        outState.putString("Subject", 		mSubject);
        outState.putByte("MsgType", 		mMsgType);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) { 
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// The null check on the thread means the message is sent only once, however often
			// focus comes back.
			if (mConfirmed && mHTTPRequestThreadForSendMsg == null) {
				DoIt();
			}
		    RefreshFields();
		}
	}
	
	private void DoIt() {
    	// Action to be taken: HTTPRequestThread
		String parentMsg = "";
		if (mParentMsg!=null) {
			// The parentMsg parameter is added only for replies.
			parentMsg = "&parentMsg=" + mParentMsg.mMessageId;
		}
		String body = mMessage.getText().toString();
		if (body!=null) {
			body = body.trim();
		}
        // Subject and body are trimmed and passed through Utilities.encode; the item id, type and
        // recipient are added as they are.
        mHTTPRequestThreadForSendMsg = HTTPRequestThread.MakeHTTPCall(
    			this, this, 
 				"https://s2.chatserver.example/es/s/Ctrl",
 				"Command=SendEbayMessage&questionType=1"
 				+ parentMsg
  				+ "&msgType=" + mMsgType 
  				+ "&itemid=" + mItemId
  				+ "&recipient=" + mRecipient
  				+ "&subject=" + Utilities.encode(mSubject.trim())
  				+ "&body=" + Utilities.encode(body), 
  		     	true, 45000, HTTP_RESPONSE_SEND_MSG);
	}
	
	public void RefreshFields() {
		if (mConfirmed) {
			// Removing Send keeps a second tap from starting another request.
			RemoveView(mBtnSend);
		}
	}

    private void RemoveView(View view) {
		 ViewGroup parent = (ViewGroup) view.getParent();
		 if (parent!=null) {
			 parent.removeView(view);
		 }
		 // A new layout is requested so the button's space is taken back.
		 mRootView.requestLayout();
    }
    
	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		DataInputStream dis = hrt.getReturnedData();
		int runningState = hrt.getRunningState();
		if (dis==null) { // catch this error rare & weird instance
			runningState = HTTPRequestThread.SYSTEM_ABORTED;
		}
		if (hrt.getRequestId() == HTTP_RESPONSE_SEND_MSG) {
			switch (runningState) {
			case HTTPRequestThread.FINISHED_NORMALLY:
				try {
					byte status = dis.readByte();
					// Stays -99 when the status is not OK and is returned that way in the result
					// bundle.
					byte result = -99;
					switch(status) {
					case Utilities.OK:
						result = dis.readByte();
						switch (result) {
						// 'X' means the server sends an error text next, as a UTF string.
						case 'X':
							String customErrMsg = dis.readUTF();
							Toast.makeText(this, customErrMsg, Toast.LENGTH_LONG).show();
							break;
						default:
					        Toast.makeText(this, getString(R.string.message_sent_successfully), Toast.LENGTH_LONG).show();
							break;
						}
						break;
					case Utilities.BAD_USERID_PASSWORD:
						Toast.makeText(this, getString(R.string.invalid_userid_or_password), Toast.LENGTH_LONG).show();
						((ebayApplication) getApplication()).SignOut(false);
						break;
					case Utilities.GENERIC_CUSTOM_ERROR:
	  			    	((ebayApplication) getApplication()).ReadAndToastGenericErrorStatus(this, dis);
		  			    break;
					default:
						Toast.makeText(this, "Failed with status=" + status, Toast.LENGTH_LONG).show();
						break;
					}
					// Every parsed status, errors included, finishes with RESULT_OK, so the caller
					// must read Status and Result, e.g. a generic error returns its status code
					// with Result -99.
					ReturnWithOK(status, result);
				}
				catch (IOException e) {
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
					ReturnWithCancel();
				}
				break;
			default: // no answer: say so and return, unless Cancel already did
				// If Cancel already finished the activity, no second toast or result is given.
				if (!isFinishing()) {
					Toast.makeText(this, getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
					ReturnWithCancel();
				}
				break;
			}
    	}
	}

	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String s) {
		setTitle(s);
	}
	
	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) { }

	@Override
	public void onClick(View v) {
		if (v==mBtnCancel) {
			// A request that is still running is aborted before the activity closes.
			if ((mHTTPRequestThreadForSendMsg!=null) && (mHTTPRequestThreadForSendMsg.getRunningState()==HTTPRequestThread.RUNNING)) {
				mHTTPRequestThreadForSendMsg.abort();
			}
			ReturnWithCancel();
		}
		if (v==mBtnSend) {
			String msg = mMessage.getText().toString();
			if (msg!=null) {
				msg = msg.trim();
			}
    		// A blank or whitespace-only message shakes the field instead of sending.
    		if ((msg==null) || (msg.length()==0)) {
    			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
    			mMessage.startAnimation(shake);	
    		}
    		else {
    			mConfirmed = true;
    			// Goes through the focus handler so that sending and hiding Send follow one path.
    			onWindowFocusChanged(true); // simulate window focus being regained
    		}
		}
	}

	/**
	 * No intent is returned, so the caller gets null data.
	 */
	private void ReturnWithCancel() {
		setResult(RESULT_CANCELED, null);
    	finish();
	}
	
	private void ReturnWithOK(int status, int result) {
		Bundle returnBundle = new Bundle();
		returnBundle.putInt("Status", status);
		returnBundle.putInt("Result", result);
		Intent intent = new Intent();
		intent.putExtras(returnBundle);
		setResult(RESULT_OK, intent);
		finish();
	}
	
}
