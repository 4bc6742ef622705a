/*
 * Lists deals fetched over HTTP and, when one is tapped, opens either a search prefilled from the
 * deal or a single item. The flow matches the daily deals screen: a focus gain with nothing
 * fetched starts MakeHTTPCall, onHTTPRequestDone parses the binary reply into the static mDealList
 * and keeps only deals for the current country or for all sites, and SetStatusRowWithNumberOfItems
 * refreshes the adapter and count. Search deals pass their parameters through the application's
 * mSearchParameters map under a generated key, since the key alone travels in the intent.
 */
package com.brivolix.android_ebay.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.adapter.DealListAdapter;
import com.brivolix.android_ebay.adapter.ItemListAdapter;
import com.brivolix.android_ebay.data.Deal;
import com.brivolix.android_ebay.data.SearchParameters;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.local.Country;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class ebay_Deals extends _ebay_BonfireSimpleListActivity implements HTTPResultListener 
{

	/**
	 * Handle of the request started on focus; the reply arrives in onHTTPRequestDone.
	 */
	HTTPRequestThread mHTTPRequestThread;
	TextView mStatusView;
	TextView mHeaderView;
	ListView mListView;
	
	LinearLayout mHeaderSection;
	LinearLayout mQuerySection;
	LinearLayout mSortSection;
	LinearLayout mCategorySection;
	LinearLayout mItemTypeSection;
	
	LinearLayout mEmptyView;
	
	TextView mQueryView;
	TextView mSortView;
	TextView mCategoryView;
	TextView mItemTypeView;
	
	DealListAdapter mDealListAdapter;
		
	Button mOptionsButton;
	RelativeLayout mStatusBar;
	
	/**
	 * Becomes true only when a status-0 reply has been parsed, and is kept across recreation
	 * through the saved state while it left the list empty.
	 */
	boolean mTriedFetching = false;
	
	/**
	 * Static, so the fetched deals survive the activity and back its adapter in every instance.
	 */
	static Vector<Deal> mDealList = new Vector<Deal>();
	
	@Override
	View[] getAllButtonsAndImageViews() {
		return new View[]{mOptionsButton};
	}

	@Override
	String getDefaultWindowTitle() {
		return ebayApplication.mContext.GetStandardTitle();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.itemlist);

		mStatusBar = (RelativeLayout) findViewById(R.id.status_bar);

		mStatusView = (TextView) findViewById(R.id.status);
		mOptionsButton = (Button) findViewById(R.id.options);
		
		mListView = getListView();
		mEmptyView = (LinearLayout) findViewById(R.id.show_query_parameters);
		
		mHeaderSection = (LinearLayout) findViewById(R.id.header_section);
		mQuerySection = (LinearLayout) findViewById(R.id.query_section);
		
		mSortSection = (LinearLayout) findViewById(R.id.sort_section);
		mCategorySection = (LinearLayout) findViewById(R.id.category_section);
		mItemTypeSection = (LinearLayout) findViewById(R.id.item_type_section);
		
		mHeaderView = (TextView) findViewById(R.id.please_wait_label);
		mQueryView = (TextView) findViewById(R.id.query_value);
		
		mSortView = (TextView) findViewById(R.id.sort_value);
		mCategoryView = (TextView) findViewById(R.id.category_value);
		mItemTypeView = (TextView) findViewById(R.id.item_type_value);

		// The search-only rows of the shared layout are hidden and the status bar recoloured for
		// the deals screen.
		mStatusBar.setBackgroundColor(getResources().getColor(R.color.deals_status_bar_bg));
		
		mOptionsButton.setVisibility(View.INVISIBLE);
		
		mListView.setDivider(getResources().getDrawable(R.drawable.light_purple_pixel));
		
		mQuerySection.setVisibility(View.INVISIBLE);
		mSortSection.setVisibility(View.INVISIBLE);
		mCategorySection.setVisibility(View.INVISIBLE);
		mItemTypeSection.setVisibility(View.INVISIBLE);
		
		// An empty mDealList shows the show_query_parameters section in place of rows.
		mListView.setEmptyView(mEmptyView);
		mListView.setVerticalScrollBarEnabled(false);
		
		if (savedInstanceState == null)
		{
			Bundle extras = getIntent().getExtras();
		}
		else
		{
			// A recreated activity keeps knowing that a fetch already finished, so an empty result
			// is not requested again.
			mTriedFetching = savedInstanceState.getBoolean("TriedFetching", false);
		}

		// The adapter reads the static mDealList directly and also handles list scroll events.
		mDealListAdapter = new DealListAdapter(this, mDealList);
		setListAdapter(mDealListAdapter);
		mListView.setOnScrollListener(mDealListAdapter);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{	
		super.onSaveInstanceState(outState);
		
		// Kept for an empty result only: deals lost with the process are fetched again.
		outState.putBoolean("TriedFetching", mTriedFetching && mDealList.size() == 0);
	}

	@Override
	public void onStart() 
	{
		super.onStart();

		// Calling the focus handler here starts the first fetch or status update as soon as the
		// activity starts.
		onWindowFocusChanged(true);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);

		((ebayApplication)getApplication()).SetWelcomeTitle(this);

		mDealListAdapter.mIsFocused = hasFocus;

		if (hasFocus)
		{
			// A request is made only if no fetch has succeeded yet and the list is empty;
			// otherwise the count is shown again.
			if (mTriedFetching == false && mDealList.size() == 0)
			{
				mHeaderView.setVisibility(View.VISIBLE);

				// Results, status messages and progress for this call are sent back to this
				// activity.
				mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, 
						this,
						"http://s2.deals-server.example/es/s/Ctrl", 
						"Command=Deals",
						true, 60000, 1L);
			}
			else
			{
				SetStatusRowWithNumberOfItems();
			}
		}
	}

	/**
	 * Shows the formatted deal count, or the no-items text when a completed fetch left the list
	 * empty.
	 */
	private void SetStatusRowWithNumberOfItems()
	{
		if (mDealList.size() > 0)
		{			
			String XX_deals = getString(R.string.XX_deals_total);
			// The template's XX becomes the formatted count, so 3 deals put the formatted 3 where
			// XX stood.
			XX_deals = XX_deals.replace("XX", Country.mNumberFormatter.format(mDealList.size()));

			mStatusView.setText(XX_deals);

			mDealListAdapter.notifyDataSetChanged();
		}
		else
		{
			if (mTriedFetching)
			{
				mStatusView.setText(R.string.no_items_found);
			}
			// With a request still running, the wait label is left as it is.
			if (HTTPRequestThread.getActiveThreads().size() == 0)
			{
				mHeaderView.setText("");
			}
		}
	}


	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);

		// A deal of any type other than 0 or 1 does nothing when tapped.
		Deal deal = (Deal)mDealListAdapter.getItem(position);

		// type 0: a search query deal
		if (deal.mType == 0)
		{
			// The deal's query, trimmed, and its sort, filters, price range, seller and shipping
			// option are copied into a new search marked as a deal.
			SearchParameters sp = new SearchParameters(deal.mQuery.trim());
			
			sp.mActiveSort = deal.mSort;
			sp.mItemTypeFilter = deal.mItemTypeFilter;
			sp.mCategoryFilter = deal.mCategoryFilter;
			sp.mMinPrice = deal.mMinPrice;
			sp.mMaxPrice = deal.mMaxPrice;
			sp.mSellerId = deal.mSellerId;
			sp.mFreeShippingOnly = deal.mFreeShippingOnly;
			sp.mDeal = true;
			
			// The parameters are stored in the application map and only this key is passed, so the
			// results screen finds them by the key.
			final String key = sp.GetUniqueKey(false);
			
			ebayApplication.mSearchParameters.put(key, sp);
	
			Intent intent = new Intent(this, ebay_SearchResults_ActiveOrCompleted.class);
			intent.putExtra("Key", key);
			// Completed false asks the results screen for active listings.
			intent.putExtra("Completed", false);

			startActivity(intent);
		}

		// type 1: a single item deal
		if (deal.mType == 1)
		{
			Intent intent = new Intent(this, ebay_ViewItem.class);
			intent.putExtra("ItemId", deal.mItemId);
			startActivity(intent);
		}
	}

	/**
	 * Only FINISHED_NORMALLY with returned data leads to parsing; every other outcome only hides the
	 * wait label.
	 */
	public void onHTTPRequestDone(HTTPRequestThread hrt) 
	{
		mHeaderView.setVisibility(View.INVISIBLE);

		DataInputStream dis = hrt.getReturnedData();
		int runningState = hrt.getRunningState();

		// A null stream is turned into SYSTEM_ABORTED so the default branch runs and nothing reads from
		// it.
		if (dis == null)
			runningState = HTTPRequestThread.SYSTEM_ABORTED;

		switch (runningState)
		{
		case HTTPRequestThread.FINISHED_NORMALLY:
			try 
			{
				// Status 0 carries the deal list, 9 an error the application reads and toasts, and
				// any other byte is toasted as a failure.
				byte status = dis.readByte();

				switch (status)
				{
					case Utilities.OK:
					{
						mTriedFetching = true;

						// The previous deals are cleared first, so a refresh replaces the list.
						mDealList.clear();
						
						// The count is one signed byte, so at most 127 deals are read and a
						// negative value reads none.
						byte size = dis.readByte();
						
						for (int i = 0; i < size; i++)
						{
							Deal deal = new Deal();
							// Each record is read in full before the site test, so dropped deals
							// still move the stream past their bytes.
							deal.PopulateFieldsFromDataInputStream(dis);
							
							// A negative site id, or one equal to the current country code, keeps
							// the deal; any other site's deal is dropped.
							if (deal.mSiteId < 0 || deal.mSiteId == ebayApplication.mCurrentCountryCode)
							{
								mDealList.add(deal);
							}
						}
						
						// Runs only when the loop completes; an IOException partway skips it and
						// leaves the deals read so far.
						SetStatusRowWithNumberOfItems();
					}
					break;

					case Utilities.GENERIC_CUSTOM_ERROR:
					{
						((ebayApplication)getApplication()).ReadAndToastGenericErrorStatus(this, dis);
					}
					break;
					
					default:
					{
						Toast.makeText(ebay_Deals.this, "Failed with status="+status, Toast.LENGTH_LONG).show();
					}
				}
				
			} 

			catch (IOException e) 
			{
				// Read failures, including a truncated reply, are shown as the exception text; the
				// list is told of the deals read in full before it.
				Toast.makeText(ebay_Deals.this, e.toString(), Toast.LENGTH_LONG).show();
				mDealListAdapter.notifyDataSetChanged();
			}

			break;

		default:
			break;
		}
	}

	/**
	 * While loading, the request thread's messages are shown in the status row.
	 */
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String statusMessage) 
	{
		mStatusView.setText(statusMessage);
	}

	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt,
			int progress) 
	{
		
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Every item list adapter held by the application is destroyed and the map emptied
		// whenever this screen resumes.
		for (final ItemListAdapter ila : ebayApplication.mItemListAdapters.values())
		{
			ila.DestroyAdapter();
		}
		ebayApplication.mItemListAdapters.clear();
	}

	protected void onDestroy()
	{
		// The adapter is torn down before the base activity.
		mDealListAdapter.DestroyAdapter();
		
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);

		// Id 1 is refresh and 5 the main menu; id 3, memory, is added only when mDebugMemory is
		// set.
		menu.add(0, 1, 0, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
		menu.add(0, 5, 1, R.string.go_to_main_menu).setIcon(R.drawable.ic_menu_home);
		
		if (ebayApplication.mDebugMemory)
		{
			menu.add(0, 3, 2, R.string.memory).setIcon(R.drawable.star_red_shooting);
		}
		
		return true;
	}

	/**
	 * Returning true keeps the menu shown every time.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) 
	{		
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
			case 1:
			{
				// Resetting the flag and list, then calling the focus handler, sends a new request
				// if mDealList is left empty.
				mTriedFetching = false;
				
				mDealListAdapter.clearList();
				
				onWindowFocusChanged(true);
				
			}
			break;

			case 3:
			{
				((ebayApplication)getApplication()).ToastMemory();
			}
			break;
			
			case 5:
			{
				ebayApplication.JumpToMainMenu(this);
			}
			break;


		}
		// Selections are passed on to the base class after the switch.
		return super.onOptionsItemSelected(item);
	}
	
    /**
     * The application builds the dialog for every id.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        return ebayApplication.CreateDialog(this);
    }
    
}
