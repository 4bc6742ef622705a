package com.brivolix.android_ebay.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.adapter.GalleryAdapter;
import com.brivolix.android_ebay.data.ClientItem;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;

public class ebay_ViewGallery extends _ebay_BonfireActivity implements HTTPResultListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	// This is the request ID used for the single-item fetch.
	private static final long HTTP_RESPONSE_ITEM = 1;
	
	GalleryAdapter mAdapter;
	Gallery mGalleryStrip;

	// This holds the perma-id for the item in question.
	long mItemId;
	ClientItem mItem;
	
	View mRootView;

	ImageView mBigImageView;
	// -98 marks "no position chosen yet".
	int mCurrentItemPosition = -98;

	HTTPRequestThread mHTTPRequestThreadForItem;

	@Override
	View[] getAllButtonsAndImageViews() {
		return new View[]{mBigImageView};
	}

	@Override
	String getDefaultWindowTitle() {
		return ebayApplication.mContext.GetStandardTitle();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gallery);

		mGalleryStrip = (Gallery) findViewById(R.id.gallery_strip);
		mBigImageView = (ImageView) findViewById(R.id.big_image);

		mRootView = mGalleryStrip.getRootView();
		mGalleryStrip.setOnItemClickListener(this);
		mGalleryStrip.setOnItemSelectedListener(this);

		// The Bundle tells us which item we are displaying.
		if (savedInstanceState == null) {
			mItemId = getIntent().getExtras().getLong("ItemId");
		} else {
			// If we are being recreated, restore the item being displayed from the bundle.
			mItemId = savedInstanceState.getLong("ItemId");
			// Also get which image view is currently focused:
			mCurrentItemPosition = savedInstanceState.getInt("CurrentItemPosition");
		}

		// Are there already images loaded in a cache?
		GalleryAdapter cachedGalleryAdapter = ebayApplication.mLastGalleryAdapters.get(mItemId);
		if (cachedGalleryAdapter == null) {
			// There are no cached images yet.
			mGalleryStrip.setAdapter(mAdapter = new GalleryAdapter(this));
			// And cache the Adapter for any future changes, or future launches of this activity:
			cachedGalleryAdapter = mAdapter;
			ebayApplication.mLastGalleryAdapters.put(mItemId, cachedGalleryAdapter);
		} else {
			// There are already cached images.
			mGalleryStrip.setAdapter(mAdapter = cachedGalleryAdapter);
			mAdapter.ReconnectToActivity(this);

			mItem = ebayApplication.getItemFromAppCache(mItemId);

			// Hide the strip if the item has only one image.
			if (mAdapter.mImageList.size() > 0 && mAdapter.mImageList.get(0).mStatus == GalleryAdapter.Image.LOADED) {
				HideGalleryIfOnlyOneImage();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Maintain this ID through the life of the activity.
		outState.putLong("ItemId", mItemId);
		// So we don't reset the photo position when it's just a rotation or something.
		outState.putInt("CurrentItemPosition", mCurrentItemPosition);
	}

	@Override
	public void onStart(){
		super.onStart();
		if (mItem == null) {
			mItem = ebayApplication.getItemFromAppCache(mItemId);
		}
		RefreshFields();
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		((ebayApplication) getApplication()).SetWelcomeTitle(this);

		if (hasFocus) {

			// Need full item entities.
			if (mItem == null  ||  mItem.IsHalfBaked()) {
				FetchItem();
			} else {
				// Don't need to fetch item. We already got one in this activity.
				mAdapter.setImageURLs(mItem.mPicURLs);
				RefreshFields();
			}

		}

	}

	public void FetchItem() {
		// Only start a new request if none is currently in progress.
		if (mHTTPRequestThreadForItem == null  ||  mHTTPRequestThreadForItem.getRunningState() != HTTPRequestThread.RUNNING) {
			mHTTPRequestThreadForItem = HTTPRequestThread.MakeHTTPCall(this, this, "http://s2.appserver.example/es/s/Ctrl", "Command=GetItem&i=" + mItemId + "&nod=1", true, 45*1000, HTTP_RESPONSE_ITEM);
		}
	}


	public void SetBigImage(int position) {
		
		if (position == -98) {
			position = 0;
		}
		
		// Handy for the restoration of the big picture too.
		mCurrentItemPosition = position; // *now*, as the item might not be loaded yet.

		if (mAdapter.mImageList.size() > 0) {
			
			GalleryAdapter.Image image = mAdapter.mImageList.get(position);
			if (image != null) {
				mBigImageView.setImageBitmap(image.mBitmap);
			}
		}
	}



	public void HideGalleryIfOnlyOneImage() {
		if (mItem != null) {
			if (mItem.mNumPics <= 1) {
				RemoveView(mGalleryStrip);
			}
		}
	}



	public void RefreshFields() {
		SetBigImage(mCurrentItemPosition);
	}

	private void RemoveView(View view)
	{
		ViewGroup vg = (ViewGroup) (view.getParent());
		if(vg!=null) {
			vg.removeView(view);
		}
		mRootView.requestLayout();
	}

	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt) {

		DataInputStream dis = hrt.getReturnedData();

		int runningState = hrt.getRunningState();
		if (dis == null) {
			// No data: treat the request as failed.
			runningState = HTTPRequestThread.SYSTEM_ABORTED;
		}
		
		long requestId = hrt.getRequestId();
		
		if (requestId == HTTP_RESPONSE_ITEM) {
			switch (runningState) {
			case HTTPRequestThread.FINISHED_NORMALLY:
				byte status;
				try {

					// Read the processing status. We always need to know this
					// basic flag.
					status = dis.readByte();

					// Zero means success.
					if (status == Utilities.OK) {
						mItem = new ClientItem();
						mItem.PopulateFieldsFromDataInputStream(dis, true);
						ebayApplication.addItemToAppCache(mItem);
						mAdapter.setImageURLs(mItem.mPicURLs);
						RefreshFields();
					}

				} catch (IOException e) {
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				}
				// Do not give this dataInputStream to anything else. We just
				// consumed from it.
				break;
			}

		}

	}

	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String message) {
		
		if (hrt.getRunningState() == HTTPRequestThread.TIMED_OUT) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		SetBigImage(position);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		SetBigImage(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	// Menu
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Group 0, ID 5, Order 1
		menu.add(0, 5, 1,R.string.go_to_main_menu).setIcon(R.drawable.ic_menu_home);
		// Second item too!
		if (ebayApplication.mDebugMemory) {
			menu.add(0,3,2,R.string.memory).setIcon(R.drawable.star_red_shooting);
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
		case 3:
			((ebayApplication) getApplication()).ToastMemory();
			break;
		case 5:
			ebayApplication.JumpToMainMenu(this);
			break;
		}

		return super.onOptionsItemSelected(item);
	}


}
