/*
 * Acts as the home screen: it wires the search field and menu buttons, and sends each tap to a
 * search, a barcode scan, a sign-in or another screen. Every button tap first passes an EULA gate.
 * If the EULA is not yet accepted, the tapped view is saved and replayed once the EULA screen
 * returns RESULT_OK. Each resume clears the shared caches and adapters in ebayApplication and,
 * while mNeedToReadStartupSettings is true, fetches startup settings over HTTP. onHTTPRequestDone
 * then reads that binary reply field by field into ebayApplication statics and may show a
 * server-supplied dialog.
 */
package com.brivolix.android_ebay.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.adapter.ChatMsgListAdapter;
import com.brivolix.android_ebay.adapter.ItemListAdapter;
import com.brivolix.android_ebay.data.ClientItem;
import com.brivolix.android_ebay.data.SearchParameters;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;
import com.brivolix.android_ebay.util.Utilities;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Acts as its own click, key and HTTP-result listener, so one onClick routes every button and one
 * onHTTPRequestDone handles the settings reply.
 */
public class ebay_MainMenu extends _ebay_BonfireActivity implements View.OnClickListener, View.OnKeyListener, HTTPResultListener {

    // Activities This Activity Spawns
    private static final int LOGIN=0;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them. SETTINGS (3) is
     * also reused as the id of the debug memory menu item, which is a separate id space from
     * request codes.
     */
    private static final int LOGIN_THEN_MYEBAY=1;
    private static final int SETTINGS=3;
    private static final int EULA=4;
    private static final int BARCODE_SCAN=2;

    //HTTP Spawning
	private static final long HTTP_RESPONSE_SETTINGS=1;
	
    // Buttons
    Button mBtnSearchClear;
    Button mBtnSearch;
    Button mBtnMainMenuScanBarcode;
    Button mBtnMainMenuMyeBay;
    Button mBtnMainMenuDeals;
    Button mBtnMainMenuChat;
    Button mBtnMainMenuHistory;
    Button mBtnMainMenuPopular;

    // ImageViews
    ImageView mImgViewebayLogo;
    ImageView mBrivoLixThinLogo;
        
    // EditText (for doing the search)
    EditText mSearchField;
    
    // TextView (tagline)
    TextView mTagLine;
    
	// HTTP Thread'ing
	HTTPRequestThread mHTTPRequestThread;
	
	// for accepting EULA
	View mViewAfterEULA = null;

	

	
	/**
	 * Supplies the views the base activity works on; any field still null, such as a view missing
	 * from the layout, is passed through as null.
	 */
	@Override
	View[] getAllButtonsAndImageViews() {
		return new View[] {mImgViewebayLogo, mBtnSearchClear, mBtnSearch, mBtnMainMenuScanBarcode, 
				mBtnMainMenuMyeBay, mBtnMainMenuDeals, mBtnMainMenuChat, mBtnMainMenuPopular, 
				mBtnMainMenuHistory, mBrivoLixThinLogo};
	}

	
    @Override
	String getDefaultWindowTitle() {
    	// Delegates the default title to the shared application object rather than building it
    	// here.
    	return ebayApplication.mContext.GetStandardTitle();
	}
    
		
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first so its setup is in place before this layout is inflated.
        super.onCreate(savedInstanceState);        
        
        // If inflation fails the activity is told to finish, but the rest of onCreate still runs,
        // so findViewById may return null from here on.
        try {
        	setContentView(R.layout.main);
        }
        catch (InflateException ex) {
        	finish();
        }
        
    	// ImageViews
        mImgViewebayLogo = (ImageView)findViewById(R.id.img_logo);        

        // EditText (for doing the search)
        mSearchField = (EditText)findViewById(R.id.txt_search);
        
