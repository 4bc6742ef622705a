/*
 * Shows the bidding tab: on focus gain it asks the server once for the user's bidding data and
 * parses a binary reply into three sections (active, won, didn't win). Each non-empty section gets
 * a header row with a negative id, followed by its items. The list adapter is cached in the
 * application under a fixed key, so the list survives recreation of this activity. The fetched
 * flag and the three counts are kept in instance state. Active bids are also cached, get
 * ending-soon alarms and are stored when their set changes. The refresh menu item clears the list
 * and reruns the focus logic to fetch again.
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
import com.brivolix.android_ebay.util.ebay_AlertBroadcastReceiver;

import java.io.DataInputStream;
import java.io.IOException;

public class ebay_MyeBay_Bidding extends _ebay_BonfireSimpleListActivity implements HTTPResultListener {
	
    /**
     * Header rows use these negative ids; onListItemClick ignores ids below zero, so real item ids
     * must be zero or more.
     */
    private static final long ITEM_ID_ACTIVE    = -1;
    private static final long ITEM_ID_WON       = -2;
    private static final long ITEM_ID_DIDNTWIN  = -3;

    /**
     * Key into the application-wide adapter map, shared by every instance of this activity.
     */
    final String mItemListKey = "Bidding";
    /**
     * Becomes true only after an OK reply is parsed; it stops a new fetch on every focus gain and
     * enables the "no items found" message.
     */
    boolean mTriedFetching = false;
	
    RelativeLayout mStatusBar;	
    TextView mStatusView;
    Button mOptionsButton;
    
    ListView mListView;
    LinearLayout mEmptyView;
    
    LinearLayout mHeaderSection;
    TextView mHeaderView;

    LinearLayout mQuerySection;
    TextView mQueryView;

    LinearLayout mSortSection;
    TextView mSortView;

    LinearLayout mCategorySection;
    TextView mCategoryView;

    LinearLayout mItemTypeSection;
    TextView mItemTypeView;
    
    HTTPRequestThread mHTTPRequestThread;
    
    ItemListAdapter mItemListAdapter;
    
    /**
     * -99 marks counts not yet received; an OK reply replaces them with the per-section counts.
     */
    int mNumActive = -99;
    int mNumWon = -99;
    int mNumDidntWin = -99;

    @Override
    View[] getAllButtonsAndImageViews() {
    	return new View[]{mOptionsButton};
    }

    @Override
	String getDefaultWindowTitle() {
    	return ebayApplication.mContext.GetStandardTitle();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.itemlist);
        
    	mStatusBar = (RelativeLayout)findViewById(R.id.status_bar);
        mStatusView = (TextView)findViewById(R.id.status);
        mOptionsButton = (Button)findViewById(R.id.options);
        
        mListView = getListView();
        mEmptyView = (LinearLayout)findViewById(R.id.show_query_parameters);  // Re-uses the query parameters view of the item list layout as the empty view
        
        mHeaderSection = (LinearLayout)findViewById(R.id.header_section);
        mQuerySection = (LinearLayout)findViewById(R.id.query_section);
        mSortSection = (LinearLayout)findViewById(R.id.sort_section);
        mCategorySection = (LinearLayout)findViewById(R.id.category_section);
        mItemTypeSection = (LinearLayout)findViewById(R.id.item_type_section);
        mHeaderView = (TextView)findViewById(R.id.please_wait_label);
        mQueryView = (TextView)findViewById(R.id.query_value);
        mSortView = (TextView)findViewById(R.id.sort_value);
        mCategoryView = (TextView)findViewById(R.id.category_value);
        mItemTypeView = (TextView)findViewById(R.id.item_type_value);
          
        mStatusBar.setBackgroundColor(getResources().getColor(R.color.biddinglist_status_bar_bg));
        
        mOptionsButton.setVisibility(View.INVISIBLE);

        mListView.setDivider(getResources().getDrawable(R.drawable.light_green_pixel));
        
        mQuerySection.setVisibility(View.INVISIBLE);
        mSortSection.setVisibility(View.INVISIBLE);
        mCategorySection.setVisibility(View.INVISIBLE);
        mItemTypeSection.setVisibility(View.INVISIBLE);
        
        mListView.setEmptyView(mEmptyView);
        
        mListView.setVerticalScrollBarEnabled(false);
        
        /////////////////////////////////////////////
        if (savedInstanceState == null) {
        	getIntent().getExtras();
        }
        else {
			mTriedFetching = savedInstanceState.getBoolean("TriedFetching", false);
			mNumActive = savedInstanceState.getInt("NumActive");
			mNumWon = savedInstanceState.getInt("NumWon");
			mNumDidntWin = savedInstanceState.getInt("NumDidntWin");
        }
        
        // Reusing the cached adapter keeps an already fetched list across recreation;
        // ReconnectToActivity attaches it to this instance.
        mItemListAdapter = ebayApplication.mItemListAdapters.get(mItemListKey);
        if (mItemListAdapter == null) {
            // Create a new adapter and cache it in the application.
            mItemListAdapter = new ItemListAdapter(this);
            ebayApplication.mItemListAdapters.put(mItemListKey, mItemListAdapter);
        }
        else {
	        mItemListAdapter.ReconnectToActivity(this);
        }
        this.setListAdapter(mItemListAdapter);
        mListView.setOnScrollListener(mItemListAdapter);  //mItemListAdapter implements the OnScrollListener interface
	}
    
    @Override
    protected void onSaveInstanceState(Bundle _outState) {
    	super.onSaveInstanceState(_outState);
		_outState.putBoolean("TriedFetching", mTriedFetching);
		_outState.putInt("NumActive", mNumActive);
		_outState.putInt("NumWon", mNumWon);
		_outState.putInt("NumDidntWin", mNumDidntWin);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs the focus logic directly so the fetch or status update also happens on resume.
        onWindowFocusChanged(true);
    	((ebayApplication)getApplication()).IncrementNUA(this);
    }

    @Override    
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	((ebayApplication)getApplication()).SetWelcomeTitle(this);
    	// Lets the adapter know whether this tab currently has focus.
    	mItemListAdapter.mIsFocused = hasFocus;
    	if (hasFocus) {
    		if (ebay_MyeBay.mTabHost != null) {
    			ebay_MyeBay.mTabHost.getTabWidget().setBackgroundColor(getResources().getColor(R.color.myebay_bidding_tabs));
    		}
    		// At most one request at a time: a fetch starts only if none succeeded yet and none is
    		// pending; otherwise only the status row is refreshed.
    		if (!mTriedFetching && mHTTPRequestThread == null) {	// none asked for yet
    			mHeaderView.setVisibility(View.VISIBLE);
    	    	// This activity is the result listener, so the reply arrives in onHTTPRequestDone,
    	    	// which clears this field.
    	    	mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this, "https://s2.server.example/es/s/Ctrl", "Command=MyeBayBidding&bn=1", true, 60000, 1L);
    		}
    		else {
    			SetStatusRowWithNumberOfItems();
    		}
    	}
    }
    
    private void SetStatusRowWithNumberOfItems() {
    	// The list size includes header rows, but the shown total is the sum of the counts: with 2
    	// active, 1 won and 0 didn't win, the list holds 5 rows and the status reads 3 items.
    	if (mItemListAdapter.mItemList.size() > 0) {
	    	String XX_items_bid = getString(R.string.XX_items_bid);
	    	XX_items_bid = XX_items_bid.replace("XX", Country.mNumberFormatter.format(mNumActive + mNumWon + mNumDidntWin));
		    mStatusView.setText(XX_items_bid);
			mItemListAdapter.notifyDataSetChanged();
    	}    	
    	else {
    		if (mTriedFetching) {  //Don't bother showing this message if we haven't even tried fetching
        		mStatusView.setText(R.string.no_items_found);
    		}
    		// The wait label is cleared only when no request thread is running anywhere in the
    		// app.
    		if (HTTPRequestThread.getActiveThreads().size() == 0)
    			mHeaderView.setText("");
    	}
    }
    
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	if (id >= 0) {  //Negative ids are section header rows
            Intent intent = new Intent(this, ebay_ViewItem.class);
            intent.putExtra("ItemId", id);
            this.startActivity(intent);
    	}
    }
    
    @Override
    public void onHTTPRequestDone(HTTPRequestThread hrt) {
    	// Cleared first so a later focus gain can start a new request even after a failure.
    	mHTTPRequestThread = null;
    	mHeaderView.setVisibility(View.INVISIBLE);
        DataInputStream dis = hrt.getReturnedData();
        int runningState = hrt.getRunningState();
        
        // Missing data counts as aborted; only FINISHED_NORMALLY is handled, so other states just
        // hide the wait label.
        if (dis == null)
        	runningState = HTTPRequestThread.SYSTEM_ABORTED;
		switch (runningState) {
		case HTTPRequestThread.FINISHED_NORMALLY:
			try {
				// Reply order: a status byte, then on OK the logged-in user data, then three
				// groups of a count byte followed by that many items; the reads must follow this
				// order exactly.
				byte status = dis.readByte();
				switch (status) {
				case Utilities.OK:
					mTriedFetching = true;
					ebayApplication.RefreshLoggedInUserFromDIS(dis);
					boolean needsRefresh = false;
					boolean forceResetAlarms = false;
					// On the first view of the bidding list, alarms are reset for every active
					// item, once.
					if (ebayApplication.mNotYetViewedBiddingList) {
						forceResetAlarms = true;
						ebayApplication.mNotYetViewedBiddingList = false;
					}
					mNumActive = (int)dis.readByte();
					if (mNumActive > 0) {
						mItemListAdapter.mItemList.addElement(new ClientItem(ITEM_ID_ACTIVE, getResources().getColor(R.color.biddinglist_header_row), getString(R.string.active) + " (" + mNumActive + ")"));
					}
					for (int i=0; i<mNumActive; ++i) {
						ClientItem ci = new ClientItem();
						ci.mShowTimeAgoEnded = false;
						ci.PopulateFieldsFromDataInputStream(dis, true);
						// An item whose id is already in the list is not added again, but it is
						// still cached and may still get an alarm.
						if (ClientItem.ItemListIndex(ci.mId, mItemListAdapter.mItemList) == -1) {
							mItemListAdapter.mItemList.addElement(ci);
						}
						ebayApplication.addItemToAppCache(ci);
						// Alarms are set for active items not already in the stored bidding set,
						// or for all of them when forced; either case marks the stored set for
						// rewriting.
						if (forceResetAlarms || !ebayApplication.mBiddingItems.contains(ci.mId)) {
							ebay_AlertBroadcastReceiver.SetEndingSoonAlarm(this, ci.mId, ebay_AlertBroadcastReceiver.ALERT_BIDDING);
							needsRefresh = true; //Set this for later
						}
					}
					// A count that differs from the stored set, for example after a bid has ended,
					// also forces a rewrite.
					if (mNumActive != ebayApplication.mBiddingItems.size()) {
						needsRefresh = true; //Set this for later
					}
					if (needsRefresh) {
						((ebayApplication)getApplication()).WriteBiddingItemsToDB(mItemListAdapter.mItemList);
					}
					mNumWon = (int)dis.readByte();
					if (mNumWon > 0) {
						mItemListAdapter.mItemList.addElement(new ClientItem(ITEM_ID_WON, getResources().getColor(R.color.biddinglist_header_row), getString(R.string.recently_won) + " (" + mNumWon + ")"));
					}
					for (int i=0; i<mNumWon; ++i) {
						ClientItem ci = new ClientItem();
						// Ended items show how long ago they ended, unlike active ones.
						ci.mShowTimeAgoEnded = true;
						ci.PopulateFieldsFromDataInputStream(dis, true);
						if (ClientItem.ItemListIndex(ci.mId, mItemListAdapter.mItemList) == -1) {
							mItemListAdapter.mItemList.addElement(ci);
						}
						ebayApplication.addItemToAppCache(ci);
					}
					mNumDidntWin = (int)dis.readByte();
					if (mNumDidntWin > 0) {
						mItemListAdapter.mItemList.addElement(new ClientItem(ITEM_ID_DIDNTWIN, getResources().getColor(R.color.biddinglist_header_row), getString(R.string.recently_didntwin) + " (" + mNumDidntWin + ")"));
					}
					for (int i=0; i<mNumDidntWin; ++i) {
						ClientItem ci = new ClientItem();
						ci.mShowTimeAgoEnded = true;
						ci.PopulateFieldsFromDataInputStream(dis, true);
						if (ClientItem.ItemListIndex(ci.mId, mItemListAdapter.mItemList) == -1) {
							mItemListAdapter.mItemList.addElement(ci);
						}
						ebayApplication.addItemToAppCache(ci);
					}
					mItemListAdapter.mNextBatchSizeToPromptFor = 0;
			    	SetStatusRowWithNumberOfItems();
					break;
				case Utilities.BAD_USERID_PASSWORD:
		    		// Bad credentials sign the user out and close the tab.
		    		Toast.makeText(this, this.getString(R.string.invalid_userid_or_password), Toast.LENGTH_LONG).show();
		    		((ebayApplication)getApplication()).SignOut(false);
		    		this.finish();
					break;
				case Utilities.GENERIC_CUSTOM_ERROR:
					((ebayApplication)getApplication()).ReadAndToastGenericErrorStatus(this, dis);
					break;
				default:
		    		Toast.makeText(this, "Failed with status="+status, Toast.LENGTH_LONG).show();
				}
		    } catch (IOException e) {
		    	// A read error partway through leaves the rows appended so far in the list.
		    	Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		    }
			break;
		}
	}

	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {
	}
	
	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String statusMessage) {
		// Progress messages fill the status bar until SetStatusRowWithNumberOfItems replaces them.
		mStatusView.setText(statusMessage);
	}
	
	@Override
	protected void onDestroy(){
	    super.onDestroy();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
	    // Item ids 1, 5 and 3 must match the cases in onOptionsItemSelected.
	    menu.add(Menu.NONE, 1, 0, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
	    menu.add(Menu.NONE, 5, 1, R.string.go_to_main_menu).setIcon(R.drawable.ic_menu_home);
	    // The memory item is offered only when memory debugging is on.
	    if (ebayApplication.mDebugMemory)
	    	menu.add(Menu.NONE, 3, 2, R.string.memory).setIcon(R.drawable.star_red_shooting);
	    return true;
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem _item) {
        switch (_item.getItemId()) {
        case 1:
        	// Resetting the flag and clearing the list lets onWindowFocusChanged(true) start a new
        	// request, provided none is already pending.
        	mTriedFetching = false;
        	mItemListAdapter.clearList();
        	onWindowFocusChanged(true);
            break;
        case 5:
        	ebayApplication.JumpToMainMenu(this);
        	break;
        case 3:
        	((ebayApplication)getApplication()).ToastMemory();
        	break;
        }
        return super.onOptionsItemSelected(_item);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
    	// The id is ignored: every dialog request gets the application's shared dialog.
    	return ebayApplication.CreateDialog(this);
    }
	
}
