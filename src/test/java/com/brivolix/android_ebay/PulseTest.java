/*
 * Robolectric tests for the Popular screens, which list popular searches or most watched items for
 * the category picked in a spinner. openPulseTab goes from the main menu to the Pulse tab host and
 * starts the chosen tab's content from its intent. pick changes the spinner and runs the main
 * looper so the selection is handled, after which waitForHttp lets the category's request finish.
 * rows and spinner turn the list and the spinner into plain lists, so a whole screen is compared
 * in one assertion. The last two tests hold the BackEnd class lock or cut its replies short, to
 * cover a late reply and a truncated one.
 */
package com.brivolix.android_ebay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivolix.android_ebay.activity.ebay_MainMenu;
import com.brivolix.android_ebay.activity.ebay_PulseMostWatchedItems;
import com.brivolix.android_ebay.activity.ebay_PulsePopularSearches;
import com.brivolix.android_ebay.activity.ebay_PulseTab;
import com.brivolix.android_ebay.activity.ebay_SearchResults;
import com.brivolix.android_ebay.activity.ebay_SearchResults_ActiveOrCompleted;
import com.brivolix.android_ebay.activity.ebay_ViewItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackEnd;

/** Popular: the popular searches and the most watched items of a category. */
public class PulseTest extends AppTestCase {

	// Main menu → Popular (EULA accepted) → the tab host, then the tab's screen as Android would start it.
	private static <T extends Activity> T openPulseTab(int tab, Class<T> expected) {
		ebayApplication.mContext.UserAcceptedEULA();
		ebay_MainMenu main = start(ebay_MainMenu.class, new Intent(Intent.ACTION_MAIN));
		main.findViewById(R.id.btn_mainmenu_popular).performClick();
		ebay_PulseTab host = follow(main, ebay_PulseTab.class);
		// Tab 0 is popular searches and tab 1 is most watched items, as the callers expect.
		host.getTabHost().setCurrentTab(tab);
		return startCurrentTab(host, expected);
	}

	// Robolectric does not start a tab's content: start the intent the tab host was given.
	static <T extends Activity> T startCurrentTab(TabActivity host, Class<T> expected) {
		// The current tab spec follows setCurrentTab, so the tab must be selected before this is
		// called.
		Intent intent = shadowOf(shadowOf(host.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return start(expected, intent);
	}

	private static List<String> categories(Spinner spinner) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++)
			names.add(spinner.getItemAtPosition(i).toString());
		return names;
	}

	// the spinner's categories, the selected one in brackets
	private static List<String> spinner(Activity a) {
		Spinner spinner = (Spinner) a.findViewById(R.id.category_filter_spinner);
		List<String> names = categories(spinner);
		// The selected entry is bracketed in place, so one list comparison also checks which entry
		// is selected.
		names.set(spinner.getSelectedItemPosition(), "[" + names.get(spinner.getSelectedItemPosition()) + "]");
		return names;
	}