        // Buttons
        mBtnSearchClear = (Button)findViewById(R.id.btn_search_clear);
        mBtnSearch = (Button)findViewById(R.id.btn_search);
        mBtnMainMenuScanBarcode = (Button)findViewById(R.id.btn_mainmenu_barcode);
        mBtnMainMenuMyeBay = (Button)findViewById(R.id.btn_mainmenu_myebay);
        mBtnMainMenuDeals = (Button)findViewById(R.id.btn_mainmenu_deals);
        mBtnMainMenuChat = (Button)findViewById(R.id.btn_mainmenu_chat);
        mBtnMainMenuPopular = (Button)findViewById(R.id.btn_mainmenu_popular);
        mBtnMainMenuHistory = (Button)findViewById(R.id.btn_mainmenu_history);
        
        mBrivoLixThinLogo = (ImageView)findViewById(R.id.img_bonfire_media_thin_logo);
        
        // TextView (tagline)
        mTagLine = (TextView)findViewById(R.id.txt_tagline);
        
        // Each listener is attached only to views that were found, so a layout without one of
        // these ids does not crash here.
        if (mSearchField != null)
        	mSearchField.setOnKeyListener(this);
        if (mBtnSearchClear != null)
        	mBtnSearchClear.setOnClickListener(this);
        if (mBtnSearch != null)
        	mBtnSearch.setOnClickListener(this);
        if (mBtnMainMenuScanBarcode != null)
        	mBtnMainMenuScanBarcode.setOnClickListener(this);
        if (mBtnMainMenuMyeBay != null)
        	mBtnMainMenuMyeBay.setOnClickListener(this);
        if (mBtnMainMenuDeals != null)
        	mBtnMainMenuDeals.setOnClickListener(this);
        if (mBtnMainMenuChat != null)
        	mBtnMainMenuChat.setOnClickListener(this);
        if (mBtnMainMenuPopular != null)
        	mBtnMainMenuPopular.setOnClickListener(this);
        if (mBtnMainMenuHistory != null)
        	mBtnMainMenuHistory.setOnClickListener(this);
        
