/*
 * Drives the search screens end to end on Robolectric against the in-process BackEnd server. A
 * query typed on the main menu opens the results host, and each tab is started by hand from its
 * spec's intent. The list views are then read row by row. The helpers chain one way: mainMenu
 * launches, type fills and clicks, search follows to the results, tab and list start a tab, and
 * rows and text read what the views show. Request parameters are checked through
 * BackEnd.lastRequest. It keeps only the latest request per Command, so each check must come right
 * after the fetch it is about.
 */
package com.brivolix.android_ebay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.brivolix.android_ebay.activity.ebay_History;
import com.brivolix.android_ebay.activity.ebay_MainMenu;
import com.brivolix.android_ebay.activity.ebay_SearchOptions;
import com.brivolix.android_ebay.activity.ebay_SearchResults;
import com.brivolix.android_ebay.activity.ebay_SearchResults_ActiveOrCompleted;
import com.brivolix.android_ebay.activity.ebay_SearchResults_PriceCheck;
import com.brivolix.android_ebay.activity.ebay_SearchResults_Prices2Go;
import com.brivolix.android_ebay.activity.ebay_ViewItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.BackEnd;

/** Keyword search and its result tabs, item numbers, search options, barcode scans and the search history. */
public class SearchTest extends AppTestCase {

	/**
	 * Records the EULA as accepted before the launch intent is handled, so the activity starts
	 * with acceptance already in place.
	 */
	private static ebay_MainMenu mainMenu() {
		ebayApplication.mContext.UserAcceptedEULA();
		return start(ebay_MainMenu.class, new Intent(Intent.ACTION_MAIN));
	}

	/**
	 * Only fills the field and clicks, leaving whatever the click starts to the caller, so tests
	 * can also check the cases where nothing starts or an item screen starts instead of results.
	 */
	private static void type(ebay_MainMenu main, String query) {
		((EditText) main.findViewById(R.id.txt_search)).setText(query);
		main.findViewById(R.id.btn_search).performClick();
	}

	private static ebay_SearchResults search(ebay_MainMenu main, String query) {
		type(main, query);
		return follow(main, ebay_SearchResults.class);
	}

	// Robolectric's TabHost starts no tab contents: start the tab's intent as the tab host would.
	private static <T extends Activity> T tab(ebay_SearchResults results, Class<T> cls, int n) {
		// The tab is made current first so that getCurrentTabSpec returns it. The class-name check
		// fails early if the index points at another activity.
		results.getTabHost().setCurrentTab(n);
		Intent intent = shadowOf(shadowOf(results.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	/**
	 * Tab 0 holds active listings and tab 1 completed ones, and both are served by the same
	 * activity class.
	 */
	private static ebay_SearchResults_ActiveOrCompleted list(ebay_SearchResults results, boolean completed) {
		return tab(results, ebay_SearchResults_ActiveOrCompleted.class, completed ? 1 : 0);
	}

	// What the list shows: each item row as "title price", the "load more" row as its text.
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Each row view is built fresh from the adapter with no recycled view, so it reflects the
		// adapter's current data.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A row whose item id is -98 is read from loadmore_msg; every other row must have
			// title and price views.
			rows.add((list.getAdapter().getItemId(i) == -98) ? text(row, R.id.loadmore_msg)
					: text(row, R.id.title) + " " + text(row, R.id.price));
		}
		return rows;
	}

	/**
	 * A missing id makes findViewById return null and getText throw, so an absent view fails the
	 * test at the read.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Searching from the decor view reaches ids anywhere in the activity's window, not only in its
	 * content layout.
	 */
	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Active shows all three canon items, so the status reads 3 of 3 with no load-more row.
	 * Completed shows four items plus "Load 1 more...". Clicking that row (position 4, id -98)
	 * fetches page bn=2, and the load-more row is replaced, so the count is 5, not 6.
	 */
	@Test
	public void keywordSearchShowsActiveAndCompletedItemsAndLoadsMore() {
		ebay_MainMenu main = mainMenu();
		ebay_SearchResults results = search(main, "canon");
		ebay_SearchResults_ActiveOrCompleted active = list(results, false);
		assertEquals(Arrays.asList("Canon PowerShot G12 Digital Camera 10MP USD 127.50",
				"Canon EOS Rebel T3i DSLR Camera Body USD 300.00",
				"Canon NB-7L Battery for PowerShot G10 G11 G12 USD 14.99"), rows(active.getListView()));
		assertEquals("Showing 3 of 3 items", text(active, R.id.status));
		View first = active.getListView().getAdapter().getView(0, null, active.getListView());
		// Time left depends on the clock, so only its minutes-and-seconds shape is checked.
		assertTrue(text(first, R.id.timeleft).matches("\\d+m \\d+s"));

		ebay_SearchResults_ActiveOrCompleted completed = list(results, true);
		ListView list = completed.getListView();
		assertEquals(Arrays.asList("Canon PowerShot SD1000 Camera Silver USD 45.00", "Canon PowerShot G11 Digital Camera USD 167.50",
				"Canon PowerShot A590 IS Camera USD 69.00", "Canon PowerShot G12 Digital Camera Used USD 207.50", "Load 1 more..."), rows(list));
		assertEquals("Ended 1d ago", text(list.getAdapter().getView(0, null, list), R.id.timeleft));
		list.performItemClick(null, 4, -98);	// "load more"
		waitForHttp();
		assertEquals("2", BackEnd.lastRequest("Ebay2_Search").get("bn"));
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Canon PowerShot G10 Digital Camera USD 50.00", rows(list).get(4));
		assertEquals("Showing 5 of 5 items", text(completed, R.id.status));

		// a second query gets its own lists
		ebay_SearchResults_ActiveOrCompleted pokemon = list(search(main, "pokemon"), false);
		assertEquals(Arrays.asList("Pokemon Base Set Charizard Holo 4/102 USD 100.00",
				"Pokemon Trading Cards Booster Pack Sealed USD 4.99"), rows(pokemon.getListView()));
		assertEquals("pokemon", text(pokemon, R.id.query_value));
		// Reopening the first search's active tab after the pokemon search still gives its three
		// rows, not pokemon's two.
		assertEquals(3, list(results, false).getListView().getAdapter().getCount());
	}

	/**
	 * Cutting the last 10 bytes of every Ebay2_Search reply makes reading end with an
	 * EOFException, shown as a toast. The two items read before the cut are still listed instead
	 * of an empty view.
	 */
	@Test
	public void aSearchReplyCutShortListsTheItemsReadInFull() {
		BackEnd.cutReplies("Ebay2_Search", 10);
		ebay_SearchResults_ActiveOrCompleted active = list(search(mainMenu(), "canon"), false);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("java.io.EOFException"));
		assertEquals("the list, not the empty view, is shown", View.VISIBLE, active.getListView().getVisibility());
		assertEquals(Arrays.asList("Canon PowerShot G12 Digital Camera 10MP USD 127.50",
				"Canon EOS Rebel T3i DSLR Camera Body USD 300.00"), rows(active.getListView()));
	}

