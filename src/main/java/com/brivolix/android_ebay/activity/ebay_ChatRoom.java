/*
 * Shows one chat room's messages and lets the user post to it, getting data from the chat server
 * through HTTPRequestThread. The list adapter is kept in ebayApplication.mChatMsgListAdapters
 * under the room id, so messages already fetched outlive the activity being recreated. A GET
 * starts whenever the window gains focus while mTriedFetching is false. Posting runs from the Post
 * button through an optional login screen and the post form, then onActivityResult sends the
 * message. onHTTPRequestDone parses the reply, replaces the list and, inside the tab group, reads
 * the room list and asks ebay_ChatTab to add tabs for new rooms.
 */
package com.brivolix.android_ebay.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.adapter.ChatMsgListAdapter;
import com.brivolix.android_ebay.data.ChatMsg;
import com.brivolix.android_ebay.data.ChatRoom;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.local.Country;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;

public class ebay_ChatRoom extends _ebay_BonfireSimpleListActivity implements HTTPResultListener, View.OnClickListener {
/*
 *  First, GET data from server. 
 *  Instantiate the adapter. 
 *  Show the 'status bar' of the number of items in the list. 
 *  Pressing Post POSTs it AND gets the response! 
 *  Then refresh ==> GET
 *  GET and POST can be the same thing in this class, since the server always sends back the complete list. 
 */

	LinearLayout mEmptyView;
    RelativeLayout mStatusBar;
	TextView mStatusView;
	Button mPostButton;
	ListView mListView;
	/**
	 * Stays -99 only if neither the launching intent nor the saved state carries a room id.
	 */
	int mChatRoomId = -99; 
	/**
	 * Set once a reply with OK status arrives; while false, every gain of focus starts a new GET.
	 * It is saved across recreation and cleared by the refresh menu item.
	 */
	boolean mTriedFetching = false;
	ChatMsgListAdapter mChatMsgListAdapter = null;
	
	HTTPRequestThread mHTTPRequestThread;
	    
	/**
	 * Draft from the post form: kept after a cancel so the form can be refilled, and cleared only
	 * when the post's reply is parsed.
	 */
	String mMessageToPost = null;
	 
	/**
	 * Request ids carry the kind in the last two digits and the room id above them, e.g. a GET for
	 * room 3 is 1 + 300 = 301, and onHTTPRequestDone recovers the kind as 301 % 100 = 1.
	 */
	private static final long HTTP_RESPONSE_GET = 1;
	private static final long HTTP_RESPONSE_POST_AND_GET = 2;
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int SHOW_POST_FORM = 0;
	private static final int LOGIN_THEN_SHOW_POST_FORM = 1;
		
	@Override
	View[] getAllButtonsAndImageViews() {
		return new View[] { mPostButton };
	}
	
	@Override
	String getDefaultWindowTitle() {
    	return ebayApplication.mContext.GetStandardTitle();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.chatmsglist);

        mStatusBar = (RelativeLayout) findViewById(R.id.status_bar);
		mStatusView = (TextView) findViewById(R.id.status);
	    mPostButton = (Button) findViewById(R.id.post);

	    // Why can't I find android:id="@android:id/list" in my xml?! 
	    mListView = getListView();

		mEmptyView = (LinearLayout) findViewById(R.id.show_query_parameters);
	    mListView.setEmptyView(mEmptyView);
	    mListView.setVerticalScrollBarEnabled(false);
	    
	    if (savedInstanceState == null) {
	    	// First time here
            Bundle extras = getIntent().getExtras();
            mChatRoomId = extras.getInt("ChatRoomId", -99);
	    }
	    else {
	    	mChatRoomId = savedInstanceState.getInt("ChatRoomId", -99);
	    	mTriedFetching = savedInstanceState.getBoolean("TriedFetching", false);
	    }
        mPostButton.setOnClickListener(this);

