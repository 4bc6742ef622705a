/*
 * Drives the main menu's Deals flow through Robolectric activities, from the daily and local deals
 * tabs to the deals list of a site with no daily deals. The helpers chain together: mainMenu marks
 * the EULA accepted, dealsTab presses Deals, and tab starts a tab's content intent the way its
 * host would. row fills a ListView twice around waitForHttp so each row's thumbnail is loaded.
 * Each test prepares the back end first, by cutting replies short or presetting a ZIP code,
 * because the screens fetch as soon as they start.
 */
package com.brivolix.android_ebay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivolix.android_ebay.activity.ebay_DailyDeals;
import com.brivolix.android_ebay.activity.ebay_Deals;
import com.brivolix.android_ebay.activity.ebay_DealsTab;
import com.brivolix.android_ebay.activity.ebay_LocalDeals;
import com.brivolix.android_ebay.activity.ebay_MainMenu;
import com.brivolix.android_ebay.activity.ebay_Preferences;
import com.brivolix.android_ebay.activity.ebay_SearchResults_ActiveOrCompleted;
import com.brivolix.android_ebay.activity.ebay_SimpleTextEntry;
import com.brivolix.android_ebay.activity.ebay_ViewItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import backend.BackEnd;

/** The main menu's Deals button: daily deals and local deals (US), the deals of another site. */
public class DealsTest extends AppTestCase {

	/**
	 * Prefix that the local deals WebView URL must start with; the test then checks the z, u and
	 * si parameters that follow it.
	 */
	private static final String LOCAL_DEALS = "http://localdeals.example/ebayserver/servlet/Controller?Command=G_GetDeals";

	/**
	 * The EULA is marked accepted before the menu starts, and every helper that reaches a deals
	 * screen goes through here.
	 */
	private static ebay_MainMenu mainMenu() {
		ebayApplication.mContext.UserAcceptedEULA();
		return start(ebay_MainMenu.class, new Intent(Intent.ACTION_MAIN));
	}

	/**
	 * Returns the activity the main menu started after Deals was pressed; follow fails the test if
	 * that activity is not a ebay_DealsTab.
	 */
	private static ebay_DealsTab dealsTab() {
		ebay_MainMenu main = mainMenu();
		main.findViewById(R.id.btn_mainmenu_deals).performClick();
		return follow(main, ebay_DealsTab.class);
	}

	// Robolectric runs no tab contents: the tab's intent is started as its host would
	private static <T extends Activity> T tab(ebay_DealsTab host, String tag, String label, Class<T> cls) {
		// The label shown on the tab's indicator and the class its intent targets are both
		// checked, so a wrong tag, label or class fails here before any content starts.
		android.widget.TabHost.TabSpec spec = shadowOf(host.getTabHost()).getSpecByTag(tag);
		assertEquals(label, text(shadowOf(spec).getIndicatorAsView(), R.id.tabsText));
		Intent content = shadowOf(spec).getContentAsIntent();
		assertEquals(cls.getName(), content.getComponent().getClassName());
		return start(cls, content);
	}

