/*
 * Keeps app-wide state in static fields that every screen reads and writes for as long as the
 * process lives. onCreate runs first: it sets mContext, records device details, opens the
 * database, reads both preference stores and loads the watched and bidding ids from the database
 * into sets. Two preference stores are used: the private "Prefs" file for values the app writes
 * itself, and the default shared preferences for the Preferences screen. The item cache is private
 * and changed through addItemToAppCache, which also updates the item lists; the watched and
 * bidding sets are changed through methods that update the database alongside them.
 */
package com.brivolix.android_ebay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.brivolix.android_ebay.activity.ebay_MainMenu;
import com.brivolix.android_ebay.adapter.ChatMsgListAdapter;
import com.brivolix.android_ebay.adapter.GalleryAdapter;
import com.brivolix.android_ebay.adapter.ItemListAdapter;
import com.brivolix.android_ebay.adapter.MessageListAdapter;
import com.brivolix.android_ebay.adapter.SavedSearchListAdapter;
import com.brivolix.android_ebay.adapter.SearchHistoryListAdapter;
import com.brivolix.android_ebay.data.BonfireCookie;
import com.brivolix.android_ebay.data.Category;
import com.brivolix.android_ebay.data.ClientItem;
import com.brivolix.android_ebay.data.ClientUser;
import com.brivolix.android_ebay.data.SearchParameters;
import com.brivolix.android_ebay.db.ebayDbAdapter;
import com.brivolix.android_ebay.local.Country;
import com.brivolix.android_ebay.util.Utilities;
import com.brivolix.android_ebay.util._WrapperForNewAPIs_Level4;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.c2dm.C2DMessaging;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * The application object: app-wide state shared by every screen (settings, the signed-in user,
 * caches of items, adapters and search parameters), and the helpers that read and write it.
 */
public class ebayApplication extends Application {

	/**
	 * Name of the private preferences file used by ReadManualPrefs and the save methods.
	 */
	static final String PREFERENCES = "Prefs";

	/**
	 * Set in onCreate; static users reached before that see null.
	 */
	public static ebayApplication mContext;
	public static GoogleAnalyticsTracker mGoogleAnalyticsTracker;
	public static NotificationManager mNM;
	public static ebayDbAdapter mDbHelper;
	public static BitmapFactory.Options mBFOptions;

	// device and install
	public static int mSDKLevel;
	public static boolean mIsBuggySDK3;
	public static int mAppVersion = 0;
	public static String mPackageName;
	public static String mSubId;
	public static int mWidth, mHeight;
	public static String mMarketInstallReferrer;
	public static boolean mForSamsungStore = false;

	// settings
	public static int mCurrentCountryCode = 0;
	public static boolean mAcceptedEULA = false;
	public static boolean mWatchListAlerts = true;
	public static boolean mBiddingListAlerts = true;
	public static boolean mDealOfTheDay = true;
	public static int mDefaultActiveSort = SearchParameters.SORT_BEST_MATCH;
	public static int mDefaultCompletedSort = SearchParameters.SORT_END_DATE_RECENT_FIRST;
	public static int mDefaultItemTypeFilter = SearchParameters.ITEM_TYPE_ALL;

	// signed-in user
	public static String mUserId = null;
	public static ClientUser mUser = null;
	public static Hashtable<String, ClientUser> mUsers = new Hashtable<String, ClientUser>();
	public static Vector<BonfireCookie> mSignInCookies = null;

	// items
	public static long mTimeOffsetFromEbay = 0;
	public static Set<Long> mWatchedItems = new HashSet<Long>();
	public static Set<Long> mBiddingItems = new HashSet<Long>();
	public static Set<Long> mViewedItems = new HashSet<Long>();
	/**
	 * Writes go through addItemToAppCache, so each new copy is merged with the old one and pushed
	 * to the lists.
	 */
	private static Hashtable<Long, ClientItem> mItemCache = new Hashtable<Long, ClientItem>();

