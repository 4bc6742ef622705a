/*
 * Robolectric tests for signing in and out and for the five My eBay tabs, run against BackEnd,
 * whose recorded requests and fixture data the assertions read. The helpers reach My eBay through
 * the main menu with the EULA already accepted. They start a tab's content from the intent its
 * TabHost holds and read list rows by asking the adapter for a fresh view. waitForHttp is called
 * before any assertion on a reply, and results of the sign-in and captcha screens are delivered by
 * hand with receiveResult. User state lives in static ebayApplication fields and in preferences,
 * which ReadManualPrefs reloads to imitate a restart.
 */
package com.brivolix.android_ebay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivolix.android_ebay.activity.ebay_BotBlock;
import com.brivolix.android_ebay.activity.ebay_ComposeMessage;
import com.brivolix.android_ebay.activity.ebay_Login;
import com.brivolix.android_ebay.activity.ebay_MainMenu;
import com.brivolix.android_ebay.activity.ebay_MyeBay;
import com.brivolix.android_ebay.activity.ebay_MyeBay_Bidding;
import com.brivolix.android_ebay.activity.ebay_MyeBay_Messages;
import com.brivolix.android_ebay.activity.ebay_MyeBay_SavedSearches;
import com.brivolix.android_ebay.activity.ebay_MyeBay_Selling;
import com.brivolix.android_ebay.activity.ebay_MyeBay_Watching;
import com.brivolix.android_ebay.activity.ebay_Preferences;
import com.brivolix.android_ebay.activity.ebay_SearchResults;
import com.brivolix.android_ebay.activity.ebay_SearchResults_ActiveOrCompleted;
import com.brivolix.android_ebay.activity.ebay_ViewItem;
import com.brivolix.android_ebay.activity.ebay_ViewMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import backend.BackEnd;
import backend.Catalogue;

/** Sign in (with captcha), sign out and My eBay: watching, buying, selling, messages, saved searches. */
public class MyeBayTest extends AppTestCase {

	private static ebay_MainMenu mainMenu() {
		// With the EULA accepted first, the menu buttons open their screens directly instead of
		// the EULA screen.
		ebayApplication.mContext.UserAcceptedEULA();
		return start(ebay_MainMenu.class, new Intent(Intent.ACTION_MAIN));
	}

	// My eBay from the main menu for a user who signed in earlier
	private static ebay_MyeBay myEbay(String userId) {
		// A user id set before the menu starts stands in for an earlier sign-in, so the My eBay
		// button opens My eBay rather than the sign-in screen.
		ebayApplication.mUserId = userId;
		ebay_MainMenu main = mainMenu();
		main.findViewById(R.id.btn_mainmenu_myebay).performClick();
		return follow(main, ebay_MyeBay.class);
	}

