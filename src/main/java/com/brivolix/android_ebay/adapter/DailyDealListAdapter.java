/*
 * Binds daily deals to rows showing a thumbnail, the title, the retail price, today's price and
 * the savings. Thumbnails are requested lazily from getView through a scaling service, once per
 * deal until reset, and mostly not while the list scrolls. The result handler decodes the bytes
 * into the deal's bitmap or marks an error, then redraws. When scrolling stops, the error marks of
 * visible rows are cleared so they are tried again. The vector passed to the constructor is stored
 * as is, so clearList also empties the caller's vector.
 */
package com.brivolix.android_ebay.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.data.DailyDeal;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * List adapter for daily deals. It downloads scaled thumbnails on demand and uses the deal's id
 * as the request id.
 */
public class DailyDealListAdapter extends BaseAdapter implements HTTPResultListener, AbsListView.OnScrollListener {
	// GENERAL
	private LayoutInflater mInflater;
	/**
	 * Set to true only by DestroyAdapter.
	 */
	private boolean mDestroyed = false;
	public boolean mIsFocused = false;
	private boolean mActivelyScrolling = false; // Used to limit rate of downloads
	public WeakReference<Activity> mActivity;

	// LIST VIEW
	private Vector<DailyDeal> mDealList;

	// ROW TYPES
	private static int DEAL = 0;

