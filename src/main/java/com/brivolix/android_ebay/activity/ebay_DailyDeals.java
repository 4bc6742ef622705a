/*
 * Shows the daily deals list: on first focus it requests the deals over HTTP, parses the binary
 * reply into the static mDealList, adds each kept deal to the application item cache, and opens
 * the item view when a row is tapped. Control runs from onCreate through onStart and
 * onWindowFocusChanged to MakeHTTPCall, then back through onHTTPRequestDone into
 * SetStatusRowWithNumberOfItems, which refreshes the adapter. Because mDealList is static and
 * mTriedFetching survives in the saved state for an empty result, a recreated activity reuses the
 * earlier list instead of fetching again, unless the process ended and took the list with it. The
 * refresh menu item resets both to force a new request.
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
import com.brivolix.android_ebay.adapter.DailyDealListAdapter;
import com.brivolix.android_ebay.adapter.ItemListAdapter;
import com.brivolix.android_ebay.data.ClientItem;
import com.brivolix.android_ebay.data.DailyDeal;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.local.Country;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class ebay_DailyDeals extends _ebay_BonfireSimpleListActivity implements HTTPResultListener 
{

	/**
	 * Handle of the request started in onWindowFocusChanged; its result comes back through
	 * onHTTPRequestDone.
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
	
	DailyDealListAdapter mDailyDealListAdapter;
		
	Button mOptionsButton;
	RelativeLayout mStatusBar;
	
	/**
	 * Set true only after a reply with status 0 has been parsed; while false and the list is
	 * empty, each focus gain starts a new request.
	 */
	boolean mTriedFetching = false;
	
	/**
	 * Static, so the deals outlive this activity instance and are shared with the adapter built in
	 * onCreate; clearing it here also empties what the adapter shows.
	 */
	static Vector<DailyDeal> mDealList = new Vector<DailyDeal>();
	
	/**
	 * Hands the base class the options button, the only control this screen registers with it.
	 */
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

		// The shared itemlist layout is recoloured and its search-only sections hidden, because
		// this screen lists deals and not query results.
		mStatusBar.setBackgroundColor(getResources().getColor(R.color.deals_status_bar_bg));
		
		mOptionsButton.setVisibility(View.INVISIBLE);
		
		mListView.setDivider(getResources().getDrawable(R.drawable.light_purple_pixel));
		
		// INVISIBLE rather than GONE keeps the space these rows take in the layout.
		mQuerySection.setVisibility(View.INVISIBLE);
		mSortSection.setVisibility(View.INVISIBLE);
		mCategorySection.setVisibility(View.INVISIBLE);
		mItemTypeSection.setVisibility(View.INVISIBLE);
		
		// While mDealList is empty the list shows the show_query_parameters section instead of
		// rows.
		mListView.setEmptyView(mEmptyView);
		mListView.setVerticalScrollBarEnabled(false);
		
		if (savedInstanceState == null)
		{
			Bundle extras = getIntent().getExtras();
		}
		else
		{
			// Restoring the flag keeps a recreated activity from fetching again after an earlier
			// fetch returned no deals.
			mTriedFetching = savedInstanceState.getBoolean("TriedFetching", false);
		}

		// The adapter is built over the static mDealList, so later changes to that vector appear
		// after notifyDataSetChanged; it also listens to scrolling.
		mDailyDealListAdapter = new DailyDealListAdapter(this, mDealList);
		setListAdapter(mDailyDealListAdapter);
		mListView.setOnScrollListener(mDailyDealListAdapter);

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

		// Runs the focus logic at start as well, so the first fetch or status update does not wait
		// for a focus event.
		onWindowFocusChanged(true);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);

		((ebayApplication)getApplication()).SetWelcomeTitle(this);

		mDailyDealListAdapter.mIsFocused = hasFocus;

		if (hasFocus)
		{
			// Fetches only when no fetch has succeeded and nothing is cached; otherwise the status
			// row is rebuilt from the list already held.
			if (mTriedFetching == false && mDealList.size() == 0)
			{
				mHeaderView.setVisibility(View.VISIBLE);

				// This activity is both the context and the listener, so the reply, status text
				// and progress all come back to the methods below.
				mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, 
						this,
						"http://s2.deals-server.example/es/s/Ctrl", 
						"Command=DailyDeals",
						true, 60000, 1L);
			}
			else
			{
				SetStatusRowWithNumberOfItems();
			}
		}
	}

	/**
	 * Writes the deal count into the status row, or a no-items text once a fetch has finished with
	 * nothing to show.
	 */
	private void SetStatusRowWithNumberOfItems()
	{
		if (mDealList.size() > 0)
		{			
			String XX_deals = getString(R.string.XX_deals_total);
			// Every XX in the template is replaced by the count run through the country number
			// formatter; a list of 12 deals puts the formatted 12 where XX stood.
			XX_deals = XX_deals.replace("XX", Country.mNumberFormatter.format(mDealList.size()));

			mStatusView.setText(XX_deals);

			mDailyDealListAdapter.notifyDataSetChanged();
		}
		else
		{
			// Before any fetch has completed, an empty list leaves the status text as the request
			// last set it.
			if (mTriedFetching)
			{
				mStatusView.setText(R.string.no_items_found);
			}
			// The wait label is cleared only when no HTTP thread is running, so a pending request
			// keeps its label.
			if (HTTPRequestThread.getActiveThreads().size() == 0)
			{
				mHeaderView.setText("");
			}
		}
	}


	/**
	 * The tapped row's deal id is passed as ItemId to the item view.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);

		DailyDeal deal = (DailyDeal)mDailyDealListAdapter.getItem(position);

		Intent intent = new Intent(this, ebay_ViewItem.class);
		intent.putExtra("ItemId", deal.mId);
		startActivity(intent);
	}

	/**
	 * Parses the reply only when the request ended in FINISHED_NORMALLY with data present; any other
	 * state just hides the wait label.
	 */
	public void onHTTPRequestDone(HTTPRequestThread hrt) 
	{
		mHeaderView.setVisibility(View.INVISIBLE);

		DataInputStream dis = hrt.getReturnedData();
		int runningState = hrt.getRunningState();

		// Missing data is forced to SYSTEM_ABORTED, which falls to the default branch, so dis is never
		// read when it is null.
		if (dis == null)
			runningState = HTTPRequestThread.SYSTEM_ABORTED;

		switch (runningState)
		{
		case HTTPRequestThread.FINISHED_NORMALLY:
			try 
			{
				// The first byte is a status code: 0 carries deals, 9 an error the application
				// reads and toasts, and any other value is toasted as a failure.
				byte status = dis.readByte();

				switch (status)
				{
					case Utilities.OK:
					{
						mTriedFetching = true;

						// The old list is dropped before reading, so a refresh replaces the deals
						// rather than appending to them.
						mDealList.clear();
						
						// A four-byte count; a zero or negative value reads no deals.
						int size = dis.readInt();
						
						for (int i = 0; i < size; i++)
						{
							DailyDeal deal = new DailyDeal();
							// Every deal is read in full, even one that is dropped below, so the
							// stream stays lined up for the next record.
							deal.PopulateFieldsFromDataInputStream(dis);
							
							// Deals with mAutoPay set are read but neither listed nor cached.
							if (deal.mAutoPay == false)
							{
								mDealList.add(deal);
							
								//if not already in cache, add it now.
								//
								if (ebayApplication.getItemFromAppCache(deal.mId) == null)
								{
									// Builds a cache entry from the deal's own fields, so opening
									// the item can use it without fetching it first.
									ClientItem item = new ClientItem();
									item.mId = deal.mId;
									item.mTitle = deal.mTitle;
									item.mCurrencyId = deal.mCurrencyId;
									item.mCurrentPrice = deal.mCurrentPrice;
									// Always 0 here, since only deals with mAutoPay false reach
									// this branch.
									item.mAutoPay = deal.mAutoPay ? (byte) 1 : (byte) 0;
									item.mQuantitySold = deal.mQuantitySold;
									// Total quantity is stock left plus stock sold: 5 left and 20
									// sold gives 25.
									item.mQuantity = deal.mQuantityLeft + deal.mQuantitySold;
									item.mType = ClientItem.FIXEDPRICEBIN;
									item.mEndTimeGMT = deal.mEndTime;
									
									// no end time given: let the cached item expire in ten minutes
									if (item.mEndTimeGMT == -99L)
									{
										// 600000 ms is ten minutes after the current time.
										item.mEndTimeGMT = System.currentTimeMillis() + 600000L;
									}
									
									ebayApplication.addItemToAppCache(item);
								}
								
							}
						}
						
						// Reached only after the whole loop; a read error partway leaves the deals
						// read so far in the list without refreshing the status row.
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
						Toast.makeText(ebay_DailyDeals.this, "Failed with status="+status, Toast.LENGTH_LONG).show();
					}
				}
				
			} 

			catch (IOException e) 
			{
				// Any read failure, including a reply cut short, is shown as a long toast of the
				// exception text; the list is told of the deals read in full before it.
				Toast.makeText(ebay_DailyDeals.this, e.toString(), Toast.LENGTH_LONG).show();
				mDailyDealListAdapter.notifyDataSetChanged();
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Progress text from the request thread replaces the status row until the reply arrives.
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
		
		// Tears down every item list adapter the application holds and empties the map, so no
		// adapter outlives its screen.
		for (final ItemListAdapter ila : ebayApplication.mItemListAdapters.values())
		{
			ila.DestroyAdapter();
		}
		ebayApplication.mItemListAdapters.clear();
		
		((ebayApplication)getApplication()).IncrementNUA(this);
	}

	protected void onDestroy()
	{
		// The adapter's own teardown runs before the activity's.
		mDailyDealListAdapter.DestroyAdapter();
		// a request still on its way is dropped, so its reply doesn't call back into this closed screen
		if (mHTTPRequestThread != null)
			mHTTPRequestThread.cancel();
		
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);

		// Menu ids: 1 refreshes, 5 goes to the main menu, and 3 reports memory, added only when
		// mDebugMemory is set.
		menu.add(0, 1, 0, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
		menu.add(0, 5, 1, R.string.go_to_main_menu).setIcon(R.drawable.ic_menu_home);
		
		if (ebayApplication.mDebugMemory)
		{
			menu.add(0, 3, 2, R.string.memory).setIcon(R.drawable.star_red_shooting);
		}
		
		return true;
	}

	/**
	 * Always true, so the menu built in onCreateOptionsMenu is always shown.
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
				// Clearing the flag and the list, then faking a focus gain, re-enters the fetch
				// branch; a new request starts only if mDealList is empty afterwards.
				mTriedFetching = false;
				
				mDailyDealListAdapter.clearList();
				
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
		// The base class still sees every selection after the switch handles it.
		return super.onOptionsItemSelected(item);
	}
	
    /**
     * Every dialog id gets the dialog the application builds.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        return ebayApplication.CreateDialog(this);
    }
    
}
