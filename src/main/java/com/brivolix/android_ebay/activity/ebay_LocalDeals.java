/*
 * Shows location-based deals in a WebView. On the first focus or resume, if neither a zip code nor
 * a lat/lon is stored in ebayApplication, it tries the last known coarse location and otherwise
 * asks for a zip code through ebay_SimpleTextEntry. Once a place is known, it builds a query URL
 * carrying that place plus user, country, app and device parameters, and loads it. The
 * mNeedToRefresh flag makes the load happen once, and it is set again whenever a new location or
 * zip code arrives. LocalDealsWebViewClient takes over every navigation: mailto links become send
 * intents, deal-list and text/html URLs stay in the WebView, and other links open outside it, each
 * logged to analytics.
 */
package com.brivolix.android_ebay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.util.Utilities;

import java.net.URLDecoder;

/**
 * ebay_LocalDeals
 * 
 * Shows local deals in a WebView.
 */
public class ebay_LocalDeals extends _ebay_BonfireActivity implements View.OnKeyListener, View.OnClickListener
{
	/**
	 * Starts true so the first focus triggers a load. It is cleared when saved WebView state is
	 * restored, so the restored page is not reloaded.
	 */
	boolean mNeedToRefresh = true;
	boolean mDestroyed = false;
	RelativeLayout mStatusBar;
	TextView mStatusView;
	Button mOptionsButton;
	WebView mWebView;

	// Static:
	private static final String LOCAL_DEALS_URL_PREFIX = "http://localdeals.example/ebayserver/servlet/Controller?Command=G_GetDeals";
	
	// Request codes:
	private static final int SHOW_ZIP_FORM = 0;
	
	/**
	 * getAllButtonsAndImageViews()
	 */
	@Override
	View[] getAllButtonsAndImageViews()
	{
		return new View[] {mOptionsButton};
	}
	
	/**
	 * getDefaultWindowTitle()
	 */
	@Override
	String getDefaultWindowTitle()
	{
		// The window title comes from the shared application context rather than a string
		// resource.
		return ebayApplication.mContext.GetStandardTitle();
	}
	
	/**
	 * onCreate()
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_only);	

        setProgressBarVisibility(true);
		        		
		mStatusBar		= (RelativeLayout)findViewById(R.id.status_bar);
        mStatusView 	= (TextView)findViewById(R.id.status);
        mOptionsButton	= (Button)findViewById(R.id.options);
        mWebView		= (WebView)findViewById(R.id.webview);
        
        mStatusBar.setBackgroundColor(getResources().getColor(R.color.deals_status_bar_bg));

        mOptionsButton.setText(R.string.change_location);
        mOptionsButton.setOnClickListener(this);

        mWebView.getSettings().setJavaScriptEnabled(true); 
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setSupportMultipleWindows(true);
        
        // Only add the zoom controls on SDK level 10 and below
        if (ebayApplication.mSDKLevel <= 10)
        	mWebView.getSettings().setBuiltInZoomControls(true);
        
        // Every link the page follows goes through this client (see shouldOverrideUrlLoading). The
        // initial scale chosen next needs both screen sides inside a band: 480x480 or smaller gets
        // 80, both sides 720 or more gets 130, and anything else, such as 480x800, gets 100.
        mWebView.setWebViewClient(new LocalDealsWebViewClient(this));

        // Initial scale by screen size
		if (ebayApplication.mWidth <= 480 && ebayApplication.mHeight <= 480)
			mWebView.setInitialScale(80);
	        
		else if (ebayApplication.mWidth >= 720 && ebayApplication.mHeight >= 720)
			mWebView.setInitialScale(130);

		else
			mWebView.setInitialScale(100);
        
	    if (savedInstanceState == null)
	        getIntent().getExtras(); 
	   
	    // Restore saved state
	    else
	    {
	    	// Restoring the WebView's own saved state brings back its page and history without a
	    	// new request.
	    	mWebView.restoreState(savedInstanceState);
	    	mNeedToRefresh = false;
	    }
	}

	/*
	 * onSaveInstanceState()
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
		// This bundle is what onCreate hands back to restoreState.
		mWebView.saveState(outState);
	}
	
	/*
	 * onResume()
	 */
	@Override
	protected void onResume()
	{
	    super.onResume();        
	    // Calling the focus handler here runs the load logic on every resume, even when no focus
	    // event arrives.
	    onWindowFocusChanged(true);
	}
	
