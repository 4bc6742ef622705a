/*
 * Lists eBay's most-watched items for one Pulse category, with a spinner to move up to an ancestor
 * or down to a child category. Item lists live in adapters cached in
 * ebayApplication.mItemListAdapters under the key "PulseWatchedItems/<country code>/<category
 * id>", so returning to a category reuses its list. An adapter whose mGrandTotal is -99 triggers a
 * fetch. The request id of that fetch is the category id, so onHTTPRequestDone can file the child
 * categories, searches and items under the category the reply belongs to. The status row and
 * spinner are rebuilt only when that category is still the current one.
 */
package com.brivolix.android_ebay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.adapter.ItemListAdapter;
import com.brivolix.android_ebay.data.Category;
import com.brivolix.android_ebay.data.ClientItem;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.local.Country;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.util.Vector;

public class ebay_PulseMostWatchedItems extends
		_ebay_BonfireSimpleListActivity implements HTTPResultListener,
		AdapterView.OnItemSelectedListener {

	HTTPRequestThread mHTTPRequestThread;

	ListView mListView;

	ItemListAdapter mItemListAdapter;

	RelativeLayout mStatusBar;

	TextView mStatusView;
	
	Spinner mCategorySpinner;

	static Category mLastCategory;

	View[] getAllButtonsAndImageViews() {
		return new View[] {};
	}

	String getDefaultWindowTitle() {
		return ebayApplication.mContext
				.GetStandardTitle();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			getIntent().getExtras();
		}
		
		// With no category chosen yet, the screen starts from the category with id 0.
		if( ebayApplication.mCurrentPulseCategory == null )
			ebayApplication.mCurrentPulseCategory = Category.getCategory(this, 0);

		setContentView(R.layout.pulseitemlist);

		mCategorySpinner = (Spinner) findViewById(R.id.category_filter_spinner);
		
		mStatusBar = (RelativeLayout) findViewById(R.id.status_bar);
		mStatusView = (TextView) findViewById(R.id.status);
		mListView = getListView();
		
		mCategorySpinner.setOnItemSelectedListener(this);

		mListView.setDivider(getResources().getDrawable(R.drawable.light_blue_pixel));
		mListView.setVerticalScrollBarEnabled(false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
        // At this point mItemListAdapter still holds the adapter from the last display, so the
        // flag is set on that one. On the first resume it is null and nothing is set.
        onWindowFocusChanged(true);
		((ebayApplication) getApplication()).IncrementNUA(this);
		
		updateDisplay();
	}
		
	private void updateDisplay() {
		// The country code is part of the key, so switching country gives separate cached lists
		// for the same category id.
		String key = "PulseWatchedItems/" + ebayApplication.mCurrentCountryCode + "/" +
		ebayApplication.mCurrentPulseCategory.mId;
		mItemListAdapter = ebayApplication.mItemListAdapters.get(key);
		
		if (mItemListAdapter == null) {
			mItemListAdapter = new ItemListAdapter(this);
			ebayApplication.mItemListAdapters.put(key, mItemListAdapter);
		} 
		else
			mItemListAdapter.ReconnectToActivity(this);
		
		setListAdapter(mItemListAdapter);
		mListView.setOnScrollListener(mItemListAdapter);
		
		// -99 marks a list that has not been fetched yet
		if( mItemListAdapter.mGrandTotal == -99 ) {
			ClearOutState();
			Refetch();
		}
		
		// Runs even when a fetch has just started. The list is empty and mGrandTotal is -99 then,
		// so the status text is left for onHTTPStatusMessage to fill.
		SetStatusRowWithNumberOfItems();
	}
	
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	
    	if( mItemListAdapter != null )
    		mItemListAdapter.mIsFocused = hasFocus;
	}
    
    

	/**
	 * if we have items, show the {n} of {total}
	 * otherwise, just notify that we have NO items
	 */
	private void SetStatusRowWithNumberOfItems() {
		// For example, 20 items loaded out of a total of 150 replaces XX with 20 and YY with 150.
		// An empty list with a total of 0 shows the no-items message. An empty list still at -99
		// leaves the text unchanged.
		if (mItemListAdapter.mItemList.size() > 0) {
			String showing_XX_of_YY_items = getString(R.string.showing_XX_of_YY_items);
			showing_XX_of_YY_items = showing_XX_of_YY_items.replace("XX",
					Country.mNumberFormatter.format(mItemListAdapter.mItemList
							.size()));
			showing_XX_of_YY_items = showing_XX_of_YY_items.replace("YY",
					Country.mNumberFormatter
							.format(mItemListAdapter.mGrandTotal));
			mStatusView.setText(showing_XX_of_YY_items);
			mItemListAdapter.notifyDataSetChanged();
		} else if (mItemListAdapter.mGrandTotal == 0) {
			mStatusView.setText(R.string.no_items_found);
		}
		
		// now, set-up the categories spinner
		Vector<Category> categories = ebayApplication.mPulseCategories.get(ebayApplication.mCurrentPulseCategory.mId);
		if( categories != null ) {
			// The array holds ancestors from the top down to the current category, then its
			// children. For example, at level 2 with 3 children the length is 3+1+2 = 6. Indices
			// 0, 1 and 2 get ancestors at distances 2, 1 and 0, and indices 3 to 5 get children 0
			// to 2.
			Category[] catarray = new Category[categories.size()+1+ebayApplication.mCurrentPulseCategory.mLevel];
			
			// make reverse mapping from current (catid+level) to parents
			for( int i = ebayApplication.mCurrentPulseCategory.mLevel; i >= 0; i-- )
				catarray[i] = Category.getAncestor(this, ebayApplication.mCurrentPulseCategory.mId, ebayApplication.mCurrentPulseCategory.mLevel-i);
				
			// make forward mapping from current (catid+level) to categories in direct children
			for( int i = ebayApplication.mCurrentPulseCategory.mLevel+1; i < catarray.length; i++ )
				catarray[i] = categories.get(i-1-ebayApplication.mCurrentPulseCategory.mLevel);
			
			ArrayAdapter<Category> adapter = new ArrayAdapter<Category>(this, android.R.layout.simple_spinner_item, catarray);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCategorySpinner.setAdapter(adapter);
			// Index mLevel is the slot filled with ancestor distance 0, which is the one the
			// spinner starts on.
			mCategorySpinner.setSelection(ebayApplication.mCurrentPulseCategory.mLevel);
			mCategorySpinner.setEnabled(true);
		}
		else {
			ArrayAdapter<Category> adapter = new ArrayAdapter<Category>(this, android.R.layout.simple_spinner_item, new Category[] {});
			mCategorySpinner.setAdapter(adapter);
			mCategorySpinner.setEnabled(false);
		}
		
		mLastCategory = ebayApplication.mCurrentPulseCategory;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent intent = new Intent(this, ebay_ViewItem.class);
		// The row id the adapter reports is sent to the item view as "ItemId".
		intent.putExtra("ItemId", id);

		startActivity(intent);
	}

	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		DataInputStream dis = hrt.getReturnedData();
		int runningState = hrt.getRunningState();
		int status = 0;

		// no data means the request was aborted
		if (dis == null)
			runningState = HTTPRequestThread.SYSTEM_ABORTED;

				// Refetch used the category id as the request id, so casting it back identifies
				// which category this reply is for.
				int catIdResponse = (int)hrt.getRequestId();
				Category categoryForResponse = ebayApplication.mCategoryCache.get(catIdResponse);
				
				// A reply for a category missing from the cache is dropped with a warning, because
				// the child levels are computed from its mLevel.
				if( categoryForResponse == null ) {
					Log.w("android_ebay", "eBay_PulseMostWatchedItems.onHTTPRequestDone(): categoryForResponse was null for catid "+catIdResponse);
					return;
				}
				
				// Only a normal finish is parsed. Aborted, timed-out or other states fall through
				// and change nothing.
				switch (runningState) {
				// request finished successfully
				case HTTPRequestThread.FINISHED_NORMALLY:
					try {
						status = dis.readByte();

						switch (status) {
						// status OK
						case Utilities.OK:
							// get the categories
							int num_categories = dis.readInt();
							// Existing vectors are cleared and refilled in place, so a refresh
							// does not append to the old child list. The same goes for the search
							// vector.
							Vector<Category> categories = ebayApplication.mPulseCategories.get(catIdResponse);
							if( categories == null ) {
								categories = new Vector<Category>(num_categories);
								ebayApplication.mPulseCategories.put(catIdResponse, categories);
							}
							else
								categories.clear();
							
							for( int i = 0; i < num_categories; i++ ) {
								int catid = dis.readInt();
								// Each child records this category as its parent and sits one
								// level deeper. It is also cached by id, so later replies for it
								// pass the lookup above.
								Category cat = new Category(catid, 
										catIdResponse,
										dis.readUTF(),
										categoryForResponse.mLevel+1);
								categories.add(cat);
								ebayApplication.mCategoryCache.put(catid, cat);
							}
							
							// get the searches
							int num_searches = dis.readInt();
							Vector<String> searches = ebayApplication.mPulseSearches.get(catIdResponse);
							if( searches == null ) {
								searches = new Vector<String>(num_searches);
								ebayApplication.mPulseSearches.put(catIdResponse, searches);
							}
							else
								searches.clear();
							for( int i = 0; i < num_searches; i++ ) {
								String search = dis.readUTF();
								searches.add(search);
							}
							
							// get the items, into the list of the category the reply is for
							ItemListAdapter itemListAdapter = ebayApplication.mItemListAdapters.get("PulseWatchedItems/" + ebayApplication.mCurrentCountryCode + "/" + catIdResponse);
							int num_items = dis.readInt();
							// The total is the number of items in this reply, counting any that
							// are skipped as duplicates below.
							itemListAdapter.mGrandTotal = num_items;
							for (int i = 0; i < num_items; i++) {
								ClientItem ci = new ClientItem();
								ci.PopulateFieldsFromDataInputStream(dis, false);
								// An item whose id is already in the list is counted in
								// mNumSkipped instead of being added twice. It still goes into the
								// app-wide cache either way.
								if( ClientItem.ItemListIndex(ci.mId, itemListAdapter.mItemList) == -1 )
									itemListAdapter.mItemList.addElement(ci);
								else
									itemListAdapter.mNumSkipped++;
									
								ebayApplication.addItemToAppCache(ci);
							}
							
							// A reply for a category the user has left updates only its cached
							// adapter. The screen is redrawn only when it matches the current
							// category.
							if( ebayApplication.mCurrentPulseCategory.mId == catIdResponse )
								SetStatusRowWithNumberOfItems();
							else
								Log.w("android_ebay", "eBay_PulseMostWatchedItems.onHTTPRequestDone(): ebayApplication.mCurrentPulseCategory.mId="+ebayApplication.mCurrentPulseCategory.mId+", catid="+catIdResponse);
							
							break;

						// bad user id or password
						case Utilities.BAD_USERID_PASSWORD:
							Toast.makeText(
									this,
									getString(R.string.invalid_userid_or_password), 
									Toast.LENGTH_LONG).show();

							// sign out
							((ebayApplication) getApplication()).SignOut(false);
							// After a bad user id or password the user is signed out and this
							// screen closes.
							finish();

							break;
							
						// generic error
						case Utilities.GENERIC_CUSTOM_ERROR:
							((ebayApplication)getApplication()).ReadAndToastGenericErrorStatus(this, dis);
							break;
							
						default:
							Toast.makeText(this,
									"Failed with status=" + status,
									Toast.LENGTH_LONG).show();
							break;
						}

					} catch (Exception e) {
						// a reply cut short: the list is told of the items read in full before the cut
						Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT)
								.show();
						mItemListAdapter.notifyDataSetChanged();
					}
					break;

				}
	}

	public void onHTTPStatusMessage(HTTPRequestThread hrt, String message) {
		mStatusView.setText(message);
	}

	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, 1, 0, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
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
		// Refresh resets the current list to the -99 marker and starts a new fetch for the current
		// category.
		case 1:
			ClearOutState();
			Refetch();
			break;
			
		case 5:
			ebayApplication.JumpToMainMenu(this);
			break;
			
		case 3:
			((ebayApplication) getApplication()).ToastMemory();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * clear out the state of the Activity and the results we're displaying
	 */
	private void ClearOutState() {
		// -99 is the marker that makes updateDisplay start a fetch when the adapter is next shown.
		mItemListAdapter.mGrandTotal = -99;
		mItemListAdapter.mNumSkipped = 0;
		mItemListAdapter.mNextBatchSizeToPromptFor = 0;
		mItemListAdapter.clearList();
	}
	
	private void Refetch() {
		// Plain HTTP with a 60-second timeout. The category id passed as the request id is what
		// onHTTPRequestDone reads back.
		mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this,
				this, 
				"http://s2.server.example/es/s/Ctrl", 
				"Command=Ebay2_GetPulse&catid="+ebayApplication.mCurrentPulseCategory.mId, 
				true, 
				60000,
				ebayApplication.mCurrentPulseCategory.mId);	
	}
	
	public void onItemSelected(AdapterView<?> parent, View v, int pos, long row) {
		Category oldCategory = ebayApplication.mCurrentPulseCategory;
		ebayApplication.mCurrentPulseCategory = (Category)mCategorySpinner.getSelectedItem();
		
		// Compared by reference, so a spinner entry that is a different Category object counts as
		// a change even with the same id. An equal reference redraws nothing.
		boolean changed = (oldCategory != ebayApplication.mCurrentPulseCategory);
		
		if( changed ) {
			updateDisplay();
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

}
