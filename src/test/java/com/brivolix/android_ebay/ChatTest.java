/*
 * Exercises the chat screens the way a user would. The main menu opens the tab screen, each tab's
 * intent is started by hand as a room, and the post form is started with its result fed back to
 * the room. Rooms read their messages from the back end. The tab screen keeps the rooms it has
 * seen in static state (mChatRooms, mNumTabs), which freshState clears. Tabs for the other rooms
 * therefore appear once the first room is read, and a reopened tab screen builds its tabs from
 * that state. Posting needs a signed-in user and a non-blank message of at most 500 characters.
 */
package com.brivolix.android_ebay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.brivolix.android_ebay.activity.ebay_ChatPost;
import com.brivolix.android_ebay.activity.ebay_ChatRoom;
import com.brivolix.android_ebay.activity.ebay_ChatTab;
import com.brivolix.android_ebay.activity.ebay_Login;
import com.brivolix.android_ebay.activity.ebay_MainMenu;
import com.brivolix.android_ebay.activity.ebay_SearchResults_ActiveOrCompleted;
import com.brivolix.android_ebay.data.ClientItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.BackEnd;

/** Chat rooms: read a room and the other rooms' tabs, post to a room, a poster's items. */
public class ChatTest extends AppTestCase {

	/**
	 * Kept across calls so that a second openChat taps the chat button on the same menu instead of
	 * starting a new one.
	 */
	private ebay_MainMenu main;

	// Main menu (EULA accepted) -> Chat button -> the chat tabs.
	private ebay_ChatTab openChat() {
		if (main == null) {
			ebayApplication.mContext.UserAcceptedEULA();
			main = start(ebay_MainMenu.class, new Intent(Intent.ACTION_MAIN));
		}
		main.findViewById(R.id.btn_mainmenu_chat).performClick();
		return follow(main, ebay_ChatTab.class);
	}

	// Robolectric starts no tab content: start the tab's intent as the tab host would.
	private static ebay_ChatRoom openTab(ebay_ChatTab tab, String tag) {
		TabHost.TabSpec spec = shadowOf(tab.getTabHost()).getSpecByTag(tag);
		assertNotNull("no tab " + tag, spec);
		return start(ebay_ChatRoom.class, shadowOf(spec).getContentAsIntent());
	}

	private static String tabLabel(ebay_ChatTab tab, String tag) {
		return text(shadowOf(shadowOf(tab.getTabHost()).getSpecByTag(tag)).getIndicatorAsView(), R.id.tabsText);
	}

