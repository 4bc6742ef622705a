/*
 * Hosts one tab per chat room, each running ebay_ChatRoom with its room id as an extra. Static
 * fields share the tab host, the live activity, the tab count and the last room list with
 * ebay_ChatRoom, which calls AddChatTabsFromChatRoomArray when a reply lists more rooms than
 * mNumTabs. Until a room list is known a single default tab for room 0 is shown, and the chosen
 * tab index is kept in a static across destruction.
 */
package com.brivolix.android_ebay.activity;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.data.ChatRoom;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.util.Utilities;

public class ebay_ChatTab extends TabActivity {
	/**
	 * Tabs added to the current host; reset in onCreate and compared by ebay_ChatRoom with the
	 * server's room count.
	 */
	public static int mNumTabs;
	public static TabHost mTabHost;
	/**
	 * Set in onCreate and cleared in onDestroy; ebay_ChatRoom checks it to know whether it sits
	 * inside this tab group.
	 */
	public static ebay_ChatTab mChatTabActivity;
	/**
	 * -98 means no tab position is waiting to be restored.
	 */
	static int mSavedTabPosition = -98;
	public static ChatRoom[] mChatRooms = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		mChatTabActivity = this;

		setContentView(R.layout.tabhost);
		mTabHost = getTabHost();
		mNumTabs = 0;
		
		// No room list yet; after a reply has filled mChatRooms, a recreated activity builds all
		// its tabs from that array.
		if (mChatRooms==null) {
			Intent intent = new Intent(this, ebay_ChatRoom.class);
			intent.putExtra("ChatRoomId", 0);  
			Utilities.addPlainTextTab(this, mTabHost, "tab1", intent, getString(R.string.default_chat_room), R.layout.custom_tab_chat);
			mNumTabs = 1;
		}
		else {
			AddChatTabsFromChatRoomArray(mChatRooms, 0); 
		}
		// The saved tab is restored once and the marker reset.
		if (mSavedTabPosition != -98) {
			mTabHost.setCurrentTab(mSavedTabPosition);
			mSavedTabPosition = -98; 
		}
		
		ebayApplication.mGoogleAnalyticsTracker.trackPageView("/ebay_ChatTab");
	}
	
	public void AddChatTabsFromChatRoomArray(ChatRoom[] chatrooms, int startingPoint) { 
		// startingPoint lets callers add only the tail of the array; each room's title serves as
		// both tab tag and label.
		for (int x=startingPoint; x<chatrooms.length; x++) {
			ChatRoom cr = chatrooms[x];
			Intent intent = new Intent(this, ebay_ChatRoom.class);
			intent.putExtra("ChatRoomId", cr.mChatRoomId);
			Utilities.addPlainTextTab(this, mTabHost, cr.mTitle, intent, cr.mTitle, R.layout.custom_tab_chat);
			mNumTabs++;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) { 
		super.onWindowFocusChanged(hasFocus);
 		((ebayApplication) getApplication()).SetWelcomeTitle(this);
		if (hasFocus) {
	        // A message left by the application is shown once, then cleared so it does not show
	        // again.
	        if (ebayApplication.mDialogMessage!=null) { 
				showDialog(1);
				ebayApplication.mDialogMessage = null;
	        }
		}
	}
	
	@Override
	protected void onDestroy() {
		if (mTabHost!=null) {
			// The current tab is saved before the statics are cleared, for the next onCreate.
			mSavedTabPosition = mTabHost.getCurrentTab();
		}
		mChatTabActivity = null;
		mTabHost = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return ebayApplication.CreateDialog(this);
	}
}
