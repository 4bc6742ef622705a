/*
 * Drives the app's background paths through Robolectric: ending-soon alarms set for viewed items
 * and fired through ebay_AlertService into notifications, re-arming them at boot, push
 * registration and deal-of-the-day messages handled by C2DMReceiver, install-referrer broadcasts,
 * and the title-and-text screen. Each test sets up state through the app's static fields and
 * preferences. It then sends the broadcasts or pending intents the system would send, runs the
 * service they start with runStartedService, and checks scheduled alarms, posted notifications,
 * the wake lock and the requests the back end recorded. JUnit runs the base class's reset before
 * this class's @Before, so the registration taken there is the one the fresh start made.
 */
package com.brivolix.android_ebay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.brivolix.android_ebay.activity.ebay_AddWatch;
import com.brivolix.android_ebay.activity.ebay_MainMenu;
import com.brivolix.android_ebay.activity.ebay_TitleAndText;
import com.brivolix.android_ebay.activity.ebay_ViewItem;
import com.brivolix.android_ebay.util.Utilities;
import com.brivolix.android_ebay.util.ebay_AlertBroadcastReceiver;
import com.brivolix.android_ebay.util.ebay_AlertService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackEnd;

/** Ending-soon alerts, re-arming them at boot, the deal-of-the-day push, the install referrer, title and text. */
public class BackgroundTest extends AppTestCase {

	/**
	 * Item ids the back end serves, named for the time each has left; an alarm is only set with
	 * more than 15 minutes left, so the 30-minute item qualifies and ENDED does not.
	 */
	static final long ENDS_IN_30_MIN = 110000000101L, ENDS_IN_90_MIN = 110000000105L, ENDED = 110000000306L;

	/**
	 * Taken before each test so that later getNextStartedService calls return only services the
	 * test itself caused to start.
	 */
	private Intent registration;

	// A fresh start asks the push service for a registration first.
	@Before
	public void takeRegistrationRequest() {
		registration = shadowOf(app()).getNextStartedService();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Saving the sign-in matters because an alert that fires while a different user is signed in
	 * is dropped.
	 */
	private static void signIn(String userId) {
		ebayApplication.mUserId = userId;
		ebayApplication.mContext.SaveSignInInfo();
	}

	/**
	 * commit writes synchronously, so the value is in place before the alert service or the app
	 * reads it on the next line.
	 */
	private static void setPref(String key, boolean on) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, on).commit();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * The wrapped intent carries the ItemId and AlertType extras that the alert service acts on.
	 */
	private static Intent alarmIntent(ScheduledAlarm alarm) {
		return shadowOf(alarm.operation).getSavedIntent();
	}

