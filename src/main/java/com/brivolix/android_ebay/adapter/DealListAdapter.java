package com.brivolix.android_ebay.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.data.Deal;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;

import java.io.DataInputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Adapter for the deal list that lazily fetches each deal's gallery image over HTTP and defers
 * fetches while the list is scrolling.
 */
public class DealListAdapter extends BaseAdapter implements HTTPResultListener, OnScrollListener {
	private Vector<Deal> mDealList;
	public WeakReference<Activity> mActivity;
	private boolean mDestroyed = false;
	private LayoutInflater mInflater;
	public boolean mIsFocused = false;
	private boolean mActivelyScrolling = false;

	private static int DEAL = 0;

	static class ViewHolderForDeal {
		TextView title;
		TextView subtitle;
		ImageView gallery_icon;
	}

	public DealListAdapter(Activity activity, Vector<Deal> dealList) {
		mActivity = new WeakReference<Activity>(activity);
		mDealList = dealList;
		mInflater = LayoutInflater.from(activity);
	}

	/**
	 * After this call, getView returns convertView untouched because mActivity is null, so no
	 * further rows are built or fetches started.
	 */
	public void DestroyAdapter() {
		mActivity = null;
		mInflater = null;
		mDestroyed = true;
	}


	public void clearList() {
		mDealList.clear();
		notifyDataSetChanged();
	}

	public int getCount() {
		if (mDealList == null)
			return 0;
		return mDealList.size();
	}

	public Object getItem(int position) {
		return ((mDealList == null || position >= mDealList.size()) ? null : mDealList.get(position));
	}

	public long getItemId(int position) {
		// -98 stands in as the id for a position past the end of the list or when there is no
		// list.
		return ((mDealList == null || position >= mDealList.size()) ? -98 : mDealList.get(position).mId);
	}


	/**
	 * Return the type of item at the given position.
	 * @param position The position in the list.
	 * @return int The item type.
	 */
	public int getItemViewType(int position) {
		return DEAL;
	}


	/**
	 * Return number of row type that may be returned by adapter.
	 */
	public int getViewTypeCount() {
		return 1; 
	}

	/**
	 * Here you need to return the View that should be used for this item.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// See below -- properly reuse rows if we can
		// In order for this to work, the items must be homogenous

		if (mDealList == null || mActivity == null)
			return convertView;
		Activity activity = mActivity.get();
		if (activity == null)
			return convertView;
		ViewHolderForDeal holder = null;
		Object tagHolder = convertView == null ? null : convertView.getTag();
		// The exact class check keeps a recycled row whose tag holds some other type from being
		// cast; such rows are re-inflated.
		if (tagHolder != null && tagHolder.getClass() == ViewHolderForDeal.class) {
			holder = (ViewHolderForDeal) convertView.getTag();
		} else {
			// Don't have a valid row or the row doesn't have an item stored with it or it has one of a different type
			convertView = mInflater.inflate(R.layout.deallist_row, null);
			// Create a ViewHolder to store references to the sub-views
			// so we can re-use them
			holder = new ViewHolderForDeal();

			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
			holder.gallery_icon = (ImageView) convertView.findViewById(R.id.gallery_icon);

			convertView.setTag(holder);
		}

		// Get a deal object to represent this item
		Deal deal = null;
		// If we have enough deal objects
		if (mDealList.size() > position) {
			deal = mDealList.get(position);
			holder.title.setText(deal.mTitle);
			holder.subtitle.setText(deal.mSubTitle);
			if (deal.mGalleryBitmap != null) {
				holder.gallery_icon.setImageBitmap(deal.mGalleryBitmap);
			} else {
				if (deal.mGalleryBitmapError) {
					holder.gallery_icon.setImageResource(R.drawable.error);
				} else {
					holder.gallery_icon.setImageBitmap(null);
					// Occasionally fetch even while scrolling
					boolean skip = ((System.currentTimeMillis() % 10) == 0);
					if (!mActivelyScrolling || skip) {
						String url = deal.mGalleryURL;
						// The tried-fetching flag limits each deal to one request until
						// onScrollStateChanged clears it after an error.
						if (!ebayApplication.mDebugNoImages && !deal.mDealListAdapterTriedFetching) {
							deal.mDealListAdapterTriedFetching = true;
							// The deal's id is passed as the request id so onHTTPRequestDone
							// finds that deal again, wherever the list has moved it meanwhile.
							HTTPRequestThread.MakeHTTPCall(this, activity, url, "", false, 30000, deal.mId);
						}
					}
				}
			}
		}

		return convertView;

	}

	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		long whichItem = hrt.getRequestId();
		Deal theDeal = null;
		for (Deal d : mDealList)
			if (d.mId == whichItem)
				theDeal = d;
		int state = hrt.getRunningState();
		byte[] buf = hrt.getRawBytes();
		DataInputStream dis = hrt.getReturnedData();
		// A null stream is treated like SYSTEM_ABORTED, so it ends up on the error path.
		if (dis == null)
			state = HTTPRequestThread.SYSTEM_ABORTED;

		switch (state) {
		case HTTPRequestThread.USER_CANCELLED:
		case HTTPRequestThread.SYSTEM_ABORTED:
		case HTTPRequestThread.TIMED_OUT:
			// If hrt returned null, and we haven't already loaded a bitmap, mark us as having an error
			if (theDeal != null && theDeal.mGalleryBitmap == null)
				theDeal.mGalleryBitmapError = true;
			break;
		case HTTPRequestThread.FINISHED_NORMALLY:
			int size = hrt.getReturnedDataLength();

			// If no data came back, we'll mark us as having an error.
			if (theDeal != null) {
				if (buf != null) {
					// Payloads over 25000 bytes or under 50 bytes are rejected without decoding.
					if (size > 25000 || size < 50) {
						theDeal.mGalleryBitmap = null;
						theDeal.mGalleryBitmapError = true;
						break;
					}
					try {
						theDeal.mGalleryBitmap = BitmapFactory.decodeByteArray(buf, 0, size, ebayApplication.mBFOptions);
					} catch (Throwable e) {
						theDeal.mGalleryBitmap = null;
						theDeal.mGalleryBitmapError = true;
						break;
					}
					if (theDeal.mGalleryBitmap == null) {
						theDeal.mGalleryBitmapError = true;
					}
				} else {
					theDeal.mGalleryBitmap = null;
					theDeal.mGalleryBitmapError = true;
				}
			}
			break;
		}

		if (mDealList != null) {
			// The list is refreshed so rows are redrawn with the new bitmap or the error icon.
			notifyDataSetChanged();
		}
	}

	public void onHTTPStatusMessage(HTTPRequestThread hrt, String msg) {
	}

	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {
	}

	/* ********************* OnScrollListener interface stuff starts ********************* */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_FLING:
			mActivelyScrolling = true;
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
			mActivelyScrolling = false;
			// Re-try to fetch any images that failed before
			int minPos = view.getFirstVisiblePosition();
			int maxPos = view.getLastVisiblePosition();

			for (int i = minPos; i <= maxPos; i++) {
				// Visible positions can run past the list, for example header or footer rows, so
				// those indexes are skipped.
				if (i >= mDealList.size())
					continue;
				Deal d = mDealList.get(i);
				if (d != null && d.mGalleryBitmapError) {
					// reset the error and try again
					d.mGalleryBitmapError = false;
					d.mDealListAdapterTriedFetching = false;
				}
			}
			notifyDataSetChanged();
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mActivelyScrolling = true;
			break;
		}
	}

	/* ********************* OnScrollListener interface stuff ends ********************* */
}
