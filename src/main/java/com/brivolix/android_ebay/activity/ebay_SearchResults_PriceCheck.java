/*
 * Shows a price summary for one saved search. The search is found through a key, read from the
 * intent on first start or from saved state after recreation, in the shared
 * ebayApplication.mSearchParameters map. Refetch clears the held results and starts a background
 * HTTP request. onHTTPRequestDone reads the binary reply into the max, median and min price
 * strings and the message, then redraws. onResume fetches when nothing is held (mGrandTotal is
 * -99) or when another screen has set the app-wide mPriceCheckResultsNeedsRefetching flag.
 * Changing the query or category through the options screen clears cached item lists, marks both
 * price screens stale, fetches again and saves the parameters as defaults.
 */
package com.brivolix.android_ebay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.adapter.ItemListAdapter;
import com.brivolix.android_ebay.data.CategoryMatch;
import com.brivolix.android_ebay.data.SearchParameters;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.local.Country;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;

public class ebay_SearchResults_PriceCheck extends _ebay_BonfireActivity implements HTTPResultListener, View.OnClickListener
  {
  //Layout items:
  RelativeLayout mStatusBar;
  TextView mStatusView;
  Button mOptionsButton;
  TextView mQueryView;
  TextView mCategoryView;
  TextView mMaxPriceView, mMedianPriceView, mMinPriceView;
  TextView mMessageToUserView;
  
  HTTPRequestThread mHTTPRequestThread;
  String mKey = null;
  SearchParameters mSearchParameters;
  
  /**
   * Sentinel -99 means no results are held yet. Refetch sets it back, and onResume tests it to
   * decide whether to fetch.
   */
  int mGrandTotal = -99;
  /**
   * Number of items the server analyzed. Both 0 and the -99 sentinel show "no items found" in the
   * status row.
   */
  int mNumAnalyzed = -99;
  /**
   * Prices are held as text exactly as the server sends them. They are null until a successful
   * reply and are saved and restored with the instance state.
   */
  String mMaxPrice, mMedianPrice, mMinPrice;
  String mMessageToUser;
 
  /**
   * Request code passed to startActivityForResult and matched again in onActivityResult.
   */
  private static final int CHANGE_SEARCH_OPTIONS = 0; // Id to identify changing the search options
  
  @Override
  View[] getAllButtonsAndImageViews()
    {return new View[] {mOptionsButton}; }


  @Override
  String getDefaultWindowTitle()
    {return ebayApplication.mContext.GetStandardTitle();}

  
  @Override
  public void onCreate(Bundle savedInstanceState) 
    {  
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pricecheck);
    
    mStatusBar = (RelativeLayout)findViewById(R.id.status_bar);
    mStatusView = (TextView)findViewById(R.id.status);
    mOptionsButton = (Button)findViewById(R.id.options);
    mQueryView = (TextView)findViewById(R.id.query);
    mCategoryView = (TextView)findViewById(R.id.category);
    mMaxPriceView = (TextView)findViewById(R.id.maxprice);
    mMedianPriceView = (TextView)findViewById(R.id.medianprice);
    mMinPriceView = (TextView)findViewById(R.id.minprice);
    mMessageToUserView = (TextView)findViewById(R.id.message_to_user);
    mOptionsButton.setOnClickListener(this);
    mStatusBar.setBackgroundColor(getResources().getColor(R.color.search_status_bar_bg));
    mOptionsButton.setVisibility(View.VISIBLE);
    
    if (savedInstanceState == null)
      {
      // The launching intent must carry extras with a "Key". If getExtras() returns null, this
      // line throws.
      mKey = getIntent().getExtras().getString("Key");
      }
    else
      {
      // Restoring the last results lets a rotation redisplay them without a new request. The -99
      // default keeps the no-results sentinel when the entry is missing.
      mGrandTotal = savedInstanceState.getInt("GrandTotal", -99);
      mNumAnalyzed = savedInstanceState.getInt("NumAnalyzed", -99);
      mMaxPrice = savedInstanceState.getString("MaxPrice");
      mMedianPrice = savedInstanceState.getString("MedianPrice");
      mMinPrice = savedInstanceState.getString("MinPrice");
      mMessageToUser = savedInstanceState.getString("MessageToUser");
      mKey = savedInstanceState.getString("Key");
      }
    
    // The object comes from the shared map, so changes made to it in onActivityResult are seen by
    // every screen that looks up the same key.
    mSearchParameters = ebayApplication.mSearchParameters.get(mKey);
    }

  
  @Override
  protected void onSaveInstanceState(Bundle outState) 
    {
    super.onSaveInstanceState(outState);
    outState.putInt("GrandTotal", mGrandTotal);
    outState.putInt("NumAnalyzed", mNumAnalyzed);
    outState.putString("MaxPrice", mMaxPrice);
    outState.putString("MedianPrice", mMedianPrice);
    outState.putString("MinPrice", mMinPrice);
    outState.putString("MessageToUser", mMessageToUser);
    outState.putString("Key", mKey);
    }
  
  
  @Override
  public void onStart() 
    {
    super.onStart();
    // Calls the focus handler directly so the window title is set as soon as the activity starts,
    // before any real focus event.
    onWindowFocusChanged(true);
    }

  
  @Override
  protected void onResume()
    {
    super.onResume();

    // A fetch is needed when nothing has been loaded yet or when another screen flagged the
    // results as stale.
    if ((mGrandTotal == -99)  //-99 is the signal that there are no values yet 
    || (ebayApplication.mPriceCheckResultsNeedsRefetching))
      Refetch();
    
    // Both redraws run at once with whatever is held. After a Refetch this means blanks until
    // onHTTPRequestDone fills the fields.
    SetStatusRowWithNumberOfItems();

    RefreshFields();
    }

  
  @Override
  public void onWindowFocusChanged(boolean hasFocus) 
    {
    super.onWindowFocusChanged(hasFocus);
    ((ebayApplication)getApplication()).SetWelcomeTitle(this);
    }
  

  private void Refetch()
    {
    // With no parameters, no request is sent and the previous values stay in place.
    if (mSearchParameters != null)
      {
      // Clearing first makes RefreshFields show blanks while the request is pending. Until a reply
      // arrives, the -99 also tells onResume that nothing is loaded.
      mGrandTotal = -99;
      mMaxPrice = null;
      mMedianPrice = null;
      mMinPrice = null;
      mMessageToUser = null;
      // Only the query is URL-encoded. The category filter is appended exactly as stored.
      mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this,this,"http://s2.server.example/es/s/Ctrl"
        ,"Command=PriceCheck&q=" + Utilities.encode(mSearchParameters.mQuery)
        + "&cat=" + mSearchParameters.mCategoryFilter
      ,true, 60000, 1L);
      }     
    }
  
  
  private void SetStatusRowWithNumberOfItems()
    {
    // For example, mNumAnalyzed = 1234 turns the "XX" placeholder into 1234 formatted by
    // Country.mNumberFormatter.
    if (mNumAnalyzed > 0)
      {
      String s = getString(R.string.analyzed_XX_items);
      s = s.replace("XX", Country.mNumberFormatter.format(mNumAnalyzed));
      mStatusView.setText(s);
      }
    else
      mStatusView.setText(R.string.no_items_found);
    }


  private void RefreshFields()
    {
    mQueryView.setText("\"" + mSearchParameters.mQuery + "\"");
    mCategoryView.setText(mSearchParameters.TextDescribingCategory());
    // A missing price shows as a run of spaces rather than an empty string.
    mMaxPriceView.setText(mMaxPrice == null? "          " : mMaxPrice);
    mMedianPriceView.setText(mMedianPrice == null? "          " : mMedianPrice);
    mMinPriceView.setText(mMinPrice == null? "          " : mMinPrice);
    mMessageToUserView.setText(mMessageToUser == null? "" : mMessageToUser);
    }


  public void onHTTPRequestDone(HTTPRequestThread requestThread) 
    {
    DataInputStream in = requestThread.getReturnedData();
    int runningState = requestThread.getRunningState();
    // A null stream is treated as an abort, so it takes the default branch and leaves the screen
    // unchanged.
    if (in == null)
      runningState = HTTPRequestThread.SYSTEM_ABORTED;
    switch (runningState)
      {
      case HTTPRequestThread.FINISHED_NORMALLY: // request finished
        try {
          // Every reply starts with one status byte. What follows depends on that status.
          byte status = in.readByte();
          switch (status)
            {
            case Utilities.OK: // OK
              // These reads must follow the server's order exactly: grand total, analyzed count,
              // max, median, min, then the message. Any other order would misparse the stream.
              mGrandTotal = in.readInt();
              mNumAnalyzed = in.readInt();
              mMaxPrice = in.readUTF();
              mMedianPrice = in.readUTF();
              mMinPrice = in.readUTF();
              mMessageToUser = in.readUTF();
              // The stale flag is cleared only on success, so a failed fetch is tried again on the
              // next onResume.
              ebayApplication.mPriceCheckResultsNeedsRefetching = false;
              SetStatusRowWithNumberOfItems();
              RefreshFields();
              break; 
            case Utilities.GENERIC_CUSTOM_ERROR: // generic error
              ((ebayApplication)getApplication()).ReadAndToastGenericErrorStatus(this, in);
              break;
            // Rejected credentials sign the user out and close this screen.
            case Utilities.BAD_USERID_PASSWORD: // invalid user id or password
              Toast.makeText(this,getString(R.string.invalid_userid_or_password),Toast.LENGTH_LONG).show();
              ((ebayApplication)getApplication()).SignOut(false);
              finish();
              break;
            default:
              // An unrecognised status byte is shown as its number.
              Toast.makeText(this, "Failed with status=" + status, Toast.LENGTH_LONG).show();
              break;
            }
          }
        catch (IOException e) {
          Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
          }
        break;
      default:
        break;
      }
    }
  
 
  /**
   * Progress text from the request thread goes into the status row. SetStatusRowWithNumberOfItems
   * overwrites it once a successful reply is parsed.
   */
  public void onHTTPStatusMessage(HTTPRequestThread httpRequestThread, String message)
    {mStatusView.setText(message);}

  
  public void onHTTPNotifyProgress(HTTPRequestThread httpRequestThread, int progress){}


  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
    {
    super.onCreateOptionsMenu(menu);
    // The item ids 1, 5 and 3 are matched in onOptionsItemSelected. The memory item is added only
    // when the debug flag is set.
    menu.add(0, 1, 0, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
    menu.add(0, 5, 1, R.string.go_to_main_menu).setIcon(R.drawable.ic_menu_home);
    if (ebayApplication.mDebugMemory)
      menu.add (0, 3, 2, R.string.memory).setIcon(R.drawable.star_red_shooting);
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
      case 3: // memory
        ((ebayApplication)getApplication()).ToastMemory();
        break;
      case 1: // refresh
        Refetch();
        break;
      case 5: // go to main menu
        ebayApplication.JumpToMainMenu(ebay_SearchResults_PriceCheck.this);
        break;
      }
    // The superclass sees every selection, including the ones handled above.
    return super.onOptionsItemSelected(item);
    }

  
  //-------------------------------------------------------------------------------------------
  public void onClick(View v) 
    {
    if (v == mOptionsButton)
      {
      Intent intent = new Intent(ebay_SearchResults_PriceCheck.this, ebay_SearchOptions.class);
      // The key makes the options screen edit the same shared parameters, and SearchType selects
      // its price-check mode.
      intent.putExtra("Key", mKey);
      intent.putExtra("SearchType", ebay_SearchOptions.PRICECHECK);
      startActivityForResult(intent, CHANGE_SEARCH_OPTIONS);
      }
    }

  
  //-------------------------------------------------------------------------------------------
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    super.onActivityResult(requestCode, resultCode, data);
    Bundle bundle = null;
    // data may be null. The bundle is read only in the RESULT_OK branch.
    if (data != null)
      bundle = data.getExtras();
    switch(requestCode)
      {
      case CHANGE_SEARCH_OPTIONS:
        if (resultCode == RESULT_OK)
          {
          String newQuery = bundle.getString("Query");
          String newCategoryFilter = bundle.getString("CategoryFilter");
          String oldQuery = mSearchParameters.mQuery;
          String oldCategoryFilter = mSearchParameters.mCategoryFilter;
          CategoryMatch[] oldMatchingCategories = mSearchParameters.mMatchingCategories;
          // The query is compared with equals, so an OK result must contain "Query". The category
          // filter is compared with the null-aware helper because it may be null.
          boolean queryChanged = !newQuery.equals(oldQuery);
          boolean categoryFilterChanged = !Utilities.AreNullableStringsEqual(newCategoryFilter, oldCategoryFilter);
          if (queryChanged || categoryFilterChanged) 
            {
            mSearchParameters.mQuery = newQuery;
            mSearchParameters.mCategoryFilter = newCategoryFilter;
            if (!queryChanged)
              mSearchParameters.mMatchingCategories = oldMatchingCategories;
            // Clears the item lists of every adapter and resets each one to the -99 sentinel, so
            // those lists reload for the new search.
            for (ItemListAdapter adapter : ebayApplication.mItemListAdapters.values()) 
              {
              adapter.mItemList.clear();
              adapter.mGrandTotal = -99;
              }
            // Both price screens are marked stale. This screen also fetches at once because it is
            // in front.
            ebayApplication.mPriceCheckResultsNeedsRefetching = true;
            ebayApplication.mPrices2GoNeedsRefetching = true;
            Refetch();
            // The edited search is stored as the default for later sessions.
            mSearchParameters.SaveDefaultSearchParameters();
            }
          }
        break;
      }
    }
  
  }
