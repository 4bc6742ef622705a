/*
 * Robolectric tests that drive the main menu and the screens it opens, asserting on the static
 * fields of ebayApplication, on requests that BackEnd recorded, and on toasts and dialogs. Each
 * test starts the menu, acts through views or menu item ids, then takes the intent the screen
 * started from its shadow. It either checks that intent's component or starts the screen itself
 * with it, since a shadowed activity records what it starts rather than launching it. Results from
 * a started screen are delivered by hand with receiveResult, so the order is always: click, take
 * the next started intent, start or answer it, then deliver the result.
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
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivolix.android_ebay.activity.ebay_About;
import com.brivolix.android_ebay.activity.ebay_EULA;
import com.brivolix.android_ebay.activity.ebay_History;
import com.brivolix.android_ebay.activity.ebay_MainMenu;
import com.brivolix.android_ebay.activity.ebay_Preferences;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackEnd;

/** Start-up, the EULA gate, About, Preferences, the debug keywords and Go to main menu. */
public class MainMenuTest extends AppTestCase {

	private ebay_MainMenu startMainMenu() {
		// ACTION_MAIN is the launcher's action, so the menu starts as it would when the app opens.
		return start(ebay_MainMenu.class, new Intent(Intent.ACTION_MAIN));
	}

	/**
	 * The tests use this to type debug keywords, which toggle flags and toast instead of starting
	 * a search.
	 */
	private static void search(ebay_MainMenu main, String query) {
		((EditText) main.findViewById(R.id.txt_search)).setText(query);
		main.findViewById(R.id.btn_search).performClick();
	}