	// lists and searches
	public static Hashtable<String, ItemListAdapter> mItemListAdapters = new Hashtable<String, ItemListAdapter>();
	public static Hashtable<String, SearchParameters> mSearchParameters = new Hashtable<String, SearchParameters>();
	public static Hashtable<Integer, ChatMsgListAdapter> mChatMsgListAdapters = new Hashtable<Integer, ChatMsgListAdapter>();
	public static Hashtable<Long, GalleryAdapter> mLastGalleryAdapters = new Hashtable<Long, GalleryAdapter>();
	public static MessageListAdapter mMessageListAdapter = new MessageListAdapter(null);
	public static SavedSearchListAdapter mSavedSearchListAdapter = new SavedSearchListAdapter();
	public static SearchHistoryListAdapter mSearchHistoryListAdapter = null;
	/**
	 * Set by the search results screen when a query or category changes.
	 */
	public static boolean mPriceCheckResultsNeedsRefetching = false;
	public static boolean mPrices2GoNeedsRefetching = false;
	public static boolean mNotYetViewedWatchList = true;
	public static boolean mNotYetViewedBiddingList = true;

	// popular searches
	public static Hashtable<Integer, Category> mCategoryCache = new Hashtable<Integer, Category>();
	public static Hashtable<Integer, Vector<Category>> mPulseCategories = new Hashtable<Integer, Vector<Category>>();
	public static Hashtable<Integer, Vector<String>> mPulseSearches = new Hashtable<Integer, Vector<String>>();
	public static Category mCurrentPulseCategory = null;

	// local deals
	public static String mZipCode = null;
	public static double[] mLatLon = null;

	// start-up settings from the server, and its optional dialog
	public static boolean mNeedToReadStartupSettings = true;
	public static boolean mReportedMainMenu = false;
	public static String mDialogMessage, mDialogTitle, mDialogIntentAction, mDialogIntentUri;
	public static Drawable mDialogIcon;
	public static boolean mDialogForceIntent = false;
	public static int mFirstFeedBackPromptNUAThreshold, mSubsequentFeedBackPromptNUAThreshold, mTapJoyNUA;
	public static boolean mEnablePocketChange = false;

	// usage counters, sent with every request
	public static int mNumUserActions = 0;
	public static int mNumArticlesViewed = 0;

	// debug switches (easter eggs in the main menu's search field)
	public static boolean mDebugMemory = false, mDebugTasks = false, mDebugNoImages = false, mDebugHTTP = false;
	public static boolean disableProxy = false, disableConnections = false;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;

		// Build.VERSION.SDK is a string, so it is parsed to compare levels.
		mSDKLevel = Integer.parseInt(Build.VERSION.SDK);
		mIsBuggySDK3 = (mSDKLevel == 3);
		mPackageName = getPackageName();
		// If the version lookup fails, mAppVersion stays 0.
		try {
			mAppVersion = getPackageManager().getPackageInfo(mPackageName, 0).versionCode;
		} catch (Exception e) {
			mAppVersion = 0;
		}
		mSubId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;

		Country.setNumberFormattersBasedOnLocale();

		mBFOptions = new BitmapFactory.Options();
		// The extra bitmap options are filled in only on level 4 and above.
		if (mSDKLevel >= 4)
			_WrapperForNewAPIs_Level4.fillInAdvancedBitmapFactoryOptions(mBFOptions);
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Must be opened before ReadWatchedItemsFromDB and ReadBiddingItemsFromDB, which query it.
		mDbHelper = new ebayDbAdapter(this).open();
		mGoogleAnalyticsTracker = GoogleAnalyticsTracker.getInstance();

