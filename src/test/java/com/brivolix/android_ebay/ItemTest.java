/*
 * Drives the item screen and every action started from it, using Robolectric activities and a back
 * end whose catalogue the tests read and change directly. openItem types an item number into the
 * main menu's search box and follows to ebay_ViewItem. confirmOnNextScreen then chains the button
 * press, the start of the confirm screen, a check of its question, OK, and the hand-back of its
 * result, with waitForHttp after each step that sends a request. Tests check toasts, which
 * sections are attached to the layout, the back end's recorded requests and the application's
 * static sign-in and bidding state, so signIn must come before openItem when a buyer is needed.
 */
package com.brivolix.android_ebay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.brivolix.android_ebay.activity.ebay_AddWatch;
import com.brivolix.android_ebay.activity.ebay_BIN;
import com.brivolix.android_ebay.activity.ebay_Bid;
import com.brivolix.android_ebay.activity.ebay_BotBlock;
import com.brivolix.android_ebay.activity.ebay_ComposeMessage;
import com.brivolix.android_ebay.activity.ebay_Login;
import com.brivolix.android_ebay.activity.ebay_MainMenu;
import com.brivolix.android_ebay.activity.ebay_PaymentViaWeb;
import com.brivolix.android_ebay.activity.ebay_SearchResults_ActiveOrCompleted;
import com.brivolix.android_ebay.activity.ebay_ViewGallery;
import com.brivolix.android_ebay.activity.ebay_ViewItem;
import com.brivolix.android_ebay.activity.ebay_ViewItemDescription;
import com.brivolix.android_ebay.adapter.ItemListAdapter;
import com.brivolix.android_ebay.data.ClientItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import backend.BackEnd;
import backend.Catalogue;

/** The item screen and everything done from it: description, gallery, bid, buy, watch, seller, message, payment. */
public class ItemTest extends AppTestCase {

	private static final long ENDING_SOON = 110000000101L;	// auction, gadget_gus winning
	/**
	 * Item numbers in the back end's catalogue, each picked for the state a test needs: reserve
	 * not met at USD 40.00, no bids at USD 19.99, fixed price at USD 7.99, one that must be paid
	 * at once, and one already won.
	 */
	private static final long RESERVE_NOT_MET = 110000000102L;
	private static final long NO_BIDS = 110000000105L;
	private static final long FIXED_PRICE = 110000000204L;	// gadget_gus sells one
	private static final long AUTO_PAY = 110000000205L;
	private static final long WON_NOT_PAID = 110000000301L;	// gadget_gus won it

	/**
	 * Sets the static user id and has the application save it, as a finished sign-in would;
	 * screens started afterwards read the user from there.
	 */
	private static void signIn(String userId) {
		ebayApplication.mUserId = userId;
		((ebayApplication) RuntimeEnvironment.getApplication()).SaveSignInInfo();
	}

