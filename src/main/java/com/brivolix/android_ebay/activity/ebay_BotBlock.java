package com.brivolix.android_ebay.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;

import java.io.DataInputStream;

public class ebay_BotBlock extends _ebay_BonfireActivity 
	implements HTTPResultListener, View.OnClickListener{
	
	Bitmap mCaptchaBitmap;
	String mCaptchaURL;
	EditText mCaptchaResponse;

	ImageView mCaptchaImage;

	Button mBtnCancel;
	Button mBtnOk;

	@Override
	View[] getAllButtonsAndImageViews(){
		return new View[]
				{mCaptchaImage,
				mBtnCancel,
				mBtnOk,
				};
	}

	@Override
	String getDefaultWindowTitle(){
		return getString(R.string.botblock_title);
	}


	/**
	 * On create we set up our local variables
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.botblock);

        // Local member vars
        mCaptchaImage = (ImageView) findViewById(R.id.captcha_image);
		mCaptchaResponse = (EditText) findViewById(R.id.captcha_response);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnOk = (Button) findViewById(R.id.btn_ok);
        
   		// Handle the Cancel/Ok buttons
		mBtnCancel.setOnClickListener(this);
		mBtnOk.setOnClickListener(this);

   		// Retreive existing values from the savedInstance when possible
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras(); 
			mCaptchaURL = extras.getString("CaptchaURL");
		}else {
			mCaptchaURL = savedInstanceState.getString("CaptchaURL");
		}
   		
	}

	@Override
	/**
	 * Save the current state of our member vars, prior to activity suspension
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save a copy of these for reference
		// later on after the activity is resumed
		outState.putString("CaptchaURL", mCaptchaURL);
	}

	
	/**
	 * Every time this activity gains focus we check to see if it
	 * needs to go pick up the captcha image
	 */
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus){
			// Only call the web service for the image if we don't already have it
			if (mCaptchaBitmap == null){
				
				HTTPRequestThread.MakeHTTPCall(
						this,
						this, 
						mCaptchaURL, 
						"", 
						false,
						30000,
						0);	
					

			}
		}
	}
	

	public void onHTTPStatusMessage(HTTPRequestThread hrt, String status) {
		// set title to the status message
		setTitle(status);
		
		// toast message unless the request just started or finished
		if ((hrt.getRunningState() != HTTPRequestThread.RUNNING)&&
			(hrt.getRunningState() != HTTPRequestThread.FINISHED_NORMALLY)){
			Toast.makeText(this, status, Toast.LENGTH_LONG).show();
		}
	}

	
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int percentPerformed) {
	}

	
	public void onClick(View view) {
		if (view == mBtnCancel){							// CANCEL
			setResult(RESULT_CANCELED);
			finish();
		}
		
		if (view == mBtnOk){								// OK
			// Pull the captcha response out of the edit text, put it
			// into the bundle, and send it back to the caller who
			// started this activity
			Bundle returnBundle = new Bundle();				
			returnBundle.putString("CaptchaResponse", mCaptchaResponse.getText().toString());							
			Intent intent = new Intent();
			intent.putExtras(returnBundle);													
			setResult(RESULT_OK, intent);	
			finish();
		}
	}

	
	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		int runningState = hrt.getRunningState();
		byte[] imageData = hrt.getRawBytes();
		DataInputStream dis = hrt.getReturnedData();
		if (dis==null){
			runningState = HTTPRequestThread.SYSTEM_ABORTED;		// request failed
		}

		// We only care about a finished request
		switch (runningState){
		case HTTPRequestThread.FINISHED_NORMALLY:						// request finished
			int imageDataLength = hrt.getReturnedDataLength();

			if ((imageData != null)&&
				(imageDataLength <= 12000)&&
				(imageDataLength >= 50)){
				try {
					mCaptchaBitmap = 
						BitmapFactory.decodeByteArray(
							imageData, 
							0, 
							imageDataLength,
							ebayApplication.mBFOptions);
					
				} catch (Throwable e) {
					mCaptchaBitmap = null;
				}
				
				if (mCaptchaBitmap != null){
					mCaptchaImage.setImageBitmap(mCaptchaBitmap);
				}
			}
		}
	}


}
