/*
 * Shows one message, chosen by its position in the application's shared message list, with buttons
 * to open the linked item or to reply. onCreate binds the views and reads the position from the
 * launching intent or from saved state. onResume then resolves the message and any cached item.
 * Gaining window focus requests the item from the server when it is missing or half baked, and the
 * response handler caches the new item and refreshes the fields. RefreshFields removes or
 * re-inserts views rather than hiding them, so it can run any number of times.
 */
package com.brivolix.android_ebay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.data.ClientItem;
import com.brivolix.android_ebay.data.Message_eBay;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;

public class ebay_ViewMessage extends _ebay_BonfireActivity implements HTTPResultListener, View.OnClickListener {
	TextView mFromLabel;
	TextView mFromValue;
	TextView mSubject;
	TextView mItemIdLabel;
	TextView mItemIdValue;
	TextView mReceiveDate;
	TextView mBody;
	Button mBtnViewItem;
	Button mBtnReply;
	LinearLayout mItemIdSection;

	/**
	 * Root of the window's view tree, asked to lay out again after RemoveView, AddViewAfter or
	 * AddViewBefore changes the tree.
	 */
	View mRootView;

	/**
	 * Index into ebayApplication.mMessageListAdapter.mMessageList, kept across recreation under
	 * the "Position" key.
	 */
	int mPosition;

	ClientItem mItem;
	Message_eBay mMessage;
	/**
	 * Follows window focus; FetchItem sends a request only while this is true, unless called as a
	 * retry.
	 */
	boolean mIsFocused = false;
	boolean mDestroyed = false;

	HTTPRequestThread mHTTPRequestThreadForItem;
	/**
	 * Request id attached to the item request, so onHTTPRequestDone can tell that response apart
	 * from others.
	 */
	private final static long HTTP_RESPONSE_ITEM = 1;

	@Override
	View[] getAllButtonsAndImageViews() {
		return new View[] { mBtnViewItem, mBtnReply };
	}

	@Override
	String getDefaultWindowTitle() {
		return ebayApplication.mContext.GetStandardTitle();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewmessage);

		mFromLabel = (TextView) findViewById(R.id.from_label);
		mFromValue = (TextView) findViewById(R.id.from_value);
		mSubject = (TextView) findViewById(R.id.subject);
		mItemIdSection = (LinearLayout) findViewById(R.id.itemid_section);
		mItemIdLabel = (TextView) findViewById(R.id.itemid_label);
		mItemIdValue = (TextView) findViewById(R.id.itemid_value);
		mReceiveDate = (TextView) findViewById(R.id.receive_date);
		mBody = (TextView) findViewById(R.id.body);
		mBtnViewItem = (Button) findViewById(R.id.btn_viewitem);
		mBtnReply = (Button) findViewById(R.id.btn_reply);

		mRootView = mFromLabel.getRootView();

		mBtnViewItem.setOnClickListener(this);
		mBtnReply.setOnClickListener(this);

		// A fresh launch must carry a "Position" extra; after recreation the saved bundle supplies
		// it, so the same message is shown again.
		if (savedInstanceState == null) {
			mPosition = getIntent().getExtras().getInt("Position");
		}
		else {
			mPosition = savedInstanceState.getInt("Position");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Position", mPosition);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Message and item are looked up only on the first resume; later resumes keep the same
		// objects. mPosition must be a valid index into the shared list.
		if (mMessage == null)
			mMessage = ebayApplication.mMessageListAdapter.mMessageList.get(mPosition);

		// The item may still be null here if it is not cached; the focus handler then fetches it.
		if (mItem == null)
			mItem = ebayApplication.getItemFromAppCache(mMessage.mItemId);

		RefreshFields();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		ebayApplication app = (ebayApplication) getApplication();
		app.SetWelcomeTitle(this);
		mIsFocused = hasFocus;
		// A fetch happens only when the message has a positive item id and the item is absent or
		// reports IsHalfBaked.
		if (hasFocus) {
			if (mItem == null || mItem.IsHalfBaked()) {
				if ((mMessage != null) && (mMessage.mItemId > 0))
					FetchItem(false);
			}
			RefreshFields();
		}
	}

	/**
	 * Sends a GetItem request with a 45000 ms timeout. The nod parameter is "1" when the current
	 * item's short description is longer than one character, else "0"; for example, a cached item
	 * described as "abc" gives nod=1. The result arrives in onHTTPRequestDone.
	 */
	public void FetchItem(boolean approachIsRetry) {
		if (mIsFocused || approachIsRetry) {
			boolean haveShortDescription = false;
			if ((mItem != null) && (mItem.mShortDescription.length() > 1))
				haveShortDescription = true;
			mHTTPRequestThreadForItem = HTTPRequestThread.MakeHTTPCall(this, this, "http://s2.service-host.example/es/s/Ctrl",
					"Command=GetItem&i=" + mMessage.mItemId + "&nod=" + (haveShortDescription ? "1" : "0"), true, 45000,
					HTTP_RESPONSE_ITEM);
		}
	}

	/**
	 * Reads one result byte and, only when it equals Utilities.OK, builds a fresh ClientItem from
	 * the rest of the stream, caches it and refreshes. Any other result code is ignored without
	 * notice, and a read failure is shown as a toast.
	 */
	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		byte result_code;

		DataInputStream dis = hrt.getReturnedData();
		long requestId = hrt.getRequestId();
		int runningState = hrt.getRunningState();

