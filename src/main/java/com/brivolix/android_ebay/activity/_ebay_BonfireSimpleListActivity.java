package com.brivolix.android_ebay.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;

/**
 * Base of the app's list screens; does what _ebay_BonfireActivity does, for a ListActivity.
 */
public abstract class _ebay_BonfireSimpleListActivity extends ListActivity {

	abstract View[] getAllButtonsAndImageViews();

	// may return null: the title is then left as it is
	abstract String getDefaultWindowTitle();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_ebay_BonfireActivity.RequestProgressFeatures(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		_ebay_BonfireActivity.ShowDefaultTitleAndTrack(this, getDefaultWindowTitle());
	}
}
