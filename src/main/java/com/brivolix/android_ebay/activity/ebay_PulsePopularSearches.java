/*
 * Shows the most popular search queries for one category, with a spinner that moves up to the
 * category's ancestors or down into its subcategories. All data lives in static maps on
 * ebayApplication, keyed by category id: searches, subcategories and a category cache, which
 * onHTTPRequestDone fills. On resume and on each change of category, updateDisplay draws from
 * those maps if the category has searches, or else calls Refetch. Refetch's reply is tagged with
 * its category id, so the display is redrawn only if that category is still current. Tapping a
 * query stores its SearchParameters and opens ebay_SearchResults.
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
import com.brivolix.android_ebay.data.SearchParameters;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.local.Country;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.util.Vector;

public class ebay_PulsePopularSearches extends _ebay_BonfireSimpleListActivity implements HTTPResultListener, AdapterView.OnItemSelectedListener {
	
	/**
	 * Set by each Refetch to the request it starts.
	 */
	HTTPRequestThread mHTTPRequestThread;
	
	TextView mStatusView;
	RelativeLayout mStatusBar;
	/**
	 * Holds the queries now shown in the list; onListItemClick reads the tapped query from it, so
	 * it must be the adapter set on the list.
	 */
	ArrayAdapter<String> mAdapter;
	Spinner mCategorySpinner;
	ListView mListView;

	@Override
	View[] getAllButtonsAndImageViews()
	{
		return new View[0];
	}

	@Override 
	String getDefaultWindowTitle()
	{
		return ebayApplication.mContext.GetStandardTitle();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    if (savedInstanceState == null)
	    {
	    	getIntent().getExtras();
	    }
	    
	    // Falls back to the category with id 0; onListItemClick treats id 0 as having no category
	    // filter.
	    if (ebayApplication.mCurrentPulseCategory == null)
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
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		onWindowFocusChanged(true);
		
		((ebayApplication)this.getApplication()).IncrementNUA(this);
		
		updateDisplay();
	}
	
	private void updateDisplay() {
		
		// A null entry means this category has no stored searches, either never fetched or dropped
		// after a failed reply, so it is fetched. An empty vector means a reply with no searches,
		// and it is drawn as "no items found".
		if (ebayApplication.mPulseSearches.get(ebayApplication.mCurrentPulseCategory.mId) == null)
		{
			Refetch();
		}
		else
			SetStatusRowWithNumberOfItems();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Fills the list from the stored searches of the current category and fills the spinner from
	 * its ancestors and subcategories; either part is left out or emptied when its map entry is
	 * missing.
	 */
	private void SetStatusRowWithNumberOfItems()
	{
		// Count row
		if (ebayApplication.mPulseSearches.get(ebayApplication.mCurrentPulseCategory.mId) != null)
		{
			if (ebayApplication.mPulseSearches.get(ebayApplication.mCurrentPulseCategory.mId).size() > 0)
			{
				String top_XX_searches = getString(R.string.top_XX_searches);
				// The XX in the string resource becomes the count formatted for the country, so 25
				// stored searches put 25 in its place.
				top_XX_searches = top_XX_searches.replace("XX", Country.mNumberFormatter.format(ebayApplication.mPulseSearches.get(ebayApplication.mCurrentPulseCategory.mId).size()));
				mStatusView.setText(top_XX_searches);
				// The list gets its own copy of the queries, so clearing the stored vector when a
				// later reply arrives does not change the rows on screen.
				String[] queries = new String[ebayApplication.mPulseSearches.get(ebayApplication.mCurrentPulseCategory.mId).size()];
				for (int i = 0; i < queries.length; i++)
				{
					queries[i] = ebayApplication.mPulseSearches.get(ebayApplication.mCurrentPulseCategory.mId).get(i);
				}
				mAdapter = new ArrayAdapter<String>(this, R.layout.search_query_row, queries);
				this.setListAdapter(mAdapter);
			}
			else
			{
				mStatusView.setText(R.string.no_items_found);
				mAdapter = new ArrayAdapter<String>(this, R.layout.search_query_row, new String[0]);
				this.setListAdapter(mAdapter);
			}
		}
		
		// Fill category spinner: ancestors up to the current category, then its subcategories
		Vector<Category> categories = ebayApplication.mPulseCategories.get(ebayApplication.mCurrentPulseCategory.mId);
		if (categories != null)
		{
			// Holds level+1 ancestors, then the subcategories. For level 2 with 3 subcategories
			// the length is 1+3+2=6, with ancestors at indexes 0 to 2 and subcategories at 3 to 5.
			Category[] catarray = new Category[1 + categories.size() + ebayApplication.mCurrentPulseCategory.mLevel];
			for (int i = ebayApplication.mCurrentPulseCategory.mLevel; i >= 0; i--)
			{
				// Index i gets the ancestor level-i steps up, so index 0 is the farthest and index
				// level is step 0.
				catarray[i] = Category.getAncestor(this, ebayApplication.mCurrentPulseCategory.mId, ebayApplication.mCurrentPulseCategory.mLevel - i);
			}
		    for (int i = ebayApplication.mCurrentPulseCategory.mLevel + 1; i < catarray.length; i++)
			{
				// Moves each index down by level+1, so the first slot after the ancestors gets
				// subcategory 0.
				catarray[i] = categories.get(i - 1 - ebayApplication.mCurrentPulseCategory.mLevel);
			}
		    ArrayAdapter<Category> adapter = new ArrayAdapter<Category>(this, android.R.layout.simple_spinner_item, catarray);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    mCategorySpinner.setAdapter(adapter);
		    // Index level holds step 0 of the ancestor chain, the entry for the current category.
		    mCategorySpinner.setSelection(ebayApplication.mCurrentPulseCategory.mLevel);
		    mCategorySpinner.setEnabled(true);
		}
		else
		{
			// With no subcategory list fetched yet, the spinner is emptied and disabled so nothing
			// can be chosen.
			Log.e("android_ebay","SetStatusRowWithNumberOfItems(): categories==null");
		    ArrayAdapter<Category> adapter = new ArrayAdapter<Category>(this, android.R.layout.simple_spinner_item, new Category[0]);
		    mCategorySpinner.setAdapter(adapter);
		    
		    mCategorySpinner.setEnabled(false);
		}		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
	    String q = mAdapter.getItem(position);
	    // A category id of 0 adds no filter, so the search then covers all categories.
	    SearchParameters sp = new SearchParameters(q.trim());
	    if (ebayApplication.mCurrentPulseCategory.mId != 0)
	    {
	    	sp.mCategoryFilter = Integer.toString(ebayApplication.mCurrentPulseCategory.mId);
	    }
	    // One SearchParameters object is stored under two keys that differ only in the flag
	    // passed, and both keys go to the results screen as extras.
	    String activeKey = sp.GetUniqueKey(false);
	    String completedKey = sp.GetUniqueKey(true);
		ebayApplication.mSearchParameters.put(activeKey, sp);
		ebayApplication.mSearchParameters.put(completedKey, sp);
		Intent intent = new Intent(this, ebay_SearchResults.class);
		intent.putExtra("ActiveKey",activeKey);
		intent.putExtra("CompletedKey",completedKey);
		startActivity(intent);
	}
	
	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		
		DataInputStream dis = hrt.getReturnedData();
		int runningState = hrt.getRunningState();
		if (dis == null)
		{
			// A missing stream is treated as aborted, and the switch handles only
			// FINISHED_NORMALLY, so failed or aborted requests change nothing.
			runningState = HTTPRequestThread.SYSTEM_ABORTED;
		}
		// Refetch passes the category id as the request id, so a reply is matched to its own
		// category even if the user has since picked another.
		int catIdResponse = (int) hrt.getRequestId();
		Category categoryForResponse = ebayApplication.mCategoryCache.get(catIdResponse);
		if (categoryForResponse == null)
		{
			Log.w("android_ebay","eBay_PulsePopularSearches.onHTTPRequestDone(): categoryForResponse was null for catid "+catIdResponse);
		}
		else
		{
			switch (runningState)
			{
				case HTTPRequestThread.FINISHED_NORMALLY:
					try
					{
						// The reply is read in a fixed order: a status byte, then the count and
						// each id with its name for subcategories, then the count and each query,
						// then the count and the items. The reads must keep this order.
						byte status = dis.readByte();
						switch (status)
						{
							case Utilities.OK:
								
								// Get list of subcategories
								int numCategories = dis.readInt();
								Vector<Category> categories = ebayApplication.mPulseCategories.get(catIdResponse);
								if (categories == null)
								{
									categories = new Vector<Category>();
									ebayApplication.mPulseCategories.put(catIdResponse, categories);
								}
								else
								{
									// The existing vector is cleared and refilled, not replaced,
									// so anything holding it sees the new contents.
									categories.clear();
								}
								for (int i = 0; i < numCategories; i++)
								{
									int catid = dis.readInt();
									// Each subcategory is one level deeper than the category of
									// the reply and is also cached by id, so it can be found when
									// its own reply arrives.
									Category cat = new Category(catid, catIdResponse, dis.readUTF(), categoryForResponse.mLevel + 1);
									categories.add(cat);
									ebayApplication.mCategoryCache.put(catid, cat);
								}
								
								// Get list of searches
								int numSearches = dis.readInt();
								Vector<String> searches = ebayApplication.mPulseSearches.get(catIdResponse);
								if (searches == null)
								{
									searches = new Vector<String>();
									ebayApplication.mPulseSearches.put(catIdResponse, searches);
								}
								else
									searches.clear();
								for (int i = 0; i < numSearches; i++)
								{
									String query = dis.readUTF();
									searches.add(query);
								}
								// The items in the same reply go to an adapter cached per country
								// and category, under a key of the form
								// PulseWatchedItems/country/catid.
								String key = "PulseWatchedItems/"+ebayApplication.mCurrentCountryCode+"/"+catIdResponse;
								ItemListAdapter itemListAdapter = ebayApplication.mItemListAdapters.get(key);
								if (itemListAdapter == null)
								{
									itemListAdapter = new ItemListAdapter(this);
									ebayApplication.mItemListAdapters.put(key, itemListAdapter);
								}
								int numPageItems = dis.readInt();
								itemListAdapter.mGrandTotal = numPageItems;
								for (int i = 0; i < numPageItems; i++)
								{
									ClientItem ci = new ClientItem();
									ci.PopulateFieldsFromDataInputStream(dis, false);
			                		// The adapter is not cleared first, so an item whose id is
			                		// already listed is only counted in mNumSkipped. Every item is
			                		// still put in the app cache.
			                		if (ClientItem.ItemListIndex(ci.mId, itemListAdapter.mItemList) == -1)
			                		{
			                			itemListAdapter.mItemList.addElement(ci);
			                		}
			                		else
			                		{
			                			itemListAdapter.mNumSkipped++;
			                		}
			                		ebayApplication.addItemToAppCache(ci);
								}
								// A reply for another category stays in the maps and is drawn by
								// updateDisplay when that category is chosen again.
								if (ebayApplication.mCurrentPulseCategory.mId == catIdResponse)
								{
									SetStatusRowWithNumberOfItems();
								}
								else
								{
									Log.w("android_ebay","eBay_PulsePopularSearches.onHTTPRequestDone(): ebayApplication.mCurrentPulseCategory.mId="+ebayApplication.mCurrentPulseCategory.mId+", catid="+catIdResponse);
								}
								break;
							case Utilities.BAD_USERID_PASSWORD:
								Toast.makeText(this, getString(R.string.invalid_userid_or_password), Toast.LENGTH_LONG).show();
								((ebayApplication)this.getApplication()).SignOut(false);
								this.finish();
								break;
							case Utilities.GENERIC_CUSTOM_ERROR:
								((ebayApplication)this.getApplication()).ReadAndToastGenericErrorStatus(this, dis);
								break;
							default:
								Toast.makeText(this, "Failed with status="+status, Toast.LENGTH_LONG).show();
								break;
						}
					}
					catch (Exception e)
					{
						// Subcategories and items read before the failure stay in their maps; only
						// the searches entry is removed.
						Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
						// a reply cut short keeps no searches, so updateDisplay fetches the category again
						ebayApplication.mPulseSearches.remove(catIdResponse);
					}
					break;
			}
		}
	}

	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String message) {
		// Progress messages from the request fill the status row until
		// SetStatusRowWithNumberOfItems writes the count.
		mStatusView.setText(message);
	}

	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The menu ids 1, 5 and 3 are the ones onOptionsItemSelected checks; the memory item, id
		// 3, is added only in debug mode.
		menu.add(0,1,0,R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
		menu.add(0,5,1,R.string.go_to_main_menu).setIcon(R.drawable.ic_menu_home);
		if (ebayApplication.mDebugMemory)
			menu.add(0,3,2,R.string.memory).setIcon(R.drawable.star_red_shooting);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	} 

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				Refetch();
				break;
												
			case 5:			
				ebayApplication.JumpToMainMenu(this);
				break;
					
			case 3:
				((ebayApplication)this.getApplication()).ToastMemory();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void Refetch()
	{
		// The list is emptied first, so old queries can't be shown or tapped while the request
		// runs.
		mAdapter = new ArrayAdapter<String>(this, R.layout.search_query_row, new String[0]);
		this.setListAdapter(mAdapter);
		mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this, "http://s2.pulse-server.example/es/s/Ctrl", "Command=Ebay2_GetPulse&catid="+ebayApplication.mCurrentPulseCategory.mId, true, 60000, ebayApplication.mCurrentPulseCategory.mId);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int pos, long row)
	{
		Category oldCategory = ebayApplication.mCurrentPulseCategory;
		ebayApplication.mCurrentPulseCategory = ((Category)mCategorySpinner.getSelectedItem());
		// Categories are compared by reference, so only a different Category object from the
		// spinner calls updateDisplay.
		boolean changed = (oldCategory != ebayApplication.mCurrentPulseCategory);
		if (changed)
			updateDisplay();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {	}
}
