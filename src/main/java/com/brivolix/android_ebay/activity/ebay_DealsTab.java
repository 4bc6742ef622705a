/*
 * Hosts the daily and local deals screens as two plain-text tabs, each running its own activity
 * from an intent. On focus it sets the title and shows a pending application dialog message once.
 * When the activity is destroyed it records the current tab index in a static field, which
 * outlives the instance.
 */
package com.brivolix.android_ebay.activity;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.util.Utilities;

public class ebay_DealsTab extends TabActivity 
{	
	/**
	 * Static, so the last tab index survives this activity; -98 is the value until the first
	 * onDestroy.
	 */
	static int mSavedTabPosition = -98;
	
	TabHost mTabHost;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Window features have to be requested before setContentView, which is why this comes
		// first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		if (savedInstanceState == null)
		{
			Bundle extras = getIntent().getExtras();
				
		}

		setContentView(R.layout.tabhost);

		mTabHost = getTabHost();
		
		Intent intent = new Intent(this, ebay_DailyDeals.class);
		// Tab 1 runs ebay_DailyDeals and tab 2 ebay_LocalDeals, both drawn with the
		// custom_tab_deals layout.
		Utilities.addPlainTextTab(this,
					mTabHost, 
	                "tab1", 
	                intent,
	                getString(R.string.ebay_daily_deals),
	                R.layout.custom_tab_deals);

		Intent intent2 = new Intent(this, ebay_LocalDeals.class);
		Utilities.addPlainTextTab(this,
				mTabHost, 
                "tab2", 
                intent2,
                getString(R.string.local_deals),
                R.layout.custom_tab_deals);
		

		// Records a page view for this screen with the application's analytics tracker on each
		// creation.
		ebayApplication.mGoogleAnalyticsTracker.trackPageView("/ebay_DealsTab");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
        super.onWindowFocusChanged(hasFocus);
        
        ((ebayApplication)getApplication()).SetWelcomeTitle(this);
         
        // The pending message is cleared right after showDialog, so it is shown only once.
        if (hasFocus && ebayApplication.mDialogMessage != null)
        {
        	showDialog(1);
        	ebayApplication.mDialogMessage = null;
        }
    }
	
    @Override
    protected void onDestroy()
    {
    	// The tab index is read before mTabHost is set to null.
    	mSavedTabPosition = mTabHost.getCurrentTab();		
		mTabHost = null;
		
    	super.onDestroy();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        // Every id, including the 1 used above, gets the application's dialog.
        return ebayApplication.CreateDialog(this);
    }
    
}
