/*
 * Shows the signed-in user's eBay messages in a list backed by a static, application-wide adapter
 * that keeps the messages, grand total and batch size across activity instances. When the screen
 * gains focus and the grand total is -99, the adapter is cleared and batch 1 is requested from the
 * server. A successful reply is read as a status byte, the grand total, the batch size, a count,
 * and that many messages, which are appended to the list. Tapping the row with id -98 requests the
 * next batch, and tapping any other row opens the message viewer at that position. mCallInProgress
 * prevents overlapping requests and is cleared when a reply arrives; refresh and destroy cancel
 * any request still running.
 */
package com.brivolix.android_ebay.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.data.Message_eBay;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.local.Country;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;

public class ebay_MyeBay_Messages extends _ebay_BonfireSimpleListActivity implements HTTPResultListener 
{

	/**
	 * Request code passed to MakeHTTPCall for both first and later batches; onHTTPRequestDone does
	 * not check it.
	 */
	private static final long HTTP_RESPONSE_GET_MSGS = 1;

	ListView mListView;
	HTTPRequestThread mHTTPRequestThread;
	RelativeLayout mStatusBar;
	TextView mStatusView;
	/**
	 * True from issuing a request until onHTTPRequestDone runs or refresh resets it. It makes
	 * Refetch and the next-batch tap return early, and tells onDestroy and refresh that
	 * mHTTPRequestThread holds a request to cancel.
	 */
	private boolean mCallInProgress = false;
	@Override
	View[] getAllButtonsAndImageViews() 
	{
		return new View[0];
	}

	
	