	/**
	 * onWindowFocusChanged()
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
        ( (ebayApplication) this.getApplication()).SetWelcomeTitle(this);
		
		// The flag is cleared before any work, so repeated focus events and the recursive retry
		// below do not load twice.
		if (hasFocus && mNeedToRefresh)
		{
			mNeedToRefresh = false;
		
			// No zip code, no lat lon -- see what we can do
			if (ebayApplication.mLatLon == null && ebayApplication.mZipCode == null)
			{
		        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		        
			        Criteria criteria = new Criteria();
			        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			      
			        // With true, getBestProvider considers only enabled providers and returns null
			        // if none matches. In that case the network provider name is used.
			        String bestProvider = locationManager.getBestProvider(criteria, true);
			        
			        if (bestProvider == null) 
			        	bestProvider = LocationManager.NETWORK_PROVIDER;
			        
			        // Only a cached fix is read; no new location is requested, so this can be null
			        // and lead to the zip form.
			        Location loc = locationManager.getLastKnownLocation(bestProvider);

			        if (loc != null)
			        {
			        	ebayApplication.mLatLon = new double[2];
			        	ebayApplication.mLatLon[0] = loc.getLatitude();
			        	ebayApplication.mLatLon[1] = loc.getLongitude();
			        	
			        	// Try again
			        	mNeedToRefresh = true;
			        	// mLatLon is now set, so this recursive call takes the branch that builds
			        	// and loads the URL.
			        	onWindowFocusChanged(true);
			        }
			        
			        else
			        	ShowZipCodeForm();
			}
			
			// We have a place -- jump to it
			else
			{
				// A zip code takes precedence over lat/lon when both are stored.
				String url = LOCAL_DEALS_URL_PREFIX;
				
				// Asking by zip code
				if (ebayApplication.mZipCode != null)
					url += "&z=" + Utilities.encode(ebayApplication.mZipCode);
					
				// Asking by lat/lon
				else
				{
					// The doubles are appended with Java's default formatting. For example, 40.5
					// and -73.25 produce "&lat=40.5&lon=-73.25".
					url += "&lat=" + ebayApplication.mLatLon[0];
					url += "&lon=" + ebayApplication.mLatLon[1];
				}

	            // Adds the encoded user id, or "defaultuser" when none is stored.
	            if (url.indexOf("&u=") == -1) 
	            	url += "&u=" + ((ebayApplication.mUserId != null) ? Utilities.encode(ebayApplication.mUserId) : "defaultuser");
	            
	            url += "&si=" + ebayApplication.mCurrentCountryCode;
	            url += "&av=" + ebayApplication.mAppVersion;
	            url += "&sn=" + ebayApplication.mSubId;
	            url += "&sw=" + ebayApplication.mWidth;
	            url += "&sh=" + ebayApplication.mHeight;
	            url += "&sdk=" + ebayApplication.mSDKLevel;
	            url += "&c=137";
	            url += "&a_pm=" + Utilities.encode(Build.MODEL);
	            url += "&a_pp=" + Utilities.encode(Build.PRODUCT);
	            url += "&android=1";
	            url += "&ngl=2";
	            
	        	// Load it
	        	mWebView.loadUrl(url);
			}
		}	
	}
	
	/**
	 * onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		mDestroyed = true;
		// The WebView is destroyed before the activity's own teardown.
		mWebView.destroy();
		super.onDestroy();
	}
	
	/**
	 * onKeyDown()
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back steps through the WebView's history first. Only when there is nothing to go back to
	    // does the activity handle it.
	    if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) 
	    {
	    	mWebView.goBack();
	        return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}	

	/**
	 * onKey()
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Returning false leaves every key event unconsumed.
		return false;
	}

	/**
	 * onClick()
	 */
	public void onClick(View v)
	{
		if (v == mOptionsButton)
			ShowZipCodeForm();
	}
	
	/**
	 * ShowZipCodeForm()
	 */
	private void ShowZipCodeForm()
	{
    	Intent act = new Intent(this, ebay_SimpleTextEntry.class);
    	act.putExtra("Instructions", getString(R.string.enter_zip_code));
    	
    	// Country code 0 gets a numeric keypad; any other code gets a text keyboard.
    	if (ebayApplication.mCurrentCountryCode == 0)
    		act.putExtra("InputType", InputType.TYPE_CLASS_NUMBER);
    	else
    		act.putExtra("InputType", InputType.TYPE_CLASS_TEXT);
    	
		// The current zip code, if any, is shown for editing.
		if (ebayApplication.mZipCode != null)
			act.putExtra("Prefill", ebayApplication.mZipCode);
		
		startActivityForResult(act, SHOW_ZIP_FORM);
	}
	
	/**
	 * onActivityResult()
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		Bundle extras = null;
		
		if (data != null)
			extras = data.getExtras();
		
		switch (requestCode) 
		{
			case SHOW_ZIP_FORM:
			{
				// An OK result must carry extras with "Entry", since extras is read without a null
				// check. If the form was cancelled while no location exists, the activity
				// finishes. If a place is already known, the current page stays.
				if (resultCode == Activity.RESULT_OK)
				{
					ebayApplication.mZipCode = extras.getString("Entry");
					mNeedToRefresh = true;
					onWindowFocusChanged(true);
				}
				
				// Nothing entered yet -- return to main screen
				else if (ebayApplication.mLatLon == null && ebayApplication.mZipCode == null)
					finish();
			}
			break;
			
			default: break;
		}
	}
	
	/**
	 * ====================================================================================
	 * LocalDealsWebViewClient
	 * ====================================================================================
	 */
	private class LocalDealsWebViewClient extends WebViewClient
	{
		/**
		 * Held so the client can start intents, set the title and update the status view of the
		 * owning activity.
		 */
		ebay_LocalDeals mActivity = null;
		
