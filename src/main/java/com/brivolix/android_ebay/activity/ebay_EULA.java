/*
 * Shows the licence screen and reports the user's choice to the activity that started it: agree
 * finishes with RESULT_OK, cancel with RESULT_CANCELED. The ForceShow flag comes from the intent
 * extras on first creation and from the saved state afterwards, and is saved again each time. Once
 * the application records the licence as accepted, the agree button reads OK.
 */
package com.brivolix.android_ebay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.ebayApplication;

public class ebay_EULA extends _ebay_BonfireActivity implements View.OnClickListener 
{    

	Button mBtnAgree;
	Button mBtnCancel;
	/**
	 * Taken from the extras, or false when none are given, and carried across recreation through
	 * the saved state.
	 */
	boolean mForceShow = false;
	
	@Override
	View[] getAllButtonsAndImageViews() {
		return new View[]{mBtnAgree, mBtnCancel};
	}

	@Override
	String getDefaultWindowTitle() {
		return ebayApplication.mContext.GetStandardTitle();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.eula);
    	
    	mBtnAgree = (Button)findViewById(R.id.btn_agree);
    	mBtnCancel = (Button)findViewById(R.id.btn_cancel);
    	
    	mBtnAgree.setOnClickListener(this);
    	mBtnCancel.setOnClickListener(this);
    	
    	if (savedInstanceState == null)
		{
			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				mForceShow = extras.getBoolean("ForceShow");
			}
		}
		else
		{
			mForceShow = savedInstanceState.getBoolean("ForceShow");
		}
		

    }

    @Override
   	protected void onSaveInstanceState(Bundle outState) 
   	{	
   		super.onSaveInstanceState(outState);
   		
   		outState.putBoolean("ForceShow", mForceShow);
   	}
    
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// When the licence was already accepted, the agree button is relabelled OK on each resume.
		if (ebayApplication.mAcceptedEULA)
		{
			mBtnAgree.setText(R.string.ok_button_label);
		}
	}

	public void onClick(View view) 
	{
		// Each button sets a result and finishes; neither is tied to any other state here.
		if (view == mBtnCancel)
		{
			setResult(RESULT_CANCELED, null);
			
			finish();
		}
		
		if (view == mBtnAgree)
		{
			setResult(RESULT_OK, null);
			
			finish();
		}
	
	}
	
}