	@Test
	public void blankQueryShakesAndSendsNothing() {
		ebay_MainMenu main = mainMenu();
		type(main, "   ");

		assertNull(shadowOf(main).getNextStartedActivity());
		assertNotNull(main.findViewById(R.id.txt_search).getAnimation());
		assertNull(BackEnd.lastRequest("Ebay2_Search"));
	}

	/**
	 * The padded number still opens the item screen directly, and no search request is made for
	 * it.
	 */
	@Test
	public void itemNumberOpensTheItem() {
		ebay_MainMenu main = mainMenu();
		type(main, " 110000000205 ");
		ebay_ViewItem item = follow(main, ebay_ViewItem.class);

		assertEquals("KitchenAid Artisan Stand Mixer 5qt Empire Red", text(item, R.id.title));
		assertNull("no search for an item number", BackEnd.lastRequest("Ebay2_Search"));
	}

	/**
	 * Sort position 4 and item type 1 arrive at the server as sort=4 and itf=1, and category
	 * position 2 arrives as cf=1100.
	 */
	@Test
	public void searchOptionsRefetchInTheNewOrder() {
		ebay_SearchResults results = search(mainMenu(), "canon");
		// The completed tab is opened before the change so that it has already fetched; the later
		// count and parameters show it fetches again with the new options.
		list(results, true);
		ebay_SearchResults_ActiveOrCompleted active = list(results, false);
		active.findViewById(R.id.options).performClick();
		Intent request = shadowOf(active).getNextStartedActivity();
		ebay_SearchOptions options = start(ebay_SearchOptions.class, request);
		((Spinner) options.findViewById(R.id.sort_spinner)).setSelection(4);		// highest price first
		((Spinner) options.findViewById(R.id.item_type_spinner)).setSelection(1);	// auctions only
		Spinner categories = (Spinner) options.findViewById(R.id.category_filter_spinner);
		assertEquals("All categories", categories.getItemAtPosition(0).toString());
		assertEquals("Cameras & Photo", categories.getItemAtPosition(2).toString());
		categories.setSelection(2);
		options.findViewById(R.id.btn_ok).performClick();
		assertTrue(options.isFinishing());
		// The options result is passed back with the same request intent that started it, so the
		// active tab handles it as the answer to that request.
		shadowOf(active).receiveResult(request, Activity.RESULT_OK, shadowOf(options).getResultIntent());
		waitForHttp();

		assertEquals(Arrays.asList("Canon EOS Rebel T3i DSLR Camera Body USD 300.00",
				"Canon PowerShot G12 Digital Camera 10MP USD 127.50"), rows(active.getListView()));
		Map<String, String> sent = BackEnd.lastRequest("Ebay2_Search");
		assertEquals("4", sent.get("sort"));
		assertEquals("1", sent.get("itf"));
		assertEquals("1100", sent.get("cf"));
		assertEquals("In Cameras & Photo", text(active, R.id.category_value));
		// the other tabs of the search fetch again
		assertTrue(ebayApplication.mPriceCheckResultsNeedsRefetching);
		// The completed tab's refetch sends comp=1 and keeps cf=1100.
		assertEquals(5, list(results, true).getListView().getAdapter().getCount());
		assertEquals("1", BackEnd.lastRequest("Ebay2_Search").get("comp"));
		assertEquals("1100", BackEnd.lastRequest("Ebay2_Search").get("cf"));
		assertEquals("it offers no item type", "0", BackEnd.lastRequest("Ebay2_Search").get("itf"));
	}

