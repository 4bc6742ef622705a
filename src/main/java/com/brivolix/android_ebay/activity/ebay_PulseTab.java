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

public class ebay_PulseTab extends TabActivity {
	
	TabHost mTabHost;
	
	static int mSavedTabPosition = -98;
    
    /** 
     * Called when the activity is first created. 
     */ 
    @Override 
    public void onCreate(Bundle savedInstanceState) 
    { 
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	
	    if (savedInstanceState == null)
	    {
	    	getIntent().getExtras();
	    }
       
        setContentView(R.layout.tabhost);
                
        // get a reference to the TabHost object
        mTabHost = this.getTabHost();
        
        Intent intent;
        
        // first tab
        intent = new Intent(this,ebay_PulsePopularSearches.class);
        Utilities.addPlainTextTab(this, mTabHost, "tab1", intent, getString(R.string.popular_searches), R.layout.custom_tab_pulse);
        
        // second tab
        intent = new Intent(this,ebay_PulseMostWatchedItems.class);
        Utilities.addPlainTextTab(this, mTabHost, "tab2", intent, getString(R.string.most_watched_items), R.layout.custom_tab_pulse);
        
		// set the selected tab if was set before deletion/recreation as a result of a screen rotation
		if (mSavedTabPosition != -98)
		{
			mTabHost.setCurrentTab(mSavedTabPosition);
			mSavedTabPosition = -98;
		}
		
		ebayApplication.mGoogleAnalyticsTracker.trackPageView("/ebay_PulseTab");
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
		((ebayApplication)this.getApplication()).SetWelcomeTitle(this);
		if (hasFocus)
		{
			if (ebayApplication.mDialogMessage != null)
			{
				this.showDialog(1);
				ebayApplication.mDialogMessage = null;  // don't show the dialog again
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// store the current tab position so that it can be selected again from onCreate
		mSavedTabPosition = mTabHost.getCurrentTab();
		mTabHost = null;
		super.onDestroy();
	}
      	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		return ebayApplication.CreateDialog(this);
	}
}
