/*
 * Shows the saved searches as a list, reloading every entry from History into the adapter each
 * time the activity resumes, then updating the count in the status bar. The adapter is cached
 * application-wide, so its list and saved scroll position outlive any one activity instance.
 * Tapping a row or its title registers the search in ebayApplication.mSearchParameters under two
 * keys and starts ebay_SearchResults with those keys. The per-row remove button, the clear-all
 * button and the clear-all menu item delete from History and then call onResume again to reload
 * and recount.
 */
package com.brivolix.android_ebay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.adapter.SearchHistoryListAdapter;
import com.brivolix.android_ebay.data.SearchParameters;
import com.brivolix.android_ebay.db.History;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.local.Country;

import java.util.Vector;

public class ebay_History extends _ebay_BonfireSimpleListActivity implements View.OnClickListener
{
	RelativeLayout mStatusBar;
	TextView mStatusView;
	Button mClearAllButton;
	
	/**
	 * Shared with ebayApplication.mSearchHistoryListAdapter, so a later instance of this activity
	 * gets the same list and scroll fields back.
	 */
	SearchHistoryListAdapter mAdapter;
	
	// Menu options:
	private static final int SHOW_SEARCH_FORM = 0;
	
	ListView mListView;
	
	/**
	 * getDefaultWindowTitle()
	 */
	@Override
	String getDefaultWindowTitle()
	{
		return getString(R.string.history_title);
	}

	/**
	 * getAllButtonsAndImageViews()
	 */
	@Override
	View[] getAllButtonsAndImageViews()
	{
		// Only the clear-all button is handed to the base class.
		return new View[] {mClearAllButton};
	}

	/**
	 * onCreate()
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_history_list);
		
		mStatusBar = (RelativeLayout)findViewById(R.id.status_bar);
		mStatusView = (TextView)findViewById(R.id.status);
		mClearAllButton = (Button)findViewById(R.id.clear_all);
		mListView = getListView();
		
		mClearAllButton.setOnClickListener(this);
	}
	
	/**
	 * onResume()
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Order matters: the adapter must exist before LoadFromDB fills mAdapter.mList. The status
		// row counts that list and calls notifyDataSetChanged, so it has to run last.
		SetAdapter();
		LoadFromDB();
		SetStatusRowWithNumberOfItems();

		// The scroll position stored by SaveScrollPosition is restored only when there is at least
		// one row to position.
		if (mAdapter.mList != null && mAdapter.mList.size() > 0)
			mListView.setSelectionFromTop(mAdapter.mFirstVisiblePosition, mAdapter.mYCoordOfFirstVisibleView);	
	}
	
	/*
	 * onWindowFocusChanged()
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		// Guarded because focus can change before the first onResume has created or attached an
		// adapter.
		if (mAdapter != null)
			mAdapter.mIsFocused = hasFocus;
	}
	
	/**
	 * SetAdapter()
	 * Reuses the application-wide cached adapter if there is one, otherwise creates and caches a new one
	 */
	private void SetAdapter()
	{
		SearchHistoryListAdapter lastAdapter = ebayApplication.mSearchHistoryListAdapter;

		// The first time, a new adapter is created and cached. After that, the cached one is
		// rebound to this instance through ReconnectToActivity. The scroll listener is set on both
		// paths.
		if (lastAdapter == null)
		{
			mAdapter = new SearchHistoryListAdapter(this);
			mListView.setAdapter(mAdapter);
			ebayApplication.mSearchHistoryListAdapter = mAdapter;
		}

		else
		{
			mAdapter = lastAdapter;
			mListView.setAdapter(lastAdapter);
			lastAdapter.ReconnectToActivity(this);
		}

		mListView.setOnScrollListener(mAdapter);
	}

	/**
	 * LoadFromDB()
	 */
	private void LoadFromDB()
	{
		// Clearing first keeps a reload from duplicating rows. A null result from GetAllHistory
		// leaves the list empty, so the status shows a count of zero.
		mAdapter.mList.clear();

		Vector<SearchParameters> v = History.GetAllHistory();

		if (v != null)
			mAdapter.mList.addAll(v);
	}
	