	/**
	 * Local deals are the tab tagged tab2; daily deals are tab1.
	 */
	private static ebay_LocalDeals localDeals() {
		return tab(dealsTab(), "tab2", "Local Deals", ebay_LocalDeals.class);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Looks the view up from the window's decor view, so any view in the activity's layout can be
	 * found.
	 */
	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	// The list's row at position, its thumbnail loaded
	private static View row(ListView list, int position) {
		// The first fill builds the rows, waitForHttp lets the pending downloads finish, and the
		// second fill rebuilds the rows so their image views hold the loaded bitmaps.
		shadowOf(list).populateItems();
		waitForHttp();
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	/**
	 * Fails with a ClassCastException if the row's icon holds no bitmap yet, so the row must come
	 * from row() first.
	 */
	private static int thumbnailWidth(View row) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.gallery_icon)).getDrawable()).getBitmap().getWidth();
	}

	/**
	 * Passes the row view, its position and the adapter's id for that position, the same three
	 * values a real tap delivers to the item click listener.
	 */
	private static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	/**
	 * Reads the whole reply body as UTF-8; try-with-resources closes the stream even if the read
	 * fails.
	 */
	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Savings are worked out from the two prices: 8.99 retail against 4.99 gives 4.00 off, and
	 * 4.00 / 8.99 = 0.445, shown as 44%. The status line counts two deals, so one deal on offer is
	 * left out of the list.
	 */
	@Test
	public void dailyDealsShowPricesSavingsAndThumbnailsAndOpenTheItem() {
		ebay_DealsTab host = dealsTab();
		ebay_DailyDeals daily = tab(host, "tab1", "Daily Deals", ebay_DailyDeals.class);

		assertEquals("the auto-pay mixer is left out", "2 deals", text(daily, R.id.status));
		View first = row(daily.getListView(), 0);
		assertEquals("Pokemon Trading Cards Booster Pack Sealed", text(first, R.id.title));
		assertEquals("Retail: USD 8.99", text(first, R.id.retail_price));
		assertEquals("Today only: USD 4.99", text(first, R.id.price));
		assertEquals("44% off", text(first, R.id.savings));
		assertEquals("the 800 px picture scaled by ScaleImage", 120, thumbnailWidth(first));
		assertEquals("DeWalt 20V Max Cordless Drill Kit", text(row(daily.getListView(), 1), R.id.title));

		tap(daily.getListView(), 0);
		ebay_ViewItem item = follow(daily, ebay_ViewItem.class);
		assertEquals("Pokemon Trading Cards Booster Pack Sealed", text(item, R.id.title));
	}

	/**
	 * The daily deals reply is cut short, so parsing ends in an EOFException that is shown as a
	 * toast, while the one deal read before the cut is still listed instead of the empty view.
	 */
	@Test
	public void aDailyDealsReplyCutShortListsTheDealsReadInFull() {
		BackEnd.cutReplies("DailyDeals", 10);
		ebay_DailyDeals daily = tab(dealsTab(), "tab1", "Daily Deals", ebay_DailyDeals.class);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("java.io.EOFException"));
		assertEquals("the list, not the empty view, is shown", View.VISIBLE, daily.getListView().getVisibility());
		assertEquals("Pokemon Trading Cards Booster Pack Sealed", text(row(daily.getListView(), 0), R.id.title));
		assertEquals("the deal cut short is left out", 1, daily.getListView().getCount());
	}

	// The main menu's Deals button on a site with no daily deals
	private static ebay_Deals otherSiteDeals() {
		ebay_MainMenu main = mainMenu();
		// Menu item 6 opens settings; its intent is started as ebay_Preferences so the country
		// preference can be set to "3".
		shadowOf(main).clickMenuItem(6);
		Intent settings = shadowOf(main).getNextStartedActivity();
		((ListPreference) start(ebay_Preferences.class, settings).findPreference("country")).setValue("3");
		// Handing RESULT_OK back is what makes the main menu take up the new country, so the Deals
		// button now opens ebay_Deals rather than the deals tabs.
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
		main.findViewById(R.id.btn_mainmenu_deals).performClick();
		return follow(main, ebay_Deals.class);
	}

	// The process ends in the background, taking the static deal list with it; the screen is made
	// again from its saved state.
	private static <T extends Activity> T recreatedAfterTheProcessEnded(T a, Class<T> cls) {
		// onSaveInstanceState is protected, so it is called by reflection; clearing the static
		// mDealList afterwards leaves the saved bundle as the only record of the screen.
		Bundle saved = new Bundle();
		ReflectionHelpers.callInstanceMethod(a, "onSaveInstanceState", ReflectionHelpers.ClassParameter.from(Bundle.class, saved));
		((Vector<?>) ReflectionHelpers.getStaticField(cls, "mDealList")).clear();
		ActivityController<T> controller;
		synchronized (BackEnd.class) {
			// setup(saved) runs the lifecycle with the bundle as the saved state; the window focus
			// change follows while the same lock is held.
			controller = Robolectric.buildActivity(cls, a.getIntent()).setup(saved);
			controller.windowFocusChanged(true);
		}
		// Waits for the list to be fetched again, so the caller sees the status of the new reply.
		waitForHttp();
		return controller.get();
	}

	@Test
	public void dailyDealsAreFetchedAgainWhenTheProcessEndedInTheBackground() {
		ebay_DailyDeals daily = recreatedAfterTheProcessEnded(tab(dealsTab(), "tab1", "Daily Deals", ebay_DailyDeals.class), ebay_DailyDeals.class);
		assertEquals("2 deals", text(daily, R.id.status));
	}

	@Test
	public void otherSiteDealsAreFetchedAgainWhenTheProcessEndedInTheBackground() {
		// Passes only if ebay_Deals fetches its list again when its static list is empty, the same
		// as the daily deals tab.
		ebay_Deals deals = recreatedAfterTheProcessEnded(otherSiteDeals(), ebay_Deals.class);
		assertEquals("2 deals", text(deals, R.id.status));
	}

	@Test
	public void anOtherSiteDealsReplyCutShortListsTheDealsReadInFull() {
		// The cut reply for the other site ends in an EOFException toast, yet the deal read before
		// the cut is listed.
		BackEnd.cutReplies("Deals", 10);
		ebay_Deals deals = otherSiteDeals();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("java.io.EOFException"));
		assertEquals("the list, not the empty view, is shown", View.VISIBLE, deals.getListView().getVisibility());
		assertEquals("Vintage Star Wars toys", text(row(deals.getListView(), 0), R.id.title));
	}

	@Test
	public void otherSiteListsItsDealsRunsASearchDealAndOpensAnItemDeal() {
		ebay_Deals deals = otherSiteDeals();

		// The two deals are this site's own deal and one offered on all sites.
		assertEquals("this site's deal and the all-sites deal", "2 deals", text(deals, R.id.status));
		View first = row(deals.getListView(), 0);
		assertEquals("Vintage Star Wars toys", text(first, R.id.title));
		assertEquals("Kenner originals", text(first, R.id.subtitle));
		assertEquals("the deal's picture", 120, thumbnailWidth(first));
		assertEquals("Leica Summicron, shipped worldwide", text(row(deals.getListView(), 1), R.id.title));

		// The first deal runs a saved search for "star wars", which finds one running auction; the
		// second deal opens a single item.
		tap(deals.getListView(), 0);
		ebay_SearchResults_ActiveOrCompleted results = follow(deals, ebay_SearchResults_ActiveOrCompleted.class);
		assertEquals("star wars", text(results, R.id.query_value));
		assertEquals("the running Kenner auction", "Showing 1 of 1 items", text(results, R.id.status));

		tap(deals.getListView(), 1);
		ebay_ViewItem item = follow(deals, ebay_ViewItem.class);
		assertEquals("Leica Summicron-M 50mm f/2 Objektiv", text(item, R.id.title));
	}

	@Test
	public void localDealsAskForAZipAndLoadTheDealsForItAndChangeLocationAsksAgain() {
		// With no ZIP known, local deals starts the text entry screen at once, and that intent is
		// taken here.
		ebay_LocalDeals local = localDeals();
		Intent ask = shadowOf(local).getNextStartedActivity();
		ebay_SimpleTextEntry entry = start(ebay_SimpleTextEntry.class, ask);
		assertEquals("Enter your ZIP code", entry.getTitle().toString());
		EditText field = (EditText) entry.findViewById(R.id.entry_field);
		assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
		// Surrounding spaces are trimmed: the URL carries z=97201.
		field.setText(" 97201 ");
		entry.findViewById(R.id.btn_ok).performClick();
		shadowOf(local).receiveResult(ask, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());

		String url = shadowOf((WebView) local.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(LOCAL_DEALS + "&z=97201&u=defaultuser&si=0&"));

		// The options button asks again, prefilled with the ZIP already entered; cancelling then
		// keeps the page, because a location is already known.
		local.findViewById(R.id.options).performClick();
		Intent again = shadowOf(local).getNextStartedActivity();
		assertEquals(ebay_SimpleTextEntry.class.getName(), again.getComponent().getClassName());
		assertEquals("97201", again.getStringExtra("Prefill"));
		shadowOf(local).receiveResult(again, Activity.RESULT_CANCELED, null);
		assertFalse("a known place keeps the page", local.isFinishing());
	}

	@Test
	public void blankZipShakesAndCancellingWithoutALocationClosesLocalDeals() {
		ebay_LocalDeals local = localDeals();
		Intent ask = shadowOf(local).getNextStartedActivity();
		ebay_SimpleTextEntry entry = start(ebay_SimpleTextEntry.class, ask);
		// OK on an empty field starts a shake animation on the field and leaves the entry screen
		// open.
		entry.findViewById(R.id.btn_ok).performClick();
		assertNotNull(entry.findViewById(R.id.entry_field).getAnimation());
		assertFalse(entry.isFinishing());

		// Cancelling without a known location finishes local deals, since it has nothing to load.
		entry.findViewById(R.id.btn_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
		shadowOf(local).receiveResult(ask, Activity.RESULT_CANCELED, shadowOf(entry).getResultIntent());
		assertTrue(local.isFinishing());
	}

	@Test
	public void localDealLinksOpenInTheBrowserAndTellAFriendWritesAnEmail() throws Exception {
		// A preset ZIP code skips the prompt, so no activity is started and the page loads at
		// once.
		ebayApplication.mZipCode = "97209";
		ebay_LocalDeals local = localDeals();
		assertEquals("a known ZIP asks nothing", null, shadowOf(local).getNextStartedActivity());
		WebView web = (WebView) local.findViewById(R.id.webview);
		// &amp; is turned back into & so the links cut from the HTML match the URLs the WebView
		// hands to its client.
		String page = get(shadowOf(web).getLastLoadedUrl()).replace("&amp;", "&");
		WebViewClient client = shadowOf(web).getWebViewClient();

		String dealLink = page.substring(page.indexOf("http://localdeals.example"), page.indexOf("\">Coffee"));
		// Links under the local deals host are sent to the browser with ACTION_VIEW carrying the
		// same URL, and mailto links become ACTION_SEND.
		client.shouldOverrideUrlLoading(web, dealLink);
		Intent browser = shadowOf(local).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(dealLink, browser.getDataString());

		String mailLink = page.substring(page.indexOf("mailto:"), page.indexOf("\">Tell a friend"));
		client.shouldOverrideUrlLoading(web, mailLink);
		Intent mail = shadowOf(local).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Coffee and pastry for two", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void aMailLinkWithoutABodyWritesAnEmailWithItsSubject() throws Exception {
		ebayApplication.mZipCode = "97209";
		ebay_LocalDeals local = localDeals();
		WebView web = (WebView) local.findViewById(R.id.webview);
		// The page is left escaped here, so cutting at "&amp;body=" gives a mailto link that
		// carries a subject but no body, and the email text comes out empty.
		String page = get(shadowOf(web).getLastLoadedUrl());
		String mailLink = page.substring(page.indexOf("mailto:"), page.indexOf("&amp;body="));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, mailLink);
		Intent mail = shadowOf(local).getNextStartedActivity();
		assertEquals("Coffee and pastry for two", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
