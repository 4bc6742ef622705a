package com.brivolix.android_ebay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import com.brivolix.android_ebay.R;

/**
 * This brief little "dialog activity" surfaces a dialog that lets the user compose his/her
 * chat message. The caller can optionally prefill this message as a way of suggesting
 * a message to the user.
 */
public class ebay_ChatPost extends _ebay_BonfireActivity implements View.OnClickListener {

	/// Local member vars
	EditText mMessage;
	Button mBtnCancel;
	Button mBtnPost;
	
	// Keep track of prefilled message set
	String mPrefilledMessage = null;

	@Override
	View[] getAllButtonsAndImageViews(){
		return new View[]
				{mBtnCancel,
				mBtnPost,
				};
	}


	@Override
	String getDefaultWindowTitle(){
		return getString(R.string.chat_post_dialog_title);
	}


	/**
	 * On create we set up our local variables
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chatpost);

        // Local member vars
		mMessage = (EditText)findViewById(R.id.message);
		mBtnCancel = (Button)findViewById(R.id.btn_cancel);
		mBtnPost = (Button)findViewById(R.id.btn_post);
		
		// Pull any incoming data
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			mPrefilledMessage = extras.getString("Message");
			
			// Prefill the prefilled text
			if (mPrefilledMessage != null){
				mMessage.setText(mPrefilledMessage);
			}
		}
        
   		// Handle the Cancel/Ok buttons
		mBtnCancel.setOnClickListener(this);
		mBtnPost.setOnClickListener(this);
   		
	}


	public void onClick(View view) {

		if (view == mBtnCancel){
			Return(RESULT_CANCELED);
		}
		
		if (view == mBtnPost){

			// Validate the message before finishing
			String msg = mMessage.getText().toString();
			if (msg != null){
				msg = msg.trim();
			}
			
			// don't allow blank message
			if ((msg == null)||(msg.length() == 0)){
				// Shake the edit text box to draw attention to it
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.shake);
				mMessage.startAnimation(anim);

			}else{
				Return(RESULT_OK);								// OK
			}
		}
	}
	

	/**
	 * Send the user-specified value back to the calling activity
	 */
	private void Return(int resultCode){
		
		// Pull the message out of the edit text, put it into the
		// bundle, and send it back to the caller who started
		// this activity
		String msg = mMessage.getText().toString();
		msg =  msg.trim();

		Bundle returnBundle = new Bundle();

		returnBundle.putString("Message", msg);
	
		// Send the message back to the caller
		Intent intent = new Intent();								
		intent.putExtras(returnBundle);									
		setResult(resultCode, intent);			
		finish();
	}
	
}
