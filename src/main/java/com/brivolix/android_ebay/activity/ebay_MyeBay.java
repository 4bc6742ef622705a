/*
 * Hosts five tabs whose contents are child activities for watching, buying, selling, messages and
 * saved searches, all added in onCreate. The tab host is kept in a static field so the child tabs
 * can recolor the shared tab widget while it exists. Each time the window gains focus, a pending
 * application-wide message is shown once as a dialog, and the activity closes when no user id is
 * set.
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

public class ebay_MyeBay extends TabActivity {
	
	/**
	 * Static so child tab activities can reach it, for example to recolor the tab widget; it is
	 * set in onCreate and cleared in onDestroy, so readers must check it for null.
	 */
	public static TabHost mTabHost;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.tabhost);
        // Read after setContentView so it refers to the tab host inflated from the tabhost layout.
        mTabHost = getTabHost();
        
        Intent intent1 = new Intent(this, ebay_MyeBay_Watching.class);
        Utilities.addPlainTextTab(this, mTabHost, "tab1", intent1, getString(R.string.watching), R.layout.custom_tab_myebay_watching);
        
        Intent intent2 = new Intent(this, ebay_MyeBay_Bidding.class);
        Utilities.addPlainTextTab(this, mTabHost, "tab2", intent2, getString(R.string.buying), R.layout.custom_tab_myebay_buying);

        Intent intent3 = new Intent(this, ebay_MyeBay_Selling.class);
        Utilities.addPlainTextTab(this, mTabHost, "tab3", intent3, getString(R.string.selling), R.layout.custom_tab_myebay_selling);
        
        Intent intent4 = new Intent(this, ebay_MyeBay_Messages.class);
        Utilities.addPlainTextTab(this, mTabHost, "tab4", intent4, getString(R.string.messages), R.layout.custom_tab_myebay_messages);
        
        Intent intent5 = new Intent(this, ebay_MyeBay_SavedSearches.class);
        Utilities.addPlainTextTab(this, mTabHost, "tab5", intent5, getString(R.string.searches), R.layout.custom_tab_myebay_searches);
        
        ebayApplication.mGoogleAnalyticsTracker.trackPageView("/ebay_MyeBay");
    }
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	((ebayApplication)getApplication()).SetWelcomeTitle(this);
    	// The message is cleared right after showDialog so it appears only once; a null user id
    	// means nobody is signed in, so the tabs close.
    	if (hasFocus) {
    		if (ebayApplication.mDialogMessage != null) {
    			this.showDialog(1);
    			ebayApplication.mDialogMessage = null;
    		}
    		if (ebayApplication.mUserId == null)
    			finish();
        }
    }
    
    @Override
	protected void onSaveInstanceState(Bundle _outState) {
    	super.onSaveInstanceState(_outState);
	}

    @Override
	protected Dialog onCreateDialog(int id) {
    	// The id is ignored: every dialog request gets the application's shared dialog.
    	return ebayApplication.CreateDialog(this);
    }
    
    @Override
	protected void onDestroy(){
    	mTabHost = null; //No need to keep a reference around forever
	    super.onDestroy();
	}
}