        // Reusing the stored adapter rebinds it to this new activity instance instead of starting
        // with an empty list.
        mChatMsgListAdapter = ebayApplication.mChatMsgListAdapters.get(mChatRoomId);
    	if (mChatMsgListAdapter == null) {
    		mChatMsgListAdapter = new ChatMsgListAdapter(this);
        	ebayApplication.mChatMsgListAdapters.put(mChatRoomId, mChatMsgListAdapter);
    	}
    	else {
    		mChatMsgListAdapter.ReconnectToActivity(this);
    	}
    	setListAdapter(mChatMsgListAdapter);
		mListView.setOnScrollListener(mChatMsgListAdapter);

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ChatRoomId", mChatRoomId);
		outState.putBoolean("TriedFetching", mTriedFetching);
	}
	
	@Override
	public void onStart() {
	  	super.onStart();
	  	// onStart and onResume both act as if focus were gained, so a fetch or status refresh
	  	// happens without waiting for a real focus event.
	  	onWindowFocusChanged(true); 
	}

	@Override
	protected void onResume() {
		super.onResume();
	  	onWindowFocusChanged(true); 
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) { 
		super.onWindowFocusChanged(hasFocus);
 		((ebayApplication) getApplication()).SetWelcomeTitle(this);
		mChatMsgListAdapter.mIsFocused = hasFocus;
		if (hasFocus) {
			// A GET is sent again on each focus gain until one reply succeeds, since only an OK
			// reply sets the flag.
			if (!mTriedFetching){
				// We are here because either ebay_ChatTab just got focus, or we destroyed and came back. 
                // ACTION TO BE TAKEN: GET
				mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(
						this, this, 
						"http://s2.chatserver.example/es/s/Ctrl",
						"Command=Chat&cri=" + mChatRoomId, 
	  		     		true, 60000, HTTP_RESPONSE_GET + (mChatRoomId * 100) );		
			}
			else {
				// Data already fetched: only the count and the list need redrawing.
				SetStatusRowWithNumberOfItems();
			}
    	}
	}
	
	private void SetStatusRowWithNumberOfItems() {
		String XX_msgs = getString(R.string.XX_msgs);
		// The XX placeholder in the string resource is replaced by the list size formatted with
		// Country.mNumberFormatter, e.g. 12 messages yields that string with XX replaced by 12.
		XX_msgs = XX_msgs.replace("XX", Country.mNumberFormatter.format(mChatMsgListAdapter.mChatMsgList.size() ));
		mStatusView.setText(XX_msgs);
		mChatMsgListAdapter.notifyDataSetChanged();
	}
	
	 
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		long http_response_type = hrt.getRequestId() % 100;
		DataInputStream dis = hrt.getReturnedData();
		int runningState = hrt.getRunningState();
		// A null stream is handled like an aborted request, which falls into the default case
		// below and shows nothing.
		if (dis==null) { // catch this error rare & weird instance
			runningState = HTTPRequestThread.SYSTEM_ABORTED;
		}
		switch (runningState) {
		case HTTPRequestThread.FINISHED_NORMALLY:
			try {
				// Reply layout: a status byte; on OK an int count and that many ChatMsg records,
				// then, read only inside the tab group, a room-count byte and that many ChatRoom
				// records.
				byte status = dis.readByte();
				switch(status) {
				case Utilities.OK:
					mTriedFetching = true;
					int size = dis.readInt();
					// A reply with no messages leaves the current list as it was.
					if (size>0) {
						mChatMsgListAdapter.mChatMsgList.clear();
					}
					for (int i=0; i<size; i++) {
						ChatMsg cm = new ChatMsg();
						cm.PopulateFieldsFromDataInputStream(dis);
						mChatMsgListAdapter.mChatMsgList.add(cm);
					}
					// The status row update and the post confirmation below run only inside this
					// branch, when the tab activity exists.
					if (ebay_ChatTab.mChatTabActivity!=null) { // We are in the Tab Group
				        byte numRooms = dis.readByte();
				        // The count is a signed byte; a negative value goes to the IOException
				        // handler, which toasts it.
				        if (numRooms < 0) {
				        	throw new IOException("Invalid number of chat rooms: " + numRooms);
				        }
				        ebay_ChatTab.mChatRooms = new ChatRoom[numRooms];
				        for (int j=0; j<numRooms; j++) {
							ebay_ChatTab.mChatRooms[j] = new ChatRoom();
							ebay_ChatTab.mChatRooms[j].PopulateFieldsFromDataInputStream(dis);
						}
						// Tabs are only appended, never removed or renamed, e.g. 5 rooms with 3
						// tabs gives 2 missing, start index 3, so rooms 3 and 4 get new tabs.
						int numTabsMissing = numRooms - ebay_ChatTab.mNumTabs;
						if (numTabsMissing > 0) {
							int startNewTabIndex = numRooms - numTabsMissing;
							ebay_ChatTab.mChatTabActivity.AddChatTabsFromChatRoomArray(ebay_ChatTab.mChatRooms, startNewTabIndex);
						}
						SetStatusRowWithNumberOfItems();
						// After a post, the draft is dropped, the list jumps to its first row and
						// a confirmation is toasted.
						if (http_response_type == HTTP_RESPONSE_POST_AND_GET) {
							mMessageToPost = null;
							if (size>0) {
				    			mListView.setSelection(0);
				    		}
							Toast.makeText(this, getString(R.string.msg_posted), Toast.LENGTH_LONG).show();
						}
			    	}
					break;
				case Utilities.GENERIC_CUSTOM_ERROR:
	  			    ((ebayApplication) getApplication()).ReadAndToastGenericErrorStatus(this, dis);
	  			    break;
				default:
					Toast.makeText(this, "Failed with status=" + status, Toast.LENGTH_LONG).show();
					break;
				}
			}
			catch (IOException e) {
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}
			break;
		// Aborted or failed requests end here with no message.
		default:
			break;
		}	
	}

	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String s) {
		mStatusView.setText(s);
	}

	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) { }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		if (v==mPostButton) {
			// Not logged in: the login screen runs first and opens the post form only on success.
			if (ebayApplication.mUserId==null) {
				LoginThenShowPostForm();
			}
			else {
				ShowPostForm();
			}
		}
	}

	private void ShowPostForm() {
		Intent intent = new Intent(this, ebay_ChatPost.class);
		// Refills the form with a draft that was kept after a cancel.
		if (mMessageToPost!=null) {
			intent.putExtra("Message", mMessageToPost);
		}
		startActivityForResult(intent, SHOW_POST_FORM);
	}
	
	private void LoginThenShowPostForm() {
		Intent intent = new Intent(this, ebay_Login.class);
		startActivityForResult(intent, LOGIN_THEN_SHOW_POST_FORM);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// extras stays null when the finished activity returned no intent.
		Bundle extras = null;
		if (intent!=null) {
    		extras = intent.getExtras();
		}
    	switch(requestCode) {
    	case SHOW_POST_FORM:
			if (resultCode == RESULT_OK) {
				// A missing or empty message sends nothing; otherwise it is trimmed, passed
				// through Utilities.encode and sent with a request id that marks it as a post,
				// whose reply is the full list again.
				mMessageToPost = extras.getString("Message");
				if ( (mMessageToPost!=null) && (mMessageToPost.length() > 0) ) {
					// Action to be taken: HTTPRequestThread
					mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(
							this, this, 
							"http://s2.chatserver.example/es/s/Ctrl",
							"Command=Chat&cri=" + mChatRoomId  
							+ "&msg=" + Utilities.encode(mMessageToPost.trim()), 
		  		     		true, 60000, HTTP_RESPONSE_POST_AND_GET + (mChatRoomId * 100) );
				}
			}
			else { // RESULT_CANCELED
				// A canceled form may still hand back the text typed so far.
				if (extras!=null) {
					mMessageToPost = extras.getString("Message");
				}
			}
			break;
    	case LOGIN_THEN_SHOW_POST_FORM:
			if (resultCode == RESULT_OK) {
				// The post form opens only if the login screen returned a user id.
				String userid = extras.getString("UserId");
				if (userid!=null) {
					ShowPostForm();
				}
			}
    	}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        // Item ids 1, 5 and 3 are matched in onOptionsItemSelected; the memory item exists only
        // when mDebugMemory is set.
        menu.add(0, 1, 0, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
        menu.add(0, 5, 1, R.string.go_to_main_menu).setIcon(R.drawable.ic_menu_home);
        if (ebayApplication.mDebugMemory) {
            menu.add(0, 3, 2, R.string.memory).setIcon(R.drawable.star_red_shooting);
        }
        return true;
    }
   
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1:
            // Refresh clears the flag and the list, then fakes a focus gain so that a new GET
            // starts.
            mTriedFetching = false;
            mChatMsgListAdapter.clearList();
            onWindowFocusChanged(true); 
            break;
        case 3:
        	((ebayApplication) getApplication()).ToastMemory();
        	break;
        case 5:
        	ebayApplication.JumpToMainMenu(this);
        	break;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id gets the same dialog built by ebayApplication.
		return ebayApplication.CreateDialog(this);
	}
	
}
