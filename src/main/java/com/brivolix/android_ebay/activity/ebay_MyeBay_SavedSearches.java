/*
 * Lists the user's saved searches from a static, application-wide adapter and opens search results
 * for the one tapped. When the screen gains focus and the grand total is -99, the adapter is
 * cleared and all saved searches are requested in a single call. A successful reply is a status
 * byte, a count, and that many serialized search parameters, each of which gets default sort and
 * filter values where they are unset. A tap stores the chosen parameters in the application's
 * search-parameter map under both an active key and a completed key, then starts the results
 * screen with those keys. mCallInProgress stops a second fetch from starting until a reply
 * arrives.
 */
package com.brivolix.android_ebay.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.data.SearchParameters;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.local.Country;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;

public class ebay_MyeBay_SavedSearches extends _ebay_BonfireSimpleListActivity implements HTTPResultListener
{
    
	/**
	 * Request code passed to MakeHTTPCall; onHTTPRequestDone does not check it.
	 */
	private static final long HTTP_RESPONSE_GET_SAVED_SEARCHES = 1;

	ListView mListView;
    HTTPRequestThread mHTTPRequestThread;
    RelativeLayout mStatusBar;
    TextView mStatusView;
    /**
     * Set by Refetch and cleared only in onHTTPRequestDone, so pressing refresh during a fetch
     * does not start a second request.
     */
    private boolean mCallInProgress = false;

    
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

	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saved_search_list);
       
        mStatusBar = (RelativeLayout) findViewById(R.id.status_bar);
        mStatusView = (TextView) findViewById(R.id.status);

        mListView = getListView();
        mListView.setVerticalScrollBarEnabled(false);

        // The adapter is static and outlives this activity, so it is rebound here with an inflater
        // from this context, and its list stays loaded when the screen is recreated.
        ebayApplication.mSavedSearchListAdapter.ReconnectToActivity(this); 
        setListAdapter(ebayApplication.mSavedSearchListAdapter);

        ebayApplication.mSavedSearchListAdapter.mInflater = LayoutInflater.from(this);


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
        // Runs the focus logic on every resume, so the list is fetched or shown even if no focus
        // event follows.
        onWindowFocusChanged(true);

        ((ebayApplication)getApplication()).IncrementNUA(this);

        
    }

    



    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        ((ebayApplication) getApplication()).SetWelcomeTitle(this);

        
        if (hasFocus)
        {
            if (ebay_MyeBay.mTabHost != null) 
            {
                // Colors the tab bar of the enclosing My eBay tab host while this tab has focus;
                // this is skipped when that static host is null.
                ebay_MyeBay.mTabHost.getTabWidget().setBackgroundColor(getResources().getColor(R.color.myebay_bidding_tabs));
            }
            // -99 means the saved searches have not been fetched yet
            if (ebayApplication.mSavedSearchListAdapter.mGrandTotal == -99) 
            {
                // The adapter is cleared before Refetch, and the status row shows the connecting
                // text until the reply sets the total.
                ebayApplication.mSavedSearchListAdapter.ClearOutState();
                Refetch();
            }
            SetStatusRowWithNumberOfItems();
        }
    }

    
    private void SetStatusRowWithNumberOfItems()
    {
        
        if (ebayApplication.mSavedSearchListAdapter.mGrandTotal != -99) 
        {
            
            String XX_saved_searches;
            XX_saved_searches = getString(R.string.XX_saved_searches);
            // Only the grand total is shown, because the whole list arrives in one reply. Example:
            // 4 saved searches turns XX into 4, formatted by the country's number formatter.
            XX_saved_searches = XX_saved_searches.replace("XX", Country.mNumberFormatter.format(ebayApplication.mSavedSearchListAdapter.mGrandTotal));
            
            mStatusView.setText(XX_saved_searches);
            
            // Makes the list redraw with the searches just read.
            ebayApplication.mSavedSearchListAdapter.notifyDataSetChanged();
        } 

        else 
        {
            mStatusView.setText(R.string.connecting);
        }

    }



    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        
        // The position indexes the adapter, whose items are the SearchParameters read in
        // onHTTPRequestDone.
        SearchParameters sp = (SearchParameters) ebayApplication.mSavedSearchListAdapter.getItem(position);
        // The false and true arguments give two different keys, and both are mapped to the same
        // object, so the results screen can find these parameters under either key.
        String activeKey    = sp.GetUniqueKey(false);
        String completedKey = sp.GetUniqueKey(true);
        ebayApplication.mSearchParameters.put(activeKey,sp);
        ebayApplication.mSearchParameters.put(completedKey,sp);
        
        Intent intent = new Intent(this, ebay_SearchResults.class);
        
        // Only the keys travel in the Intent; the parameters themselves stay in
        // ebayApplication.mSearchParameters under these keys.
        intent.putExtra("ActiveKey"   ,activeKey); 
        intent.putExtra("CompletedKey",completedKey); 
    
        
        startActivity(intent);
    }

    
    @Override
    public void onHTTPRequestDone(HTTPRequestThread hrt)
    {
        // Cleared first, whatever the outcome, so a failed or aborted reply does not block later
        // refreshes.
        mCallInProgress = false;
        DataInputStream dis = hrt.getReturnedData();
        int runningState = hrt.getRunningState();
       
        // ---------------------------------------------------------------------------
        // If dis is null, then force error, regardless of what running state is
        // ---------------------------------------------------------------------------
        if (dis == null)
        {
            // A missing stream is treated as aborted, so it falls to the default branch and
            // nothing is read.
            runningState = HTTPRequestThread.SYSTEM_ABORTED;
        }
        switch (runningState)
        {
            case HTTPRequestThread.FINISHED_NORMALLY:
            {
                try
                {
                    byte status = dis.readByte();
                    switch (status)
                    {
                        case Utilities.OK:
                        {
                            ebayApplication.mSavedSearchListAdapter.mGrandTotal = dis.readInt();
                            // The grand total also serves as the record count, because all saved
                            // searches come in this one reply with no batching.
                            int size =  ebayApplication.mSavedSearchListAdapter.mGrandTotal;
                            
                            // read in everything 
                            for (int i = 0; i < size; i++)
                            {
                                SearchParameters sp = new SearchParameters();
                                sp.PopulateFieldsFromDataInputStream(dis);
                                
                                // ---------------------------------------------------------------------------------------
                                // set defaults for values that are missing from the serialized search parameters
                                // ---------------------------------------------------------------------------------------
                                ebayApplication.mSavedSearchListAdapter.mSavedSearchList.add(sp);
                                // The object is already in the list, so these defaults apply to
                                // the entry the list shows. Negative sort or filter values count
                                // as unset and are replaced with the application's defaults.
                                if (sp.mActiveSort < 0) {
                                	sp.mActiveSort = ebayApplication.mDefaultActiveSort;
                                }
                                if (sp.mCompletedSort < 0) {
                                	sp.mCompletedSort = ebayApplication.mDefaultCompletedSort;
                                }
                                if (sp.mItemTypeFilter < 0) {
                                	sp.mItemTypeFilter = ebayApplication.mDefaultItemTypeFilter;
                                }
                                // Empty category and seller strings are turned into null, so an
                                // empty value is stored as no filter.
                                if (sp.mCategoryFilter.length()== 0)
                                {
                                	sp.mCategoryFilter = null;
                                }
                                if (sp.mSellerId.length()== 0)
                                {
                                	sp.mSellerId = null;
                                }
                            }
                            

                            // Refreshes the count and redraws the list only after every record has
                            // been read.
                            SetStatusRowWithNumberOfItems();
                            
                            break;
                        }
                        case Utilities.BAD_USERID_PASSWORD:
                        {
                            Toast.makeText(this,getString(R.string.invalid_userid_or_password),Toast.LENGTH_LONG).show();
                            ((ebayApplication)getApplication()).SignOut(false);
           	                // Drops the session and closes this screen when the server rejects the
           	                // login.
           	                finish();
                            break;
                        }
                        case Utilities.GENERIC_CUSTOM_ERROR:
                        {
                            ((ebayApplication)getApplication()).ReadAndToastGenericErrorStatus(this,dis); 
                            break;
                        }
                        default:
                            Toast.makeText(this,"Failed with status="+status,Toast.LENGTH_LONG).show();
                            break;
                    }
                }
                catch (IOException e)
                {
                    // If a read fails partway through, searches already added stay in the list
                    // with mGrandTotal already set, and the status row is not refreshed.
                    Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show();
                }
                break;
            }
    
            default:
            {
                // Other running states, including the forced abort, end silently, and the status
                // row keeps its last text.
                break;
            }
        }
     
    }


    @Override
    public void onHTTPStatusMessage(HTTPRequestThread hrt, String statusMessage)
    {
        // Status text from the request thread replaces the status row until a successful reply
        // rewrites it.
        mStatusView.setText(statusMessage);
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
        
        MenuItem item;
        
        // The item ids 1, 5 and 3 are the ones matched in onOptionsItemSelected.
        item = menu.add(0, 1,0,R.string.refresh);
        item.setIcon(R.drawable.ic_menu_refresh);

        item = menu.add(0, 5,1,R.string.go_to_main_menu);
        item.setIcon(R.drawable.ic_menu_home);
        
        if (ebayApplication.mDebugMemory)
        {
            item = menu.add(0, 3, 2, R.string.memory);
            item.setIcon(R.drawable.star_red_shooting);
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
            case 1:
                // The adapter is cleared even if a fetch is still running; in that case Refetch
                // returns early and the running request's reply fills the list.
                ebayApplication.mSavedSearchListAdapter.ClearOutState();
                Refetch();
                // Updates the status row right away, which shows the connecting text if the
                // cleared adapter reports -99.
                onWindowFocusChanged(true);
                 break; 
 
            case 5:
                ebayApplication.JumpToMainMenu(this);
            break;
            
            case 3:
                ((ebayApplication)getApplication()).ToastMemory();
            break;
        
        }
        return super.onOptionsItemSelected(item);
    }

    private void Refetch()
    {
    	if (!mCallInProgress) 
    	{
    		mCallInProgress = true;
            // Uses the same endpoint as the messages screen with a different command, and sends no
            // batch number.
            mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this, "https://api.server.example/es/s/Ctrl", "Command=Ebay2_GetSavedSearches", true, 60000, HTTP_RESPONSE_GET_SAVED_SEARCHES);
    	}
    }
    

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Every dialog id gets the same dialog built by the application.
        return ebayApplication.CreateDialog(this);
    }
}