	// Runs the service the last broadcast started, as Android would, until its work is done; the
	// service is returned so that it outlives its request, which holds it weakly.
	private static Service runStartedService(Class<? extends Service> expected) {
		// Idling first lets the broadcast receiver run, and the receiver is what starts the
		// service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app()).getNextStartedService();
		assertNotNull("no service was started", started);
		assertEquals(expected.getName(), started.getComponent().getClassName());
		// No flags and start id 1, as for a first start.
		Service service = Robolectric.buildService(expected, started).create().startCommand(0, 1).get();
		// Every looper is idled, not only the main one, so work the service handed to other
		// loopers finishes before the wait for HTTP replies.
		for (Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle();
		waitForHttp();
		return service;
	}

	// Fires the alarm's broadcast and runs the alert service it starts.
	private static void fire(PendingIntent alarm) throws PendingIntent.CanceledException {
		alarm.send();
		runStartedService(ebay_AlertService.class);
		// Every alert run must let go of the wake lock the alarm took, whether the alert is posted
		// or dropped.
		assertFalse("the wake lock is let go", ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	// Opens the item on screen, which puts it in the app's item cache.
	private static ebay_ViewItem viewItem(long itemId) {
		return start(ebay_ViewItem.class, new Intent(app(), ebay_ViewItem.class).putExtra("ItemId", itemId));
	}

	// Taps the notification: it must open the item's screen.
	private static void assertOpensItem(Notification notification, long itemId) throws PendingIntent.CanceledException {
		// Sends the tap's pending intent, then starts the screen it launched so that the item
		// title shown can be checked.
		notification.contentIntent.send();
		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(ebay_ViewItem.class.getName(), opened.getComponent().getClassName());
		ebay_ViewItem view = start(ebay_ViewItem.class, opened);
		assertEquals(BackEnd.item(itemId).title, ((TextView) view.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void watchingSetsAlarmWhoseAlertOpensTheItem() throws Exception {
		signIn("gadget_gus");
		ebay_ViewItem view = viewItem(ENDS_IN_30_MIN);
		view.findViewById(R.id.btn_viewitem_watch_item).performClick();
		// The alarm is only set once the add-watch screen has run, so the watch is followed there
		// first.
		follow(view, ebay_AddWatch.class);

		List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		assertEquals(1, scheduled.size());
		// The alarm is due 15 minutes 15 seconds before the end: endTime - 915000 ms.
		assertEquals(BackEnd.item(ENDS_IN_30_MIN).endTime - (15 * 60 + 15) * 1000, scheduled.get(0).triggerAtTime);
		// Firing now rather than at the due time leaves the item 20-odd minutes, hence the 2\dm
		// pattern below.
		alarms().fireAlarm(scheduled.get(0));
		runStartedService(ebay_AlertService.class);

		// The notification id is the item id made into an int, so any later alert for the same
		// item replaces this one.
		Notification alert = notifications().getNotification(Utilities.GetItemIdAsInt(ENDS_IN_30_MIN));
		assertTrue(alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith(BackEnd.item(ENDS_IN_30_MIN).title + " - Ends in "));
		String text = alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		assertTrue(text, text.matches("Ends in 2\\dm You are the high bidder\\. Current price: USD 127\\.50"));
		assertFalse("the wake lock is let go", ShadowPowerManager.getLatestWakeLock().isHeld());
		assertOpensItem(alert, ENDS_IN_30_MIN);
	}

	@Test
	public void alarmIsSetOnlyWithItsListsAlertsOnAndMoreThan15MinutesLeft() {
		viewItem(ENDS_IN_30_MIN);
		viewItem(ENDED);
		// With watch-list alerts off, the WATCHING alarm is refused; the BIDDING calls that follow
		// then test the end time and the cache.
		ebayApplication.mWatchListAlerts = false;
		ebay_AlertBroadcastReceiver.SetEndingSoonAlarm(app(), ENDS_IN_30_MIN, ebay_AlertBroadcastReceiver.ALERT_WATCHING);
		assertEquals(0, alarms().getScheduledAlarms().size());
		ebay_AlertBroadcastReceiver.SetEndingSoonAlarm(app(), ENDED, ebay_AlertBroadcastReceiver.ALERT_BIDDING);
		assertEquals(0, alarms().getScheduledAlarms().size());
		ebay_AlertBroadcastReceiver.SetEndingSoonAlarm(app(), ENDS_IN_90_MIN, ebay_AlertBroadcastReceiver.ALERT_BIDDING);
		assertEquals("not cached, no alarm", 0, alarms().getScheduledAlarms().size());

		ebay_AlertBroadcastReceiver.SetEndingSoonAlarm(app(), ENDS_IN_30_MIN, ebay_AlertBroadcastReceiver.ALERT_BIDDING);
		// The alarm's intent records which list the alert is for.
		assertEquals(ebay_AlertBroadcastReceiver.ALERT_BIDDING, alarmIntent(alarms().getNextScheduledAlarm()).getIntExtra("AlertType", -1));
	}

	@Test
	public void alertIsDroppedWhenOffOtherUserOrNoLongerWatchedAndPostedBareWhenFetchFails() throws Exception {
		signIn("gadget_gus");
		viewItem(ENDS_IN_30_MIN);
		ebayApplication.mContext.AddWatchToBothDBandRAM(ENDS_IN_30_MIN);
		ebay_AlertBroadcastReceiver.SetEndingSoonAlarm(app(), ENDS_IN_30_MIN, ebay_AlertBroadcastReceiver.ALERT_WATCHING);
		// One pending intent is reused throughout, so each fire replays the same alarm under
		// changed settings.
		PendingIntent alarm = alarms().getNextScheduledAlarm().operation;

		// The preference is read when the alarm fires, so an alarm already set is dropped once
		// alerts are turned off.
		setPref("watch_list_alerts", false);
		fire(alarm);
		setPref("watch_list_alerts", true);
		// An alarm set under one user posts nothing while another user is signed in.
		signIn("camera_carl");
		fire(alarm);
		assertEquals(0, notifications().size());

		signIn("gadget_gus");
		// With connections off, the item fetch fails and the alert is still posted, with only the
		// time left as its text.
		ebayApplication.disableConnections = true;
		fire(alarm);
		String text = notifications().getNotification(Utilities.GetItemIdAsInt(ENDS_IN_30_MIN)).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		assertTrue(text, text.matches("Ends in 2\\dm"));

		ebayApplication.disableConnections = false;
		ebayApplication.mNM.cancelAll();
		// Once the item is off the watch list, its alert is dropped even though the fetch now
		// works.
		ebayApplication.mContext.RemoveWatchFromBothDBandRAM(ENDS_IN_30_MIN);
		fire(alarm);
		assertEquals(0, notifications().size());
	}

	@Test
	public void bidAlertStartedAsTheWatchAlertsReplyArrivesIsPostedToo() throws Exception {
		signIn("gadget_gus");
		viewItem(ENDS_IN_90_MIN);
		ebayApplication.mContext.AddWatchToBothDBandRAM(ENDS_IN_90_MIN);
		ebay_AlertBroadcastReceiver.SetEndingSoonAlarm(app(), ENDS_IN_90_MIN, ebay_AlertBroadcastReceiver.ALERT_WATCHING);
		// Both alarms broadcast before either service runs, so two start intents are queued.
		alarms().getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		ebay_AlertBroadcastReceiver.SetEndingSoonAlarm(app(), ENDS_IN_90_MIN, ebay_AlertBroadcastReceiver.ALERT_BIDDING);
		alarms().getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the watch alert's start runs now; the bidding start stays queued.
		Service watch = Robolectric.buildService(ebay_AlertService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1).get();
		// The watch alert's fetch has finished, but its reply waits unhandled on the main looper.
		waitForRepliesQueued();
		// the second start reaches the running service before the first reply is handled
		watch.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 2);
		waitForHttp();
		// One notification although both alerts are posted: they are for the same item and so
		// share an id.
		assertEquals(1, notifications().size());
		assertFalse("the wake lock is let go", ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void bootSetsBiddingAndWatchAlarmsAgainForCachedItems() {
		signIn("gadget_gus");
		ebayApplication.mContext.AddWatchToBothDBandRAM(ENDS_IN_90_MIN);
		ebayApplication.mContext.AddBiddingToBothDBandRAM(ENDS_IN_30_MIN);
		// Boot re-arms alarms only for items in the app's cache, which freshState emptied, so this
		// first broadcast sets nothing.
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		app().sendBroadcast(boot);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("a cold boot caches no items, so it sets no alarm", 0, alarms().getScheduledAlarms().size());

		// Viewing both items caches them; the next boot sets one alarm each, bidding for the item
		// that was bid on and watching for the watched one.
		viewItem(ENDS_IN_90_MIN);
		viewItem(ENDS_IN_30_MIN);
		app().sendBroadcast(boot);
		shadowOf(Looper.getMainLooper()).idle();
		// Keying by item id makes the check independent of the order in which the alarms were
		// scheduled.
		Map<Long, Integer> typeByItem = new HashMap<Long, Integer>();
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
			typeByItem.put(alarmIntent(alarm).getLongExtra("ItemId", 0), alarmIntent(alarm).getIntExtra("AlertType", -1));
		assertEquals(Map.of(ENDS_IN_30_MIN, ebay_AlertBroadcastReceiver.ALERT_BIDDING, ENDS_IN_90_MIN, ebay_AlertBroadcastReceiver.ALERT_WATCHING), typeByItem);
	}

	/**
	 * Delivers a push as the push service does: the RECEIVE action with the app's package as
	 * category and the text in payload; then runs the service the receiver starts.
	 */
	private static void push(String payload) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.brivolix.android_ebay");
		app().sendBroadcast(message.putExtra("payload", payload));
		runStartedService(C2DMReceiver.class);
	}

	@Test
	public void dealOfTheDayPushPostsNotificationThatOpensTheItem() throws Exception {
		long endTime = BackEnd.item(ENDS_IN_90_MIN).endTime;
		// The payload is three fields joined by |||: item id, title and end time.
		push(ENDS_IN_90_MIN + "|||Luke Skywalker Figure|||" + endTime);

		// Deal notifications use id 0, not the item id.
		Notification deal = notifications().getNotification(0);
		assertEquals("Luke Skywalker Figure", deal.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app().getString(R.string.deal_of_the_day_title), deal.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertOpensItem(deal, ENDS_IN_90_MIN);
	}

	@Test
	public void freshStartRegistersForPushAndSendsTheIdBack() {
		assertEquals("com.google.android.c2dm.intent.REGISTER", registration.getAction());
		assertEquals("c2dm-sender@auction-client.example", registration.getStringExtra("sender"));
		assertNotNull(registration.getParcelableExtra("app"));

		Intent registered = new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("com.brivolix.android_ebay");
		// The id returned by registration is kept and sent as c2dm_rid with the next settings
		// request the main menu makes.
		app().sendBroadcast(registered.putExtra("registration_id", "device-42"));
		runStartedService(C2DMReceiver.class);
		start(ebay_MainMenu.class, new Intent(Intent.ACTION_MAIN));
		assertEquals("device-42", BackEnd.lastRequest("Ebay2_GetSettings").get("c2dm_rid"));
	}

	@Test
	public void dealOfTheDayOffOrBadPayloadPostsNothing() {
		// A payload without its end time posts nothing; after that, a valid payload posts nothing
		// once the deal preference is off and read back in.
		push(ENDS_IN_90_MIN + "|||no end time");
		setPref("deal_of_the_day", false);
		ebayApplication.mContext.ReadAutomatedPrefs();
		push(ENDS_IN_90_MIN + "|||Luke Skywalker Figure|||" + BackEnd.item(ENDS_IN_90_MIN).endTime);
		assertEquals(0, notifications().size());
	}

	@Test
	public void installReferrerIsStoredHandedOnAndSentWithTheNextRequest() {
		// The referrer has no utm_ fields, so it is URL-decoded (%20 to a space) and wrapped as
		// the campaign, with source Other and medium Unknown.
		String wrapped = "utm_source=Other&utm_medium=Unknown&utm_campaign=banner 7";
		app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "banner%207"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(wrapped, app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("referrer", null));
		// Two other receivers get the raw referrer unchanged, while the analytics receiver gets
		// the wrapped one.
		assertEquals("referrer banner%207", ShadowLog.getLogsForTag("TapjoyReferralTracker").get(0).msg);
		assertEquals("referrer banner%207", ShadowLog.getLogsForTag("MdotmReceiver").get(0).msg);
		assertEquals("referrer " + wrapped, ShadowLog.getLogsForTag("AnalyticsReceiver").get(0).msg);
		start(ebay_MainMenu.class, new Intent(Intent.ACTION_MAIN));
		// The stored referrer goes out with the next settings request.
		assertEquals(wrapped, BackEnd.lastRequest("Ebay2_GetSettings").get("referrer"));
	}

	@Test
	public void campaignReferrerIsKeptAsGiven() {
		// A referrer that already holds utm_ fields is decoded but not wrapped.
		app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dads%26utm_campaign%3Dspring"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=ads&utm_campaign=spring", ebayApplication.mMarketInstallReferrer);
	}

	@Test
	public void referrerWithAStrayPercentSignIsSavedAsGiven() {
		// %of is not a valid escape, so the text is saved undecoded but still wrapped.
		app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "50%off"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=Other&utm_medium=Unknown&utm_campaign=50%off", app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("referrer", null));
	}

	@Test
	public void titleAndTextShowsBoth() {
		Intent intent = new Intent(app(), ebay_TitleAndText.class).putExtra("Title", "Shipping").putExtra("Body", "Ships in two days.");
		ebay_TitleAndText screen = start(ebay_TitleAndText.class, intent);

		assertEquals("Shipping", ((TextView) screen.findViewById(R.id.txt_title)).getText().toString());
		assertEquals("Ships in two days.", ((TextView) screen.findViewById(R.id.txt_body)).getText().toString());
	}
}