	// The item number typed into the main menu's search field.
	private static ebay_ViewItem openItem(long itemId) {
		// Accepts the EULA first, so the main menu opens and its search field can take the item
		// number.
		ebayApplication.mContext.UserAcceptedEULA();
		ebay_MainMenu main = start(ebay_MainMenu.class, new Intent(Intent.ACTION_MAIN));
		((EditText) main.findViewById(R.id.txt_search)).setText(Long.toString(itemId));
		main.findViewById(R.id.btn_search).performClick();
		return follow(main, ebay_ViewItem.class);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * A missing view counts as not shown, and so does one detached from any parent; visibility
	 * itself is not checked.
	 */
	private static boolean shown(Activity activity, int id) {
		View v = activity.findViewById(id);
		return v != null && v.getParent() != null;
	}

	// Hands a finished screen's result back to the screen that started it.
	private static void returnResult(Activity from, Intent request, Activity finished) {
		// Fails if the finished screen is still open, then delivers its result code and intent and
		// waits for any request the item screen sends in reply.
		assertTrue(finished.isFinishing());
		shadowOf(from).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		waitForHttp();
	}

	// Presses OK on a confirm screen (bid, buy) and waits for the stand-in's answer.
	private static void confirm(Activity waitScreen) {
		// OK sends the request; waitForHttp lets the reply arrive and be handled before the caller
		// reads toasts or state.
		waitScreen.findViewById(R.id.btn_ok).performClick();
		waitForHttp();
	}

	// Presses the item screen's button, checks and confirms the question on the screen it opens and
	// hands that screen's result back; returns what it toasted.
	private static String confirmOnNextScreen(ebay_ViewItem view, int button, Class<? extends Activity> screen, String question) {
		// The toast is read before the result is handed back, so the value returned is the confirm
		// screen's own answer.
		view.findViewById(button).performClick();
		Intent request = shadowOf(view).getNextStartedActivity();
		Activity waitScreen = start(screen, request);
		assertEquals(question, text(waitScreen, R.id.message));
		confirm(waitScreen);
		String toast = ShadowToast.getTextOfLatestToast();
		returnResult(view, request, waitScreen);
		return toast;
	}

	@Test
	public void viewItemShowsItsDetailsAndRefreshes() throws InterruptedException {
		ebay_ViewItem view = openItem(ENDING_SOON);

		assertEquals("Canon PowerShot G12 Digital Camera 10MP", text(view, R.id.title));
		assertEquals("Boxed, two batteries, 8GB card", text(view, R.id.subtitle));
		assertEquals("USD 127.50", text(view, R.id.price_value));
		assertEquals("+ USD 12.00", text(view, R.id.shipping_value));
		assertEquals("2 bids", text(view, R.id.history_value));
		TextView ends = (TextView) view.findViewById(R.id.ends_value);
		String before = ends.getText().toString();
		// The regex accepts 10 to 29 minutes left, so the fixture's end time must keep the item
		// inside that window.
		assertTrue(before, before.matches("[12]\\dm \\d+s"));
		// The countdown is worked out from the wall clock, so a real sleep of just over a second
		// is needed as well as running the looper's one-second tick.
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotEquals("counts down every second", before, ends.getText().toString());
		assertEquals("under an hour", Color.RED, ends.getCurrentTextColor());
		assertEquals("camera_carl", text(view, R.id.seller_userid));
		assertEquals("(1520)", text(view, R.id.seller_feedback_score));
		assertTrue(text(view, R.id.seller_feedback_percentage).startsWith("99.8"));
		assertTrue(text(view, R.id.payments_value).contains("PayPal"));
		assertEquals("Portland, OR", text(view, R.id.location_value));
		assertEquals("gadget_gus", text(view, R.id.high_bidder_userid));
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.gallery_icon)).getDrawable()).getBitmap();
		assertEquals(96, thumbnail.getWidth());
		assertTrue(shown(view, R.id.bid_section));
		assertFalse("only for a buyer", shown(view, R.id.btn_contact_seller));

		// someone else bids meanwhile: Refresh shows it
		Catalogue.Item item = BackEnd.item(ENDING_SOON);
		// Prices are held in cents: 15000 is shown as USD 150.00 after menu item 1 refreshes the
		// screen.
		item.currentPrice = 15000;
		item.bidCount = 3;
		shadowOf(view).clickMenuItem(1);
		waitForHttp();
		assertEquals("USD 150.00", text(view, R.id.price_value));
		assertEquals("3 bids", text(view, R.id.history_value));
	}

	@Test
	public void unknownItemNumberSaysNoItemsFound() {
		// An item number missing from the catalogue toasts no_items_found and closes the item
		// screen.
		ebay_ViewItem view = openItem(110000000999L);

		assertEquals(view.getString(R.string.no_items_found), ShadowToast.getTextOfLatestToast());
		assertTrue(view.isFinishing());
	}

	// Robolectric's TabActivity, TabHost and TabSpec shadows hand out a bare TabHost without tab content;
	// these empty shadows let the platform's own classes run, as on a device.
	@Implements(TabActivity.class)
	public static class PlatformTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class PlatformTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class PlatformTabSpec {
	}

	@Test
	@Config(shadows = {PlatformTabActivity.class, PlatformTabHost.class, PlatformTabSpec.class})
	public void descriptionShowsSimpleAndFullTabs() {
		ebay_ViewItem view = openItem(ENDING_SOON);
		view.findViewById(R.id.btn_viewitem_item_description).performClick();
		ebay_ViewItemDescription desc = follow(view, ebay_ViewItemDescription.class);

		String description = BackEnd.item(ENDING_SOON).description;
		WebView simple = (WebView) desc.findViewById(R.id.viewitem_description_simple);
		assertEquals(description, shadowOf(simple).getLastLoadDataWithBaseURL().data);

		// Switching to the fullhtml tab fetches the description a second time; the request's html
		// parameter is checked for "3".
		desc.getTabHost().setCurrentTabByTag("fullhtml");
		waitForHttp();
		WebView full = (WebView) desc.findViewById(R.id.viewitem_description_fullhtml);
		assertEquals(description, shadowOf(full).getLastLoadDataWithBaseURL().data);
		assertEquals("3", BackEnd.lastRequest("GetItemDescription").get("html"));
	}

	@Test
	@Config(shadows = {PlatformTabActivity.class, PlatformTabHost.class, PlatformTabSpec.class})
	public void emptyFullDescriptionIsShownAndNotFetchedAgain() {
		BackEnd.item(ENDING_SOON).description = "";
		ebay_ViewItem view = openItem(ENDING_SOON);
		view.findViewById(R.id.btn_viewitem_item_description).performClick();
		ebay_ViewItemDescription desc = follow(view, ebay_ViewItemDescription.class);

		// After the tab switch the request count is still 1, so an empty description counts as
		// already fetched and is loaded as an empty page.
		desc.getTabHost().setCurrentTabByTag("fullhtml");
		waitForHttp();
		assertEquals(1, BackEnd.requestCount("GetItemDescription"));
		WebView full = (WebView) desc.findViewById(R.id.viewitem_description_fullhtml);
		assertEquals("", shadowOf(full).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void galleryShowsScaledPicturesLargeWhenPicked() {
		ebay_ViewItem view = openItem(ENDING_SOON);
		view.findViewById(R.id.gallery_icon).performClick();
		ebay_ViewGallery gallery = follow(view, ebay_ViewGallery.class);
		waitForHttp();

		ImageView big = (ImageView) gallery.findViewById(R.id.big_image);
		Bitmap first = ((BitmapDrawable) big.getDrawable()).getBitmap();
		// 800x600 is scaled by min(480/800, 480/600) = 0.6, which gives 480x360.
		assertEquals("800x600 scaled to fit 480x480", 480, first.getWidth());
		assertEquals(360, first.getHeight());
		Gallery strip = (Gallery) gallery.findViewById(R.id.gallery_strip);
		assertEquals(3, strip.getAdapter().getCount());

		// Picking strip position 1 swaps the large image for a different bitmap object.
		strip.performItemClick(null, 1, 1);
		Bitmap second = ((BitmapDrawable) big.getDrawable()).getBitmap();
		assertNotNull(second);
		assertTrue(second != first);
	}

	@Test
	public void galleryLeftBeforeItLoadedOpensAgain() {
		ebay_ViewItem view = openItem(ENDING_SOON);
		view.findViewById(R.id.gallery_icon).performClick();
		Intent toGallery = shadowOf(view).getNextStartedActivity();
		// The gallery is torn down before its pictures arrive; starting it again with the same
		// intent must still list all three.
		Robolectric.buildActivity(ebay_ViewGallery.class, toGallery).setup().pause().stop().destroy();	// Back at once

		ebay_ViewGallery gallery = start(ebay_ViewGallery.class, toGallery);
		assertEquals(3, ((Gallery) gallery.findViewById(R.id.gallery_strip)).getAdapter().getCount());
	}

	@Test
	public void placeBidShowsNewPriceAndJoinsBiddingList() {
		signIn("gadget_gus");
		ebay_ViewItem view = openItem(RESERVE_NOT_MET);
		assertEquals("USD 40.00", text(view, R.id.price_value));
		((EditText) view.findViewById(R.id.viewitem_bid_price)).setText("95");
		assertEquals(view.getString(R.string.ok_high_bidder),
			confirmOnNextScreen(view, R.id.btn_place_bid, ebay_Bid.class, "Confirm your bid of USD 95.00?"));
		// A bid of 95.00 against a reserve of 90.00 raises the price only to the reserve, with a
		// second bid counted.
		assertEquals("reserve of 90.00 met", "USD 90.00", text(view, R.id.price_value));
		assertEquals("2 bids", text(view, R.id.history_value));
		assertTrue(shown(view, R.id.viewitem_status_high_bidder));
		assertTrue(ebayApplication.mBiddingItems.contains(RESERVE_NOT_MET));
		assertEquals("https", BackEnd.lastRequest("PlaceBid").get("scheme"));
		AlarmManager alarms = (AlarmManager) view.getSystemService(Context.ALARM_SERVICE);
		// The reminder alarm fires 915000 ms before the end, that is 15 min (900000 ms) plus 15 s
		// (15000 ms).
		assertEquals("15 min 15 s before the end", BackEnd.item(RESERVE_NOT_MET).endTime - 915000,
			shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void bidAmountIsCheckedThenSignInComesFirst() {
		ebay_ViewItem view = openItem(NO_BIDS);
		EditText amount = (EditText) view.findViewById(R.id.viewitem_bid_price);
		// An empty field and a lone "." are each refused: the field shakes, a toast appears and no
		// screen starts. clearAnimation resets the field so the next pass must shake it again.
		for (String wrong : new String[] {"", "."}) {
			amount.setText(wrong);
			view.findViewById(R.id.btn_place_bid).performClick();
			assertNotNull("shaken", amount.getAnimation());
			amount.clearAnimation();
			assertEquals(view.getString(R.string.please_enter_a_valid_bid_amount), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(view).getNextStartedActivity());
		}

		// With a valid amount but no user, sign-in comes first; once its result arrives, ebay_Bid
		// starts with the amount in cents, 25 becoming 2500.
		amount.setText("25");
		view.findViewById(R.id.btn_place_bid).performClick();
		Intent signIn = shadowOf(view).getNextStartedActivity();
		assertEquals(ebay_Login.class.getName(), signIn.getComponent().getClassName());
		// what ebay_Login answers once gadget_gus has signed in
		signIn("gadget_gus");
		shadowOf(view).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("UserId", "gadget_gus"));

		Intent bid = shadowOf(view).getNextStartedActivity();
		assertEquals(ebay_Bid.class.getName(), bid.getComponent().getClassName());
		assertEquals(2500, bid.getIntExtra("BidAmount", 0));
	}

	// The intent the item screen starts ebay_Bid with.
	private static Intent bidIntent(long itemId, int cents) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ebay_Bid.class);
		intent.putExtra("ItemId", itemId);
		intent.putExtra("BidAmount", cents);
		intent.putExtra("CurrencyId", "USD");
		return intent;
	}

	// The intent the item screen starts ebay_BIN with.
	private static Intent binIntent(long itemId, int cents) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ebay_BIN.class);
		intent.putExtra("ItemId", itemId);
		intent.putExtra("BINAmount", cents);
		intent.putExtra("CurrencyId", "USD");
		return intent;
	}

	// ebay_Bid confirmed; returns what it toasted.
	private static String bidAnswer(long itemId, int cents) {
		confirm(start(ebay_Bid.class, bidIntent(itemId, cents)));
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Each item gives a different back end answer. The immediately outbid and reserve-not-met bids
	 * still put the item on the bidding list, while the refused bid does not.
	 */
	@Test
	public void bidAnswersFromTheStandIn() {
		signIn("gadget_gus");
		Context app = RuntimeEnvironment.getApplication();

		assertEquals(app.getString(R.string.ok_immediately_outbid), bidAnswer(110000000104L, 77000));
		assertEquals(app.getString(R.string.ok_high_bidder_but_reserve_not_met), bidAnswer(RESERVE_NOT_MET, 7000));
		assertEquals(app.getString(R.string.failure_bid_too_low), bidAnswer(NO_BIDS, 1000));
		assertEquals(app.getString(R.string.failure_own_item), bidAnswer(110000000103L, 3000));
		assertEquals(app.getString(R.string.failure_item_already_ended), bidAnswer(WON_NOT_PAID, 20000));
		assertTrue(ebayApplication.mBiddingItems.contains(110000000104L));
		assertTrue(ebayApplication.mBiddingItems.contains(RESERVE_NOT_MET));
		assertFalse("a refused bid", ebayApplication.mBiddingItems.contains(NO_BIDS));
	}

	@Test
	public void focusComingBackAfterConfirmingBidsAndBuysOnce() {
		signIn("bargain_bella");
		for (Activity screen : new Activity[] {start(ebay_Bid.class, bidIntent(NO_BIDS, 2500)), start(ebay_BIN.class, binIntent(FIXED_PRICE, 799))}) {
			screen.findViewById(R.id.btn_ok).performClick();
			// The focus event arrives after the reply is queued but before it is handled; one
			// request each for PlaceBid and BuyNow shows the screen did not send again on
			// regaining focus.
			waitForRepliesQueued();
			screen.onWindowFocusChanged(true);	// the notification shade closes before the answer is handled
			waitForHttp();
			assertTrue(screen.isFinishing());
		}
		assertEquals(1, BackEnd.requestCount("PlaceBid"));
		assertEquals(1, BackEnd.requestCount("BuyNow"));
	}

	@Test
	public void bidThatCannotBeSentSaysSoAndReturns() {
		signIn("gadget_gus");
		ebay_Bid bid = start(ebay_Bid.class, bidIntent(NO_BIDS, 2500));
		// Connections are turned off after the screen starts, so only the confirmed bid fails; it
		// toasts connection_failed and returns RESULT_CANCELED.
		ebayApplication.disableConnections = true;
		confirm(bid);

		assertEquals(bid.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(bid.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bid).getResultCode());
	}

	@Test
	public void buyItNowLeavesItemBoughtAndNotPaid() {
		signIn("bargain_bella");
		ebay_ViewItem view = openItem(FIXED_PRICE);
		assertEquals(view.getString(R.string.buynow_ok_success),
			confirmOnNextScreen(view, R.id.btn_buy_it_now, ebay_BIN.class, "Buy it now for USD 7.99 ?"));
		// The back end records a transaction for the buyer, and the screen shows the item as not
		// paid with a Pay button. The buy it now section goes because the only one was sold.
		assertEquals(1, BackEnd.transactionStatus(FIXED_PRICE, "bargain_bella"));
		assertEquals("https", BackEnd.lastRequest("BuyNow").get("scheme"));
		assertTrue(shown(view, R.id.viewitem_status_not_paid));
		assertTrue(shown(view, R.id.btn_pay));
		assertFalse("none left", shown(view, R.id.bin_section));
	}

	@Test
	public void itemThatMustBePaidAtOnceIsRefused() {
		signIn("bargain_bella");
		ebay_ViewItem view = openItem(AUTO_PAY);
		view.findViewById(R.id.btn_buy_it_now).performClick();

		// The item is refused on the item screen itself, with a toast and no confirm screen
		// started.
		assertEquals(view.getString(R.string.auto_pay_items_not_supported), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(view).getNextStartedActivity());
	}

	@Test
	public void watchButtonTogglesTheWatchList() {
		signIn("bargain_bella");
		ebay_ViewItem view = openItem(NO_BIDS);
		Button watch = (Button) view.findViewById(R.id.btn_viewitem_watch_item);
		assertEquals(view.getString(R.string.watch_item_button), watch.getText().toString());

		// Each press starts ebay_AddWatch. The first adds the item and switches the button to
		// unwatch; the second removes it and switches the label back.
		watch.performClick();
		Intent request = shadowOf(view).getNextStartedActivity();
		returnResult(view, request, start(ebay_AddWatch.class, request));
		assertTrue(BackEnd.watchList("bargain_bella").contains(NO_BIDS));
		assertEquals("https", BackEnd.lastRequest("AddWatch").get("scheme"));
		assertTrue(shown(view, R.id.viewitem_status_watching));
		assertEquals(view.getString(R.string.unwatch_item_button), watch.getText().toString());

		watch.performClick();
		request = shadowOf(view).getNextStartedActivity();
		returnResult(view, request, start(ebay_AddWatch.class, request));
		assertFalse(BackEnd.watchList("bargain_bella").contains(NO_BIDS));
		assertFalse(shown(view, R.id.viewitem_status_watching));
		assertEquals(view.getString(R.string.watch_item_button), watch.getText().toString());
	}

	@Test
	public void sellersOtherItemsListsThatSellersItems() {
		ebay_ViewItem view = openItem(ENDING_SOON);
		view.findViewById(R.id.btn_viewitem_sellers_items).performClick();
		ebay_SearchResults_ActiveOrCompleted results = follow(view, ebay_SearchResults_ActiveOrCompleted.class);

		ItemListAdapter list = (ItemListAdapter) results.getListAdapter();
		// The ids are compared as a set, so the order of the listed items does not matter; the
		// seller has four items, two of them in the constants above.
		Set<Long> ids = new HashSet<Long>();
		for (ClientItem item : list.mItemList)
			ids.add(item.mId);
		assertEquals(Set.of(ENDING_SOON, RESERVE_NOT_MET, 110000000208L, 110000000209L), ids);
	}

	@Test
	public void contactSellerAfterBuyingSendsAMessage() {
		signIn("gadget_gus");
		ebay_ViewItem view = openItem(WON_NOT_PAID);
		view.findViewById(R.id.btn_contact_seller).performClick();
		ebay_ComposeMessage compose = follow(view, ebay_ComposeMessage.class);
		EditText message = (EditText) compose.findViewById(R.id.message);
		// A message of only spaces shakes the field and sends nothing, so no SendEbayMessage
		// request is recorded.
		message.setText("  ");
		compose.findViewById(R.id.btn_send).performClick();
		assertNotNull("shaken", message.getAnimation());
		assertNull(BackEnd.lastRequest("SendEbayMessage"));

		message.setText("Is it still boxed?");
		compose.findViewById(R.id.btn_send).performClick();
		waitForRepliesQueued();
		compose.onWindowFocusChanged(true);	// the notification shade closes before the answer is handled
		waitForHttp();
		assertEquals(compose.getString(R.string.message_sent_successfully), ShadowToast.getTextOfLatestToast());
		assertEquals("sent once", 1, BackEnd.requestCount("SendEbayMessage"));
		assertEquals("https", BackEnd.lastRequest("SendEbayMessage").get("scheme"));
		Catalogue.Message sent = BackEnd.messagesFor("camera_carl").get(0);
		assertEquals("gadget_gus", sent.sender);
		assertEquals("Is it still boxed?", sent.text);
		assertEquals(WON_NOT_PAID, sent.itemId);
	}

	@Test
	public void payOnTheWebMarksTheItemPaid() throws Exception {
		signIn("gadget_gus");
		ebay_ViewItem view = openItem(WON_NOT_PAID);
		assertTrue(shown(view, R.id.viewitem_status_not_paid));
		view.findViewById(R.id.btn_pay).performClick();
		Intent request = shadowOf(view).getNextStartedActivity();
		ebay_PaymentViaWeb payment = start(ebay_PaymentViaWeb.class, request);

		String url = shadowOf((WebView) payment.findViewById(R.id.webview)).getLastLoadedUrl();
		// Sign-in cookies are fetched over https before the pay page loads; they are then copied
		// onto a plain connection to get the page as the WebView would.
		assertEquals("http://s2.server.example/es/s/Pay?i=110000000301&b=gadget_gus", url);
		assertEquals("https", BackEnd.lastRequest("GetEbaySignInCookies").get("scheme"));
		String cookies = CookieManager.getInstance().getCookie(url);
		// the page the WebView loads
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		page.setRequestProperty("Cookie", cookies);
		try (InputStream in = page.getInputStream()) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(html, html.contains("Paid") && html.contains("Signed in"));
		}

		// Going back to the app hands the result to the item screen, which then shows the item as
		// paid and hides the Pay button.
		payment.findViewById(R.id.btn_back_to_app).performClick();
		returnResult(view, request, payment);
		assertTrue(shown(view, R.id.viewitem_status_paid));
		assertFalse(shown(view, R.id.viewitem_status_not_paid));
		assertFalse(shown(view, R.id.btn_pay));
	}

	// Answers the captcha screen a bid or buy screen started and hands the answer back to it.
	private static void answerCaptcha(Activity waitScreen, String userId) {
		// The wait screen must still be open, with the captcha screen as its next started
		// activity; after the correct answer is handed back, the wait screen retries and finishes.
		assertFalse("waits for the answer", waitScreen.isFinishing());
		Intent request = shadowOf(waitScreen).getNextStartedActivity();
		ebay_BotBlock captcha = start(ebay_BotBlock.class, request);
		Bitmap image = ((BitmapDrawable) ((ImageView) captcha.findViewById(R.id.captcha_image)).getDrawable()).getBitmap();
		assertEquals(150, image.getWidth());
		((EditText) captcha.findViewById(R.id.captcha_response)).setText(BackEnd.captchaAnswer(userId));
		captcha.findViewById(R.id.btn_ok).performClick();
		returnResult(waitScreen, request, captcha);
		assertTrue(waitScreen.isFinishing());
	}

	@Test
	public void captchaAnswerRetriesTheBidAndTheBuy() {
		// The back end asks this user for a captcha; the correct answer makes the retried bid win
		// and the retried buy record a transaction.
		signIn("newbie_nina");
		ebay_Bid bid = start(ebay_Bid.class, bidIntent(NO_BIDS, 2500));
		confirm(bid);
		answerCaptcha(bid, "newbie_nina");
		assertEquals(bid.getString(R.string.ok_high_bidder), ShadowToast.getTextOfLatestToast());
		assertEquals("newbie_nina", BackEnd.item(NO_BIDS).highBidder);

		ebay_BIN bin = start(ebay_BIN.class, binIntent(FIXED_PRICE, 799));
		confirm(bin);
		answerCaptcha(bin, "newbie_nina");
		assertEquals(1, BackEnd.transactionStatus(FIXED_PRICE, "newbie_nina"));
	}

	@Test
	public void cancelledCaptchaReturnsToTheItemWithNoBid() {
		signIn("newbie_nina");
		ebay_ViewItem view = openItem(NO_BIDS);
		((EditText) view.findViewById(R.id.viewitem_bid_price)).setText("85");
		view.findViewById(R.id.btn_place_bid).performClick();
		Intent toBid = shadowOf(view).getNextStartedActivity();
		ebay_Bid bid = start(ebay_Bid.class, toBid);
		confirm(bid);
		Intent toCaptcha = shadowOf(bid).getNextStartedActivity();
		ebay_BotBlock captcha = start(ebay_BotBlock.class, toCaptcha);
		// Cancelling the captcha is passed back through both screens in turn, captcha to bid and
		// bid to item, leaving no bid on the item and the price at USD 19.99.
		captcha.findViewById(R.id.btn_cancel).performClick();
		returnResult(bid, toCaptcha, captcha);
		returnResult(view, toBid, bid);

		assertEquals("no bid placed", 0, BackEnd.item(NO_BIDS).bids.size());
		assertFalse(ebayApplication.mBiddingItems.contains(NO_BIDS));
		assertEquals("USD 19.99", text(view, R.id.price_value));
	}
}
