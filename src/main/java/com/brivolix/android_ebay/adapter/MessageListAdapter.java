package com.brivolix.android_ebay.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.data.Message_eBay;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.util.Utilities;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class MessageListAdapter extends BaseAdapter
{
	private static int MESSAGE = 0;
	private static int MORE_ROW = 1;

	/*--------------------------------------------------------
	Set once this adapter has been destroyed
	--------------------------------------------------------*/
	private boolean mDestroyed = false;
	
	/*--------------------------------------------------------
	The *list* of messages this adapter is presenting to the user
	--------------------------------------------------------*/
	public Vector<Message_eBay> mMessageList;

	/*--------------------------------------------------------
	These describe the paging state and how many more items
	if any there are to "load more" from
	--------------------------------------------------------*/
	public int mGrandTotal = -99;
	public int mBatchSize = -99;
	public int mNextBatchSizeToPromptFor;
	public int mNumSkipped = 0;
	
	public WeakReference<Activity> mActivity;
	public LayoutInflater mInflater;
	
	/**
	 * mInflater is set only in ReconnectToActivity(), so that must be called before the list asks
	 * for any views.
	 */
	public MessageListAdapter(Activity a)
	{
		mActivity = new WeakReference<Activity>(a);
		mMessageList = new Vector<Message_eBay>();
	}

	public void ReconnectToActivity(Activity a)
	{
		mActivity = new WeakReference<Activity>(a);
		mInflater = LayoutInflater.from(a);
	}
	
	/**
	 * After this getCount() returns 0 and getView() returns the recycled view unchanged.
	 */
	public void DestroyListAdapter()
	{
		mActivity = null;
		mInflater = null;
		mDestroyed = true;
	}
	
	@Override
	public int getCount()
	{
		int localCount = 0;
		
		if ((mMessageList != null) && (!mDestroyed)) {
			localCount = mMessageList.size();
			if (mNextBatchSizeToPromptFor > 0) {
				localCount++;
			}
		}
		
		return localCount;
	}


	@Override
	public Object getItem(int position)
	{
		if (mMessageList == null) return null;

		if (position < mMessageList.size()) {
			return mMessageList.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int pos)
	{
		// -98 is the id reserved for the "Load more" row.
		if (mMessageList == null) return -98L;
		
		/*-------------------------------------------------
		The "more" row has the id -98; messages use their
		message id.
		-------------------------------------------------*/
		if (pos < mMessageList.size()) {
			// mMessageId must be numeric text; parseLong throws NumberFormatException for any
			// other value.
			return Long.parseLong(mMessageList.get(pos).mMessageId);
		} else {
			return -98;
		}
	}

	@Override
	public int getItemViewType(final int position)
    {
    	if (mMessageList == null) {
    		return MESSAGE;
    	} else {
    		if (position >= mMessageList.size()) {
    			return MORE_ROW;
    		} else {
    			return MESSAGE;
    		}
    	}
    }

	@Override
	public int getViewTypeCount()
	{
		// Must match the number of values getItemViewType() returns: MESSAGE and MORE_ROW.
		return 2;
	}

	@Override
	public View getView(final int position, final View inputConvertView, final ViewGroup parent)
	{
		if (mMessageList == null) {
			return inputConvertView;
		}
						
		/*-------------------------------------------------
		Grab a view of the type they asked for
		-------------------------------------------------*/
		View convertView = inputConvertView;
		Object convertViewTag = (convertView == null) ?
								null :
								convertView.getTag();

		/*-------------------------------------------------
		Bail if our activity is gone
		-------------------------------------------------*/
		if (mActivity == null) return convertView;
		final Activity a = mActivity.get();
		if (a == null) return convertView;

		/*-------------------------------------------------
		Rows are either messages or the "Load more" row
		at the bottom.
		-------------------------------------------------*/
		if (position >= mMessageList.size()) {
			/*-------------------------------------------------
			This is the "Load more" row at the bottom.
			We give the user info on what we plan on loading
			-------------------------------------------------*/
			String loadMoreText = ebayApplication.mContext.getString(R.string.load_more);
			loadMoreText = loadMoreText.replace("XX",Integer.toString(mNextBatchSizeToPromptFor));
	
			ViewHolderForMoreRow holder;
			if ((convertViewTag != null) &&
				(convertViewTag.getClass() == ViewHolderForMoreRow.class)) {
				/*-------------------------------------------------
				Reuse what is there
				-------------------------------------------------*/
				holder = (ViewHolderForMoreRow)convertViewTag;
			} else {
				/*-------------------------------------------------
				Inflate a view from the xml templates
				-------------------------------------------------*/
				holder = new ViewHolderForMoreRow();
				convertView = mInflater.inflate(R.layout.itemlist_loadmore_row, null);
				holder.msg = (TextView) convertView.findViewById(R.id.loadmore_msg);
				convertView.setTag(holder);
			}
	
			/*-------------------------------------------------
			Update a view that isn't a normal item (footer)
			-------------------------------------------------*/
			holder.msg.setText(loadMoreText);
		} else {
			/*-------------------------------------------------
			Recycle what is there if we can
			-------------------------------------------------*/
			ViewHolderForMessage holder;
			if ((convertViewTag != null) && (convertViewTag.getClass() == ViewHolderForMessage.class)) {
				holder = (ViewHolderForMessage)convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.messagelist_row, null);
				holder = new ViewHolderForMessage();
				holder.subject = (TextView) convertView.findViewById(R.id.subject);
				holder.sender = (TextView) convertView.findViewById(R.id.sender);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			}
			
			/*-------------------------------------------------
			Fill it up with data
			-------------------------------------------------*/
			if (mMessageList.size() > position) {
				Message_eBay message = mMessageList.get(position);
				holder.subject.setText(message.mSubject);
				holder.sender.setText(a.getString(R.string.from)+": "+message.mSender);

				/*-------------------------------------------------
				Display how long ago the message was received
				-------------------------------------------------*/
				long currentDateMS = System.currentTimeMillis();
				long ageMS = currentDateMS - message.mReceiveDate;
				// A receive date in the future, from clock skew, is clamped to 1 ms so the age is
				// never shown as negative.
				if (ageMS < 0) ageMS = 1;
				String howLongAgo = Utilities.ConvertMsTimeToString(ageMS, 1, ebayApplication.mCurrentCountryCode);
				String receivedString = a.getString(R.string.received_XX_ago);
				receivedString = receivedString.replace("XX", howLongAgo);
				if (holder.time != null) {
					holder.time.setText(receivedString);
					// Right gravity is skipped when ebayApplication.mIsBuggySDK3 is set.
					if (!ebayApplication.mIsBuggySDK3) holder.time.setGravity(Gravity.RIGHT);
				}
			}
		}

		return convertView;
	}
	
	/*-------------------------------------------------
	Reset the paging state and empty the list
	-------------------------------------------------*/
	public void ClearOutState()
	{
		mGrandTotal = -99;
		mNumSkipped = 0;
		mMessageList.clear();
		// Zero removes the "Load more" row from getCount().
		mNextBatchSizeToPromptFor = 0;
		notifyDataSetChanged();
	}	
	
	static class ViewHolderForMessage
	{
		TextView subject;
		TextView sender;
		TextView time;
	}

	static class ViewHolderForMoreRow
	{
		TextView msg;
	}
}
