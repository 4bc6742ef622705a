/*
 * Shows the about text with the app version filled in, along with logos. Its options menu offers
 * the main menu and the license text, plus a memory readout in memory-debug mode.
 */
package com.brivolix.android_ebay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.ebayApplication;

public class ebay_About extends _ebay_BonfireActivity {
	TextView mAboutBody;
	ImageView mBonfireLogo, mEbayStarDeveloperAward, mForbes, mLaptop;

	@Override
	View[] getAllButtonsAndImageViews() {
		return new View[] {
				mBonfireLogo,
				mEbayStarDeveloperAward,
				mForbes,
				mLaptop,
		};
	}

	@Override
	String getDefaultWindowTitle() {
		return ebayApplication.mContext.GetStandardTitle();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); // needs to call this first
		setContentView(R.layout.about);

		// Capture our about body from layout
		mAboutBody = (TextView) findViewById(R.id.txt_about);
		mBonfireLogo = (ImageView) findViewById(R.id.bonfire_logo);
		mEbayStarDeveloperAward = (ImageView) findViewById(R.id.esda);
		mForbes = (ImageView) findViewById(R.id.img_forbes_logo);
		mLaptop = (ImageView) findViewById(R.id.img_laptop_logo);

		// The version is kept as one integer whose last two decimal digits are the minor part: 123
		// gives 1 and 23, shown as "1.23"; 105 gives minor 5, padded to "1.05".
		int majorVersion = ebayApplication.mAppVersion / 100;
		int minorVersion = ebayApplication.mAppVersion % 100;
		String niceVersion = Integer.toString(majorVersion) + "." + (minorVersion < 10 ? "0" : "") + Integer.toString(minorVersion);
		// Every "X.XX" in the about string is replaced by the formatted version.
		String aboutText = getString(R.string.about_body).replace("X.XX", niceVersion);
		mAboutBody.setText(aboutText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// A running order counter, so the optional memory item lands after the two fixed ones.
		int nextMenuItemOrder = 1;
		// 5: go to main menu
		menu.add(0, 5, nextMenuItemOrder++, R.string.go_to_main_menu)
		.setIcon(R.drawable.ic_menu_home);
		// 4: EULA
		menu.add(0, 4, nextMenuItemOrder++, R.string.view_eula)
		.setIcon(R.drawable.ic_menu_help_holo_light);
		if (ebayApplication.mDebugMemory) {
			// 3: memory
			menu.add(0, 3, nextMenuItemOrder++, R.string.memory)
			.setIcon(R.drawable.star_red_shooting);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Keeps the menu as built in onCreateOptionsMenu without calling the base class.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case 5: // go to main menu
			ebayApplication.JumpToMainMenu(this);
			break;
		case 3: // memory
			((ebayApplication) getApplication()).ToastMemory();
			break;
		case 4: // EULA
			{
				Intent intent = new Intent(this, ebay_EULA.class);
				startActivity(intent);
				break;
			}
		default:
			break;
		}
		// Every selection, handled or not, still goes on to the base class.
		return super.onOptionsItemSelected(item);
	}

}