	private static void pick(Activity a, String category) {
		Spinner spinner = (Spinner) a.findViewById(R.id.category_filter_spinner);
		spinner.setSelection(categories(spinner).indexOf(category));
		// Running the main looper delivers the queued selection callback before the test
		// continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the rows of a list screen: the queries, or the ids of the items
	private static List<Object> rows(Activity a) {
		ListView list = ((ListActivity) a).getListView();
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(list.getAdapter().getItem(i) instanceof String ? list.getAdapter().getItem(i) : Long.valueOf(list.getAdapter().getItemId(i)));
		return rows;
	}

	private static String status(Activity a) {
		return ((TextView) a.findViewById(R.id.status)).getText().toString();
	}

	/**
	 * The nine Electronics items in most-watched order, expected by two tests.
	 */
	private static final List<Object> ELECTRONICS = Arrays.asList((Object) 110000000101L, 110000000208L, 110000000107L,
		110000000209L, 110000000102L, 110000000201L, 110000000103L, 110000000204L, 110000000202L);

	@Test
	public void popularSearchesOfRootAndSubCategoryRunInThatCategory() {
		ebay_PulsePopularSearches popular = openPulseTab(0, ebay_PulsePopularSearches.class);

		assertEquals("Top 10 searches", status(popular));
		assertEquals(new ArrayList<Object>(BackEnd.popularSearches(0)), rows(popular));
		// At the root, the spinner lists All categories and then the top-level categories.
		assertEquals(Arrays.asList("[All categories]", "Electronics", "Collectibles", "Home & Garden", "Books"), spinner(popular));

		pick(popular, "Collectibles");
		waitForHttp();
		assertEquals("Top 5 searches", status(popular));
		assertEquals(Arrays.asList("charizard", "star wars vintage", "pokemon booster", "1909 s vdb", "wheat penny"), rows(popular));
		// For a sub-category, the spinner lists the path from the root to it, then its children;
		// Coins below has none.
		assertEquals(Arrays.asList("All categories", "[Collectibles]", "Coins", "Trading Cards", "Vintage Toys"), spinner(popular));

		pick(popular, "Coins");
		waitForHttp();
		assertEquals(Arrays.asList("1909 s vdb", "wheat penny"), rows(popular));
		assertEquals(Arrays.asList("All categories", "Collectibles", "[Coins]"), spinner(popular));

		shadowOf(popular.getListView()).performItemClick(1);
		ebay_SearchResults results = follow(popular, ebay_SearchResults.class);
		ebay_SearchResults_ActiveOrCompleted active = startCurrentTab(results, ebay_SearchResults_ActiveOrCompleted.class);
		// The search runs in the picked category: cf carries 2100, the catid the Coins pick sent.
		assertEquals("2100", BackEnd.lastRequest("Ebay2_Search").get("cf"));
		assertEquals("wheat penny", BackEnd.lastRequest("Ebay2_Search").get("q"));
		assertEquals(Arrays.asList((Object) 110000000104L), rows(active));

		// back up the chain of ancestors to the root, whose searches are kept
		pick(popular, "All categories");
		assertEquals("Top 10 searches", status(popular));
		// The last pulse request is still the Coins one, so going back to the root fetched nothing
		// new.
		assertEquals("2100", BackEnd.lastRequest("Ebay2_GetPulse").get("catid"));
	}

	@Test
	public void mostWatchedItemsOfTheSelectedCategoryOpenOnTap() {
		ebay_PulseMostWatchedItems watched = openPulseTab(1, ebay_PulseMostWatchedItems.class);
		assertEquals("Showing 16 of 16 items", status(watched));
		assertEquals(110000000106L, rows(watched).get(0));

		pick(watched, "Electronics");
		waitForHttp();
		assertEquals("Showing 9 of 9 items", status(watched));
		assertEquals(ELECTRONICS, rows(watched));

		shadowOf(watched.getListView()).performItemClick(0);
		ebay_ViewItem item = follow(watched, ebay_ViewItem.class);
		assertEquals("Canon PowerShot G12 Digital Camera 10MP", ((TextView) item.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void aLateReplyFillsTheListOfItsOwnCategory() {
		ebay_PulseMostWatchedItems watched = openPulseTab(1, ebay_PulseMostWatchedItems.class);
		// the back-end serves requests under this lock: it answers once both requests are out
		synchronized (BackEnd.class) {
			// The refresh is for All categories, the category then shown, and the pick switches
			// the screen to Electronics before either reply is handled.
			shadowOf(watched).clickMenuItem(1); // refresh All categories
			pick(watched, "Electronics");
		}
		waitForHttp();
		assertEquals("the reply for All categories stays out of this list", ELECTRONICS, rows(watched));

		// Returning to All categories shows the late refresh reply already in memory.
		pick(watched, "All categories");
		assertEquals("the refreshed list, not fetched again", "Showing 16 of 16 items", status(watched));
	}

	@Test
	public void aMostWatchedReplyCutShortListsTheItemsReadInFull() {
		// Cuts GetPulse replies short, so reading one ends in an EOFException partway through the
		// items.
		BackEnd.cutReplies("Ebay2_GetPulse", 10);
		ebay_PulseMostWatchedItems watched = openPulseTab(1, ebay_PulseMostWatchedItems.class);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("java.io.EOFException"));
		// The toast carries the exception, yet the items parsed before the cut still fill the
		// list.
		assertEquals("the list shows the 15 items read in full", 15, watched.getListView().getCount());
	}
}