	/**
	 * SetStatusRowWithNumberOfItems()
	 */
	private void SetStatusRowWithNumberOfItems()
	{
		String XX_history_total = getString(R.string.XX_searches);
		
		// The "XX" placeholder is swapped for the formatted count. For example, if the resource
		// reads "XX searches" and there are 3 entries, the status text becomes "3 searches".
		XX_history_total = XX_history_total.replace("XX", Country.mNumberFormatter.format(mAdapter.mList.size()));

		mStatusView.setText(XX_history_total);
		// This notify is what redraws the list after LoadFromDB has replaced its contents.
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * onListItemClick()
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{		
		super.onListItemClick(l, v, position, id);

		SearchParameters search = (SearchParameters)mAdapter.getItem(position);
		
		// The scroll position is saved before leaving, so the next onResume can return the list to
		// the same spot.
		mAdapter.SaveScrollPosition();

		if (search != null)
		{
			// The same search object is stored under both its false and true keys.
			// ebay_SearchResults receives only the keys and looks the search up in the shared map.
			String activeKey = search.GetUniqueKey(false);
			String completedKey = search.GetUniqueKey(true);

			ebayApplication.mSearchParameters.put(activeKey, search);
			ebayApplication.mSearchParameters.put(completedKey, search);

			Intent act = new Intent(this, ebay_SearchResults.class);
			act.putExtra("ActiveKey", activeKey);
			act.putExtra("CompletedKey", completedKey);
			startActivity(act);	
		}
		else
			Log.e("android_ebay", "onListItemClick(): am.mRealTitle = null");
		
		if (search != null)
		{
			ebayApplication.mGoogleAnalyticsTracker.trackEvent(
			        "ebay_History",  // Category
			        "ebay_History - Chose search",  // Action
			        search.mQuery, // Label
			        0);       // Value
		}
		
		// Dispatch runs even when no search was found and no event was queued.
		ebayApplication.mGoogleAnalyticsTracker.dispatch();
	}

	/**
	 * titleClickHandler()
	 */
	public void titleClickHandler(View v)
	{
		// Same flow as onListItemClick, but the search comes from the title view's tag instead of
		// the row position.
		SearchParameters search = (SearchParameters)v.getTag();
		
		mAdapter.SaveScrollPosition();
		
		if (search != null)
		{
			String activeKey = search.GetUniqueKey(false);
			String completedKey = search.GetUniqueKey(true);

			ebayApplication.mSearchParameters.put(activeKey, search);
			ebayApplication.mSearchParameters.put(completedKey, search);

			Intent act = new Intent(this, ebay_SearchResults.class);
			act.putExtra("ActiveKey", activeKey);
			act.putExtra("CompletedKey", completedKey);
			startActivity(act);	
		}
		else
			Log.e("android_ebay", "titleClickHandler(): am.mRealTitle = null");
		
		if (search != null)
		{
			ebayApplication.mGoogleAnalyticsTracker.trackEvent(
			        "ebay_History",  // Category
			        "ebay_History - Chose search",  // Action
			        search.mQuery, // Label
			        0);       // Value
		}
		
		ebayApplication.mGoogleAnalyticsTracker.dispatch();
	}
	
	/**
	 * removeButtonClickHandler()
	 */
	public void removeButtonClickHandler(View v)
	{
		SearchParameters sp = (SearchParameters)v.getTag();

		// Deletion is requested by the query string alone. On success, the event is tracked and
		// the list and count are rebuilt.
		boolean success = History.DeleteFromHistory(sp.mQuery);
		
		if (success)
		{
			ebayApplication.mGoogleAnalyticsTracker.trackEvent(
			          "ebay_History",  // Category
			          "ebay_History - Removed article",  // Action
			          sp.mQuery, // Label
			          0);       // Value

			ebayApplication.mGoogleAnalyticsTracker.dispatch();
			
			onResume();
		}
		
		else
			Toast.makeText(this, "Could not delete '" + sp.mQuery + "' from history", Toast.LENGTH_SHORT).show();
	}

	/**
	 * onDestroy()
	 */
	@Override 
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * onClick()
	 */
	public void onClick(View v)
	{
		// Only the clear-all button registers this activity as its click listener.
		if (v == mClearAllButton)
			AskConfirmationForDeleteAllHistory();
	}
	
	/**
	 * AskConfirmationForDeleteAllHistory()
	 */
	public void AskConfirmationForDeleteAllHistory()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Because the dialog is not cancelable, Back cannot dismiss it; only OK or Cancel closes
		// it.
		builder.setMessage(R.string.delete_all_history_confirmation_question)
			   .setCancelable(false)
			   .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
			   {
                   public void onClick(DialogInterface dialog, int id) 
                   { 
                	   History.DeleteAllHistory();
                	   // After everything is deleted, calling onResume empties the list and resets
                	   // the count to zero.
                	   onResume();
                   }
               })
               .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() 
               {
                   public void onClick(DialogInterface dialog, int id) 
                   {
                        dialog.cancel();
                   }
               });
		
		AlertDialog alert =  builder.create();
        alert.show();
	}

	/**
	 * onCreateOptionsMenu()
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu( menu );

		// The ids 8, 5 and 3 must match the cases in onOptionsItemSelected. The memory item is
		// added only when mDebugMemory is set.
		menu.add(0, 8, 0, R.string.menu_clear_all).setIcon(R.drawable.ic_menu_delete);
		menu.add(0, 5, 1, R.string.go_to_main_menu).setIcon(R.drawable.ic_menu_home);
		if (ebayApplication.mDebugMemory)
		{
			menu.add(0, 3, 2, R.string.memory).setIcon(R.drawable.star_red_shooting);
		}
	    return true;
	}

	/**
	 * onPrepareOptionsMenu()
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
	    return true;
	}

	/**
	 * onOptionsItemSelected()
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
			case 8: 
				AskConfirmationForDeleteAllHistory();
			break;
			
			case 5: 
				ebayApplication.JumpToMainMenu(this);
				break;

			case 3: 
				((ebayApplication) getApplication()).ToastMemory();
				break;

			default: 
			break;
		} 
		
		// Every case, handled or not, still passes through to the base class.
		return super.onOptionsItemSelected(item);
	}
}
