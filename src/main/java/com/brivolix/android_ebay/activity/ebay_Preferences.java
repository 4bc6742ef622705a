/*
 * Shows the app's settings screen, built from the preferences XML resource. It records a page view
 * with the analytics tracker when created. It offers the same main-menu and debug memory menu
 * items as the other screens. Every dialog request is handed to ebayApplication.CreateDialog.
 */
package com.brivolix.android_ebay.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.ebayApplication;

public class ebay_Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);

		ebayApplication.mGoogleAnalyticsTracker.trackPageView("/ebay_Preferences");
	}

    
    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);  
        menu.add(0, 5, 1, R.string.go_to_main_menu).setIcon(R.drawable.ic_menu_home);
        if( ebayApplication.mDebugMemory )
        	menu.add(0, 3, 2, R.string.memory).setIcon(R.drawable.star_red_shooting);
        return true;  
    }  
  
    @Override  
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true; 
    }  
  
    @Override  
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 5:
            ebayApplication.JumpToMainMenu(this);
            break;  
        case 3:
        	((ebayApplication)getApplication()).ToastMemory();
        	break;
        }
       return super.onOptionsItemSelected(item);  
    }


    /**
     * The dialog id is ignored; whatever ebayApplication.CreateDialog builds for this activity is
     * shown for any id.
     */
    @Override  
    protected Dialog onCreateDialog(int id) {  
       return ebayApplication.CreateDialog(this);  
    }  

}
