package com.brivolix.android_ebay.activity;

import android.app.Dialog;
import android.app.TabActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.data.ClientItem;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;

public class ebay_ViewItemDescription extends TabActivity implements
		HTTPResultListener, TabHost.OnTabChangeListener {

	// This is the request ID used for the single-item fetch.
	private static final long HTTP_RESPONSE_ITEM = 1;
	private static final long HTTP_RESPONSE_ITEM_DESCRIPTION = 2;

	// This holds the perma-id for the item in question.
	long mItemId;
	ClientItem mItem;

	WebView mSimple;
	WebView mFullHTML;

	LinearLayout mZoomControlsHolder;
	View mZoomControls;

	HTTPRequestThread mHTTPRequestThreadForItem;
	HTTPRequestThread mHTTPRequestThreadForItemDescription;

	boolean mDestroyed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);

		// The Bundle tells us which item we are displaying.
		if (savedInstanceState == null) {
			mItemId = getIntent().getExtras().getLong("ItemId");
		} else {
			// If we are being recreated, restore the item being displayed from
			// the bundle.
			mItemId = savedInstanceState.getLong("ItemId");
		}

		// First, get the TabHost from the TabActivity
		TabHost tabHost = getTabHost();
		tabHost.setOnTabChangedListener(this);

		// Inflate the tab contents, then add the tabs.
		LayoutInflater
				.from(this)
				.inflate(R.layout.viewitem_description,
						tabHost.getTabContentView(), true);
		tabHost.addTab(tabHost
				.newTabSpec("simple")
				.setIndicator(getString(R.string.simple),
						getResources().getDrawable(R.drawable.tab_simple))
				.setContent(R.id.viewitem_description_simple));
		tabHost.addTab(tabHost
				.newTabSpec("fullhtml")
				.setIndicator(getString(R.string.fullhtml),
						getResources().getDrawable(R.drawable.tab_fullhtml))
				.setContent(R.id.viewitem_description_fullhtml));

		// Now that we can grab things, restyle the tab themselves.

		TabWidget tw = tabHost.getTabWidget();
		tw.setBackgroundColor(getResources().getColor(
				R.color.viewitem_description_tabs));

		mSimple = (WebView) findViewById(R.id.viewitem_description_simple);
		mFullHTML = (WebView) findViewById(R.id.viewitem_description_fullhtml);
		mZoomControlsHolder = (LinearLayout) findViewById(R.id.zoom);
		mZoomControls = mFullHTML.getZoomControls();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Maintain this ID through the life of the activity.
		outState.putLong("ItemId", mItemId);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (mItem == null) {
			mItem = ebayApplication.getItemFromAppCache(mItemId);
		}
		RefreshFields();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		((ebayApplication) getApplication()).SetWelcomeTitle(this);

		if (hasFocus) {

			if (mItem == null || mItem.mShortDescription == "*"
					|| mItem.mShortDescription.length() <= 1) {
				// We can fetch the short description here, rather than
				// on-demand.
				mHTTPRequestThreadForItem = HTTPRequestThread.MakeHTTPCall(
						this, this, "http://s2.appserver.example/es/s/Ctrl",
						"Command=GetItem&i=" + mItemId + "&nod=0", true,
						45 * 1000, HTTP_RESPONSE_ITEM);
			}

			RefreshFields();

		}

	}

	@Override
	public void onTabChanged(String tabId) {
		RefreshFields();
	}

	public void RefreshFields() {

		String tab = getTabHost().getCurrentTabTag();

		if (mItem != null && !mDestroyed) {

			if (tab != null && tab.equals("simple")) {

				mZoomControlsHolder.removeView(mZoomControls);

				// Simple is given priority here - it is visible;
				// Prepare it, load it, and leave the other tab unloaded.
				if (mItem.mShortDescription != null
						&& mItem.mShortDescription.length() > 1) {

					String baseurl = "http://cgi.ebay.com/ws/eBayISAPI.dll?ViewItem&item="
							+ mItemId;
					mSimple.loadDataWithBaseURL(baseurl, mItem.mShortDescription,
							"text/html", "utf-8", null);
					mSimple.getSettings().setDefaultFontSize(16);

				}

			}

			if (tab != null && tab.equals("fullhtml")) {
				String baseurl = "http://cgi.ebay.com/ws/eBayISAPI.dll?ViewItem&item="
						+ mItemId;

				// "*" until fetched; an empty or one-character description that came back is shown
				if (mItem.mHTMLDescription == null
						|| mItem.mHTMLDescription == "*") {

					// Show a loading message and fetch the description.
					mZoomControlsHolder.removeView(mZoomControls);
					mFullHTML.loadData(getString(R.string.loading), "text/html",
							"UTF-8");

					mHTTPRequestThreadForItemDescription = HTTPRequestThread
							.MakeHTTPCall(
									this,
									this,
									"http://s2.appserver.example/es/s/Ctrl",
									"Command=GetItemDescription&i=" + mItemId + "&html=3",
									true, 60 * 1000,
									HTTP_RESPONSE_ITEM_DESCRIPTION);

				} else {

					if (ebayApplication.mSDKLevel <= 10) {
						// Built-in Zoom controls for mobile webpages.
						mFullHTML.getSettings().setBuiltInZoomControls(true);
					}
					mFullHTML.loadDataWithBaseURL(baseurl,
							mItem.mHTMLDescription, "text/html", "utf-8", null);

					mFullHTML.getSettings().setLoadWithOverviewMode(true);
					mFullHTML.getSettings().setUseWideViewPort(true);

				}

			}

		}
	}

	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt) {

		DataInputStream dis = hrt.getReturnedData();

		int runningState = hrt.getRunningState();
		if (dis == null) {
			// No data: treat the request as failed.
			runningState = HTTPRequestThread.SYSTEM_ABORTED;
		}

		long requestId = hrt.getRequestId();

		if (requestId == HTTP_RESPONSE_ITEM) {

			switch (runningState) {
			case HTTPRequestThread.FINISHED_NORMALLY:
				byte status;
				try {

					// Read the processing status. We always need to know this
					// basic flag.
					status = dis.readByte();

					// Zero means success.
					if (status == Utilities.OK) {
						mItem = new ClientItem();
						mItem.PopulateFieldsFromDataInputStream(dis, true);
						ebayApplication.addItemToAppCache(mItem);
						RefreshFields();
					}

				} catch (IOException e) {
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				}
				// Do not give this dataInputStream to anything else. We just
				// consumed from it.
				break;
			}

		} else if (requestId == HTTP_RESPONSE_ITEM_DESCRIPTION) {

			switch (runningState) {
			case HTTPRequestThread.FINISHED_NORMALLY:

				if (mItem != null) {

					byte[] rawBytes = hrt.getRawBytes();
					if (rawBytes != null) {
						try {
							mItem.mHTMLDescription = new String(rawBytes,
									"UTF-8");
						} catch (Exception e) {
							mItem.mHTMLDescription = e.toString();
						}
					}

					if (!mDestroyed) {
						mFullHTML.loadData(getString(R.string.rendering),
								"text/html", "UTF-8");
						RefreshFields();
					}

				}
				break;

			}

		}

	}

	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String message) {

		if (!mDestroyed) {
			// A response message from the server that may be appropriate to
			// give feedback to the user?
			if (message.contains("Re-fetching")) {
				Toast.makeText(this, message, Toast.LENGTH_SHORT)
						.show();
			}
			mFullHTML.loadData(message, "text/html", "utf-8");
		}

	}

	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {

	}

	@Override
	protected void onResume() {
		super.onResume();

		((ebayApplication) getApplication()).IncrementNUA(this);

	}

	@Override
	protected void onDestroy() {
		mDestroyed = true;
		mSimple.destroy();
		mFullHTML.destroy();
		super.onDestroy();

	}

	// Menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Group 0, ID 5, Order 1
		menu.add(0, 5, 1, R.string.go_to_main_menu).setIcon(
				R.drawable.ic_menu_home);
		// Second item too!
		if (ebayApplication.mDebugMemory) {
			menu.add(0, 3, 2, R.string.memory).setIcon(
					R.drawable.star_red_shooting);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 3:
			((ebayApplication) getApplication()).ToastMemory();
			break;
		case 5:
			ebayApplication.JumpToMainMenu(this);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return ebayApplication.CreateDialog(this);
	}

}