	@Test
	public void startShowsMainMenuAndReadsStartupSettings() {
		ebay_MainMenu main = startMainMenu();

		// The flag turning false and the threshold reading 20 show that the start-up settings were
		// read; the request for them must go over https.
		assertFalse(ebayApplication.mNeedToReadStartupSettings);
		assertEquals(20, ebayApplication.mFirstFeedBackPromptNUAThreshold);
		assertEquals("https", BackEnd.lastRequest("Ebay2_GetSettings").get("scheme"));
		assertNotNull(main.findViewById(R.id.txt_search));
		assertEquals(main.getString(R.string.history), ((Button) main.findViewById(R.id.btn_mainmenu_history)).getText().toString());
		assertNull("no server message, no dialog", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void serverMessageShowsInADialog() {
		// Makes the settings reply carry a server message, which the menu must show in a dialog.
		BackEnd.setServerDialog(true);
		startMainMenu();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Welcome! The marketplace is open"));
		// Clearing the field once the message is shown keeps a later start from showing a second
		// dialog.
		assertNull("shown once", ebayApplication.mDialogMessage);
	}

	@Test
	public void eulaGateAcceptCarriesOnAndIsRemembered() {
		ebay_MainMenu main = startMainMenu();
		// Without mAcceptedEULA set, History is gated: the click starts the EULA screen, not
		// History.
		main.findViewById(R.id.btn_mainmenu_history).performClick();

		Intent eula = shadowOf(main).getNextStartedActivity();
		assertEquals(ebay_EULA.class.getName(), eula.getComponent().getClassName());
		ebay_EULA eulaScreen = start(ebay_EULA.class, eula);
		eulaScreen.findViewById(R.id.btn_agree).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(eulaScreen).getResultCode());
		// receiveResult plays the EULA result into the menu as the system would; only after it
		// does the menu record acceptance and start History, the screen first asked for.
		shadowOf(main).receiveResult(eula, Activity.RESULT_OK, null);

		assertTrue(ebayApplication.mAcceptedEULA);
		assertEquals(ebay_History.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// survives a restart of the app: the flag is read back from the preferences
		ebayApplication.mAcceptedEULA = false;
		ebayApplication.mContext.ReadManualPrefs();
		assertTrue(ebayApplication.mAcceptedEULA);
	}

	@Test
	public void eulaCancelLeavesNothingAccepted() {
		ebay_MainMenu main = startMainMenu();
		main.findViewById(R.id.btn_mainmenu_chat).performClick();
		Intent eula = shadowOf(main).getNextStartedActivity();
		// A cancelled result must neither set the flag nor start Chat, the screen that was asked
		// for.
		shadowOf(main).receiveResult(eula, Activity.RESULT_CANCELED, null);

		assertFalse(ebayApplication.mAcceptedEULA);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void enterKeyInSearchFieldGoesThroughEulaGate() {
		ebay_MainMenu main = startMainMenu();
		EditText field = (EditText) main.findViewById(R.id.txt_search);
		field.setText("lamp");
		// Both halves of a real Enter press are sent; the second getNextStartedActivity checks the
		// pair starts one screen, not one per event.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

		assertEquals(ebay_EULA.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull("one screen for one key press", shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aboutShowsVersionAndItsEula() {
		// Accepting first lets menu item 7 reach About without the EULA gate.
		ebayApplication.mContext.UserAcceptedEULA();
		ebay_MainMenu main = startMainMenu();
		shadowOf(main).clickMenuItem(7);
		ebay_About about = follow(main, ebay_About.class);

		assertTrue(((TextView) about.findViewById(R.id.txt_about)).getText().toString().contains("1.00"));
		// A RoboMenu filled by About's onCreateOptionsMenu lets the test check that item 4 is on
		// About's menu before clicking it.
		RoboMenu menu = new RoboMenu(about);
		about.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(4));
		shadowOf(about).clickMenuItem(4);
		ebay_EULA eula = follow(about, ebay_EULA.class);
		// Opened from About, the EULA's agree button carries the OK label.
		assertEquals(about.getString(R.string.ok_button_label), ((Button) eula.findViewById(R.id.btn_agree)).getText().toString());
	}

	@Test
	public void preferencesChangeCountryAndAlerts() {
		ebay_MainMenu main = startMainMenu();
		shadowOf(main).clickMenuItem(6);
		Intent settings = shadowOf(main).getNextStartedActivity();
		// The values are changed directly on the preference objects, and the menu applies them
		// when the Preferences result reaches it.
		ebay_Preferences prefs = start(ebay_Preferences.class, settings);
		((ListPreference) prefs.findPreference("country")).setValue("3");
		((CheckBoxPreference) prefs.findPreference("watch_list_alerts")).setChecked(false);
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);

		// The list preference holds "3" as a string, which is read back as the integer country
		// code 3.
		assertEquals(3, ebayApplication.mCurrentCountryCode);
		assertFalse(ebayApplication.mWatchListAlerts);
		assertEquals(main.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void debugKeywordsToggleFlagsAndMemoryMenu() {
		ebayApplication.mContext.UserAcceptedEULA();
		ebay_MainMenu main = startMainMenu();
		// The keyword toggles the flag and shows a toast, and no search screen is started.
		search(main, "debugmemory");
		assertTrue(ebayApplication.mDebugMemory);
		assertEquals("Debug Memory Mode is now on.", ShadowToast.getTextOfLatestToast());
		assertNull("a keyword is not searched for", shadowOf(main).getNextStartedActivity());

		// With debug memory on, menu item 3 toasts a Memory line, on the main menu and on History
		// alike.
		shadowOf(main).clickMenuItem(3);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Memory:"));
		// Resetting keeps the History check from passing on the main menu's earlier toast.
		ShadowToast.reset();
		main.findViewById(R.id.btn_mainmenu_history).performClick();
		shadowOf(follow(main, ebay_History.class)).clickMenuItem(3);
		assertTrue("History's Memory item too", ShadowToast.getTextOfLatestToast().startsWith("Memory:"));

		// connoff and connon set and clear disableConnections in turn.
		search(main, "connoff");
		assertTrue(ebayApplication.disableConnections);
		search(main, "connon");
		assertFalse(ebayApplication.disableConnections);
	}

	@Test
	public void goToMainMenuReturnsToLauncher() {
		// An empty intent is enough for About to offer Go to main menu as item 5.
		ebay_About about = start(ebay_About.class, new Intent());
		shadowOf(about).clickMenuItem(5);

		Intent next = shadowOf(about).getNextStartedActivity();
		assertEquals(ebay_MainMenu.class.getName(), next.getComponent().getClassName());
		// CLEAR_TOP brings back the main menu already on the stack and finishes the screens above
		// it, instead of stacking a new copy.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
