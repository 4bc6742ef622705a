/*
 * Runs an eBay payment page inside a WebView, signed in with cookies fetched from the app's own
 * server. On the first onResume, while ebayApplication.mSignInCookies is null, the activity shows
 * a local explanation page and starts one HTTP request for the cookies. onHTTPRequestDone stores
 * whatever cookies arrive and calls onResume again. That second pass copies the cookies into the
 * WebView cookie store for mInitialURL and loads that URL. The two inner clients keep the window
 * title and progress bar in step with the page.
 */
package com.brivolix.android_ebay.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.data.BonfireCookie;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class ebay_PaymentViaWeb extends _ebay_BonfireActivity implements HTTPResultListener,	
View.OnClickListener, View.OnKeyListener {

	/**
	 * Request id that tells onHTTPRequestDone this reply carries the sign-in cookies.
	 */
	private static final long HTTP_RESPONSE_GET_SIGNIN_COOKIES = 0x01;
	boolean mDestroyed = false;
	String mInitialURL;
	HTTPRequestThread mHTTPRequestThreadForSignInCookies;

	/**
	 * Lists the back-to-app button as this screen's only button or image view.
	 */
	View[] getAllButtonsAndImageViews() {
		return new View[] { mBtnGoBackToApp };
	}
	
	String getDefaultWindowTitle() {
		return ebayApplication.mContext.GetStandardTitle();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.payment_via_web);
		mWebView = (WebView) findViewById(R.id.webview);
		mBtnGoBackToApp = (Button) findViewById(R.id.btn_back_to_app);

		// A desktop browser user agent, so the server sends its desktop pages rather than a mobile
		// layout.
		mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.6) Gecko/20091201 Firefox/3.5.6 GTB6 (.NET CLR 3.5.30729)");
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setSupportMultipleWindows(true);
	// Built-in zoom controls are turned on only when ebayApplication.mSDKLevel is 10 or lower.
	if(ebayApplication.mSDKLevel <=10)
		mWebView.getSettings().setBuiltInZoomControls(true);

		mWebView.setWebViewClient(new PaymentsWebViewClient(this));
		mWebView.setWebChromeClient(new PaymentsWebChromeClient(this));
		
		if( mBtnGoBackToApp != null )
			mBtnGoBackToApp.setOnClickListener(this);
		
		// A fresh start reads the URL from the intent extras. After recreation, the URL and the
		// WebView history come back from the bundle written by onSaveInstanceState.
		if( savedInstanceState == null ) {
			// initial start-up
			mInitialURL = getIntent().getExtras().getString("InitialURL");
		}
		else {
			mInitialURL = savedInstanceState.getString("InitialURL");
			mWebView.restoreState(savedInstanceState);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("InitialURL", mInitialURL);
		// Saving the WebView state lets the restoreState call in onCreate bring back the current
		// page and its back history.
		mWebView.saveState(outState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The null check is what separates the two passes. onHTTPRequestDone always replaces the
		// field with a Vector before calling onResume again, so this branch runs once even if the
		// request fails or returns no cookies.
		if( ebayApplication.mSignInCookies == null ) {
			setTitle(R.string.please_wait);
			
			// zoom to 100%
			mWebView.setInitialScale(100);
			
			mWebView.loadData(getString(R.string.payment_web_explanation),
					"text/html", "UTF-8");
			
			// go retrieve the precious cookies
			mHTTPRequestThreadForSignInCookies = HTTPRequestThread.MakeHTTPCall(
					this,
					this, 
					"https://s2.server.example/es/s/Ctrl", 
					"Command=GetEbaySignInCookies", 
					true, 
					25000,
					HTTP_RESPONSE_GET_SIGNIN_COOKIES);
			
			// The window progress bar runs from 0 to 10000, so 3300 shows about a third done while
			// the cookie request is pending.
			setProgress(3300);
		}
		else {
			// The URL is loaded only when the WebView shows nothing, or shows the explanation page
			// that loadData put up with the "text/html" MIME type. A later resume on a real page
			// leaves the user where they are.
			if( (mWebView.getUrl() == null) ||
					(mWebView.getUrl().length() == 0) ||
					(mWebView.getUrl().contains("text/html")) ) {
	
				CookieSyncManager.createInstance(this);
				CookieManager cookieManager = CookieManager.getInstance();
				
				// Each stored cookie is written as a Set-Cookie header value against mInitialURL.
				// The sync call then flushes them before loadUrl sends the request.
				for( BonfireCookie bc: ebayApplication.mSignInCookies ) {
					String cookie_string = bc.generateSetCookieHTTPHeader();
					cookieManager.setCookie(mInitialURL, cookie_string);
				}
				CookieSyncManager.getInstance().sync();
	
				setTitle(mInitialURL);
				mWebView.setInitialScale(60);
				
	
				mWebView.loadUrl(mInitialURL);
			}
		}
	}
	
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first. The activity's own back handling runs only
        // when there is no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
        	mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}
	
	
	@Override
	protected void onDestroy() {
		mDestroyed = true;
		mWebView.destroy();
		super.onDestroy();
	}


	private class PaymentsWebChromeClient extends WebChromeClient {
		ebay_PaymentViaWeb mActivity;
		
		public PaymentsWebChromeClient(ebay_PaymentViaWeb activity) {
			mActivity = activity;
		}
		
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// Data URLs from loadData contain "text/html", so they show the please-wait title
			// instead of a raw URL.
			String url = view.getUrl();
			
			if( (url != null) && (url.length() > 0) ) {
				if( url.contains("text/html") )
					mActivity.setTitle(R.string.please_wait);
				else {
					mActivity.setTitle(url);
					// WebView reports 0 to 100, and the window bar expects 0 to 10000. For
					// example, 45 becomes 4500.
					mActivity.setProgress(progress*100);
				}
			}
		}
		
		
	}

	private class PaymentsWebViewClient extends WebViewClient {
		ebay_PaymentViaWeb mActivity;
		
		public PaymentsWebViewClient(ebay_PaymentViaWeb activity) {
			mActivity = activity;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Keeps every link inside this WebView, titled the same way as in onProgressChanged.
			// Returning true after loadUrl stops the system from handing the URL to another app.
			if( url.contains("text/html") ) {
				mActivity.setTitle(R.string.please_wait);
			}
			else
				mActivity.setTitle(url);
			
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			CookieManager.getInstance();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Toast.makeText(mActivity, "Web error: "+description, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		DataInputStream dis = hrt.getReturnedData();
		int runningState = hrt.getRunningState();
		int status = 0;
		
		// no data means the request was aborted
		if( dis == null )
			runningState = HTTPRequestThread.SYSTEM_ABORTED;
		
		// The cookie list is replaced before the status is read. Any failure path, including an
		// abort or an IOException partway through, therefore leaves an empty list behind and not
		// null.
		if( hrt.getRequestId() == HTTP_RESPONSE_GET_SIGNIN_COOKIES ) {
			// all gone now...
			ebayApplication.mSignInCookies = new Vector<BonfireCookie>();

			switch( runningState ) {
			
			// request finished successfully
			case HTTPRequestThread.FINISHED_NORMALLY:
				
				try {
					status = dis.readByte();
					
					switch( status ) {
					
					// status OK
					case Utilities.OK:
						// The reply is a status byte, then a cookie count, then that many cookies,
						// each read in order by BonfireCookie from the same stream.
						int num_cookies = dis.readInt();
						
						for( int i = 0; i < num_cookies; i++ ) {
							BonfireCookie bc = new BonfireCookie();
							bc.PopulateFieldsFromDataInputStream(dis);
							ebayApplication.mSignInCookies.add(bc);
						}
						
						break;
						
					}
					
				}
				catch (IOException e) {
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				}
				break;
			}
			
			// Re-entering onResume takes the else branch now that the list exists, which loads
			// mInitialURL with the cookies just stored.
			onResume();
		}
		
	}

	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {
	}

	public void onHTTPStatusMessage(HTTPRequestThread hrt, String message) {
		// Only timeout messages are shown; other status messages from the request thread are
		// dropped.
		if( hrt.getRunningState() == HTTPRequestThread.TIMED_OUT ) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

  
   @Override  
   public boolean onCreateOptionsMenu(Menu menu) {
       super.onCreateOptionsMenu(menu);
       // Menu id 5 returns to the main menu. Id 3, a memory toast, is added only when
       // ebayApplication.mDebugMemory is set. onOptionsItemSelected matches these ids.
       menu.add(0, 5, 1, R.string.go_to_main_menu).setIcon(R.drawable.ic_menu_home);
       if( ebayApplication.mDebugMemory )
    	   menu.add(0, 3, 2, R.string.memory).setIcon(R.drawable.star_red_shooting);
       return true;  
   }  

   @Override  
   public boolean onPrepareOptionsMenu(Menu menu) {  
       return true; 
   }  

   @Override  
   public boolean onOptionsItemSelected(MenuItem item) {  
       switch (item.getItemId()) {  
	   case 5:
		   ebayApplication.JumpToMainMenu(this);
		   break;

       case 3:
    	   ((ebayApplication)getApplication()).ToastMemory();
    	   break;
      }  
   
      return super.onOptionsItemSelected(item);  
   }

	Button mBtnGoBackToApp;
	WebView mWebView;
	
	public void onClick(View view) {
		if( view == mBtnGoBackToApp ) {
			// RESULT_OK is returned to the activity that opened the payment page.
			setResult(RESULT_OK);
			finish();
		}
	}

	
}
