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

/**
 * Hosts Active, Completed, Price check and Prices2Go tabs for one search, each a child activity
 * given its parameters key.
 */
public class ebay_SearchResults extends TabActivity {

	/**
	 * -98 marks "no saved tab"; the static lets the tab choice outlive the activity until the next
	 * onCreate.
	 */
	static int mSavedTabPosition = -98;

	String mActiveKey;
	String mCompletedKey;

	TabHost mTabHost;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which follows below.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		if (savedInstanceState == null) {
			Bundle b = getIntent().getExtras();
			if (b != null) {
				mActiveKey = b.getString("ActiveKey");
				mCompletedKey = b.getString("CompletedKey");
			}
		} else {
			mActiveKey = savedInstanceState.getString("ActiveKey");
			mCompletedKey = savedInstanceState.getString("CompletedKey");
		}
		setContentView(R.layout.tabhost);

		mTabHost = getTabHost();

		// Create Active tab
		Intent intent = new Intent(this, ebay_SearchResults_ActiveOrCompleted.class);
		intent.putExtra("Key", mActiveKey);
		intent.putExtra("Completed", false);
		Utilities.addPlainTextTab(this, mTabHost, "tab1", intent,
				getString(R.string.active), R.layout.custom_tab_search);

		// Create Completed tab
		intent = new Intent(this, ebay_SearchResults_ActiveOrCompleted.class);
		intent.putExtra("Key", mCompletedKey);
		intent.putExtra("Completed", true);
		Utilities.addPlainTextTab(this, mTabHost, "tab2", intent,
				getString(R.string.completed), R.layout.custom_tab_search);

		// Create Price check tab
		intent = new Intent(this, ebay_SearchResults_PriceCheck.class);
		// Price check reuses the completed search's parameters key.
		intent.putExtra("Key", mCompletedKey);
		Utilities.addPlainTextTab(this, mTabHost, "tab3", intent,
				getString(R.string.pricecheck), R.layout.custom_tab_search);

		// Create Prices2Go tab
		intent = new Intent(this, ebay_SearchResults_Prices2Go.class);
		intent.putExtra("Key", mCompletedKey);
		Utilities.addPlainTextTab(this, mTabHost, "tab4", intent,
				getString(R.string.prices2go), R.layout.custom_tab_search);

		// Restores the tab recorded in onDestroy once, then clears the marker so a later fresh
		// launch starts on the default tab.
		if (mSavedTabPosition != -98) {
			mTabHost.setCurrentTab(mSavedTabPosition);
			mSavedTabPosition = -98;
		}

        // Record page views for Google Analytics
        ebayApplication.mGoogleAnalyticsTracker.trackPageView("/ebay_SearchResults");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("ActiveKey", mActiveKey);
		outState.putString("CompletedKey", mCompletedKey);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		((ebayApplication)getApplication()).SetWelcomeTitle(this);
		
		// Check if we should show a dialog box
		if (hasFocus && ebayApplication.mDialogMessage != null) {
			showDialog(1);
			ebayApplication.mDialogMessage = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Remembered before the TabHost reference is dropped.
		mSavedTabPosition = mTabHost.getCurrentTab();
		mTabHost = null;
		super.onDestroy();
	}

	/**
	 * Called when a dialog needs to be created
	 * 
	 * @param id
	 *            The dialog ID
	 * @return The dialog box
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return ebayApplication.CreateDialog(this);
	}
}