	@Test
	public void searchOptionsRefuseABlankQuery() {
		ebay_SearchResults_ActiveOrCompleted completed = list(search(mainMenu(), "canon"), true);
		completed.findViewById(R.id.options).performClick();
		ebay_SearchOptions options = follow(completed, ebay_SearchOptions.class);
		EditText query = (EditText) options.findViewById(R.id.query_field);
		assertEquals("canon", query.getText().toString());
		query.setText(" ");
		options.findViewById(R.id.btn_ok).performClick();

		assertFalse(options.isFinishing());
		assertNotNull(query.getAnimation());
	}

	@Test
	public void priceCheckTabShowsSoldPrices() {
		ebay_SearchResults_PriceCheck check = tab(search(mainMenu(), "canon"), ebay_SearchResults_PriceCheck.class, 2);

		assertEquals("USD 207.50", text(check, R.id.maxprice));
		assertEquals("USD 118.25", text(check, R.id.medianprice));
		assertEquals("USD 50.00", text(check, R.id.minprice));
		assertEquals("Analyzed 4 items", text(check, R.id.status));
	}

	@Test
	public void prices2GoTabLoadsThePriceSearchForTheQuery() {
		ebay_SearchResults results = search(mainMenu(), "nikon lens");
		ebay_SearchResults_Prices2Go prices = tab(results, ebay_SearchResults_Prices2Go.class, 3);
		TabHost.TabSpec spec = shadowOf(results.getTabHost()).getCurrentTabSpec();
		assertEquals("Prices2Go", text(shadowOf(spec).getIndicatorAsView(), R.id.tabsText));

		String url = shadowOf((WebView) prices.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://wap.pricesearch.example/ebayserver/servlet/Controller?Command=P2GWapSearch&insideapp=1&q=nikon+lens&"));
	}

	@Test
	public void barcodeScanOpensTheActiveResults() {
		ebay_MainMenu main = mainMenu();
		main.findViewById(R.id.btn_mainmenu_barcode).performClick();
		Intent scan = shadowOf(main).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

		// nothing scanned: nothing happens
		shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, null);
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", ""));
		assertNull(shadowOf(main).getNextStartedActivity());

		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "711719750405"));
		ebay_SearchResults_ActiveOrCompleted found = follow(main, ebay_SearchResults_ActiveOrCompleted.class);
		assertEquals(Arrays.asList("Sony PlayStation 2 Slim Console Bundle USD 25.00"), rows(found.getListView()));
	}

	@Test
	public void searchHistoryListsRunsRemovesAndClears() {
		ebay_MainMenu main = mainMenu();
		list(search(main, "canon"), false);
		// Advancing the main looper by five seconds between searches keeps their order in the
		// history from hinging on equal times.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		list(search(main, "kenner's star wars"), false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		list(search(main, "kenner's star wars"), true);	// searched again: one row still

		main.findViewById(R.id.btn_mainmenu_history).performClick();
		ebay_History history = follow(main, ebay_History.class);
		ListView list = history.getListView();
		assertEquals("2 searches", text(history, R.id.status));
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("kenner's star wars", text(newest, R.id.search_query));
		View older = list.getAdapter().getView(1, null, list);
		assertEquals("canon", text(older, R.id.search_query));

		// a tap runs the search again
		older.findViewById(R.id.search_query).performClick();
		ebay_SearchResults again = follow(history, ebay_SearchResults.class);
		assertEquals("Canon PowerShot G12 Digital Camera 10MP USD 127.50", rows(list(again, false).getListView()).get(0));

		// Removing the newest row leaves canon at position 0 and drops the count to 1.
		newest.findViewById(R.id.remove_button).performClick();
		assertEquals("1 searches", text(history, R.id.status));
		assertEquals("canon", text(list.getAdapter().getView(0, null, list), R.id.search_query));

		history.findViewById(R.id.clear_all).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete all of your search history?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the confirm click queued on the main looper before the status and
		// count are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0 searches", text(history, R.id.status));
		assertEquals(0, list.getAdapter().getCount());
	}
}