	/**
	 * The given vector is kept by reference and shared with the caller; no copy is made.
	 */
	public DailyDealListAdapter(Activity a, Vector<DailyDeal> dealList_ref) {
		mActivity = new WeakReference<Activity>(a);
		mDealList = dealList_ref;
		mInflater = LayoutInflater.from(a);
	}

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
		return (mDealList == null ? 0 : mDealList.size());
	}

	public Object getItem(int position) {
		return (((mDealList == null) || (position >= mDealList.size())) ? null : mDealList.get(position));
	}

	public long getItemId(int position) {
		// Out-of-range positions, or no list, give -98; otherwise the deal's mId.
		return (((mDealList == null) || (position >= mDealList.size())) ? -98 : mDealList.get(position).mId);
	}

	public int getItemViewType(int position) {
		return DEAL;

	}

	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * A convertView is reused only when its tag is a ViewHolderForDeal. Without a list or a live
	 * activity, convertView comes back as given, possibly null.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// Ensure we have the data and Activity
		if ((mDealList == null) || (mActivity == null))
			return convertView;
		Activity a = mActivity.get();
		if (a == null)
			return convertView;

		ViewHolderForDeal holder;

		Object tag = (convertView == null ? null : convertView.getTag());

		if ((tag == null) || (tag.getClass() != ViewHolderForDeal.class)) {
			convertView = mInflater.inflate(R.layout.dailydeallist_row, null);
			holder = new ViewHolderForDeal();
			holder.gallery_icon = (ImageView) convertView.findViewById(R.id.gallery_icon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.retail_price = (TextView) convertView.findViewById(R.id.retail_price);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.dash = (TextView) convertView.findViewById(R.id.dash);
			holder.savings = (TextView) convertView.findViewById(R.id.savings);
			holder.shipping = (TextView) convertView.findViewById(R.id.savings);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderForDeal) convertView.getTag();
		}
		if (mDealList.size() > position) {
			DailyDeal deal = mDealList.get(position);

			// Each deal is in one of three states: a bitmap is shown; an error shows the error
			// drawable; otherwise the image is cleared and a download may start.
			if (deal.mGalleryBitmap != null) {
				// *** PICTURE ***
				holder.gallery_icon.setImageBitmap(deal.mGalleryBitmap);

			} else {
				if (deal.mGalleryBitmapError) {
					holder.gallery_icon.setImageResource(R.drawable.error);
				} else {
					// Clear any previously-set picture
					holder.gallery_icon.setImageBitmap(null);

					// Occasionally allow the download even while scrolling
					boolean timeOverride = (((System.currentTimeMillis() % 10) == 0) ? true : false);

					// While scrolling, a fetch goes ahead only when the current millisecond count
					// ends in 0. For example, ...1230 allows it and ...1231 does not.
					if ((mActivelyScrolling == false) || (timeOverride == true)) {
						// The tried flag is set before the request so that rebinding the row does
						// not start a second download. The request asks for a JPEG of at most 120
						// by 120, with a 30000 ms timeout, and uses the deal's mId as the request
						// id.
						if ((ebayApplication.mDebugNoImages == false) && (deal.mDailyDealListAdapterTriedFetching == false)) {
							deal.mDailyDealListAdapterTriedFetching = true;
							HTTPRequestThread.MakeHTTPCall(this, a, "http://s2.service-host.example/es/s/Ctrl",
									"Command=ScaleImage&usecache=1&maxw=120&maxh=120&if=jpg&imgurl="
											+ Utilities.encode(deal.mPicURL), false, 30000, deal.mId);
						}
					}
				}
			}

			// TITLE
			holder.title.setText(deal.mTitle);

			// MSRP
			holder.retail_price.setText(a.getString(R.string.retail_price).replace("XX",
					Utilities.CentsToDollars(deal.mCurrencyId, deal.mMSRP, ebayApplication.mCurrentCountryCode)));

			// CURRENT PRICE
			holder.price.setText(a.getString(R.string.today_only).replace("XX",
					Utilities.CentsToDollars(deal.mCurrencyId, deal.mCurrentPrice, ebayApplication.mCurrentCountryCode)));

			// SAVINGS
			holder.savings.setText(a.getString(R.string.savings_off).replace("XX", deal.mSavings));
		}

		// Rows past the list's end come back with whatever they showed before.
		return convertView;
	}

	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		// The request id is the deal's id, so the image attaches to that deal wherever the list has
		// moved it since, or to none if it is gone.
		long id = hrt.getRequestId();
		// If several deals share the id, the last match in the list is the one updated.
		DailyDeal theDeal = null;
		for (DailyDeal d : mDealList)
			if (d.mId == id)
				theDeal = d;

		byte[] imageData = null;
		int imageDataLength = 0;

		int runningState = hrt.getRunningState();
		imageData = hrt.getRawBytes();
		DataInputStream dis = hrt.getReturnedData();

		// A missing stream takes the abort path below, which marks the deal as an error.
		if (dis == null)
			runningState = HTTPRequestThread.SYSTEM_ABORTED; // Response data is bad

		switch (runningState) {
			case HTTPRequestThread.USER_CANCELLED:
			case HTTPRequestThread.SYSTEM_ABORTED:
			case HTTPRequestThread.TIMED_OUT:
				// The error is marked only when no bitmap exists, so a failed repeat request does
				// not hide an image already loaded.
				if ((theDeal != null) && (theDeal.mGalleryBitmap == null))
					theDeal.mGalleryBitmapError = true;
				break;

			case HTTPRequestThread.FINISHED_NORMALLY:
				imageDataLength = hrt.getReturnedDataLength();

				if (theDeal != null) {
					if (imageData == null) {
						theDeal.mGalleryBitmap = null;
						theDeal.mGalleryBitmapError = true;
						break;
					}

					// Only 50 to 25000 bytes are decoded. For example, a 40-byte or a 30000-byte
					// response is marked as an error without decoding.
					if ((imageDataLength > 25000) || (imageDataLength < 50)) {
						theDeal.mGalleryBitmap = null;
						theDeal.mGalleryBitmapError = true;
						break;
					}

					// Catching Throwable also covers errors such as running out of memory during
					// decoding; a null result from undecodable bytes is marked as an error just
					// after.
					try {
						theDeal.mGalleryBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageDataLength,
								ebayApplication.mBFOptions);
					} catch (Throwable e) {
						theDeal.mGalleryBitmap = null;
						theDeal.mGalleryBitmapError = true;
					}
					if (theDeal.mGalleryBitmap == null)
						theDeal.mGalleryBitmapError = true;
				}
				break;
		}
		// Redraws so the affected row shows its new bitmap or the error icon.
		if (mDealList != null)
			notifyDataSetChanged();
	}

	public void onHTTPStatusMessage(HTTPRequestThread hrt, String message) {
	}

	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Touch scrolling and flinging both hold back new downloads; going idle clears them for retry.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mActivelyScrolling = true;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				mActivelyScrolling = true;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				mActivelyScrolling = false;

				// Image errors of the visible rows are cleared once scrolling
				// stops, so those images are fetched again
				int i, firstPos, lastPos;
				firstPos = view.getFirstVisiblePosition();
				lastPos = view.getLastVisiblePosition();
				DailyDeal d;
				// Visible positions are checked against the list's size, so a list that has shrunk
				// is not read past its end.
				for (i = firstPos; i <= lastPos; i++) {
					if (i < mDealList.size()) {
						d = mDealList.get(i);
						if ((d != null) && (d.mGalleryBitmapError == true)) {
							d.mGalleryBitmapError = false;
							d.mDailyDealListAdapterTriedFetching = false;
						}
					}
				}

				notifyDataSetChanged();
				break;
		}
	}

	/**
	 * Holds the row's child views so a recycled row needs no new findViewById lookups.
	 */
	static class ViewHolderForDeal {
		TextView title;
		TextView shipping;
		TextView dash;
		TextView price;
		TextView retail_price;
		TextView savings;
		ImageView gallery_icon;
	}
}
