/*
 * Shows the results of one search, active or completed, and keeps its state in app-wide tables so
 * it survives the screen being recreated. onCreate reads "Key" and "Completed", looks up the
 * shared SearchParameters and reuses or creates the ItemListAdapter; each time the window gains
 * focus it either refetches, when the grand total is -99, or just redraws the status row.
 * FetchBatch builds the request and starts an HTTPRequestThread with this activity as its
 * listener, and onHTTPRequestDone reads the binary reply into the adapter. The options button
 * opens ebay_SearchOptions, whose result rewrites the shared parameters and starts a fresh fetch;
 * tapping the prompt row fetches the next batch.
 */
package com.brivolix.android_ebay.activity;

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
import com.brivolix.android_ebay.data.CategoryMatch;
import com.brivolix.android_ebay.data.ClientItem;
import com.brivolix.android_ebay.data.SearchParameters;
import com.brivolix.android_ebay.db.History;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.local.Country;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The items matching a search, active or completed ("Key" names the SearchParameters in
 * ebayApplication.mSearchParameters, "Completed" says which). The list is fetched in batches; the
 * adapter is kept in ebayApplication.mItemListAdapters under the same key, and a grand total of
 * -99 means it has to be fetched again.
 */
public class ebay_SearchResults_ActiveOrCompleted extends _ebay_BonfireSimpleListActivity implements HTTPResultListener, View.OnClickListener
{
	/**
	 * Request code for ebay_SearchOptions; onActivityResult ignores results that carry any other
	 * code.
	 */
	private static final int CHANGE_SEARCH_OPTIONS = 0;

	/**
	 * The same instance as ebayApplication.mItemListAdapters.get(mKey), so the items, totals and
	 * counters outlive this activity.
	 */
	ItemListAdapter mItemListAdapter;
	/**
	 * The same object as in ebayApplication.mSearchParameters, so edits made here are seen by
	 * every other screen using this key.
	 */
	SearchParameters mSearchParameters;
	String mKey;
	boolean mCompleted;

	// UI components
	ListView mListView;
	LinearLayout mEmptyView, mItemTypeSection;
	RelativeLayout mStatusBar;
	Button mOptionsButton;
	TextView mHeaderView, mStatusView, mQueryView, mSortView, mCategoryView, mItemTypeView;

	HTTPRequestThread mHTTPRequestThread;

	@Override
	View[] getAllButtonsAndImageViews()
	{
		return new View[] { mOptionsButton };
	}