	@Override
	String getDefaultWindowTitle() 
	{
		return ebayApplication.mContext.GetStandardTitle();
	}



	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagelist);
		
		mStatusBar = (RelativeLayout) findViewById(R.id.status_bar);
		mStatusView = (TextView) findViewById(R.id.status);
		mListView = getListView();
		mListView.setVerticalScrollBarEnabled(false);
		// The adapter is static and outlives this activity, so it is rebound to this instance and
		// given an inflater from this context. Its list is kept, so a recreated screen shows
		// messages already loaded without fetching them again.
		ebayApplication.mMessageListAdapter.ReconnectToActivity(this);
		setListAdapter(ebayApplication.mMessageListAdapter);
		ebayApplication.mMessageListAdapter.mInflater = LayoutInflater.from(this);
	}




	@Override
	public void onStart() 
	{

		super.onStart();
	
	}



	@Override
	protected void onResume() 
	{
		super.onResume();
		// Runs the focus logic on every resume, so the fetch-or-show decision is made even if no
		// focus event follows.
		onWindowFocusChanged(true);

		((ebayApplication)getApplication()).IncrementNUA(this);

		
	}





	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		((ebayApplication) getApplication()).SetWelcomeTitle(this);
		if (hasFocus) 
		{
			// -99 means the messages have not been fetched yet
			if (ebayApplication.mMessageListAdapter.mGrandTotal == -99) 
			{
				ebayApplication.mMessageListAdapter.ClearOutState();
				Refetch();
			}
			// Also runs right after Refetch, while the total is still -99, so the status row shows
			// the connecting text until the reply arrives.
			SetStatusRowWithNumberOfItems();
		}
	}

	private void SetStatusRowWithNumberOfItems() 
	{
		if (ebayApplication.mMessageListAdapter.mGrandTotal != -99) 
		{
			String showing_XX_of_YY_messages;
			showing_XX_of_YY_messages = getString(R.string.showing_XX_of_YY_messages);
			// Example: with 20 messages loaded out of 57, XX becomes 20 and YY becomes 57, each
			// formatted by the country's number formatter.
			showing_XX_of_YY_messages = showing_XX_of_YY_messages.replace("XX",Country.mNumberFormatter.format(ebayApplication.mMessageListAdapter.mMessageList.size()));
			showing_XX_of_YY_messages = showing_XX_of_YY_messages.replace("YY",Country.mNumberFormatter.format(ebayApplication.mMessageListAdapter.mGrandTotal));
			mStatusView.setText(showing_XX_of_YY_messages);
			// Makes the list redraw after messages have been appended.
			ebayApplication.mMessageListAdapter.notifyDataSetChanged();
		} 
		else 
		{
			mStatusView.setText(R.string.connecting);
		}
	}



	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		// -98 is the id of the row that prompts for the next batch
		if (id == -98L) 
		{
			if (mCallInProgress)		// that batch is already on its way
				return;
			// Counts batches already consumed by rounding up (loaded + skipped) / batch size, then
			// adds one. Example: 25 loaded, 0 skipped, batch size 25 gives 1, so batch 2 is
			// requested; 30 loaded gives ceil(1.2) = 2, so batch 3 is requested.
			int nextBatch = (int) Math.ceil((double)(ebayApplication.mMessageListAdapter.mMessageList.size() + ebayApplication.mMessageListAdapter.mNumSkipped) / (double)ebayApplication.mMessageListAdapter.mBatchSize);
			nextBatch++;
			
			// Set before the call so a second tap on the prompt row returns early.
			mCallInProgress = true;

			// The batch number goes in bn; the reply's messages are appended to the existing list
			// rather than replacing it.
			mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this, "https://api.server.example/es/s/Ctrl", "Command=GetEbayMessages" + "&bn=" + nextBatch, true, 240000, HTTP_RESPONSE_GET_MSGS);
			
		} 
		else 
		{
			Intent intent = new Intent(this, ebay_ViewMessage.class);
			intent.putExtra("Position", position);
			startActivity(intent);
		}
	}
	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt) 
	{
		// Cleared first, whatever the outcome, so a failed or aborted request does not block later
		// fetches.
		mCallInProgress = false;
		
		DataInputStream dis = hrt.getReturnedData();
		int runningState = hrt.getRunningState();

		// ---------------------------------------------------------------------------
		// If dis is null, then force error, regardless of what running state is
		// ---------------------------------------------------------------------------
		if (dis == null) 
		{
			// A missing stream is treated as aborted, so it falls to the default branch and
			// nothing is read.
			runningState = HTTPRequestThread.SYSTEM_ABORTED;
		}
		switch (runningState) 
		{
		case HTTPRequestThread.FINISHED_NORMALLY:
			try 
			{
				// The first byte of the reply is a status, and the rest of the layout depends on
				// it.
				byte status = dis.readByte();
				switch (status) 
				{
				case Utilities.OK:
				{
					// grab grandTotal, etc.
					ebayApplication.mMessageListAdapter.mGrandTotal = dis.readInt();
					ebayApplication.mMessageListAdapter.mBatchSize = dis.readInt();
					// Number of message records that follow in this batch.
					int size = dis.readInt();
					
					// read in everything
					for (int i = 0; i < size; i++) 
					{
						Message_eBay msg = new Message_eBay();
						msg.PopulateFieldsFromDataInputStream(dis);
						ebayApplication.mMessageListAdapter.mMessageList.add(msg);
					}
					// ---------------------------------------------------------------------------------------
					//  Now figure out if the grand total is more than the number of items read so far
					//  - meaning we have more to read - if so, let's recalculate this batches worth
					// ---------------------------------------------------------------------------------------
           			if (ebayApplication.mMessageListAdapter.mGrandTotal > ebayApplication.mMessageListAdapter.mMessageList.size()) 
           			{
           				// Example: total 57, 50 loaded, batch size 25 gives 7 more, so the prompt
           				// offers 7. With only 20 loaded there are 37 more, which is above 25, so
           				// the prompt offers 25. When everything is loaded, the prompt size is 0.
           				int howManyMore = ebayApplication.mMessageListAdapter.mGrandTotal - ebayApplication.mMessageListAdapter.mMessageList.size();
           				if ( howManyMore > ebayApplication.mMessageListAdapter.mBatchSize )
           				{
           					ebayApplication.mMessageListAdapter.mNextBatchSizeToPromptFor = ebayApplication.mMessageListAdapter.mBatchSize;
           				}
           				else
           				{
           					ebayApplication.mMessageListAdapter.mNextBatchSizeToPromptFor = howManyMore;
           				}
           			}
           			else
           			{
           				ebayApplication.mMessageListAdapter.mNextBatchSizeToPromptFor  = 0;
           			}
					SetStatusRowWithNumberOfItems();
					break;
				}	
				case Utilities.BAD_USERID_PASSWORD:
				{
					Toast.makeText(this, getString(R.string.invalid_userid_or_password), Toast.LENGTH_LONG).show();
					((ebayApplication) getApplication()).SignOut(false);
					finish();
					break;
				}
				case Utilities.GENERIC_CUSTOM_ERROR:
					((ebayApplication) getApplication()).ReadAndToastGenericErrorStatus(this, dis);
					break;
				default:
					Toast.makeText(this, "Failed with status=" + status, Toast.LENGTH_LONG).show();
					break;
				}
			} 
			catch (IOException e) 				
			{
				// If a read fails partway through a batch, messages already added stay in the
				// list, and the status row is not refreshed.
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}
			break;

		default:
		{
			// Other running states, including the forced abort, end silently, and the status row
			// keeps its last text.
			break;
		}
		}

	}

	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String statusMessage) 
	{
		// Status text from the request thread replaces the status row until a successful reply
		// rewrites it.
		mStatusView.setText(statusMessage);
	}

	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) 
	{
	}

	
	@Override
	protected void onDestroy() 
	{
		// a request still on its way is dropped, so its reply doesn't call back into this closed screen
		if (mCallInProgress)
			mHTTPRequestThread.cancel();
		super.onDestroy();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);

		MenuItem item;

		// The item ids 1, 5 and 3 are the ones matched in onOptionsItemSelected.
		item = menu.add(0, 1, 0, R.string.refresh);
		item.setIcon(R.drawable.ic_menu_refresh);

		item = menu.add(0, 5, 1,  R.string.go_to_main_menu);
		item.setIcon(R.drawable.ic_menu_home);
	
		if (ebayApplication.mDebugMemory) 
		{
			item = menu.add(0, 3, 2, R.string.memory);
			item.setIcon(R.drawable.star_red_shooting);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case 1:
			// a next batch still on its way is dropped, so its reply can't fill the emptied list
			if (mCallInProgress)
				mHTTPRequestThread.cancel();
			// Reset after the cancel so that Refetch below is not blocked by the dropped request.
			mCallInProgress = false;
			ebayApplication.mMessageListAdapter.ClearOutState();
			Refetch();
			// Refetch has already set mCallInProgress, so any Refetch reached through this call
			// returns early; the call mainly refreshes the status row.
			onWindowFocusChanged(true);
		break;

		case 5:
			ebayApplication.JumpToMainMenu(this);
		break;
		
		case 3:
			((ebayApplication) getApplication()).ToastMemory();
		break;

		}
		return super.onOptionsItemSelected(item);
	}

	private void Refetch() 
	{
		if (!mCallInProgress) 
		{
			mCallInProgress = true;
	
			// Always requests batch 1; used both for the first load and for refresh.
			mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this, "https://api.server.example/es/s/Ctrl", "Command=GetEbayMessages"+ "&bn=1", true, 240000, HTTP_RESPONSE_GET_MSGS);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Every dialog id gets the same dialog built by the application.
		return ebayApplication.CreateDialog(this);
	} 
}