	// Starts a tab's content (tags tab1 to tab5) from the intent the tab host was given, as its
	// LocalActivityManager would: Robolectric does not start tab contents.
	private static <T extends Activity> T tab(TabActivity host, int number, Class<T> cls) {
		// getContentAsIntent reads the intent the tab spec was built with; the assert fails if tab
		// numbering no longer matches the expected screen.
		Intent intent = shadowOf(shadowOf(host.getTabHost()).getSpecByTag("tab" + number)).getContentAsIntent();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	private static boolean shook(Activity a, int id) {
		// Invalid input is signalled by an animation on the field, so any animation recorded on
		// its shadow counts as a shake.
		return !shadowOf((View) a.findViewById(id)).getAnimations().isEmpty();
	}

	private static View row(ListActivity list, int position) {
		// Passing no convertView makes the adapter build a new row on each call, so any position
		// can be read without a layout pass.
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	private static String rowText(ListActivity list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	private static void click(ListActivity list, int position) {
		ListView lv = list.getListView();
		// The id passed is the adapter's id for the row; in the Buying list that is the item id
		// for item rows and a negative number for headers.
		lv.performItemClick(row(list, position), position, list.getListAdapter().getItemId(position));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void signIn(ebay_Login login, String userId, String password) {
		((EditText) login.findViewById(R.id.userid)).setText(userId);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		// The sign-in request and its reply must finish before the tests read toasts, titles or
		// the stored user id.
		waitForHttp();
	}

	@Test
	public void signInChecksFieldsAndPassword() {
		ebay_MainMenu main = mainMenu();
		main.findViewById(R.id.btn_mainmenu_myebay).performClick();
		ebay_Login login = follow(main, ebay_Login.class);

		// Each empty field shakes only itself, and the null lastRequest below shows neither empty
		// try sent a Login request.
		signIn(login, "", "gizmo789");
		assertTrue("empty user id shakes", shook(login, R.id.userid));
		assertFalse(shook(login, R.id.password));
		signIn(login, "gadget_gus", "");
		assertTrue("empty password shakes", shook(login, R.id.password));
		assertNull("nothing was sent", BackEnd.lastRequest("Login"));

		// A wrong password is reported in both a toast and the title, keeps the screen open and
		// leaves no user id stored.
		signIn(login, "gadget_gus", "wrong");
		assertEquals("Invalid user ID or password", ShadowToast.getTextOfLatestToast());
		assertEquals("Invalid user ID or password", login.getTitle().toString());
		assertFalse(login.isFinishing());
		assertNull(ebayApplication.mUserId);
	}

	@Test
	public void signInWelcomesTheUserAndRemembersTheId() {
		ebay_MainMenu main = mainMenu();
		main.findViewById(R.id.btn_mainmenu_myebay).performClick();
		Intent toLogin = shadowOf(main).getNextStartedActivity();
		ebay_Login login = start(ebay_Login.class, toLogin);
		signIn(login, "gadget_gus", "gizmo789");

		assertEquals("Signed in.", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		assertEquals("the password went encrypted", "1", BackEnd.lastRequest("Login").get("enc"));
		// Login's result code and intent are handed back to the menu, which then opens My eBay for
		// the signed-in user.
		shadowOf(main).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		ebay_MyeBay my = follow(main, ebay_MyeBay.class);
		assertEquals("eBay - Welcome, gadget_gus", my.getTitle().toString());
		// The tabs are tagged tab1 to tab5, and each label is read from the tabsText view inside
		// the tab's indicator.
		String[] tabs = {"Watching", "Buying", "Selling", "Messages", "Searches"};
		for (int n = 0; n < 5; n++)
			assertEquals(tabs[n], ((TextView) shadowOf(shadowOf(my.getTabHost()).getSpecByTag("tab" + (n + 1))).getIndicatorAsView().findViewById(R.id.tabsText)).getText().toString());

		// the next start reads the user id back and fills it in on the sign-in screen
		ebayApplication.mUserId = null;
		ebayApplication.mContext.ReadManualPrefs();
		assertEquals("gadget_gus", ebayApplication.mUserId);
		ebay_Login again = start(ebay_Login.class, new Intent());
		assertEquals("gadget_gus", text(again, R.id.userid));
	}

	@Test
	public void captchaAfterRepeatedWrongPasswordsThenSignsIn() {
		ebay_Login login = start(ebay_Login.class, new Intent());
		// After three wrong passwords, the fourth and correct attempt leads to the captcha screen
		// instead of signing in directly.
		for (int n = 0; n < 3; n++)
			signIn(login, "gadget_gus", "wrong" + n);
		signIn(login, "gadget_gus", "gizmo789");

		Intent toCaptcha = shadowOf(login).getNextStartedActivity();
		ebay_BotBlock captcha = start(ebay_BotBlock.class, toCaptcha);
		assertNotNull("the captcha picture is shown", ((ImageView) captcha.findViewById(R.id.captcha_image)).getDrawable());
		((EditText) captcha.findViewById(R.id.captcha_response)).setText(BackEnd.captchaAnswer("gadget_gus"));
		captcha.findViewById(R.id.btn_ok).performClick();
		// The captcha result goes back to Login, which signs in again with the answer; waitForHttp
		// waits for that second request.
		shadowOf(login).receiveResult(toCaptcha, shadowOf(captcha).getResultCode(), shadowOf(captcha).getResultIntent());
		waitForHttp();

		assertEquals("Signed in.", ShadowToast.getTextOfLatestToast());
		// Login returns the id to its caller as the UserId extra of its result intent.
		assertEquals("gadget_gus", shadowOf(login).getResultIntent().getStringExtra("UserId"));
		assertEquals("gadget_gus", ebayApplication.mUserId);
	}

	@Test
	public void cancelledSignInOpensNoMyeBay() {
		ebay_MainMenu main = mainMenu();
		main.findViewById(R.id.btn_mainmenu_myebay).performClick();
		Intent toLogin = shadowOf(main).getNextStartedActivity();
		ebay_Login login = start(ebay_Login.class, toLogin);
		login.findViewById(R.id.btn_cancel).performClick();
		shadowOf(main).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

		// A cancelled sign-in result starts nothing from the menu.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void signOutFromTheMenuClearsTheUser() {
		ebay_MainMenu main = mainMenu();
		// onPrepareOptionsMenu is called directly on one RoboMenu so the test sees which items the
		// menu holds for the current sign-in state; item 2 is sign out.
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		assertNull("no sign out while signed out", menu.findItem(2));

		ebayApplication.mUserId = "gadget_gus";
		// SaveSignInInfo writes the id to preferences, so the later ReadManualPrefs can show that
		// signing out erased it.
		ebayApplication.mContext.SaveSignInInfo();
		main.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(2));
		shadowOf(main).clickMenuItem(2);

		assertEquals("You have signed out.", ShadowToast.getTextOfLatestToast());
		assertEquals("eBay - Not signed in", main.getTitle().toString());
		ebayApplication.mContext.ReadManualPrefs();
		assertNull(ebayApplication.mUserId);
	}

	@Test
	public void watchingListsWatchedItemsAndSyncsDbAndAlarms() {
		ebayApplication app = ebayApplication.mContext;
		// An id that is not on the account's watch list is stored first, so the fetched list must
		// replace what memory and the database held.
		app.AddWatchToBothDBandRAM(110000000999L);	// left over from an earlier list
		ebay_MyeBay_Watching watching = tab(myEbay("gadget_gus"), 1, ebay_MyeBay_Watching.class);

		assertEquals("5 watched items", text(watching, R.id.status));
		assertEquals("https", BackEnd.lastRequest("MyeBayWatching").get("scheme"));
		assertEquals(5, watching.getListAdapter().getCount());
		assertEquals("Canon PowerShot G12 Digital Camera 10MP", rowText(watching, 0, R.id.title));
		HashSet<Long> expected = new HashSet<Long>(BackEnd.watchList("gadget_gus"));
		assertEquals(expected, ebayApplication.mWatchedItems);
		// Clearing memory and reloading from the database shows the database holds the same set as
		// RAM.
		ebayApplication.mWatchedItems.clear();
		app.ReadWatchedItemsFromDB();
		assertEquals(expected, ebayApplication.mWatchedItems);
		// an alarm for each running item with more than 15 minutes left; none for the ended 302
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(4, shadowOf(am).getScheduledAlarms().size());

		click(watching, 0);
		Intent view = shadowOf(watching).getNextStartedActivity();
		assertEquals(ebay_ViewItem.class.getName(), view.getComponent().getClassName());
		// An item row hands its id to View Item as the ItemId extra.
		assertEquals(110000000101L, view.getLongExtra("ItemId", 0));
	}

	@Test
	public void buyingShowsSectionsAndMarks() {
		ebay_MyeBay_Bidding buying = tab(myEbay("gadget_gus"), 2, ebay_MyeBay_Bidding.class);

		assertEquals("7 items bid on", text(buying, R.id.status));
		assertEquals("https", BackEnd.lastRequest("MyeBayBidding").get("scheme"));
		// Ten rows are three section headers plus seven items: 3 active, 2 won and 2 not won.
		assertEquals(10, buying.getListAdapter().getCount());
		assertEquals("Active (3)", rowText(buying, 0, R.id.header_msg));
		assertEquals("Recently won (2)", rowText(buying, 4, R.id.header_msg));
		assertEquals("Recently didn't win (2)", rowText(buying, 7, R.id.header_msg));
		// Header rows after the first carry the ids -2 and -3, and item rows carry their item ids.
		assertEquals(Arrays.asList(110000000101L, 110000000104L, 110000000106L, -2L, 110000000301L, 110000000309L, -3L, 110000000306L, 110000000305L),
				Arrays.asList(id(buying, 1), id(buying, 2), id(buying, 3), id(buying, 4), id(buying, 5), id(buying, 6), id(buying, 7), id(buying, 8), id(buying, 9)));
		assertNull("high bidder: no mark", mark(buying, 1));
		assertEquals(R.drawable.outbid, shadowOf(mark(buying, 2)).getCreatedFromResId());
		assertEquals(R.drawable.not_yet_paid, shadowOf(mark(buying, 5)).getCreatedFromResId());
		assertNull("paid: no mark", mark(buying, 6));
		// Only the three active bids are kept in mBiddingItems; won and lost items are not.
		assertEquals(new HashSet<Long>(Arrays.asList(110000000101L, 110000000104L, 110000000106L)), ebayApplication.mBiddingItems);

		click(buying, 0);
		assertNull("a header opens nothing", shadowOf(buying).getNextStartedActivity());
	}

	private static long id(ListActivity list, int position) {
		// Returns the adapter's id for the row at that position.
		return list.getListAdapter().getItemId(position);
	}

	private static Drawable mark(ListActivity list, int position) {
		// Index 1 of getCompoundDrawables is the top drawable, where a row shows its outbid or
		// not-yet-paid mark; null means no mark.
		return ((TextView) row(list, position).findViewById(R.id.title)).getCompoundDrawables()[1];
	}

	@Test
	public void sellingShowsActiveSoldAndUnsold() {
		ebay_MyeBay_Selling selling = tab(myEbay("camera_carl"), 3, ebay_MyeBay_Selling.class);

		// Positions follow from the counts: the Active header at 0 and four items at 1-4, the Sold
		// header at 5 with items at 6-7, and the Unsold header at 8 with its item at 9.
		assertEquals("7 items", text(selling, R.id.status));
		assertEquals("Active (4)", rowText(selling, 0, R.id.header_msg));
		assertEquals("Recently sold (2)", rowText(selling, 5, R.id.header_msg));
		assertEquals(110000000301L, id(selling, 6));
		assertEquals(110000000302L, id(selling, 7));
		assertEquals("Recently unsold (1)", rowText(selling, 8, R.id.header_msg));
		assertEquals("Canon PowerShot SD1000 Camera Silver", rowText(selling, 9, R.id.title));
		assertEquals("https", BackEnd.lastRequest("MyeBaySelling").get("scheme"));
	}

	@Test
	public void listAskedForOnResumeIsAskedForOnceWhenFocusComesLater() {
		Intent intent = shadowOf(shadowOf(myEbay("camera_carl").getTabHost()).getSpecByTag("tab3")).getContentAsIntent();
		// setup() runs create, start and resume, so the Selling list is asked for as the screen
		// resumes.
		ebay_MyeBay_Selling selling = Robolectric.buildActivity(ebay_MyeBay_Selling.class, intent).setup().get();
		// Stops with the reply queued but not yet handled, so the focus change below comes in
		// between.
		waitForRepliesQueued();
		selling.onWindowFocusChanged(true);	// focus comes before the answer is handled
		waitForHttp();

		// One request and ten rows show that the focus change neither asked again nor added the
		// reply twice.
		assertEquals(1, BackEnd.requestCount("MyeBaySelling"));
		assertEquals("one header each", 10, selling.getListAdapter().getCount());
	}

	@Test
	public void messagesPageOpenAndReply() {
		ebay_MyeBay_Messages messages = tab(myEbay("gadget_gus"), 4, ebay_MyeBay_Messages.class);
		assertEquals("Showing 5 of 7 messages", text(messages, R.id.status));
		// Five of seven messages are shown, so row 5 after them is a load-more row offering the
		// remaining 2.
		assertEquals("Load 2 more...", rowText(messages, 5, R.id.loadmore_msg));
		assertEquals("https", BackEnd.lastRequest("GetEbayMessages").get("scheme"));
		click(messages, 5);
		waitForRepliesQueued();
		click(messages, 5);	// tapped again before the batch shows
		waitForHttp();
		// bn=2 asks for the second batch; two requests in all show that the double tap sent it
		// once.
		assertEquals("2", BackEnd.lastRequest("GetEbayMessages").get("bn"));
		assertEquals("first batch, then the second once", 2, BackEnd.requestCount("GetEbayMessages"));
		assertEquals("Showing 7 of 7 messages", text(messages, R.id.status));
		assertEquals(7, messages.getListAdapter().getCount());
		assertEquals("From: store_sam", rowText(messages, 6, R.id.sender));

		// Row 0 is an alert, and its message view has no reply button.
		click(messages, 0);
		ebay_ViewMessage alert = follow(messages, ebay_ViewMessage.class);
		assertNull("an alert can't be answered", alert.findViewById(R.id.btn_reply));

		click(messages, 4);
		ebay_ViewMessage view = follow(messages, ebay_ViewMessage.class);
		// Entry 4 of the fixture list corresponds to list row 4, the fifth message.
		Catalogue.Message m = BackEnd.messagesFor("gadget_gus").get(4);
		assertEquals("camera_carl", text(view, R.id.from_value));
		assertEquals("Payment for Canon PowerShot G11", text(view, R.id.subject));
		// The expected date uses the same pattern with the default locale and time zone.
		assertEquals(new java.text.SimpleDateFormat("E, MMMMM d, yyyy kk:mm:ss").format(m.receiveDate), text(view, R.id.receive_date));
		assertEquals(m.text, text(view, R.id.body));
		view.findViewById(R.id.btn_viewitem).performClick();
		assertEquals(110000000301L, shadowOf(view).getNextStartedActivity().getLongExtra("ItemId", 0));

		view.findViewById(R.id.btn_reply).performClick();
		ebay_ComposeMessage compose = follow(view, ebay_ComposeMessage.class);
		compose.findViewById(R.id.btn_send).performClick();
		assertTrue("a blank answer shakes", shook(compose, R.id.message));
		((EditText) compose.findViewById(R.id.message)).setText("Paid just now.");
		compose.findViewById(R.id.btn_send).performClick();
		waitForHttp();

		assertEquals("Message sent.", ShadowToast.getTextOfLatestToast());
		// The reply lands first in camera_carl's messages, with "Re: " added to the subject and
		// the item and parent ids of the message it answers.
		Catalogue.Message sent = BackEnd.messagesFor("camera_carl").get(0);
		assertEquals("gadget_gus", sent.sender);
		assertEquals("Re: Payment for Canon PowerShot G11", sent.subject);
		assertEquals("Paid just now.", sent.text);
		assertEquals(110000000301L, sent.itemId);
		assertEquals(5001L, sent.parentId);
	}

	@Test
	public void savedSearchesListAndRun() {
		ebay_MyeBay_SavedSearches searches = tab(myEbay("gadget_gus"), 5, ebay_MyeBay_SavedSearches.class);

		assertEquals("2 saved searches", text(searches, R.id.status));
		assertEquals("https", BackEnd.lastRequest("Ebay2_GetSavedSearches").get("scheme"));
		assertEquals("Canon cameras", rowText(searches, 0, R.id.saved_search_title));
		assertEquals("canon powershot", rowText(searches, 0, R.id.saved_search_query));
		// The parameter lines join sort, item type and price range with newlines; the range shows
		// dollars under the default country and pounds after country 3 is chosen.
		assertEquals("Sort: Lowest price first\nItem type: Buy It Now only\n$ 1.00 - $ 10.00", rowText(searches, 1, R.id.saved_search_parameters));

		click(searches, 1);
		ebay_SearchResults results = follow(searches, ebay_SearchResults.class);
		tab(results, 1, ebay_SearchResults_ActiveOrCompleted.class);
		// Running the saved search passes its query and its upper price of 10.00 into the search
		// request.
		Map<String, String> search = BackEnd.lastRequest("Ebay2_Search");
		assertEquals("pokemon", search.get("q"));
		assertEquals("10.0", search.get("maxp"));
	}

	@Test
	public void savedSearchPriceRangeOnTheUKSiteShowsPounds() {
		ebay_MainMenu main = mainMenu();
		shadowOf(main).clickMenuItem(6);
		Intent settings = shadowOf(main).getNextStartedActivity();
		((ListPreference) start(ebay_Preferences.class, settings).findPreference("country")).setValue("3");
		// Country 3 takes effect when the Preferences result reaches the menu, before the saved
		// searches are fetched.
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
		ebay_MyeBay_SavedSearches searches = tab(myEbay("gadget_gus"), 5, ebay_MyeBay_SavedSearches.class);
		assertEquals("Sort: Lowest price first\nItem type: Buy It Now only\n\u00a3 1.00 - \u00a3 10.00", rowText(searches, 1, R.id.saved_search_parameters));
	}

	@Test
	public void savedSearchesAreTheSignedInUsers() {
		ebay_MyeBay_SavedSearches bellas = tab(myEbay("bargain_bella"), 5, ebay_MyeBay_SavedSearches.class);
		assertEquals("Vera's listings", rowText(bellas, 0, R.id.saved_search_title));

		ebay_MainMenu main = mainMenu();
		// Item 2 signs bargain_bella out, so the My eBay button then leads to sign-in for
		// camera_carl.
		shadowOf(main).clickMenuItem(2);
		main.findViewById(R.id.btn_mainmenu_myebay).performClick();
		Intent toLogin = shadowOf(main).getNextStartedActivity();
		ebay_Login login = start(ebay_Login.class, toLogin);
		signIn(login, "camera_carl", "shutter123");
		shadowOf(main).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		ebay_MyeBay_SavedSearches carls = tab(follow(main, ebay_MyeBay.class), 5, ebay_MyeBay_SavedSearches.class);

		// The u parameter carries the signed-in user, so the saved searches are camera_carl's and
		// not the earlier user's.
		assertEquals("camera_carl", BackEnd.lastRequest("Ebay2_GetSavedSearches").get("u"));
		assertEquals("1 saved searches", text(carls, R.id.status));
		assertEquals("Lenses", rowText(carls, 0, R.id.saved_search_title));
	}

	@Test
	public void unknownUserIsSignedOutAndMyeBayCloses() {
		// The back end does not know ghost_user, so the Watching request fails as a bad sign-in.
		ebay_MyeBay my = myEbay("ghost_user");
		ebay_MyeBay_Watching watching = tab(my, 1, ebay_MyeBay_Watching.class);

		assertEquals("Invalid user ID or password", ShadowToast.getTextOfLatestToast());
		assertTrue(watching.isFinishing());
		assertNull(ebayApplication.mUserId);
		// My eBay finishes when it regains focus with no user signed in.
		my.onWindowFocusChanged(true);
		assertTrue(my.isFinishing());
	}
}