	@Override
	String getDefaultWindowTitle()
	{
		// super.onResume sets this title, but the onWindowFocusChanged call in onResume then
		// replaces it with the welcome title.
		return ebayApplication.mContext.GetStandardTitle();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before the findViewById calls below, which would otherwise return null.
		setContentView(R.layout.itemlist);

		mStatusBar = (RelativeLayout) findViewById(R.id.status_bar);
		mStatusView = (TextView) findViewById(R.id.status);
		mOptionsButton = (Button) findViewById(R.id.options);
		mListView = getListView();
		mEmptyView = (LinearLayout) findViewById(R.id.show_query_parameters);
		mItemTypeSection = (LinearLayout) findViewById(R.id.item_type_section);
		mHeaderView = (TextView) findViewById(R.id.please_wait_label);
		mQueryView = (TextView) findViewById(R.id.query_value);
		mSortView = (TextView) findViewById(R.id.sort_value);
		mCategoryView = (TextView) findViewById(R.id.category_value);
		mItemTypeView = (TextView) findViewById(R.id.item_type_value);

		// After recreation the saved bundle holds the values written in onSaveInstanceState;
		// otherwise the intent must carry the extras, or b is null.
		Bundle b = (savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState;
		mKey = b.getString("Key");
		mCompleted = b.getBoolean("Completed", false);
		// The key must already be in the table: a null here fails on the next statement.
		mSearchParameters = ebayApplication.mSearchParameters.get(mKey);

		mStatusBar.setBackgroundColor(getResources().getColor(mSearchParameters.mSellerSearch ?
				R.color.sellersearch_status_bar_bg : R.color.search_status_bar_bg));
		mOptionsButton.setOnClickListener(this);
		// Completed lists have no item type, matching the itf value FetchBatch sends for them.
		if (mCompleted)
			mItemTypeSection.setVisibility(View.GONE);
		mListView.setEmptyView(mEmptyView);
		mListView.setVerticalScrollBarEnabled(false);
		ShowQueryParameters();

		// get the item list adapter
		mItemListAdapter = ebayApplication.mItemListAdapters.get(mKey);
		// The first visit creates the adapter and stores it; later visits hand the kept adapter
		// this new activity.
		if (mItemListAdapter == null)
		{
			mItemListAdapter = new ItemListAdapter(this);
			ebayApplication.mItemListAdapters.put(mKey, mItemListAdapter);
		}
		else
		{
			mItemListAdapter.ReconnectToActivity(this);
		}
		setListAdapter(mItemListAdapter);
		mListView.setOnScrollListener(mItemListAdapter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate when the screen is recreated.
		outState.putString("Key", mKey);
		outState.putBoolean("Completed", mCompleted);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs the title and refetch check on every resume, not only when focus arrives.
		onWindowFocusChanged(true);

		((ebayApplication) getApplication()).IncrementNUA(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		((ebayApplication) getApplication()).SetWelcomeTitle(this);

		mItemListAdapter.mIsFocused = hasFocus;
		if (hasFocus)
		{
			// -99 means the list was never fetched or was invalidated by onActivityResult; a kept
			// list only needs its status row.
			if (mItemListAdapter.mGrandTotal == -99)
				Refetch();
			else
				SetStatusRowWithNumberOfItems();
		}
	}

	private void ShowQueryParameters()
	{
		// Seller searches show the seller id in the query slot.
		mQueryView.setText(mSearchParameters.mSellerSearch ? mSearchParameters.mSellerId : mSearchParameters.mQuery);
		// Active and completed lists each keep their own sort.
		mSortView.setText(mSearchParameters.GetSortOptionAsString(mCompleted ? mSearchParameters.mCompletedSort : mSearchParameters.mActiveSort));
		mCategoryView.setText(mSearchParameters.TextDescribingCategory());
		mItemTypeView.setText(mSearchParameters.GetItemTypeFilterAsString(mSearchParameters.mItemTypeFilter));
	}

	private void Refetch()
	{
		// Stays -99 if this fetch fails, so the next focus gain tries again.
		mItemListAdapter.mGrandTotal = -99;
		mItemListAdapter.mNumSkipped = 0;
		mItemListAdapter.mNextBatchSizeToPromptFor = 0;
		mItemListAdapter.clearList();
		// Only searches with a text query go into the history.
		if (mSearchParameters.mQuery != null)
			History.AddSearch(mSearchParameters);
		// Batches are numbered from 1.
		FetchBatch(1);
	}

	private void FetchBatch(int batch)
	{
		// The please-wait header stays visible until onHTTPRequestDone hides it.
		mHeaderView.setVisibility(View.VISIBLE);
		SearchParameters sp = mSearchParameters;
		// Null strings are sent as empty, text values are URL-encoded and booleans go as 1 or 0;
		// e.g. a free-shipping completed search sends fso=1, comp=1 and the all-types filter.
		String query = "Command=Ebay2_Search"
				+ "&q=" + Utilities.encode((sp.mQuery == null) ? "" : sp.mQuery)
				+ "&cf=" + Utilities.encode((sp.mCategoryFilter == null) ? "" : sp.mCategoryFilter)
				+ "&sort=" + (mCompleted ? sp.mCompletedSort : sp.mActiveSort)
				+ "&itf=" + (mCompleted ? SearchParameters.ITEM_TYPE_ALL : sp.mItemTypeFilter)	// completed lists offer no item type
				+ "&minp=" + sp.mMinPrice
				+ "&maxp=" + sp.mMaxPrice
				+ "&sid=" + Utilities.encode((sp.mSellerId == null) ? "" : sp.mSellerId)
				+ "&fso=" + (sp.mFreeShippingOnly ? 1 : 0)
				+ "&deal=" + (sp.mDeal ? 1 : 0)
				+ "&comp=" + (mCompleted ? 1 : 0)
				+ "&bn=" + batch;
		// The reply comes back through onHTTPRequestDone on this activity.
		mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this, "http://s2.server.example/es/s/Ctrl", query, true, 60000, sp.GetUniqueId(mCompleted));
	}

	private void SetStatusRowWithNumberOfItems()
	{
		// The template's XX and YY are replaced with locale-formatted numbers, e.g. 25 items of
		// 1234 fills XX with 25 and YY with 1234 as Country.mNumberFormatter writes it.
		if (mItemListAdapter.mItemList.size() > 0)
		{
			String showing_XX_of_YY_items = getString(R.string.showing_XX_of_YY_items);
			showing_XX_of_YY_items = showing_XX_of_YY_items.replace("XX", Country.mNumberFormatter.format(mItemListAdapter.mItemList.size()));
			showing_XX_of_YY_items = showing_XX_of_YY_items.replace("YY", Country.mNumberFormatter.format(mItemListAdapter.mGrandTotal));
			mStatusView.setText(showing_XX_of_YY_items);
			mItemListAdapter.notifyDataSetChanged();
		}
		else
		{
			mStatusView.setText(R.string.no_items_found);
			// The header is cleared only when no request is running, so a pending fetch keeps its
			// please-wait text.
			if (HTTPRequestThread.getActiveThreads().size() == 0)
				mHeaderView.setText("");
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == mOptionsButton)
		{
			Intent intent = new Intent(this, ebay_SearchOptions.class);
			intent.putExtra("Key", mKey);
			// Tells the options screen which sort set to edit.
			intent.putExtra("SearchType", mCompleted ? ebay_SearchOptions.COMPLETED : ebay_SearchOptions.ACTIVE);
			startActivityForResult(intent, CHANGE_SEARCH_OPTIONS);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled options screen leaves the search and list untouched.
		if ((requestCode != CHANGE_SEARCH_OPTIONS) || (resultCode != RESULT_OK))
			return;

		Bundle bundle = data.getExtras();
		String newQuery = bundle.getString("Query");
		// no "CategoryFilter" when there were no categories to choose from: the filter stays
		String newCategoryFilter = bundle.containsKey("CategoryFilter") ? bundle.getString("CategoryFilter") : mSearchParameters.mCategoryFilter;
		// Both comparisons are made before the fields are overwritten below.
		boolean queryChanged = !Utilities.AreNullableStringsEqual(newQuery, mSearchParameters.mQuery);
		boolean categoryFilterChanged = !Utilities.AreNullableStringsEqual(newCategoryFilter, mSearchParameters.mCategoryFilter);

		mSearchParameters.mQuery = newQuery;
		mSearchParameters.mCategoryFilter = newCategoryFilter;
		// Only the sort of this list type changes; the item type filter only applies to active
		// lists.
		if (mCompleted)
			mSearchParameters.mCompletedSort = bundle.getInt("Sort");
		else
		{
			mSearchParameters.mActiveSort = bundle.getInt("Sort");
			mSearchParameters.mItemTypeFilter = bundle.getInt("ItemTypeFilter");
		}

		// the other lists of this search show the old query or category now
		if (queryChanged || categoryFilterChanged)
		{
			// Every adapter in the table is cleared, including those of other searches, and each
			// refetches on its next focus gain.
			for (ItemListAdapter adapter : ebayApplication.mItemListAdapters.values())
			{
				adapter.mItemList.clear();
				adapter.mGrandTotal = -99;
			}
			ebayApplication.mPriceCheckResultsNeedsRefetching = true;
			ebayApplication.mPrices2GoNeedsRefetching = true;
		}
		mSearchParameters.SaveDefaultSearchParameters();
		ShowQueryParameters();
		// This list is refetched at once rather than waiting for focus.
		Refetch();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// -98 is the id of the row that prompts for the next batch
		if (id == -98L)
		{
			// Counts every item received so far, kept or skipped. Example: 48 kept plus 2 skipped
			// with a batch size of 25 gives ceil(50/25) = 2 batches fetched, so batch 3 is
			// requested next.
			int nextBatch = (int) Math.ceil((double) (mItemListAdapter.mItemList.size() + mItemListAdapter.mNumSkipped) / (double) mItemListAdapter.mBatchSize);
			nextBatch++;
			FetchBatch(nextBatch);
		}
		else
		{
			Intent intent = new Intent(this, ebay_ViewItem.class);
			// Any other row's id is passed on as the item id.
			intent.putExtra("ItemId", id);
			startActivity(intent);
		}
	}

	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt)
	{
		// Hidden whatever the outcome of the request.
		mHeaderView.setVisibility(View.INVISIBLE);

		DataInputStream dis = hrt.getReturnedData();
		int runningState = hrt.getRunningState();
		// no data: treat as a failed request
		if (dis == null)
			runningState = HTTPRequestThread.SYSTEM_ABORTED;

		// Only a normally finished request is read; any other state leaves the list as it is.
		switch (runningState)
		{
		case HTTPRequestThread.FINISHED_NORMALLY:
			try
			{
				// Reply layout: status byte, then for OK the grand total, batch size, category
				// count and categories, item count and items, all in this order.
				byte status = dis.readByte();
				switch (status)
				{
				case Utilities.OK: // status OK
					mItemListAdapter.mGrandTotal = dis.readInt();
					mItemListAdapter.mBatchSize = dis.readInt();

					// the categories the matching items fall in, after one for all categories
					int numCategories = dis.readInt();
					// Slot 0 is left with a null id, so it stands for all categories.
					CategoryMatch[] categories = new CategoryMatch[numCategories + 1];
					categories[0] = new CategoryMatch();
					categories[0].mName = getString(R.string.all_categories);
					for (int i = 1; i <= numCategories; i++)
					{
						categories[i] = new CategoryMatch();
						categories[i].PopulateFieldsFromDataInputStream(dis);
					}
					// Kept on the shared parameters so the options screen can offer them as
					// filters.
					mSearchParameters.mMatchingCategories = categories;

					int size = dis.readInt();
					for (int i = 0; i < size; i++)
					{
						ClientItem ci = new ClientItem();
						ci.PopulateFieldsFromDataInputStream(dis, true);
						// An item already in the list is not added again but counted in
						// mNumSkipped, so the batch arithmetic still counts it as received. Every
						// item, kept or not, goes to the app cache.
						if (ClientItem.ItemListIndex(ci.mId, mItemListAdapter.mItemList) == -1)
							mItemListAdapter.mItemList.addElement(ci);
						else
							mItemListAdapter.mNumSkipped++;
						ebayApplication.addItemToAppCache(ci);
					}

					// Example: total 120, 48 kept and 2 skipped leaves 70; with a batch size of 25
					// the prompt asks for 25. Past the end the value would be negative and is
					// clamped to 0.
					int howManyMore = mItemListAdapter.mGrandTotal - mItemListAdapter.mItemList.size() - mItemListAdapter.mNumSkipped;
					mItemListAdapter.mNextBatchSizeToPromptFor = Math.max(0, Math.min(howManyMore, mItemListAdapter.mBatchSize));

					// The matching categories just read can change the category text.
					ShowQueryParameters();
					SetStatusRowWithNumberOfItems();
					break;

				// A rejected sign-in signs the user out without the sign-out toast and closes this
				// screen.
				case Utilities.BAD_USERID_PASSWORD: // invalid userid/password
					Toast.makeText(this, getString(R.string.invalid_userid_or_password), Toast.LENGTH_LONG).show();
					((ebayApplication) getApplication()).SignOut(false);
					finish();
					break;

				case Utilities.GENERIC_CUSTOM_ERROR:
					((ebayApplication) getApplication()).ReadAndToastGenericErrorStatus(this, dis);
					break;

				default:
					// An unknown status is shown as its number.
					Toast.makeText(this, "Failed with status=" + status, Toast.LENGTH_LONG).show();
					break;
				}
			}
			catch (IOException e)
			{
				// a reply cut short: the list is told of the items read in full before the cut
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				mItemListAdapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String s)
	{
		// Status text from the request thread fills the status row until the reply replaces it.
		mStatusView.setText(s);
	}

	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress)
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Menu ids 1, 5 and 3 are the cases in onOptionsItemSelected; the memory entry appears
		// only in memory-debug mode.
		menu.add(0, 1, 0, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
		menu.add(0, 5, 1, R.string.go_to_main_menu).setIcon(R.drawable.ic_menu_home);
		if (ebayApplication.mDebugMemory)
			menu.add(0, 3, 2, R.string.memory).setIcon(R.drawable.star_red_shooting);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 1:
			Refetch();
			break;
		case 3:
			((ebayApplication) getApplication()).ToastMemory();
			break;
		case 5:
			ebayApplication.JumpToMainMenu(this);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
