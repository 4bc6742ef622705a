/*
 * Supplies the thumbnails for a gallery view. setImageURLs fills mImageList with one Image per
 * URL, and getView draws each one, starting an HTTPRequestThread call whenever an image is neither
 * loaded nor errored. onHTTPRequestDone finds the Image through the request id, stores the decoded
 * bitmap or marks it ERRORED, and calls notifyDataSetChanged so the gallery redraws. The activity
 * is held weakly and can be swapped with ReconnectToActivity; on a successful load it is cast to
 * ebay_ViewGallery so that screen can refresh.
 */
package com.brivolix.android_ebay.adapter;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.activity.ebay_ViewGallery;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;

public class GalleryAdapter extends BaseAdapter implements HTTPResultListener {

	public Vector<Image> mImageList = new Vector<Image>();
	private int mGalleryItemBackground;
	public WeakReference <Activity> mActivity;



	public GalleryAdapter(Activity activity) {
		mActivity = new WeakReference <Activity>(activity);

		// Only the first attribute of the Gallery1 styleable is read, as the item background;
		// getResourceId falls back to 0 when it is unset.
		TypedArray a = activity.obtainStyledAttributes(R.styleable.Gallery1);
		mGalleryItemBackground = a.getResourceId(0, 0);
		a.recycle();
	}

	public void ReconnectToActivity(Activity activity){
		mActivity = new WeakReference <Activity>(activity);
	}

	public void setImageURLs(Vector<String> URLlist) {
		// The list is filled only while it is empty, so a later call with different URLs keeps the
		// first set and only triggers a redraw.
		if (mImageList.size() == 0 && URLlist != null) {
			for (String url: URLlist){
				mImageList.add(new Image(url));
			}
		}
		notifyDataSetChanged();				// So even if we get what we already got, it will still display
	}

	public int getCount() {
		if (mImageList == null) {
			return 0;
		}
		return mImageList.size();
	}

	public Object getItem(int position) {
		return mImageList == null ? null : mImageList.get(position);
	}

	public long getItemId(int position) {
		// The id is the position, which is also the request id getView passes to MakeHTTPCall.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (mImageList == null)
			return null;
		if (mActivity == null)
			return convertView;
		Activity activity = mActivity.get();
		if (activity == null)
			return convertView;
		Image i = mImageList.get(position);
		// convertView is not reused; each call creates a new fixed-size ImageView.
		ImageView imageView = new ImageView(activity);
		imageView.setLayoutParams(new Gallery.LayoutParams(136, 88));
		imageView.setBackgroundResource(mGalleryItemBackground);
		if (i.mBitmap != null) {
			imageView.setImageBitmap(i.mBitmap);
		} else {
			if (i.mStatus == Image.ERRORED) {
				imageView.setImageResource(R.drawable.error);
			} else {
				imageView.setImageBitmap(null);
				// The image URL goes into the query string, asking the service for a jpg scaled to
				// at most 480x480. The request id is the position, and the call repeats on every
				// getView while the status stays NOT_LOADED.
				String eBayDaCity = "http://images.example/es/s/Ctrl";
				HTTPRequestThread.MakeHTTPCall(this, activity, eBayDaCity, "Command=ScaleImage&maxw=480&maxh=480&if=jpg&imgurl=" + Utilities.encode(i.mURL), true, 30000, position);
			}
		}
		return imageView;
	}



	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		// The id is cast back to the position from getView, so this lookup depends on mImageList
		// keeping its order between the request and its result.
		int whichItem = (int)hrt.getRequestId();
		Image myImage = mImageList.get(whichItem);
		int state = hrt.getRunningState();
		byte[] buf = hrt.getRawBytes();
		DataInputStream dis = hrt.getReturnedData();
		// A missing stream is handled like SYSTEM_ABORTED, so a normal finish without data still
		// lands on the error path.
		if (dis == null) state = HTTPRequestThread.SYSTEM_ABORTED;

		switch (state) {
		case HTTPRequestThread.USER_CANCELLED:
		case HTTPRequestThread.SYSTEM_ABORTED:
		case HTTPRequestThread.TIMED_OUT:
			// If hrt returned null, and we haven't already loaded a bitmap, mark us as having an error
			if (myImage != null && myImage.mBitmap == null)
				myImage.mStatus = Image.ERRORED;
			notifyDataSetChanged();
			break;
		case HTTPRequestThread.FINISHED_NORMALLY:
			int size = hrt.getReturnedDataLength();

			// If decoding fails, we'll mark us as having an error.
			if (myImage != null) {
				try {
					myImage.mBitmap = BitmapFactory.decodeByteArray(buf, 0, size, ebayApplication.mBFOptions);
				} catch (Throwable e) { 
					myImage.mBitmap = null;
					myImage.mStatus = Image.ERRORED;
				}
				if (myImage.mBitmap != null) {
					myImage.mStatus = Image.LOADED;
					notifyDataSetChanged();
					// Both calls cast the activity to ebay_ViewGallery, so this adapter must be
					// connected only to that activity.
					if (mActivity != null && mActivity.get() != null) {
						((ebay_ViewGallery)mActivity.get()).HideGalleryIfOnlyOneImage();
						((ebay_ViewGallery)mActivity.get()).RefreshFields();
					}
				} else {
					myImage.mStatus = Image.ERRORED;
					notifyDataSetChanged();
				}
			}
			break;
		}
	}

	public void onHTTPStatusMessage(HTTPRequestThread hrt, String msg) {
		int state = hrt.getRunningState();
		// Status messages are shown to the user only while the request reports TIMED_OUT.
		if (state == HTTPRequestThread.TIMED_OUT && mActivity != null && mActivity.get() != null) { 
			Toast.makeText(mActivity.get(), msg, Toast.LENGTH_LONG).show();
		}
	}

	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {
	}

	/**
	 * mStatus starts as NOT_LOADED and is set to LOADED or ERRORED only by onHTTPRequestDone. An
	 * ERRORED image shows the error drawable and getView does not request it again.
	 */
	public class Image {
		public static final int NOT_LOADED = 0;
		public static final int LOADED = 1;
		public static final int ERRORED = 2;

		public String mURL;
		public Bitmap mBitmap = null;
		public int mStatus = NOT_LOADED;

		public Image(String theURL){
			mURL = theURL;
		}
	}
	

}
