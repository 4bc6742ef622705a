/*
 * Binds chat messages from the public vector mChatMsgList to rows of a single layout. Each row
 * shows the user, a feedback score with a star, how long ago the message was posted, the text, and
 * a button that opens a search of that user's active listings. The activity is held weakly:
 * ReconnectToActivity rebinds it after recreation, and DestroyAdapter drops it, after which
 * getView hands back convertView untouched. Scroll state is tracked, and reaching idle redraws the
 * rows so their ages are recomputed.
 */
package com.brivolix.android_ebay.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.activity.ebay_SearchResults_ActiveOrCompleted;
import com.brivolix.android_ebay.data.ChatMsg;
import com.brivolix.android_ebay.data.SearchParameters;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.util.Utilities;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class ChatMsgListAdapter extends BaseAdapter implements AbsListView.OnScrollListener, View.OnClickListener {
	private LayoutInflater mInflater;
	/**
	 * Set to true only by DestroyAdapter.
	 */
	public boolean mDestroyed = false;
	public boolean mIsFocused = false;
	/**
	 * True during touch scrolling or a fling, false once the list is idle.
	 */
	private boolean mActivelyScrolling = false;
	public Vector<ChatMsg> mChatMsgList;
	public WeakReference<Activity> mActivity;
	private static int CHAT_MSG = 0;

	public ChatMsgListAdapter(Activity a) {
		mActivity = new WeakReference<Activity>(a);
		mChatMsgList = new Vector<ChatMsg>();
		mInflater = LayoutInflater.from(a);
	}

	/**
	 * Keeps the message list and only replaces the activity reference and the inflater.
	 */
	public void ReconnectToActivity(Activity a) {
		mActivity = new WeakReference<Activity>(a);
		mInflater = LayoutInflater.from(a);
	}

	/**
	 * Clears the activity and inflater, so getView returns rows unchanged from then on.
	 */
	public void DestroyAdapter() {
		mActivity = null;
		mInflater = null;
		mDestroyed = true;
	}

	public void clearList() {
		mChatMsgList.clear();
		notifyDataSetChanged();
	}

	public int getCount() {
		return (mChatMsgList == null ? 0 : mChatMsgList.size());
	}

	public Object getItem(int position) {
		return (((mChatMsgList == null) || (position >= mChatMsgList.size())) ? null : mChatMsgList.get(position));
	}

	public long getItemId(int position) {
		// Out-of-range positions, or no list, give -98; otherwise the message's mId.
		return (((mChatMsgList == null) || (position >= mChatMsgList.size())) ? -98 : mChatMsgList.get(position).mId);
	}

	public int getItemViewType(int position) {
		return CHAT_MSG;
	}

	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * A convertView is reused only when its tag is a ViewHolderForChatMsg; otherwise a new row is
	 * inflated. Without a list or a live activity, convertView comes back as given, possibly null.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// Ensure we have the data and Activity
		if ((mChatMsgList == null) || (mActivity == null))
			return convertView;
		Activity a = mActivity.get();
		if (a == null)
			return convertView;

		ViewHolderForChatMsg holder;

		Object tag = (convertView == null ? null : convertView.getTag());
		// Taken once per call, so every age in this row is measured against the same moment.
		long theTime = System.currentTimeMillis();

		if ((tag == null) || (tag.getClass() != ViewHolderForChatMsg.class)) {
			convertView = mInflater.inflate(R.layout.chatmsglist_row, null);
			holder = new ViewHolderForChatMsg();
			holder.meta_section = (LinearLayout) convertView.findViewById(R.id.meta_section);
			holder.userid = (TextView) convertView.findViewById(R.id.userid);
			holder.userid_feedback_score = (TextView) convertView.findViewById(R.id.userid_feedback_score);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.sellers_items = (Button) convertView.findViewById(R.id.btn_chat_sellers_items);
			holder.msg = (TextView) convertView.findViewById(R.id.msg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderForChatMsg) convertView.getTag();
		}
		// A position past the list's end leaves the row's previous contents as they are.
		if (mChatMsgList.size() > position) {
			ChatMsg cm = mChatMsgList.get(position);

			// Flags 1 to 3 set the bar colour; other values, and flag 0, get the plain bar colour.
			holder.meta_section.setBackgroundColor(a.getResources().getColor(R.color.chat_meta_bar));
			if (cm.mFlag > 0) {
				switch (cm.mFlag) {
					case 1:
						holder.meta_section.setBackgroundColor(a.getResources().getColor(R.color.chat_meta_bar_flag1));
						break;
					case 2:
						holder.meta_section.setBackgroundColor(a.getResources().getColor(R.color.chat_meta_bar_flag2));
						break;
					case 3:
						holder.meta_section.setBackgroundColor(a.getResources().getColor(R.color.chat_meta_bar_flag3));
						break;
				}
			}

			// UserID
			holder.userid.setText(cm.mUserId);

			// User Feedback Score
			if ((cm.mUser != null) && (cm.mUser.mFeedbackScore != -99)) {
				// Without a user, or with a score of -99, the text is emptied and the star
				// removed, so a recycled row shows no stale score. A score of 42, for example,
				// shows "(42)" with the user's star drawable.
				holder.userid_feedback_score.setText("(" + Integer.toString(cm.mUser.mFeedbackScore) + ")");
				holder.userid_feedback_score.setCompoundDrawablesWithIntrinsicBounds(null, null,
						(cm.mUser.GetStarDrawable(a)), null);
			} else {
				holder.userid_feedback_score.setText("");
				holder.userid_feedback_score.setCompoundDrawables(null, null, null, null);
			}

			// Age of message
			long ageInMS = (theTime - cm.mCreated.getTime());
			// A creation time later than now, such as one from a skewed clock, is clamped to 1 ms
			// instead of showing a negative age.
			if (ageInMS < 0)
				ageInMS = 1;
			String howLongAgo = Utilities.ConvertMsTimeToString(ageInMS, 1, ebayApplication.mCurrentCountryCode);
			String template = a.getString(R.string.posted_XX_ago);

			if (holder.time != null) {
				holder.time.setText(template.replace("XX", howLongAgo));

				if (ebayApplication.mIsBuggySDK3 == false)
					holder.time.setGravity(Gravity.RIGHT);
			}

			// Sellers Items
			if (holder.sellers_items != null) {
				// On mIsBuggySDK3 the button is detached from this row view and never re-added.
				// Otherwise its tag holds the user id that onClick reads.
				if (ebayApplication.mIsBuggySDK3) {
					ViewGroup p = (ViewGroup) holder.sellers_items.getParent();
					if (p != null)
						p.removeView(holder.sellers_items);
				} else {
					holder.sellers_items.setClickable(true);
					holder.sellers_items.setTag(cm.mUserId);
					holder.sellers_items.setOnClickListener(this);
				}
			}

			holder.msg.setText(cm.mMsg);
		}

		return convertView;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Going idle calls notifyDataSetChanged, which rebinds the visible rows and so refreshes their
	 * ages.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				mActivelyScrolling = true;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mActivelyScrolling = true;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				mActivelyScrolling = false;
				notifyDataSetChanged();
				break;
		}
	}

	/**
	 * Holds the row's child views so a recycled row needs no new findViewById lookups.
	 */
	static class ViewHolderForChatMsg {
		LinearLayout meta_section;
		TextView userid;
		TextView userid_feedback_score;
		TextView time;
		TextView msg;
		Button sellers_items;
	}

	/**
	 * Builds seller-search parameters for the user id held in the button's tag and stores them in
	 * the shared map under their unique key. It then starts the search activity with that key,
	 * asking for active rather than completed listings. It needs the activity reference to be set
	 * and still live.
	 */
	public void onClick(View buttonThatWasPressed) {
		String sellerId = (String) buttonThatWasPressed.getTag();
		SearchParameters sp = new SearchParameters(null);
		sp.mSellerId = sellerId;
		sp.mSellerSearch = true;
		sp.mItemTypeFilter = SearchParameters.ITEM_TYPE_ALL;
		String key = sp.GetUniqueKey(false);

		ebayApplication.mSearchParameters.put(key, sp);

		Intent intent = new Intent(mActivity.get(), ebay_SearchResults_ActiveOrCompleted.class);
		intent.putExtra("Key", key);
		intent.putExtra("Completed", false); // List ACTIVE items
		mActivity.get().startActivity(intent);
	}
}