		ReadManualPrefs();
		ReadAutomatedPrefs();
		ReadWatchedItemsFromDB();
		ReadBiddingItemsFromDB();
		// An empty registration id means the device is not registered yet, so registration is
		// started with the receiver's sender id.
		if (C2DMessaging.getRegistrationId(this).equals(""))
			C2DMessaging.register(this, C2DMReceiver.SENDER_ID);
	}

	// preferences the app writes itself
	public void ReadManualPrefs() {
		SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		// Null when no user has signed in.
		mUserId = settings.getString("userid", null);
		mAcceptedEULA = settings.getBoolean("eula", false);
		// The current field values serve as defaults when a key is absent.
		mDefaultActiveSort = settings.getInt("das", mDefaultActiveSort);
		mDefaultCompletedSort = settings.getInt("dcs", mDefaultCompletedSort);
		mDefaultItemTypeFilter = settings.getInt("itf", mDefaultItemTypeFilter);
		mMarketInstallReferrer = settings.getString("referrer", null);
	}

	// preferences the user sets on the Preferences screen (res/xml/preferences.xml)
	public void ReadAutomatedPrefs() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The country is stored as a string and parsed; a non-numeric value would throw
		// NumberFormatException.
		mCurrentCountryCode = Integer.parseInt(settings.getString("country", "0"));
		mBiddingListAlerts = settings.getBoolean("bidder_list_alerts", true);
		mWatchListAlerts = settings.getBoolean("watch_list_alerts", true);
		mDealOfTheDay = settings.getBoolean("deal_of_the_day", true);
	}

	public void SaveSignInInfo() {
		// Only the user id is persisted; the user record and cookies live in memory.
		getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putString("userid", mUserId).commit();
	}

	public void UserAcceptedEULA() {
		mAcceptedEULA = true;
		getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putBoolean("eula", true).commit();
	}

	/**
	 * userAsked false, as the search results screen passes on a rejected sign-in, signs out
	 * without the toast.
	 */
	public void SignOut(boolean userAsked) {
		mUserId = null;
		mUser = null;
		mSignInCookies = null;
		mSavedSearchListAdapter.ClearOutState();
		getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().remove("userid").commit();
		if (userAsked)
			Toast.makeText(this, getString(R.string.you_have_signed_out), Toast.LENGTH_SHORT).show();
	}

	// The signed-in user's record follows in the stream: exactly one ClientUser.
	public static void RefreshLoggedInUserFromDIS(DataInputStream dis) throws IOException {
		ClientUser user = new ClientUser();
		user.PopulateFieldsFromDataInputStream(dis);
		mUser = user;
		// Also cached in mUsers under its id, replacing any earlier record for that user.
		mUsers.put(user.mUserId, user);
	}

	// A GENERIC_CUSTOM_ERROR status is followed by the message to show.
	public void ReadAndToastGenericErrorStatus(Context c, DataInputStream dis) throws IOException {
		// Reads exactly one UTF string from the stream.
		Toast.makeText(c, dis.readUTF(), Toast.LENGTH_LONG).show();
	}

	public String GetStandardTitle() {
		return getString(R.string.app_name);
	}

	public void SetWelcomeTitle(Activity a) {
		if (mUserId != null)
			a.setTitle(GetStandardTitle() + " - " + getString(R.string.welcome).replace("XX", mUserId));
		else
			a.setTitle(GetStandardTitle() + " - " + getString(R.string.not_signed_in));
	}

	public void IncrementNUA(Activity a) {
		mNumUserActions++;
	}

	public void IncrementNAV(Activity a) {
		mNumArticlesViewed++;
	}

	public void ToastMemory() {
		Runtime rt = Runtime.getRuntime();
		// Byte counts are integer-divided by 1024, so each figure is in whole kilobytes.
		Toast.makeText(this, "Memory: " + (rt.totalMemory() - rt.freeMemory()) / 1024 + "K used, "
				+ rt.freeMemory() / 1024 + "K free, " + rt.maxMemory() / 1024 + "K max", Toast.LENGTH_LONG).show();
	}

	public static void JumpToMainMenu(Activity a) {
		Intent intent = new Intent(a, ebay_MainMenu.class);
		// CLEAR_TOP finishes the activities above an existing main menu in the task instead of
		// stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		a.startActivity(intent);
	}

	// The dialog the server asked for in its start-up settings; it is shown once.
	public static Dialog CreateDialog(final Activity a) {
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(mDialogTitle);
		builder.setMessage(mDialogMessage);
		if (mDialogIcon != null)
			builder.setIcon(mDialogIcon);
		// No intent when the action is null or empty; the dialog then gets a plain OK.
		final Intent intent = ((mDialogIntentAction == null) || mDialogIntentAction.equals("")) ? null
				: new Intent(mDialogIntentAction, Uri.parse(mDialogIntentUri));
		// The intent buttons are offered only when some activity can handle it.
		if ((intent != null) && Utilities.isIntentHandlerAvailable(a, intent)) {
			builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					a.startActivity(intent);
				}
			});
			// A forced intent gets no cancel button and cannot be dismissed, so OK, which starts
			// the intent, is the only way out.
			if (!mDialogForceIntent)
				builder.setNegativeButton(R.string.alert_dialog_cancel, null);
			builder.setCancelable(!mDialogForceIntent);
		} else {
			builder.setPositiveButton(R.string.alert_dialog_ok, null);
		}
		// The builder already holds the text, so clearing mDialogMessage does not affect this
		// dialog.
		mDialogMessage = null;
		return builder.create();
	}

	// item cache
	public static void addItemToAppCache(ClientItem ci) {
		// The old cached copy, or null when there is none, is merged into the new one before it
		// replaces it.
		ci.GetValuesFromOldItem(mItemCache.get(ci.mId));
		mItemCache.put(ci.mId, ci);
		// Lists showing this item are updated with the merged copy.
		ClientItem.UpdateItemInItemLists(ci);
	}

	public static ClientItem getItemFromAppCache(long id) {
		return mItemCache.get(id);
	}

	public static void clearItemAppCache() {
		mItemCache.clear();
	}

	// keeps only the items that hold more than a fresh fetch would give
	public static void smartClearItemAppCache() {
		Iterator<ClientItem> it = mItemCache.values().iterator();
		while (it.hasNext()) {
			// Items that are not worth saving are dropped through the iterator, which is how
			// entries can be removed during the loop.
			if (!it.next().worthSaving())
				it.remove();
		}
	}

	// watched and bidding lists, kept both in the DB and in RAM
	public void ReadWatchedItemsFromDB() {
		ReadItemIds(mDbHelper.fetchAllWatchedItems(), mWatchedItems);
	}

	public void ReadBiddingItemsFromDB() {
		ReadItemIds(mDbHelper.fetchAllBiddingItems(), mBiddingItems);
	}

	private static void ReadItemIds(Cursor c, Set<Long> ids) {
		// Cleared first so the set mirrors the database exactly; the cursor is closed after
		// reading.
		ids.clear();
		while (c.moveToNext())
			ids.add(c.getLong(c.getColumnIndexOrThrow("itemid")));
		c.close();
	}

	public void WriteWatchedItemsToDB(Vector<ClientItem> items) {
		// Replaces both stores with the given list, so ids not in the list are dropped.
		mDbHelper.deleteAllWatchedItems();
		mWatchedItems.clear();
		for (ClientItem ci : items)
			AddWatchToBothDBandRAM(ci.mId);
	}

	public void WriteBiddingItemsToDB(Vector<ClientItem> items) {
		mDbHelper.deleteAllBiddingItems();
		mBiddingItems.clear();
		for (ClientItem ci : items)
			AddBiddingToBothDBandRAM(ci.mId);
	}

	// negative ids are header rows of a list, not items
	public void AddWatchToBothDBandRAM(long id) {
		// add returns false for an id already in the set, so a database row is created only for
		// new ids.
		if ((id >= 0) && mWatchedItems.add(id))
			mDbHelper.createWatchedItem(id);
	}

	public void RemoveWatchFromBothDBandRAM(long id) {
		mWatchedItems.remove(Long.valueOf(id));
		// The row is deleted from the database even if the id was not in the set.
		mDbHelper.deleteWatchedItem(id);
	}

	public void AddBiddingToBothDBandRAM(long id) {
		if ((id >= 0) && mBiddingItems.add(id))
			mDbHelper.createBiddingItem(id);
	}
}