		// A null stream is treated as SYSTEM_ABORTED, so the switch below never reads from a null stream.
		if (dis == null)
			runningState = HTTPRequestThread.SYSTEM_ABORTED; // Response data is bad

		if (requestId == HTTP_RESPONSE_ITEM) {
			switch (runningState) {
			// Only FINISHED_NORMALLY is handled. Other states leave the current item and fields as they are.
			case HTTPRequestThread.FINISHED_NORMALLY:
				try {
					result_code = dis.readByte();
					if (result_code == Utilities.OK) {
						// The item is replaced by a new object, not updated in place, so any
						// earlier reference to the old item is left unchanged.
						mItem = new ClientItem();
						mItem.PopulateFieldsFromDataInputStream(dis, true);
						ebayApplication.addItemToAppCache(mItem);
						RefreshFields();
					}
				} catch (IOException e) {
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				}
				break;

			}
		}
	}

	public void onHTTPStatusMessage(HTTPRequestThread hrt, String message) {
		// Status text is shown to the user only while the request is TIMED_OUT.
		if (hrt.getRunningState() == HTTPRequestThread.TIMED_OUT) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {
	}

	public void RefreshFields() {
		if (mMessage != null) {
			mFromValue.setText(mMessage.mSender);
			mSubject.setText(mMessage.mSubject);
			mReceiveDate.setText(Utilities.ConvertLongToNiceString(mMessage.mReceiveDate, "E, MMMMM d, yyyy kk:mm:ss"));
			mBody.setText(mMessage.mText);

			// With an item id of zero or below, the item id section and the view-item button are
			// detached, and nothing in this class puts them back.
			if (mMessage.mItemId > 0)
				mItemIdValue.setText(Long.toString(mMessage.mItemId));
			else {
				RemoveView(mItemIdSection);
			}

			if (mMessage.mItemId <= 0)
				RemoveView(mBtnViewItem);

			// Should the "Reply" button be shown?
			boolean showReplyButton = false;
			// Only the three reply types checked below show the Reply button.
			byte msgType = mMessage.deduceReplyMessageType();
			if (msgType == Message_eBay.MSG_TYPE_CONTACT_TRANSACTION_PARTNER)
				showReplyButton = true;
			if (msgType == Message_eBay.MSG_TYPE_CONTACT_RESPONSE_TO_ASQ)
				showReplyButton = true;
			if (msgType == Message_eBay.MSG_TYPE_CONTACT_MY_BIDDER)
				showReplyButton = true;
			// When a reply is allowed, the button is re-inserted after the view-item button, or
			// after the body when that button was detached. For example, a message with item id 0
			// ends with Reply directly below the body.
			if (showReplyButton == false)
				RemoveView(mBtnReply);
			else
				AddViewAfter(mBtnReply, mBtnViewItem, mBody);
		}
	}

	/**
	 * Detaches the view from its current parent. A view already detached is left alone, so
	 * repeated RefreshFields calls are harmless.
	 */
	private void RemoveView(View view) {
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
			mRootView.requestLayout();
		}
	}

	/**
	 * Does nothing if the view already has a parent. Otherwise it inserts the view just after the
	 * sibling in the sibling's parent, or just after the fallback when the sibling is detached. If
	 * both are detached, nothing is inserted, but a layout is still requested.
	 */
	private void AddViewAfter(View view, View siblingView, View fallbackView) {
		if (view.getParent() == null) {
			ViewGroup parent = (ViewGroup) siblingView.getParent();
			if (parent != null)
				parent.addView(view, parent.indexOfChild(siblingView) + 1);
			else {
				ViewGroup fbparent = (ViewGroup) fallbackView.getParent();
				if (fbparent != null)
					fbparent.addView(view, fbparent.indexOfChild(fallbackView) + 1);
			}
			mRootView.requestLayout();
		}
	}

	/**
	 * Works like AddViewAfter but inserts at the sibling's own index, which pushes the sibling one
	 * place down.
	 */
	private void AddViewBefore(View view, View siblingView, View fallbackView) {
		if (view.getParent() == null) {
			ViewGroup parent = (ViewGroup) siblingView.getParent();
			if (parent != null)
				parent.addView(view, parent.indexOfChild(siblingView));
			else {
				ViewGroup fbparent = (ViewGroup) fallbackView.getParent();
				if (fbparent != null)
					fbparent.addView(view, fbparent.indexOfChild(fallbackView));
			}
			mRootView.requestLayout();
		}
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * The reply intent carries the position, the item id, the sender as recipient, the deduced
	 * message type and the subject with "Re: " in front, so "Shipping" becomes "Re: Shipping".
	 */
	public void onClick(View view) {
		if (view == mBtnViewItem) {
			Intent intent = new Intent(this, ebay_ViewItem.class);
			intent.putExtra("ItemId", mMessage.mItemId);
			startActivity(intent);
		}
		if (view == mBtnReply) {
			Intent intent = new Intent(this, ebay_ComposeMessage.class);
			intent.putExtra("Position", mPosition);
			intent.putExtra("ItemId", mMessage.mItemId);
			intent.putExtra("Recipient", mMessage.mSender);
			intent.putExtra("Subject", "Re: " + mMessage.mSubject);
			byte msgType = mMessage.deduceReplyMessageType();
			intent.putExtra("MsgType", msgType);
			startActivity(intent);
		}
	}
}
