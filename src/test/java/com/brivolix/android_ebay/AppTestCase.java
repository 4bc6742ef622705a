package com.brivolix.android_ebay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brivolix.android_ebay.activity.ebay_ChatTab;
import com.brivolix.android_ebay.activity.ebay_DailyDeals;
import com.brivolix.android_ebay.activity.ebay_Deals;
import com.brivolix.android_ebay.activity.ebay_SearchResults;
import com.brivolix.android_ebay.data.SearchParameters;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.util.AlarmAlertWakeLock;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Vector;

import backend.BackEnd;

/**
 * Base of the app's tests: the back-end stand-in runs for the whole JVM and is reloaded from its
 * data file before each test; the app's static state, which outlives one test's Application, is
 * put back to what a fresh start has.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@BeforeClass
	public static void startBackEnd() {
		BackEnd.start();
	}

	@Before
	public void freshState() {
		BackEnd.reset();
		ebayApplication.mNeedToReadStartupSettings = true;
		ebayApplication.mReportedMainMenu = false;
		ebayApplication.mDialogMessage = null;
		ebayApplication.mDebugMemory = false;
		ebayApplication.disableConnections = false;
		ebayApplication.mUser = null;
		ebayApplication.mSignInCookies = null;
		ebayApplication.clearItemAppCache();
		ebayApplication.mItemListAdapters.clear();
		ebayApplication.mSearchParameters.clear();
		ebayApplication.mUsers.clear();
		ebayApplication.mViewedItems.clear();
		ebayApplication.mMessageListAdapter.ClearOutState();
		ebayApplication.mSavedSearchListAdapter.ClearOutState();
		ebayApplication.mSearchHistoryListAdapter = null;
		ebayApplication.mCategoryCache.clear();
		ebayApplication.mPulseCategories.clear();
		ebayApplication.mPulseSearches.clear();
		ebayApplication.mCurrentPulseCategory = null;
		ebayApplication.mNotYetViewedWatchList = true;
		ebayApplication.mNotYetViewedBiddingList = true;
		ebayApplication.mZipCode = null;
		ebayApplication.mLatLon = null;
		((Vector<?>) ReflectionHelpers.getStaticField(ebay_Deals.class, "mDealList")).clear();
		((Vector<?>) ReflectionHelpers.getStaticField(ebay_DailyDeals.class, "mDealList")).clear();
		ebay_ChatTab.mChatRooms = null;
		ReflectionHelpers.setStaticField(ebay_SearchResults.class, "mSavedTabPosition", -98);
		ebayApplication.mDefaultActiveSort = SearchParameters.SORT_BEST_MATCH;
		ebayApplication.mDefaultCompletedSort = SearchParameters.SORT_END_DATE_RECENT_FIRST;
		ebayApplication.mDefaultItemTypeFilter = SearchParameters.ITEM_TYPE_ALL;
		ebayApplication.mPriceCheckResultsNeedsRefetching = false;
		ebayApplication.mPrices2GoNeedsRefetching = false;
		HTTPRequestThread.getActiveThreads().clear();
		ReflectionHelpers.setStaticField(AlarmAlertWakeLock.class, "sWakeLock", null);
	}

	// Runs the main looper until every HTTP request has finished and its reply is handled.
	public static void waitForHttp() {
		long deadline = System.currentTimeMillis() + 60000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (((HTTPRequestThread.getActiveThreads().size() > 0) || !shadowOf(Looper.getMainLooper()).isIdle())
				&& (System.currentTimeMillis() < deadline));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Waits until every request thread has ended, leaving the replies unhandled on the main looper,
	// as when another event (a tap, the window's focus) comes before them.
	public static void waitForRepliesQueued() {
		long deadline = System.currentTimeMillis() + 60000;
		while ((HTTPRequestThread.getActiveThreads().size() > 0) && (System.currentTimeMillis() < deadline)) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// The back-end answers under its class lock: holding it keeps a reply from arriving before the
	// window has its focus, as on a device, so a request made on resume is not made twice.
	public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller;
		synchronized (BackEnd.class) {
			controller = Robolectric.buildActivity(activityClass, intent).setup();
			controller.windowFocusChanged(true);
		}
		waitForHttp();
		return controller.get();
	}

	// Follows the intent the activity started last into the screen it names.
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertNotNull("no activity was started", next);
		org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
		return start(expected, next);
	}
}