	/**
	 * Builds a row through the adapter; passing a convertView checks how a reused row is reset.
	 */
	private static View row(ebay_ChatRoom room, int position, View convertView) {
		return room.getListAdapter().getView(position, convertView, room.getListView());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static Intent clickPost(ebay_ChatRoom room) {
		room.findViewById(R.id.post).performClick();
		return shadowOf(room).getNextStartedActivity();
	}

	// Fills in the post form the room started and hands its result back to the room.
	private static void post(ebay_ChatRoom room, Intent form, String message, int button) {
		ebay_ChatPost post = start(ebay_ChatPost.class, form);
		((EditText) post.findViewById(R.id.message)).setText(message);
		post.findViewById(button).performClick();
		// The result is handed back under the same intent that started the form, as the room's
		// onActivityResult would receive it.
		shadowOf(room).receiveResult(form, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
		waitForHttp();
	}

	@Test
	public void readRoomShowsMessagesAndTheOtherRoomsAsTabs() {
		ebay_ChatTab tab = openChat();
		ebay_ChatRoom general = openTab(tab, "tab1");

		// Rows run newest first, so row 0 is the latest of the three messages.
		assertEquals("3 messages", text(general, R.id.status));
		View newest = row(general, 0, null);
		assertEquals("gadget_gus", text(newest, R.id.userid));
		assertEquals("(12)", text(newest, R.id.userid_feedback_score));
		assertNotNull("feedback star", ((TextView) newest.findViewById(R.id.userid_feedback_score)).getCompoundDrawables()[2]);
		assertEquals("Posted 15m ago", text(newest, R.id.time));
		assertEquals("About 150 dollars used, more with extras.", text(newest, R.id.msg));

		assertEquals("Cameras", tabLabel(tab, "Cameras"));
		ebay_ChatRoom cameras = openTab(tab, "Cameras");
		assertEquals("2 messages", text(cameras, R.id.status));
		assertEquals("store_sam", text(row(cameras, 0, null), R.id.userid));
		assertEquals("Spare NB-7L batteries in my store.", text(row(cameras, 0, null), R.id.msg));
		// Opening another room must not add its tab a second time: three tabs in all.
		assertEquals("no tab added twice", 3, ebay_ChatTab.mNumTabs);
		assertEquals("Charizard auction running this week.", text(row(openTab(tab, "Collectibles"), 1, null), R.id.msg));
	}

	@Test
	public void postAsksToSignInThenShakesOnBlankThenPosts() {
		ebay_ChatRoom room = openTab(openChat(), "tab1");
		// With nobody signed in, Post starts the sign-in screen instead of the form.
		Intent login = clickPost(room);
		assertEquals(ebay_Login.class.getName(), login.getComponent().getClassName());
		ebayApplication.mUserId = "gadget_gus";
		// A sign-in result that carries a user id makes the room start the post form.
		shadowOf(room).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("UserId", "gadget_gus"));

		Intent form = shadowOf(room).getNextStartedActivity();
		ebay_ChatPost post = start(ebay_ChatPost.class, form);
		EditText message = (EditText) post.findViewById(R.id.message);
		// A message of only spaces counts as blank: the form shakes and stays open.
		message.setText("   ");
		post.findViewById(R.id.btn_post).performClick();
		assertNotNull("shakes", message.getAnimation());
		assertFalse(post.isFinishing());
		post(room, form, "Who has a spare lens cap?", R.id.btn_post);

		assertEquals(room.getString(R.string.msg_posted), ShadowToast.getTextOfLatestToast());
		assertEquals("4 messages", text(room, R.id.status));
		View top = row(room, 0, null);
		assertEquals("gadget_gus", text(top, R.id.userid));
		assertEquals("Who has a spare lens cap?", text(top, R.id.msg));
		// The new post is stored first in room 0 on the back end.
		assertEquals("gadget_gus", BackEnd.chatMessages(0).get(0).user);
	}

	@Test
	public void sellersItemsButtonListsThatUsersItems() {
		ebay_ChatRoom room = openTab(openChat(), "tab1");
		// Row 2 is the oldest of the three messages.
		View carl = row(room, 2, null);
		assertEquals("camera_carl", text(carl, R.id.userid));
		carl.findViewById(R.id.btn_chat_sellers_items).performClick();
		ebay_SearchResults_ActiveOrCompleted results = follow(room, ebay_SearchResults_ActiveOrCompleted.class);

		// Four of four: every item that user has listed, and each row's seller is checked.
		assertEquals("Showing 4 of 4 items", text(results, R.id.status));
		ListAdapter items = results.getListAdapter();
		for (int i = 0; i < 4; i++)
			assertEquals("camera_carl", ((ClientItem) items.getItem(i)).mSeller.mUserId);
	}

	@Test
	public void reusedRowTakesTheUnflaggedBarColour() {
		ebay_ChatTab tab = openChat();
		openTab(tab, "tab1");
		ebay_ChatRoom room = openTab(tab, "Collectibles");
		// A poster with listings gets the flagged bar colour.
		View vera = row(room, 1, null);
		assertEquals("a poster with listings is flagged", room.getColor(R.color.chat_meta_bar_flag2),
				((ColorDrawable) vera.findViewById(R.id.meta_section).getBackground()).getColor());
		// Reusing that flagged row for an unflagged poster must set the plain colour again instead
		// of keeping the flag.
		View nina = row(room, 0, vera);
		assertEquals("newbie_nina", text(nina, R.id.userid));
		assertEquals(room.getColor(R.color.chat_meta_bar), ((ColorDrawable) nina.findViewById(R.id.meta_section).getBackground()).getColor());
	}

	@Test
	public void cancelledSignInOrFormPostsNothingAndRefusedPostKeepsTheDraft() {
		ebay_ChatRoom room = openTab(openChat(), "tab1");
		// A sign-in result without a user id counts as cancelled, so no form opens.
		shadowOf(room).receiveResult(clickPost(room), Activity.RESULT_OK, new Intent().putExtra("UserId", (String) null));
		assertNull("sign-in cancelled: no form", shadowOf(room).getNextStartedActivity());

		ebayApplication.mUserId = "gadget_gus";
		// Cancelling the form sends no message but keeps its text as the draft for the next form.
		post(room, clickPost(room), "Half a thought", R.id.btn_cancel);
		assertNull(BackEnd.lastRequest("Chat").get("msg"));
		Intent again = clickPost(room);
		assertEquals("Half a thought", again.getStringExtra("Message"));

		// 501 characters, one over the limit: the post is refused with a toast, no message is
		// added, and the text is kept for the next form.
		String tooLong = "x".repeat(501);
		post(room, again, tooLong, R.id.btn_post);
		assertEquals("Messages are limited to 500 characters.", ShadowToast.getTextOfLatestToast());
		assertEquals(3, BackEnd.chatMessages(0).size());
		ebay_ChatPost retry = start(ebay_ChatPost.class, clickPost(room));
		assertEquals(tooLong, text(retry, R.id.message));
	}

	@Test
	public void reopenedChatBuildsTabsFromTheRoomsAlreadyRead() {
		// Reading the first room fills the static room list that the reopened tab screen builds
		// its tabs from.
		openTab(openChat(), "tab1");
		ebay_ChatTab again = openChat();

		assertEquals("General", tabLabel(again, "General"));
		ebay_ChatRoom collectibles = openTab(again, "Collectibles");
		assertEquals("2 messages", text(collectibles, R.id.status));
		assertEquals(3, ebay_ChatTab.mNumTabs);
	}
}