        //Samsung Specific Tagline, leaves default string for other platforms
        if (ebayApplication.mForSamsungStore)
        	mTagLine.setText(R.string.optimized_for_samsung);
    }
    
    
    @Override
    protected void onResume () {
    	// Runs on every return to this screen, so it resets state that other screens built during
    	// the previous visit.
    	super.onResume();
    	
    	// The "smart" clear is used here, while the settings result path uses the full
    	// clearItemAppCache.
    	ebayApplication.smartClearItemAppCache();
 
    	// completely reset message list
    	ebayApplication.mMessageListAdapter.ClearOutState();
    	
    	
    	
    	// clean stuff out of prior sessions
    	for (ItemListAdapter ila : ebayApplication.mItemListAdapters.values())
    		ila.DestroyAdapter();
    	// Each adapter is destroyed before the map is cleared, so the entries are released rather
    	// than just dropped from the map.
    	ebayApplication.mItemListAdapters.clear();
    	
    	// mUsers is emptied here and then refilled below with only the signed-in user, if there is
    	// one.
    	ebayApplication.mUsers.clear();
    	
    	ebayApplication.mLastGalleryAdapters.clear();
    	
    	// delete the ChatMsgListAdapters left over from prior sessions
		for (ChatMsgListAdapter cmla : ebayApplication.mChatMsgListAdapters.values())
			cmla.DestroyAdapter();
    	ebayApplication.mChatMsgListAdapters.clear();
    	
    	
    	//re-initialize user ebayApplication.mUsers array since watch list & history both have users too.
    	if(	ebayApplication.mUserId != null)
        {
        	// The current user is put back only when both the id and the user object are non-null.
        	// A signed-in id with no user object leaves mUsers empty.
        	if(ebayApplication.mUser != null)
        		ebayApplication.mUsers.put(ebayApplication.mUserId, ebayApplication.mUser);
        }
    	
        // The logo is reset on every resume, whatever the sign-in state.
        RefreshFields();  //Refresh Fields anyway

        // request garbage collection
        Runtime.getRuntime().gc(); 

        // Grab referrer
        final String PREFERENCES = "Prefs";
        // The referrer is read from the "Prefs" preferences file under the key "referrer"; a
        // missing key gives null.
        SharedPreferences settings = getApplicationContext().getSharedPreferences(PREFERENCES, 0);
        ebayApplication.mMarketInstallReferrer = settings.getString("referrer", null);
        // mReportedMainMenu is a static on the application, so the startup event is sent once per
        // process, not once per resume.
        if (!(ebayApplication.mReportedMainMenu)) {	// only report once
            if ((ebayApplication.mMarketInstallReferrer != null) && (ebayApplication.mMarketInstallReferrer.length() > 0)) {
            	// The last argument is 0 when no user id is set and 1 when signed in, so the event
            	// also records sign-in state at startup.
            	ebayApplication.mGoogleAnalyticsTracker.trackEvent("App", "Startup Main Menu - referrer", ebayApplication.mMarketInstallReferrer, (ebayApplication.mUserId == null)?0:1);
            }
            else {
            	ebayApplication.mGoogleAnalyticsTracker.trackEvent("App", "Startup Main Menu - no referrer", Integer.toString(Utilities.ANDROID_FREE), (ebayApplication.mUserId == null)?0:1);
            }
            ebayApplication.mReportedMainMenu = true;
        }

        // HTTP - Startup call to get the settings from the server
        if (ebayApplication.mNeedToReadStartupSettings) {
        	// A new settings request starts only when none is running, so quick pause/resume
        	// cycles do not stack requests. A failed or aborted reply leaves
        	// mNeedToReadStartupSettings true, and the next resume tries again.
        	if ((mHTTPRequestThread == null) || (mHTTPRequestThread.getRunningState() != HTTPRequestThread.RUNNING))
        		mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this, "https://s2.appserver.example/es/s/Ctrl", "Command=Ebay2_GetSettings", true, 45*1000, HTTP_RESPONSE_SETTINGS);
        }
    }

    @Override
    protected void onDestroy() {
        // clear disk cache here
        WebView webview = new WebView(this);
        // A throwaway WebView is created only to reach the WebView cache; clearCache(true) also
        // removes the on-disk files.
        webview.clearCache(true);
        
        // always call superclass destroy()
    	super.onDestroy();
	}
    
    
    private void RefreshFields() {
    	// Only the logo is refreshed; onResume and the settings result both call this.
    	mImgViewebayLogo.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_ebay_logo_400x190));
    }
    
    // OnKeyListener
    @Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Reports whether the key was consumed. Returning false lets every other key reach the
		// EditText as usual.
		boolean Handled = false;

		// Enter in the search field acts like the search button; Enter from any other view is not
		// handled here.
		if ((v == mSearchField) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			// Only the key-down starts a search, so one press does not search twice.
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				onClick(mBtnSearch);	// through the EULA gate, as the button
			// Both the down and up events of Enter are consumed, so the field never receives the
			// Enter key.
			Handled = true;
		}
		return Handled;
	}

    @Override
    public void onClick(View view) {
      
        //Ensure EULA has been clicked
        if (ebayApplication.mAcceptedEULA ==false) {
        	//Don't let them do stuff unless they click OK on the EULA, we are going to save where they clicked so we can advance them after they are done if they said they are ok with EULA
        	mViewAfterEULA = view;
        	// The tapped view was saved just above; the EULA result case replays it through
        	// onClick so the user does not have to tap again.
        	Intent eulaIntent = new Intent(this, ebay_EULA.class);
            startActivityForResult(eulaIntent, EULA);
            
            //report first use, noting whether we have referrer data
            final String PREFERENCES = "Prefs";
            SharedPreferences settings = getApplicationContext().getSharedPreferences(PREFERENCES, 0);
            ebayApplication.mMarketInstallReferrer = settings.getString("referrer", null);
            if ((ebayApplication.mMarketInstallReferrer != null) && (ebayApplication.mMarketInstallReferrer.length() > 0)) {
            	// This event is sent on every tap that reaches the gate, so a user who keeps
            	// backing out of the EULA is reported more than once. Both branches send the SDK
            	// level as label and value.
            	ebayApplication.mGoogleAnalyticsTracker.trackEvent("App", "First Use - referrer", Integer.toString(ebayApplication.mSDKLevel), ebayApplication.mSDKLevel);
            }
            else {
            	ebayApplication.mGoogleAnalyticsTracker.trackEvent("App", "First Use - no referrer", Integer.toString(ebayApplication.mSDKLevel), ebayApplication.mSDKLevel);
            }
        }
        else
        {

	        //Clear the Search From Box
	        if (view == mBtnSearchClear) {
	        	mSearchField.setText("");
	        }
	        //Initiate Search
	        if (view == mBtnSearch) {
	        	// The shared tab position is set to -99 before a new results screen opens; the
	        	// barcode path does the same, and chat does it on its own tab class.
	        	ebay_SearchResults.mSavedTabPosition = -99;
	        	UserChoseSearch();
	        }
	        //Initiate Barcode Scan
	        if (view == mBtnMainMenuScanBarcode) {
	        	ebay_SearchResults.mSavedTabPosition = -99;
	        	// Starts the scan for a result; the reply comes back in onActivityResult under
	        	// IntentIntegrator.REQUEST_CODE.
	        	IntentIntegrator.initiateScan(ebay_MainMenu.this);
	        }
	        //Go to My eBay, signing in first if needed
	        if (view == mBtnMainMenuMyeBay) {
	        	// With no user id, sign-in runs first under LOGIN_THEN_MYEBAY, and My eBay opens
	        	// only after a successful sign-in.
	        	if(ebayApplication.mUserId==null){
	                LoginThenMyeBay();
	            } else {
	            	GoToMyeBay();
	            }
	        }
	        //Go to Deals
	        if (view == mBtnMainMenuDeals) {
	        	int countryCode = ebayApplication.mCurrentCountryCode;
	        	Intent i;
	        	// Country code 0 opens the tabbed deals screen; any other code opens the plain
	        	// deals list.
	        	i= new Intent(this,(countryCode == 0) ? ebay_DealsTab.class : ebay_Deals.class);        	
	        	startActivity(i);
	        }
	        //Go to Chat
	        if (view == mBtnMainMenuChat) {
	        	ebay_ChatTab.mSavedTabPosition = -99;
	        	Intent chatActivity = new Intent(this,ebay_ChatTab.class);
	        	startActivity(chatActivity);
	        }
	        
	        if (view == mBtnMainMenuPopular) {

	        	Intent popularActivity = new Intent(this,ebay_PulseTab.class);
	        	startActivity(popularActivity);
	        	
	        }
	        if (view == mBtnMainMenuHistory) {
	        	Intent historyActivity = new Intent(this,ebay_History.class);
	        	startActivity(historyActivity);
	        }
        }
    }
   
    /**
     * A sign-in under the LOGIN request code; its result only resets the welcome title.
     */
    public void Login()
    {
        Intent signinActivity = new Intent(this, ebay_Login.class);
        startActivityForResult(signinActivity, LOGIN);
    }
    /**
     * Same sign-in screen, but its result code makes onActivityResult open My eBay when an id
     * comes back.
     */
    public void LoginThenMyeBay()
    {
        Intent signinActivity = new Intent(this, ebay_Login.class);
        startActivityForResult(signinActivity, LOGIN_THEN_MYEBAY);
    }

    public void GoToMyeBay()
    {
        Intent myeBayActivity = new Intent(this, ebay_MyeBay.class);
        startActivity(myeBayActivity);
    }
        
    // if the search text is valid, go to the list of items matching the search
	private void UserChoseSearch() {
    	// A search runs only for text that is not empty after trimming; otherwise the field
    	// shakes.
    	String q = mSearchField.getText().toString();
    	if ((q != null) && (q.trim().length() != 0)) {
    		// Check for the easter egg keywords FIRST here, if hit we don't take it any farther!
    		if (EasterEggCheck(q))
    			return;
    		
    		// does the Search Field contain just a number?  If so... we could launch directly to a new item view!
    		if (ClientItem.LooksLikeItemNumber(q.trim())) {
    			try {
    				// A value that passed the item number check but cannot be parsed, such as one
    				// larger than Long.MAX_VALUE, throws here and falls through to a keyword
    				// search.
    				Long itemId = Long.parseLong(q.trim());
    				Intent viewActivity = new Intent(this,ebay_ViewItem.class);
    				viewActivity.putExtra("ItemId", itemId);
    				startActivity(viewActivity);
    				return;
    			}
    			catch (Exception e) {
    				;	// not a usable item number, fall through to a normal search
    			}
    		}
    		
    		// setup the SearchParameters for this search
    		SearchParameters sp = new SearchParameters(q.trim());
    		// One SearchParameters object is stored under two keys, one for active and one for
    		// completed listings, and both keys go to the results screen to look it up.
    		String activeKey = sp.GetUniqueKey(false);
    		String completedKey = sp.GetUniqueKey(true);
            ebayApplication.mSearchParameters.put(activeKey, sp);
            ebayApplication.mSearchParameters.put(completedKey, sp);
    		
    		Intent viewActivity = new Intent(this,ebay_SearchResults.class);
    		viewActivity.putExtra("ActiveKey", activeKey);
    		viewActivity.putExtra("CompletedKey", completedKey);
    		startActivity(viewActivity);
    	}
    	else {
    		// Empty or whitespace-only input shakes the field instead of opening a screen.
    		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
    		mSearchField.startAnimation(shake);	
    	}
	}
    
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) { 
        // The extras bundle stays null when no intent came back, for example when a child screen
        // was cancelled without data.
        super.onActivityResult(requestCode, resultCode, intent);
       	Bundle bundle = null; String userid;
       	if (intent != null)
       		bundle = intent.getExtras();
     
        switch (requestCode) {  
            case LOGIN: {
            	((ebayApplication)getApplication()).SetWelcomeTitle(this);
                break;
            }
            case LOGIN_THEN_MYEBAY: {
                if(resultCode == RESULT_OK){
                    // My eBay opens only on RESULT_OK with a non-null "UserId" extra.
                    userid = bundle.getString("UserId");
                    if (userid != null)
                    	GoToMyeBay();
                }
                break;
            }
            case EULA: {
            	//Handle End of EULA Click
            	if(resultCode == RESULT_OK){
            		// set preference that EULA has been accepted
            		((ebayApplication)getApplication()).UserAcceptedEULA();
            		
            		// take user where they initially wanted to go, they should not have to click it twice
            		if (mViewAfterEULA != null)
            			onClick(mViewAfterEULA);
            	}
            	break;
            }
            case (SETTINGS): {
                //Re-Read the Preferences
                ((ebayApplication)getApplication()).ReadAutomatedPrefs();

                // force chat rooms and deals to reload fresh
                ebay_ChatTab.mChatRooms = null;
        		ebay_Deals.mDealList.clear();
        		ebay_DailyDeals.mDealList.clear();

                // force the images to be erased
                ebayApplication.clearItemAppCache();

                
                //Re-Init cookie from autologin
                ebayApplication.mSignInCookies = null;
        		ebayApplication.mCurrentPulseCategory = null;
            	ebayApplication.mCategoryCache.clear();
        		ebayApplication.mPulseCategories.clear();
        		ebayApplication.mPulseSearches.clear();            		

        		RefreshFields();  //Refresh the display

                Toast.makeText(this, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
                break;
            }
            case IntentIntegrator.REQUEST_CODE: {	// request code used by IntentIntegrator for barcode scans
            	// parseActivityResult may return null, and an empty scan gives no contents; both
            	// cases open nothing.
            	IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
           	    if (scanResult != null) {
           	    	String barcodeResult = scanResult.getContents();
           	    	if ((barcodeResult != null) && (barcodeResult.length() > 0)) {
                		// The scanned value is searched with a "BARCODE:" prefix, so a scan of
                		// 0123 becomes the query "BARCODE:0123".
                		SearchParameters sp = new SearchParameters("BARCODE:" + barcodeResult);
                		String key = sp.GetUniqueKey(false);
                        ebayApplication.mSearchParameters.put(key, sp);
                		// Unlike a typed search, only the active-listing key is stored, and the
                		// screen is told Completed=false.
                		Intent newintent = new Intent(this,ebay_SearchResults_ActiveOrCompleted.class);
                		newintent.putExtra("Key", key);
                		newintent.putExtra("Completed", false);
                		startActivity(newintent);
           	    	}
           	    }
            	break;
            }
        }
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The memory item is added only while debugmemory mode is on; it uses id SETTINGS (3), and
		// choosing it shows a memory toast instead of opening settings.
		if (ebayApplication.mDebugMemory) {
			menu.add(Menu.NONE, SETTINGS, Menu.FIRST+1, R.string.memory)
			.setIcon(R.drawable.star_green_shooting);
		}
		
		return true;
	}
    
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// these items always need to exist
		menu.removeItem(6);	// settings
		// Each item is removed before being added again, because this runs every time the menu
		// opens and would otherwise add duplicates.
		menu.removeItem(7);	// about
		menu.removeItem(2);	// sign out
    	menu.add(Menu.NONE, 6, Menu.FIRST, R.string.settings)
    		.setIcon(R.drawable.ic_menu_settings_holo_light);
    	menu.add(Menu.NONE, 7, Menu.FIRST + 1, R.string.about)
    		.setIcon(R.drawable.ic_menu_help_holo_light);
    	// Sign out (id 2) appears only while a user id is set.
    	if (ebayApplication.mUserId != null)
	    	menu.add(Menu.NONE, 2, Menu.FIRST + 2, R.string.signout)
	    		.setIcon(R.drawable.ic_menu_stop);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids: 6 is settings, 7 is about, 2 is sign out, and SETTINGS (3) is the debug memory
		// toast.
		switch (item.getItemId()) {
			case 6 : {	// settings
				Intent settingsActivity = new Intent(this,ebay_Preferences.class);
				//Start the settings as a sub activity
				startActivityForResult(settingsActivity,SETTINGS);
				break;
			}
			case 7 : {	// about
				Intent aboutActivity = new Intent(this,ebay_About.class);
				startActivity(aboutActivity);
				break;
			}
	        case 2: {	// sign out
                //They Say Log Out we erase credentials and user id and are signed in no more, clear welcome title
            	((ebayApplication)getApplication()).SignOut(true);
            	((ebayApplication)getApplication()).SetWelcomeTitle(this);
                break;
        	}
			case (SETTINGS): {
				((ebayApplication)getApplication()).ToastMemory();
				break;
			}
		}
		// Every selection, handled here or not, is also passed to the base class, and its return
		// value is used.
		return super.onOptionsItemSelected(item);
	}
    
    // look for easter egg keywords that enable/disable debug
    private boolean EasterEggCheck(String q) {
    	// Returns true when the text matched a keyword, which stops UserChoseSearch from running a
    	// search. Matching is exact and case-sensitive.
    	boolean handled = true;
    	
    	if (q.equals("debugmemory")) {
			// The toast reports the new state, worked out from the old value before the flip
			// below.
			if (!ebayApplication.mDebugMemory)
				Toast.makeText(this, "Debug Memory Mode is now on.", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, "Debug Memory Mode is now off.", Toast.LENGTH_SHORT).show();
			// Each debug keyword flips its flag, so entering the same keyword twice restores the
			// earlier state.
			ebayApplication.mDebugMemory = (ebayApplication.mDebugMemory)?false:true;
		}
		else if (q.equals("debugtasks")) {
			if (!ebayApplication.mDebugTasks)
				Toast.makeText(this, "Debug Tasks is now on.", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, "Debug Tasks is now off.", Toast.LENGTH_SHORT).show();
			ebayApplication.mDebugTasks = (ebayApplication.mDebugTasks)?false:true;
		}
		else if (q.equals("debugnoimages")) {
			if (!ebayApplication.mDebugNoImages)
				Toast.makeText(this, "Debug - Images now turned off in item lists.", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, "Debug - Images now turned back on.", Toast.LENGTH_SHORT).show();
			ebayApplication.mDebugNoImages = (ebayApplication.mDebugNoImages)?false:true;
		}
		else if (q.equals("debughttp")) {
			if (!ebayApplication.mDebugHTTP)
				Toast.makeText(this, "Debug HTTP is now on.", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, "Debug HTTP is now off.", Toast.LENGTH_SHORT).show();
			ebayApplication.mDebugHTTP = (ebayApplication.mDebugHTTP)?false:true;
		}
		else if (q.equals("proxyon")) {
			// Unlike the debug toggles, the proxy and connection keywords set a fixed value, so
			// repeating one changes nothing.
			ebayApplication.disableProxy = false;
			Toast.makeText(this, "ATT Proxy now enabled.", Toast.LENGTH_SHORT).show();
		}
		else if (q.equals("proxyoff")) {
			ebayApplication.disableProxy = true;
			Toast.makeText(this, "ATT Proxy now disabled.", Toast.LENGTH_SHORT).show();
		}
		else if (q.equals("connoff")) {
			ebayApplication.disableConnections = true;
			Toast.makeText(this, "Connections now disabled.", Toast.LENGTH_SHORT).show();
		}
		else if (q.equals("connon")) {
			ebayApplication.disableConnections = false;
			Toast.makeText(this, "Connections now enabled.", Toast.LENGTH_SHORT).show();
		}
		else if (q.equals("tester888ni")) {
			// Shows the preferred and active network details as toasts, and reports a null manager
			// or a null network when there is none.
			ConnectivityManager cm = (ConnectivityManager)ebayApplication.mContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				Toast.makeText(this, "cm.getNetworkPreference(): " + cm.getNetworkPreference(), Toast.LENGTH_SHORT).show();
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null) {
					Toast.makeText(this, "ni.getType(): " + ni.getType(), Toast.LENGTH_SHORT).show();
					Toast.makeText(this, "ni.getTypeName(): " + ni.getTypeName(), Toast.LENGTH_SHORT).show();
	                Toast.makeText(this, "ni.toString(): " + ni.toString(), Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(this, "ni was null", Toast.LENGTH_SHORT).show();
				}
			}
			else {
				Toast.makeText(this, "cm was null", Toast.LENGTH_SHORT).show();
			}
		}
		else if (q.equals("tester888b")) {
			// Shows the subscriber and device ids, the locale and build properties, each as its
			// own short toast.
			TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE); 
			Toast.makeText(this, "IMSI:" + mTelephonyMgr.getSubscriberId(), Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "IMEI:" + mTelephonyMgr.getDeviceId(), Toast.LENGTH_SHORT).show();

			Toast.makeText(this, Locale.getDefault().toString(), Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "BOARD:"+Build.BOARD, Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "BRAND:"+Build.BRAND, Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "DEVICE:"+Build.DEVICE, Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "DISPLAY:"+Build.DISPLAY, Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "FINGERPRINT:"+Build.FINGERPRINT, Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "HOST:"+Build.HOST, Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "ID:"+Build.ID, Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "MODEL:"+Build.MODEL, Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "PRODUCT:"+Build.PRODUCT, Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "TAGS:"+Build.TAGS, Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "TIME:"+Build.TIME, Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "TYPE:"+Build.TYPE, Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "USER:"+Build.USER, Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "VERSION.RELEASE:"+Build.VERSION.RELEASE, Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "VERSION.SDK:"+Build.VERSION.SDK, Toast.LENGTH_SHORT).show();
		}
		
		else {
    		handled = false;
    	}
    	
    	return handled;
    }
    
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
		// Every dialog id, including the 1 passed to showDialog after the settings reply, is built
		// by the shared application object from the mDialog fields.
		return ebayApplication.CreateDialog(this);
	}

    @Override
    public void onHTTPRequestDone(HTTPRequestThread hrt) {
    	// The running state is copied so it can be overridden below when no data came back.
    	DataInputStream dis = hrt.getReturnedData(); 
    	int runningState = hrt.getRunningState();
    	
    	// With no stream, the reply is treated as aborted. The switch below handles only
    	// FINISHED_NORMALLY, so every other state does nothing and mNeedToReadStartupSettings
    	// stays true.
    	if (dis == null)
    		runningState = HTTPRequestThread.SYSTEM_ABORTED;

    	switch (runningState) {
    		case HTTPRequestThread.FINISHED_NORMALLY:
    			try {
	    			// The first byte is a status code; only Utilities.OK goes on to read settings.
	    			byte result = dis.readByte();
	    			switch (result) {
		    			case Utilities.GENERIC_CUSTOM_ERROR: { 
		    				Log.e("android_ebay", "ebay_MainMenu.onHTTPRequestDone(): got GENERIC_CUSTOM_ERROR");
		    				break; 
		    			}
		    			case Utilities.OK: {
		    		    	// The fields must be read in the order the server writes them; this
		    		    	// long is read only to move past it.
		    		    	dis.readLong();	// discard
		    		    	
		    		    	// Message
		    		    	boolean gotDialogMessage = false;
		    		    	// A failed read of the dialog flag counts as "no dialog", and the
		    		    	// reader goes on to the thresholds.
		    		    	try {gotDialogMessage = dis.readBoolean();} catch (Exception e) {} 
		    		    	if (gotDialogMessage) {
		    		    		// there is a dialog to display
		    		    		ebayApplication.mDialogMessage = dis.readUTF();
		    		    		ebayApplication.mDialogTitle = dis.readUTF();

		    		    		// read the dialogicon byte array if it is there
	    		    			ebayApplication.mDialogIcon = null;
	    		    			// The icon is decoded only for lengths from 1 to 999998. Other
	    		    			// lengths leave mDialogIcon null, because it was reset to null
	    		    			// just above.
	    		    			int imageDataLength = dis.readInt();
	    		    			if ((imageDataLength > 0) && (imageDataLength < 999999)) {
		    	    	    		byte imageData[] = new byte[imageDataLength];
		    	    	    		for (int i=0; i<imageDataLength; i++)
		    	    	    			imageData[i] = dis.readByte();
			    	            	Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0, imageDataLength, ebayApplication.mBFOptions);
			    	            	ebayApplication.mDialogIcon = new BitmapDrawable(bm);
	    		    			}
		    		    		
		    		    		// dialog-based intent - we can handle generic intents that invoke some other Activity (android.intent.action.VIEW, etc).
		    		    		ebayApplication.mDialogIntentAction = dis.readUTF();
		    		    		// The URI and the force flag are present only when the action
		    		    		// string is not empty. An empty action means the dialog has no
		    		    		// intent and those two fields are not read.
		    		    		if (!ebayApplication.mDialogIntentAction.equals("")) {
		    		    			ebayApplication.mDialogIntentUri = dis.readUTF();
		    		    			ebayApplication.mDialogForceIntent = dis.readBoolean();
		    		    		}

		    		    		// The dialog is shown before the remaining fields are read, and it
		    		    		// is built from the mDialog statics set just above.
		    		    		showDialog(1);
		    		    	}
		    		    	
		    		    	
		    		    	// FeedBack prompting thresholds
		    		    	ebayApplication.mFirstFeedBackPromptNUAThreshold = dis.readInt();
		    		    	ebayApplication.mSubsequentFeedBackPromptNUAThreshold = dis.readInt();
		    		    	
		    		    	// TapJoy NUA threshold
		    		    	ebayApplication.mTapJoyNUA = dis.readInt();
		    		    	
		    		    	// The startup flag is cleared only after every field above has been
		    		    	// read. An IOException part way through leaves it true, so the next
		    		    	// resume asks again, while the fields already read stay set.
		    		    	ebayApplication.mEnablePocketChange = dis.readBoolean();
		    		    	
		    		    	// startup settings only need to be read once
		    		    	ebayApplication.mNeedToReadStartupSettings = false;
		    				break;
		    			}
		    			
		    			default : {
		    				Log.e("android_ebay", "ebay_MainMenu.onHTTPRequestDone(): Failed with status=" + result);
		    				break;
		    			}
	    			}
    			} catch (IOException e) {
    				// A read failure is only logged; values already stored from this reply are not
    				// rolled back.
    				Log.e("android_ebay", "ebay_MainMenu.onHTTPRequestDone(): IOException: " + e);
   				}
    			break;
    	}
    }

	/**
	 * Status and progress updates from the request thread are ignored; only the final result
	 * matters to this screen.
	 */
	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String s) {}
	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {}

}