		/**
		 * LocalDealsWebViewClient()
		 */
		public LocalDealsWebViewClient(ebay_LocalDeals activity)
		{
			super();
			mActivity = activity;
		}
	
		/*
		 * shouldOverrideUrlLoading()
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// Example: "mailto:x?subject=Hi%20there&body=Look" gives a subject of "Hi%20there"
			// (between "subject=" and "&body=") and a body of "Look". Decoding then turns the
			// subject into "Hi there".
			if (url.startsWith("mailto:"))
			{
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("plain/text");
				
				// a link without a subject or a body leaves that part empty
				String subject = (url.indexOf("subject=") == -1) ? "" : url.substring(url.indexOf("subject=") + 8, (url.indexOf("&body=") == -1) ? url.length() : url.indexOf("&body="));
				String bodyText = (url.indexOf("body=") == -1) ? "" : url.substring(url.indexOf("body=") + 5);
				
				// URLDecoder turns percent-escapes back into characters and '+' into a space.
				subject = URLDecoder.decode(subject);
				bodyText = URLDecoder.decode(bodyText);
				
			    i.putExtra(Intent.EXTRA_SUBJECT, subject);
			    i.putExtra(Intent.EXTRA_TEXT,bodyText);

			    try
			    {
			    	// If no app can handle the send intent, the catch shows a toast and logs an
			    	// "unsupported" event instead.
			    	mActivity.startActivity(i);
		            // HACK, ignore the url
		            view.reload();
		            
					ebayApplication.mGoogleAnalyticsTracker.trackEvent(
					          "Local Deals",  // Category
					          "Local Deals Email",  // Action
					          subject, // Label
					          0);       // Value

					ebayApplication.mGoogleAnalyticsTracker.dispatch();
			    }
			    
			    catch (Exception e)
			    {
					Toast.makeText(mActivity, "Email not supported on this device", Toast.LENGTH_SHORT).show();
					
					ebayApplication.mGoogleAnalyticsTracker.trackEvent(
					          "Local Deals",  // Category
					          "Local Deals Email Unsupported",  // Action
					          subject, // Label
					          0);       // Value

					ebayApplication.mGoogleAnalyticsTracker.dispatch();
			    }
			}
			
			else
			{
				// Only one analytics event fires per URL. G_GetDeals is checked first, then
				// G_DealClick, and then any URL not containing text/html.
				if (url.contains("G_GetDeals"))
				{
					ebayApplication.mGoogleAnalyticsTracker.trackEvent(
					          "Local Deals",  // Category
					          "Local Deals G_GetDeals",  // Action
					          url, // Label
					          0);       // Value

					ebayApplication.mGoogleAnalyticsTracker.dispatch();
				}
				
				else if (url.contains("G_DealClick"))
				{
					ebayApplication.mGoogleAnalyticsTracker.trackEvent(
					          "Local Deals",  // Category
					          "Local Deals G_DealClick",  // Action
					          url, // Label
					          0);       // Value

					ebayApplication.mGoogleAnalyticsTracker.dispatch();
				}
				
				else if (!url.contains("text/html"))
				{
					ebayApplication.mGoogleAnalyticsTracker.trackEvent(
					          "Local Deals",  // Category
					          "Local Deals url click",  // Action
					          url, // Label
					          0);       // Value

					ebayApplication.mGoogleAnalyticsTracker.dispatch();
				}
					
			    // Just in case it's html we need to keep control
			    if (!url.contains("G_GetDeals") && !url.contains("text/html"))
			    {
			    	// A URL containing neither marker is handed to another app through ACTION_VIEW
			    	// and is not loaded in this WebView.
			    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    	mActivity.startActivity(i);
			    }

			    else
			    {
			    	// A text/html URL shows a please-wait title. A G_GetDeals URL uses the URL
			    	// itself as the title.
			    	if (url.contains("text/html"))
			    		mActivity.setTitle(R.string.please_wait);
			    	
			    	else
			    		mActivity.setTitle(url);
			    	
			    	view.loadUrl(url);
			    }
			}
			
		    // Returning true means the WebView never navigates by itself; every page it shows is
		    // loaded explicitly above.
		    return true;
		}
		
		/**
		 * onPageStarted()
		 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			super.onPageStarted(view, url, favicon);
			// Status shows "loading" until onPageFinished clears it, or onReceivedError replaces
			// it.
			mActivity.mStatusView.setText(R.string.loading);
		}
        
		/**
		 * onPageFinished()
		 */
	    @Override
	    public void onPageFinished(WebView view, String url) 
	    {
	        super.onPageFinished(view, url);
	        mActivity.mStatusView.setText("");
	    }
	    
	    /**
	     * onReceivedError()
	     */
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
	    {
	    	// The error status and the toast text both come from the WebView's error description.
	    	mActivity.mStatusView.setText(R.string.error);
		    Toast.makeText(mActivity, "Web error: " + description, Toast.LENGTH_SHORT).show();
	    }
	}

}
