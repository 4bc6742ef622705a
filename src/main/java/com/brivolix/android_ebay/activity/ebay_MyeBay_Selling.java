/*
 * Fetches the signed-in user's selling list from the server and shows it in one list with three
 * groups: active, recently sold and recently unsold. Each non-empty group gets a coloured header
 * row. The list adapter lives in the application-wide map under the key "Selling", so a re-created
 * activity reuses the same rows. onWindowFocusChanged, also driven by onResume and the refresh
 * menu item, starts the request only when nothing has been fetched or requested yet.
 * onHTTPRequestDone parses the reply and updates the status row. The fetch flag and the three
 * group counts are carried across re-creation through the saved-state bundle.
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
import com.brivolix.android_ebay.adapter.ItemListAdapter;
import com.brivolix.android_ebay.data.ClientItem;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.local.Country;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;

public class ebay_MyeBay_Selling extends _ebay_BonfireSimpleListActivity implements HTTPResultListener
{
	ItemListAdapter mItemListAdapter;

	// UI components
	ListView mListView;
	LinearLayout mEmptyView, mHeaderSection, mQuerySection, mSortSection, mCategorySection, mItemTypeSection;
	RelativeLayout mStatusBar;
	Button mOptionsButton;

	/**
	 * Non-null while a request is outstanding: it is set from MakeHTTPCall and cleared first thing
	 * in onHTTPRequestDone. Together with mTriedFetching, it stops repeated focus changes from
	 * starting a second request.
	 */
	HTTPRequestThread mHTTPRequestThread;

	// have we tried fetching the items already (so we don't do it more than once if there are no items)
	boolean mTriedFetching = false;


	@Override
	View[] getAllButtonsAndImageViews() 
	{
		return new View[] { mOptionsButton };
	}

	@Override
	String getDefaultWindowTitle()
	{
		return ebayApplication.mContext.GetStandardTitle();
	}


	/**
	 * The final key must be set here, before onCreate uses it to look up the shared adapter.
	 */
	public ebay_MyeBay_Selling()
	{
		mItemListKey = "Selling";
	}

	//
	// UI views
	//
	TextView mHeaderView, mStatusView, mQueryView, mSortView, mCategoryView, mItemTypeView;


	// ids of the pseudo-items used as section header rows
	private static final long ITEM_ID_ACTIVE = -1, ITEM_ID_SOLD = -2, ITEM_ID_UNSOLD = -3;

	// item list key
	final String mItemListKey;


	// saved state
	int mNumActive = -99, mNumSold = -99, mNumUnsold = -99;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);


		//
		// set the layout, load UI components
		//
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

		//
		// modifications to UI components
		//
		mStatusBar.setBackgroundColor(getResources().getColor(R.color.sellinglist_status_bar_bg));
		mOptionsButton.setVisibility(View.INVISIBLE);

		mListView.setDivider(getResources().getDrawable(R.drawable.light_pink_pixel));

		mQuerySection.setVisibility(View.INVISIBLE);
		mSortSection.setVisibility(View.INVISIBLE);
		mCategorySection.setVisibility(View.INVISIBLE);
		mItemTypeSection.setVisibility(View.INVISIBLE);

		mListView.setEmptyView(mEmptyView);
		mListView.setVerticalScrollBarEnabled(false);


		if (savedInstanceState == null)
		{
			getIntent().getExtras();
		}
		else
		{
			// Restoring the counts lets SetStatusRowWithNumberOfItems total them for the reused
			// adapter's rows without fetching again.
			mTriedFetching = savedInstanceState.getBoolean("TriedFetching", false);
			mNumActive = savedInstanceState.getInt("NumActive");
			mNumSold = savedInstanceState.getInt("NumSold");
			mNumUnsold = savedInstanceState.getInt("NumUnsold");
		}

		// get the item list adapter
		mItemListAdapter = ebayApplication.mItemListAdapters.get(mItemListKey);
		// A null result means no activity in this process has created an adapter for this key yet.
		// Otherwise the existing rows are kept and the adapter is pointed at this new activity.
		if (mItemListAdapter == null)
		{
			// first time through for this activity/list, so allocate a new one
			mItemListAdapter = new ItemListAdapter(this);
			ebayApplication.mItemListAdapters.put(mItemListKey, mItemListAdapter);
		}
		else // reconnect
		{
			// let it know that the activity was re-created
			mItemListAdapter.ReconnectToActivity(this);
		}

		// set the list adapter
		setListAdapter(mItemListAdapter);
		// The same adapter also receives the list's scroll events.
		mListView.setOnScrollListener(mItemListAdapter);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putBoolean("TriedFetching", mTriedFetching);
		outState.putInt("NumActive", mNumActive);
		outState.putInt("NumSold", mNumSold);
		outState.putInt("NumUnsold", mNumUnsold);

	}


	@Override
	public void onStart() 
	{
		super.onStart();
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// Calling the focus handler here runs the fetch check and status update on every resume,
		// not only when the window gains focus.
		onWindowFocusChanged(true);

		((ebayApplication)getApplication()).IncrementNUA(this);
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// set the customized ebay title
		((ebayApplication)getApplication()).SetWelcomeTitle(this);

		// Keeps the adapter informed of whether this list currently has focus.
		mItemListAdapter.mIsFocused = hasFocus;

		if (hasFocus)
		{
			// The tab host is static and may not exist yet, so it is checked before its tab widget
			// is coloured.
			if ((ebay_MyeBay.mTabHost != null))
			{
				// set the background color for the tab host
				ebay_MyeBay.mTabHost.getTabWidget().setBackgroundColor(getResources().getColor(R.color.myebay_selling_tabs));
			}

			// A request starts only when none has completed successfully and none is in flight.
			// Otherwise the status row is refreshed from the rows already held.
			if (!mTriedFetching && mHTTPRequestThread == null)	// none asked for yet
			{
				// request remote data
				mHeaderView.setVisibility(View.VISIBLE);
				// The reply comes back through onHTTPRequestDone, and progress text through
				// onHTTPStatusMessage.
				mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(
						this, this, 
						"https://s2.server.example/es/s/Ctrl", 
						"Command=MyeBaySelling&bn=1", 
						true, 
						90000, 
						1L
				);
			}
			else
				SetStatusRowWithNumberOfItems();
		}
	}

	/**
	 * With rows present, the status text is the sum of the three group counts, not the row count.
	 * For example, 3 active, 2 sold and 0 unsold show 5 items, while the list holds 7 rows (2
	 * headers plus 5 items).
	 */
	private void SetStatusRowWithNumberOfItems()
	{
		if (mItemListAdapter.mItemList.size() > 0)
		{
			// set the # items status row text
			String XX_items = getString(R.string.XX_items);
			XX_items = XX_items.replace("XX", Country.mNumberFormatter.format(mNumActive + mNumSold + mNumUnsold));
			mStatusView.setText(XX_items);
			mItemListAdapter.notifyDataSetChanged();
		}
		else
		{
			// "No items found" appears only after a successful fetch. The header label is cleared
			// only when no HTTP thread is active anywhere in the app.
			if (mTriedFetching)
				mStatusView.setText(R.string.no_items_found);
			if (HTTPRequestThread.getActiveThreads().size() == 0)
				mHeaderView.setText("");
		}
	}


	@Override
	protected void onListItemClick (ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		// Section header rows use negative ids, so tapping them opens nothing; only real items
		// start the view-item screen.
		if (id >= 0)
		{
			// start the view item activity
			Intent intent = new Intent(this, ebay_ViewItem.class);
			intent.putExtra("ItemId", id);
			startActivity(intent);
		}
	}

	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt)
	{
		mHTTPRequestThread = null;
		mHeaderView.setVisibility(View.INVISIBLE);

		DataInputStream dis = hrt.getReturnedData();

		// A missing stream is forced to SYSTEM_ABORTED, which falls into the do-nothing default.
		// mTriedFetching then stays false, so the next focus gain requests again.
		int runningState = hrt.getRunningState();
		// no data: treat as a failed request
		if (dis == null)
			runningState = HTTPRequestThread.SYSTEM_ABORTED;

		//
		// process the request
		//
		switch (runningState)
		{
		case HTTPRequestThread.FINISHED_NORMALLY:

			try
			{
				// The first byte of every reply is a status code, and it decides how the rest of
				// the stream is read.
				byte status = dis.readByte();
				switch (status)
				{
				case Utilities.OK: // status OK	

					// The flag is set before any items are read, so a read error later in the
					// stream still counts as fetched.
					mTriedFetching = true;

					// refresh the client's record of their username and sign-in state
					ebayApplication.RefreshLoggedInUserFromDIS(dis);

					// The three groups must be read in the order the server writes them: a count
					// byte followed by that many items, for active, then sold, then unsold.
					int i;

					// first read the active items
					mNumActive = dis.readByte();
					// A header row is added only for a non-empty group, and its label carries the
					// count, for example "Active (3)".
					if (mNumActive > 0)
						mItemListAdapter.mItemList.addElement(new ClientItem(ITEM_ID_ACTIVE, getResources().getColor(R.color.sellinglist_header_row), getString(R.string.active)+" ("+mNumActive+")"));
					for (i = 0; i < mNumActive; i++)
					{
						ClientItem ci = new ClientItem();
						// Active items keep this flag false, while sold and unsold items set it
						// true.
						ci.mShowTimeAgoEnded = false;
						ci.PopulateFieldsFromDataInputStream(dis, true);

						// Rows are appended to whatever the list already holds, and an item whose
						// id is already present is skipped. The item is still passed to the app
						// cache either way.
						if (ClientItem.ItemListIndex(ci.mId, mItemListAdapter.mItemList) == -1)
							mItemListAdapter.mItemList.addElement(ci);
						
						
						// add the item to the app cache
						ebayApplication.addItemToAppCache(ci);

					}

					// now the "recently sold" items
					mNumSold = dis.readByte();
					if (mNumSold > 0)
						mItemListAdapter.mItemList.addElement(new ClientItem(ITEM_ID_SOLD, getResources().getColor(R.color.sellinglist_header_row), getString(R.string.recently_sold)+" ("+mNumSold+")"));
					for (i = 0; i < mNumSold; i++)
					{
						ClientItem ci = new ClientItem();
						ci.mShowTimeAgoEnded = true;
						ci.PopulateFieldsFromDataInputStream(dis, true);

						if (ClientItem.ItemListIndex(ci.mId, mItemListAdapter.mItemList) == -1)
							mItemListAdapter.mItemList.addElement(ci);
						
						// add the sold item to the app cache
						ebayApplication.addItemToAppCache(ci);
					}
				
					// finally the "recently unsold" items
					mNumUnsold = dis.readByte();
					if (mNumUnsold > 0)
						mItemListAdapter.mItemList.addElement(new ClientItem(ITEM_ID_UNSOLD, getResources().getColor(R.color.sellinglist_header_row), getString(R.string.recently_unsold)+" ("+mNumUnsold+")"));
					for (i = 0; i < mNumUnsold; i++)
					{
						ClientItem ci = new ClientItem();
						ci.mShowTimeAgoEnded = true;
						ci.PopulateFieldsFromDataInputStream(dis, true);

						if (ClientItem.ItemListIndex(ci.mId, mItemListAdapter.mItemList) == -1)
							mItemListAdapter.mItemList.addElement(ci);
						
						// add the unsold item to the app cache
						ebayApplication.addItemToAppCache(ci);
					}
				
					mItemListAdapter.mNextBatchSizeToPromptFor = 0;

					// Runs after all three groups are added, so the total and the adapter refresh
					// see the complete list.
					SetStatusRowWithNumberOfItems();

					break;

				// Rejected credentials sign the user out and close this screen.
				case Utilities.BAD_USERID_PASSWORD: // invalid userid/password
					Toast.makeText(this, getString(R.string.invalid_userid_or_password), Toast.LENGTH_LONG).show();

					// sign out
					((ebayApplication)getApplication()).SignOut(false);

					finish();

					break;

				case Utilities.GENERIC_CUSTOM_ERROR:
					// read the error message in the DIS and toast that instead
					((ebayApplication)getApplication()).ReadAndToastGenericErrorStatus(this, dis);

					break;

				default:
					Toast.makeText(this, "Failed with status="+status, Toast.LENGTH_LONG).show();
					break;
				}
			}
			catch (IOException e)
			{
				// Any rows already read stay in the list, and the error text is shown as a toast.
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}

			break;

		// Other running states only clear the request field and hide the header, as done above.
		default:
			break;
		}
	}

	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String s)
	{
		// Server status messages replace the status row text until SetStatusRowWithNumberOfItems
		// writes the count.
		mStatusView.setText(s);
	}

	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress)
	{
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{		
		super.onCreateOptionsMenu(menu);
		// Item ids 1, 5 and 3 match the cases in onOptionsItemSelected. The memory item appears
		// only when memory debugging is on.
		menu
		.add(0, 1, 0, R.string.refresh)
		.setIcon(R.drawable.ic_menu_refresh);
		
		menu
		.add(0, 5, 1, R.string.go_to_main_menu)
		.setIcon(R.drawable.ic_menu_home);

		if (ebayApplication.mDebugMemory)
		{
			menu
			.add(0, 3, 2, R.string.memory)
			.setIcon(R.drawable.star_red_shooting);
		}

		return true;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Refresh clears the flag and the rows, then reuses the focus handler to issue a new
		// request. If a request is still in flight, no second one starts.
		case 1:
			mTriedFetching = false;
			mItemListAdapter.clearList();
			onWindowFocusChanged(true);
			break;

		case 3:
			((ebayApplication)getApplication()).ToastMemory();
			break;
			
		case 5:
			ebayApplication.JumpToMainMenu(this);
			break;
			
		} // switch

		// Every selection, handled or not, is also passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The same application dialog is returned whatever id is requested.
		return ebayApplication.CreateDialog(this);
	}

}
