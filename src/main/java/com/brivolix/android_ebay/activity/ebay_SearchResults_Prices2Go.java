/*
 * Shows a web page of price results inside a WebView for the shared search query. The URL is built
 * from a fixed prefix plus the encoded query, the app version, mSubId and the screen width and
 * height. onWindowFocusChanged loads it only when the app-wide mPrices2GoNeedsRefetching flag is
 * set, then clears the flag. A fresh start sets the flag; recreation restores the WebView's own
 * state instead. The options screen can change the query, which clears shared item lists and flags
 * both price screens so the page reloads on the next focus. An inner WebViewClient keeps
 * navigation inside the WebView and reflects page state in the status row, and Back steps through
 * the WebView history first.
 */
package com.brivolix.android_ebay.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.adapter.ItemListAdapter;
import com.brivolix.android_ebay.data.SearchParameters;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.util.Utilities;

public class ebay_SearchResults_Prices2Go extends _ebay_BonfireActivity implements View.OnClickListener, View.OnKeyListener
  {
  // --- Layout items:
  RelativeLayout mStatusBar;
  TextView mStatusView;
  Button mOptionsButton;

  WebView mWebView;
   
  boolean mDestroyed = false;
  String mKey = null;
  SearchParameters mSearchParameters;
 
  private static final int CHANGE_SEARCH_OPTIONS = 0; // Id to identify changing the search options
  /**
   * Base URL that already contains query parameters. Further parameters are appended with "&".
   */
  private static final String P2G_URL_PREFIX = "http://wap.pricesearch.example/ebayserver/servlet/Controller?Command=P2GWapSearch&insideapp=1";
  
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
    setContentView(R.layout.prices2go);

    // ----Locate the GUI elements
    mStatusBar = (RelativeLayout) findViewById(R.id.status_bar);
    mStatusView = (TextView) findViewById(R.id.status);
    mOptionsButton = (Button) findViewById(R.id.options);
    mWebView = (WebView) findViewById(R.id.webview);
    
    // ----Assign the listeners
    mOptionsButton.setOnClickListener(this);

    WebSettings webSettings = mWebView.getSettings();
    // JavaScript and pop-up windows are allowed for the loaded pages.
    webSettings.setJavaScriptEnabled(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setSupportMultipleWindows(true);
    // Built-in zoom controls are turned on only for SDK level 10 and below.
    if (ebayApplication.mSDKLevel <= 10)
      webSettings.setBuiltInZoomControls(true);

    mWebView.setWebViewClient(new Prices2GoWebViewClient(this));
    
    // Set zoom level based on resolution:
    if ((ebayApplication.mWidth <= 480) && (ebayApplication.mHeight <= 480))
      mWebView.setInitialScale(80);
    else if ((ebayApplication.mWidth >= 720) && (ebayApplication.mHeight >= 720))
      mWebView.setInitialScale(120);
    else
      mWebView.setInitialScale(100);

    // ---- Get parameters from activity create
    if (savedInstanceState == null)
      {
      mKey = getIntent().getExtras().getString("Key");
      // A fresh start forces the page to load on the first focus.
      ebayApplication.mPrices2GoNeedsRefetching = true;
      }
    else
      {
      mKey = savedInstanceState.getString("Key");
      // Recreation restores the page and its history instead of reloading. The flag is not set
      // here, so there is no reload unless another screen set it.
      mWebView.restoreState(savedInstanceState);
      }

    mSearchParameters = ebayApplication.mSearchParameters.get(mKey);
    // The screen cannot build its URL without parameters, so it reports the problem and closes.
    if (mSearchParameters == null)
      {
      Toast.makeText(this, "mSearchParameters is null", Toast.LENGTH_LONG).show();
      finish();
      }
    }


  @Override
  protected void onSaveInstanceState(Bundle outState)
    {
    super.onSaveInstanceState(outState);
    outState.putString("Key", mKey);
    // The WebView state goes into the same bundle that onCreate passes to restoreState.
    mWebView.saveState(outState);
    }

  
  @Override
  public void onStart()
    {
    super.onStart();
    onWindowFocusChanged(true);
    }


  @Override
  protected void onResume()
    {
    super.onResume();
    // Passing true runs the reload check on every resume, so a flag set by another screen takes
    // effect when the user returns here.
    onWindowFocusChanged(true);
    }


  @Override
  public void onWindowFocusChanged(boolean hasFocus)
    {
    super.onWindowFocusChanged(hasFocus);

    ((ebayApplication) getApplication()).SetWelcomeTitle(this);
    // The page loads once for each time the flag is set, because the flag is cleared right after
    // loadUrl.
    if (hasFocus && ebayApplication.mPrices2GoNeedsRefetching)
      {
      String s = P2G_URL_PREFIX;
      // Only the query is sent. The category filter is not part of this URL.
      s += "&q=" + Utilities.encode(mSearchParameters.mQuery);
      s += "&av=" + ebayApplication.mAppVersion;
      s += "&sn=" + ebayApplication.mSubId;
      s += "&sw=" + ebayApplication.mWidth;
      s += "&sh=" + ebayApplication.mHeight;
      
      mWebView.loadUrl(s);
      ebayApplication.mPrices2GoNeedsRefetching = false;
      }
    }


  @Override
  protected void onDestroy()
    {
    mDestroyed = true;
    // The WebView is destroyed before the superclass teardown.
    mWebView.destroy();
    super.onDestroy();
    }

  
  public void onClick(View v)
    {
    if (v == mOptionsButton)
      {
      Intent intent = new Intent(ebay_SearchResults_Prices2Go.this, ebay_SearchOptions.class);
      intent.putExtra("Key", mKey);
      intent.putExtra("SearchType", ebay_SearchOptions.PRICES2GO);
      startActivityForResult(intent, CHANGE_SEARCH_OPTIONS);
      }
    }

  
  // -------------------------------------------------------------------------------------------
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    super.onActivityResult(requestCode, resultCode, data);
    Bundle bundle = null;
    if (data != null) bundle = data.getExtras();

    switch (requestCode)
    {
      case CHANGE_SEARCH_OPTIONS:
        if (resultCode == RESULT_OK)
          {
          String newQuery = bundle.getString("Query");
          String oldQuery = mSearchParameters.mQuery;
          // Only a query change matters on this screen. Category changes from the options screen
          // are ignored.
          boolean queryChanged = (! Utilities.AreNullableStringsEqual(oldQuery, newQuery));
          if (queryChanged)
            {
            mSearchParameters.mQuery = newQuery;
            if (! Utilities.AreNullableStringsEqual(oldQuery, newQuery)) 
              {
              // Empties every shared item list and resets it to -99 so list screens refetch.
              for (ItemListAdapter adapter : ebayApplication.mItemListAdapters.values()) 
                {
                adapter.mItemList.clear();
                adapter.mGrandTotal = -99;
                }
              ebayApplication.mPriceCheckResultsNeedsRefetching = true;
              // Nothing loads here. The following onResume calls onWindowFocusChanged, which sees
              // the flag and loads the new URL.
              ebayApplication.mPrices2GoNeedsRefetching = true;
              }
            mSearchParameters.SaveDefaultSearchParameters();
            }
          }
        break;
      }
    }

  
  // ------------------------------------------------------------------------------
  private class Prices2GoWebViewClient extends WebViewClient
    {
    ebay_SearchResults_Prices2Go mActivity;
   
    public Prices2GoWebViewClient(ebay_SearchResults_Prices2Go activity)
      {super(); mActivity = activity;}
  

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
      // The title shows "please wait" for URLs containing "text/html" and the URL itself
      // otherwise.
      if (url.contains("text/html"))
        mActivity.setTitle(R.string.please_wait);
      else
        mActivity.setTitle(url);
      // Loading the URL in this view and returning true keeps every link inside the app.
      view.loadUrl(url);
      return true;
      }
    
    
    @Override 
    public void onPageStarted(WebView view, java.lang.String url, Bitmap favicon)
      {
      super.onPageStarted(view, url, favicon);
      // The status row shows "loading" here and is cleared again in onPageFinished.
      mActivity.mStatusView.setText(R.string.loading);
      }
  
    
    @Override 
    public void onPageFinished(WebView view, java.lang.String url)
      {
      super.onPageFinished(view, url);
      mActivity.mStatusView.setText("");
      }

    @Override 
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
      {
      mActivity.mStatusView.setText(R.string.error);
      Toast.makeText(mActivity, "Web error: " + description, Toast.LENGTH_SHORT).show();
      }
    }

  
  public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    boolean handled = true;
    // Back goes through the WebView history first. Only when there is no history does the default
    // handling run.
    if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack())
      mWebView.goBack();
    else
      handled = super.onKeyDown(keyCode, event);
    return handled;
    }


  public boolean onKey(View v, int keyCode, KeyEvent event)
    {
    // Always returns false, so the event is left unconsumed.
    return false;
    }
 
  }
