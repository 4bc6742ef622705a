package com.brivolix.android_ebay.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.activity.ebay_MyeBay_Bidding;
import com.brivolix.android_ebay.data.ClientItem;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;

/*--------------------------------------------------------
We need the AbsListView.OnScrollListener so we know
when onScrollStateChanged() gets called, because we're going to
use that to decide whether or not to do a dynamic "reset" of
the list that changes itself as auction items finish
in front of the user.
--------------------------------------------------------*/
public class ItemListAdapter extends BaseAdapter implements HTTPResultListener, AbsListView.OnScrollListener
{
	/*--------------------------------------------------------
	We have several different types of rows we may have
	in our list, and we identify what kind of item
	object corresponds to one of these
	--------------------------------------------------------*/
	private static int ITEM = 0;
	/**
	 * Row view types returned by getItemViewType(); they must stay within 0..getViewTypeCount()-1,
	 * so adding a type means raising the count of 3 as well.
	 */
	private static int MORE_ROW = 1;
	private static int HEADER_ROW = 2;

	private boolean mDestroyed = false;
	
	/*--------------------------------------------------------
	The *list* of items this adapter is presenting to the user
	--------------------------------------------------------*/
	public Vector<ClientItem> mItemList;

	/*--------------------------------------------------------
	These describe the paging state and how many more items
	if any there are to "load more" from
	--------------------------------------------------------*/
	public int mGrandTotal = -99;
	/**
	 * -99 marks "not yet known" here, the same sentinel the item fields use for price, shipping
	 * and bid count.
	 */
	public int mBatchSize = -99;
	/**
	 * When positive, getCount() adds one extra "Load more" row after the items, and the row text
	 * shows this number.
	 */
	public int mNextBatchSizeToPromptFor;
	public int mNumSkipped = 0;
	
	/*--------------------------------------------------------
	For tracking whether we are currently being shown or not
	--------------------------------------------------------*/
	public boolean mIsFocused = false;
	
	/*--------------------------------------------------------
	For tracking whether we are currently scrolling or not.
	We will not do a dynamic "reset/refresh" while we are
	scrolling, as this can result in row requests from the
	server to fetch new thumbnails, or row updates, causing
	the list to become unusable.
	--------------------------------------------------------*/
	private boolean mActivelyScrolling = false;
	
	/*--------------------------------------------------------
	For tracking whether we should "do dynamic stuff" or not.
	If the user has scrolled to the bottom of the list where
	things we expect to be over 2 hours have ended, then we
	will set this to false, as there isn't much point in
	"doing dynamic stuff" like updating things such as
	"time left" entries that say something like 3d14h left.
	By setting this to false, we avoid excessive calls to 
	notifyDataSetChanged().
	--------------------------------------------------------*/
	private boolean mCurrentlyShowingActiveItems = true;
	
	public WeakReference<Activity> mActivity;
	private LayoutInflater mInflater;
	private Handler mHandler;
		
	//*****************************************************************
	//** Definition of a simple runnable task that is scheduled to
	//** run every second. This allows the wall clock to update once
	//** per second.
	//*****************************************************************
	private class EverySecondTask implements Runnable
	{
		/**
		 * Runs on the handler's thread and keeps rescheduling itself, so it never stops until the
		 * adapter is destroyed or the activity is collected.
		 */
		public void run()
		{
			// Bail if we have been shutdown
			if (mDestroyed || mActivity == null) return;

			// Bail if our activity is gone
			Activity localActivityCopy = mActivity.get();
			if (localActivityCopy == null) return;
			
			// Seconds are used only to throttle the debug toasts, so they fire about once every 7
			// seconds.
			long currentDateSec = System.currentTimeMillis()/1000;
			
			/*-------------------------------------------------
			Debugging code
			-------------------------------------------------*/
			if (ebayApplication.mDebugTasks) {
				if (currentDateSec % 7 == 0) Toast.makeText(localActivityCopy, 
						"EverySecondTask fired: "+currentDateSec, Toast.LENGTH_SHORT).show();			
			}
			
			/*-------------------------------------------------
			Every so often, force a re-display regardless of
			scrolling or focus state.
			-------------------------------------------------*/
			boolean performNow = false;
			// With millisecond clock drift this is true on roughly one tick in three, so rows
			// still refresh now and then while scrolling or unfocused.
			if ((System.currentTimeMillis() % 3L) == 0) {
				performNow = true;
			}
			
			/*-------------------------------------------------
			Only refresh if we currently have rows to show.
			-------------------------------------------------*/
			if (getCount() > 0) {
				/*-------------------------------------------------
				If we are currently showing active items, and we
				aren't scrolling, and we have focus, then perform
				a notifyDataSetChanged()
				-------------------------------------------------*/
				if (mCurrentlyShowingActiveItems && !mActivelyScrolling && mIsFocused) {
					// Focus, no scrolling and visible items near their end time are all needed
					// before each tick refreshes; otherwise only the occasional forced tick does.
					performNow = true;
				}
				
				/*-------------------------------------------------
				Do the display if dictated that we should
				-------------------------------------------------*/
				if (performNow) {
					notifyDataSetChanged();
					
					/*-------------------------------------------------
					Debugging code
					-------------------------------------------------*/
					if (ebayApplication.mDebugTasks) {
						if (currentDateSec % 7 == 0) Toast.makeText(localActivityCopy, "EverySecondTask did a notifyDataSetChanged: "+currentDateSec, Toast.LENGTH_SHORT).show();					
					}
				} else {
					/*-------------------------------------------------
					Debugging code
					-------------------------------------------------*/
					if (ebayApplication.mDebugTasks) {
						Toast.makeText(localActivityCopy, 
								"EverySecondTask withheld a notifyDataSetChanged: "+currentDateSec+" because mActivelyScrolling="+mActivelyScrolling+" and mIsFocused="+mIsFocused, Toast.LENGTH_SHORT).show();		
					}
				}
			}
			
			/*-------------------------------------------------
			Reschedule ourselves to run 1 second from now
			-------------------------------------------------*/
			mHandler.removeCallbacks(this);
			// removeCallbacks first so a second copy of this task can never double the refresh
			// rate.
			mHandler.postDelayed(this, 1000);								
		}
	}

	/**
	 * The activity is held weakly so this long-lived adapter and its timer do not keep a finished
	 * activity in memory.
	 */
	public ItemListAdapter(Activity a)
	{
		mActivity = new WeakReference<Activity>(a);
		
		mItemList = new Vector<ClientItem>();
		mInflater = LayoutInflater.from(a);	
		mHandler = new Handler();
	
		/*-------------------------------------------------
		Once per second, we will "reset/refresh" the way
		the items in this list look.
		-------------------------------------------------*/
		EverySecondTask timer = new EverySecondTask();
		mHandler.removeCallbacks(timer);
		// Starts the per-second loop; it stops on its own once DestroyAdapter() sets mDestroyed or
		// the activity is gone.
		mHandler.postDelayed(timer, 1000);
	}
	
	/**
	 * Used after the activity is recreated, so rows inflate from the new activity and links to the
	 * old one are dropped.
	 */
	public void ReconnectToActivity(Activity a)
	{
		mActivity = new WeakReference<Activity>(a);
		mInflater = LayoutInflater.from(a);
	}
	
	/**
	 * Stops the timer at its next run and makes getCount() report zero rows; the adapter must not
	 * be used afterwards, since mHandler is null.
	 */
	public void DestroyAdapter()
	{
		mActivity = null;
		mInflater = null;
		mHandler = null;
		mDestroyed = true;
	}
		
	public void clearList()
	{
		mItemList.clear();
		notifyDataSetChanged();		
	}
	
	@Override
	public int getCount()
	{
		int localCount = 0;
		
		if ((mItemList != null) && (!mDestroyed)) {
			localCount = mItemList.size();
			// The extra row is the "Load more" footer; it has no entry in mItemList.
			if (mNextBatchSizeToPromptFor > 0) {
				localCount++;
			}
		}
		
		return localCount;
	}

	@Override
	public Object getItem(int pos)
	{
		if (mItemList == null) return null;

		if (pos < mItemList.size()) {
			return mItemList.get(pos);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int pos)
	{
		// -98 is the id reserved for the "Load more" row.
		if (mItemList == null) return -98L;

		/*-------------------------------------------------
		We implement itemId's as a -98 for the "more rows",
		and all negative numbers (other than -98) are
		header rows with the negative number as the item id.
		-------------------------------------------------*/
		if (pos < mItemList.size()) {
			// Header rows are stored as ClientItems with a negative mId; getItemViewType() and
			// getView() rely on that sign.
			return mItemList.get(pos).mId;
		} else {
			return -98;
		}
	}

	@Override
	public int getItemViewType(final int pos)
	{
		/*-------------------------------------------------
		If the list is empty
		-------------------------------------------------*/
		if (mItemList == null) return ITEM;

		/*-------------------------------------------------
		If the position extends beyond what is in mItemList,
		it must be the "Load more" row
		-------------------------------------------------*/
		if (pos >= mItemList.size()) {
			return MORE_ROW;
		}
		
		/*-------------------------------------------------
		We have a row, is it negative, or positive?
		-------------------------------------------------*/
		if (this.getItemId(pos) < 0) {
			// Negative ids mark header rows; see getItemId().
			return HEADER_ROW;
		} else {
			return ITEM; 
		}
	}

	@Override
	public int getViewTypeCount()
	{
		// Must match the number of distinct values getItemViewType() can return, otherwise
		// ListView recycling breaks.
		return 3;
	}

	@Override
	public View getView(final int position,final View inputConvertView,final ViewGroup parent)
	{
		/*-------------------------------------------------
		Bail if we have been destroyed or given an empty list
		-------------------------------------------------*/
		if ((mItemList == null) || (mDestroyed) || (mActivity == null)) {
			// Returning the recycled view, which may be null, keeps a destroyed adapter from
			// inflating anything.
			return inputConvertView;
		}
		
		/*-------------------------------------------------
		Bail if our activity has bailed for some reason
		-------------------------------------------------*/
		final Activity a = mActivity.get();
		if (a == null) return inputConvertView;
		
		/*-------------------------------------------------
		Grab or allocate a view to work with
		-------------------------------------------------*/
		View convertView = inputConvertView;
		Object convertViewTag = (convertView == null) ?
								null :
								convertView.getTag();

		/*-------------------------------------------------
		The list can be refreshed while it is being
		displayed to the user, so positions can change;
		don't trust that "position" matches the items
		the user last saw.
		-------------------------------------------------*/
		if (position >= mItemList.size()) {
			/*-------------------------------------------------
			This is the "Load more" row at the bottom.
			We give the user info on what we plan on loading
			-------------------------------------------------*/
			String loadMoreText = ebayApplication.mContext.getString(R.string.load_more);
			// The "XX" placeholder in the string resource is replaced by the size of the next
			// batch, for example "XX" becomes "25".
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
				// A recycled view is reused only when its holder class matches, because views of
				// one type may arrive as convertView for another.
				convertView = mInflater.inflate(R.layout.itemlist_loadmore_row, null);
				holder.msg = (TextView) convertView.findViewById(R.id.loadmore_msg);
				convertView.setTag(holder);
			}

			/*-------------------------------------------------
			Update a view that isn't a normal item (footer)
			-------------------------------------------------*/
			holder.msg.setText(loadMoreText);
		} else if (this.getItemId(position) < 0) {
			/*-------------------------------------------------
			We have a negative item ID, which means we don't
			display the row as an item - we display the row
			as a *header*, which delimits different parts of
			the list.
			-------------------------------------------------*/
			ClientItem delimitingRowClientItem =
				(ClientItem) this.getItem(position);
			
			ViewHolderForHeaderRow holder;
			if ((convertViewTag != null) &&
				convertViewTag.getClass() == ViewHolderForHeaderRow.class) {
				/*-------------------------------------------------
				Reuse what is there
				-------------------------------------------------*/
				holder = (ViewHolderForHeaderRow)convertViewTag;
			} else {
				/*-------------------------------------------------
				Inflate a view from the xml templates
				-------------------------------------------------*/
				holder = new ViewHolderForHeaderRow();
				convertView = mInflater.inflate(R.layout.itemlist_header_row, null);
				holder.header_row = (LinearLayout) convertView.findViewById(R.id.header_row);
				holder.msg = (TextView) convertView.findViewById(R.id.header_msg);
				convertView.setTag(holder);
			}						
						
			/*-------------------------------------------------
			Update a view that isn't a normal item (header)
			-------------------------------------------------*/
			holder.header_row.setBackgroundColor(delimitingRowClientItem.mType);
			holder.msg.setText(delimitingRowClientItem.mTitle);
		} else {
			/*-------------------------------------------------
			Normal item row
			-------------------------------------------------*/
			
			/*-------------------------------------------------
			Reuse what is there
			-------------------------------------------------*/
			ViewHolderForItem holder;
			if ((convertViewTag != null) &&
				(convertViewTag.getClass() == ViewHolderForItem.class)) {
				holder = (ViewHolderForItem)convertView.getTag();
			} else {
				/*-------------------------------------------------
				Inflate a view from the xml templates
				-------------------------------------------------*/
				convertView = mInflater.inflate(R.layout.itemlist_row, null);
				holder = new ViewHolderForItem();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.gallery_icon = (ImageView) convertView
								.findViewById(R.id.gallery_icon);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.shipping = (TextView) convertView.findViewById(R.id.shipping);
				holder.bids = (TextView) convertView.findViewById(R.id.bids);
				holder.timeleft = (TextView) convertView
								.findViewById(R.id.timeleft);
				convertView.setTag(holder);
			}
			
			/*-------------------------------------------------
			Update a view that is a normal item.
			We have to handle for the possibility that our list
			has changed since the different async things that
			can happen here.
			-------------------------------------------------*/
			if (mItemList.size() > position) {
				ClientItem item = mItemList.get(position);
				
				long timeLeft = item.GetTimeLeftAdjustedForPhoneOffset();
				
				holder.title.setText(item.mTitle);

				// Set to purple/violet if we viewed this item
				if (ebayApplication.mViewedItems.contains(item.mId)) {
					// Viewed items show their title in magenta, all others in black; both branches
					// must set the colour because row views are recycled.
					holder.title.setTextColor(0xFFFF00FF);
				} else {
					holder.title.setTextColor(0xFF000000);					
				}
				
				// Make sure to blank this out
				holder.title.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
				
				// If the user is being outbid on this item, draw the "you've been outbid" icon
				// above the title text
				if ( item.userIsBeingOutbid() && (a.getClass() == ebay_MyeBay_Bidding.class) ) {
					holder.title.setCompoundDrawablesWithIntrinsicBounds(null,a.getResources().getDrawable(R.drawable.outbid),null,null);
				}
				
				// If the user hasn't paid for this item, draw the "you haven't paid for this item"
				// icon above the title text
				if ( item.userHasNotPaid() && (a.getClass() == ebay_MyeBay_Bidding.class) ) {
					// This runs after the outbid check, so when both apply the not-paid icon
					// replaces the outbid one.
					holder.title.setCompoundDrawablesWithIntrinsicBounds(null,a.getResources().getDrawable(R.drawable.not_yet_paid),null,null);
				}		
				
				/*-------------------------------------------------
				If it has a gallery picture it can display, then do
				so, otherwise substitute with our other bitmap
				depending on the circumstances
				-------------------------------------------------*/
				if (item.mHasGalleryPicture == 1) {
					if (item.mGalleryBitmap != null) {
						/*-------------------------------------------------
						We already have a picture
						-------------------------------------------------*/
						holder.gallery_icon.setImageBitmap(item.mGalleryBitmap);
					} else if (item.mGalleryBitmapError) {
						/*-------------------------------------------------
						We had a bitmap error. Use an error bitmap
						rather than fetching it over and over, which
						slows down the UI.
						-------------------------------------------------*/
						holder.gallery_icon.setImageResource(R.drawable.error);						
					} else {
						/*-------------------------------------------------
						We don't have one, and we don't currently believe
						that grabbing one is a problem, so kick one off.
						Clear it out first so a old image from a row that
						got reordered never remains.
						-------------------------------------------------*/
						holder.gallery_icon.setImageBitmap(null);
						
						/*-------------------------------------------------
						Don't fetch new pictures if we are actively scrolling
						(except now and then), since each finished fetch calls
						notifyDataSetChanged() again and can make the list
						unusable while scrolling.
						-------------------------------------------------*/
						boolean forceIt = false;
						// About one call in ten still fetches while scrolling, so thumbnails keep
						// appearing during long scrolls.
						if ((System.currentTimeMillis() % 10L) == 0) {
							forceIt = true;
						}
						
						if ( ((mActivelyScrolling) && (!forceIt)) || (ebayApplication.mDebugNoImages) ) {
							// Don't even try - do nothing here as the drawable bitmap should be blank
						} else {
							// Each item is requested at most once here; failures are shown through
							// mGalleryBitmapError instead of being retried.
							if (item.mItemListAdapterTriedFetching) {
								// Already tried fetching this one
							} else {
								String gallery_url = item.mGalleryURL;
								if (gallery_url != null) {
									// The request id is the item id, so onHTTPRequestDone() can
									// find the item in the app cache.
									if (gallery_url.indexOf(Long.toString(item.mId)) != -1) {
										HTTPRequestThread.MakeHTTPCall(ItemListAdapter.this,a,
												gallery_url,"",false,30000,item.mId);
									} else {
										/*-------------------------------------------------
										The gallery URL doesn't mention this item's id,
										so use the default thumbnail location instead.
										-------------------------------------------------*/
										HTTPRequestThread.MakeHTTPCall(ItemListAdapter.this,a,
												"http://thumbs.ebaystatic.com/pict/"+item.mId+".jpg","",false,30000,item.mId);
									}
								} else {
									// No gallery URL, use the default thumbnail location
									HTTPRequestThread.MakeHTTPCall(ItemListAdapter.this,a,
											"http://thumbs.ebaystatic.com/pict/"+item.mId+".jpg","",false,30000,item.mId);
								}
							}
						}
					}
				} else {
					/*-------------------------------------------------
					We know it has no picture
					-------------------------------------------------*/
					holder.gallery_icon.setImageResource(R.drawable.no_image);
				}

				/*-------------------------------------------------
				Display the price
				-------------------------------------------------*/
				if (item.mCurrentPrice != -99) {
					holder.price.setText(Utilities.CentsToDollars(item.mCurrencyId,item.mCurrentPrice,ebayApplication.mCurrentCountryCode));
				} else {
					holder.price.setText("");
				}

				/*-------------------------------------------------
				Display the shipping, or "free" shipping
				-------------------------------------------------*/
				if (item.mShippingHandlingCosts != -99) {
					// Zero cost is shown as free shipping in its own colour; -99 means unknown and
					// shows nothing.
					if (item.mShippingHandlingCosts == 0) {
						holder.shipping.setText(ebayApplication.mContext.getString(R.string.freeshipping));
						holder.shipping.setTextColor(ebayApplication.mContext.getResources().getColor(R.color.free_shipping));
					} else {
						holder.shipping.setText("+ "+Utilities.CentsToDollars(item.mCurrencyId,item.mShippingHandlingCosts,ebayApplication.mCurrentCountryCode));
						holder.shipping.setTextColor(ebayApplication.mContext.getResources().getColor(R.color.shipping_cost_text));					
					}
				} else {
					holder.shipping.setText("");
				}
				
				/*-------------------------------------------------
				Display the # of bids as a string, or a small
				Buy It Now / Best Offer icon, depending on the
				item type.
				-------------------------------------------------*/
				switch (item.mType) {
				case ClientItem.CHINESE:
				case ClientItem.DUTCH:
					if (item.mBidCount != -99) {
						holder.bids.setText(Integer.toString(item.mBidCount)+" "+((item.mBidCount == 1) ? ebayApplication.mContext.getString(R.string.bid) : ebayApplication.mContext.getString(R.string.bids)));
					} else {
						holder.bids.setText("");
					}
					
					// Make sure we clear any left over drawables
					holder.bids.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
									
					break;
					
				case ClientItem.AD:
					holder.bids.setText(ebayApplication.mContext.getString(R.string.ad));
					
					// Make sure we clear any left over drawables
					holder.bids.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
					
					break;
					
				case ClientItem.STORESFIXEDPRICE:
				case ClientItem.FIXEDPRICEBIN:
					holder.bids.setText("");
					
					// A listing that takes Best Offer gets the Best Offer icon; otherwise the Buy It
					// Now icon is shown.
					if (item.mBestOffer == 1) {
						holder.bids.setCompoundDrawablesWithIntrinsicBounds(a.getResources().getDrawable(R.drawable.bo_clear_tiny),null,null,null);
					} else {
						holder.bids.setCompoundDrawablesWithIntrinsicBounds(a.getResources().getDrawable(R.drawable.bin_clear_tiny),null,null,null);
					}
					break;
					
				default:
					holder.bids.setText("");

					// Make sure we clear any left over drawables
					holder.bids.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);

					break;
				}

				/*-------------------------------------------------
				Show the time left in red when under an hour
				-------------------------------------------------*/
				if (timeLeft < 3600000) {
					holder.timeleft.setTextColor(0xFFFF0000);					
				} else {
					holder.timeleft.setTextColor(ebayApplication.mContext.getResources().getColor(R.color.darkgreen));									
				}
				
				/*-------------------------------------------------
				Display how long is left, or how long ago it ended
				-------------------------------------------------*/
				if ( (timeLeft <= 0) && (item.mShowTimeAgoEnded) ) {
					if (item.mEndTimeGMT >= 0) {
						// timeLeft is negative after the end, so it is negated to give a positive
						// age, for example -90000 ms becomes 90000 ms.
						String endTimeString = Utilities.ConvertMsTimeToString(-timeLeft, 1, ebayApplication.mCurrentCountryCode);
						String endedAgo = ebayApplication.mContext.getString(R.string.ended_XX_ago);
						endedAgo = endedAgo.replace("XX", endTimeString);
						holder.timeleft.setText(endedAgo);
					} else {
						holder.timeleft.setText("");
					}
				} else {
					holder.timeleft.setText(Utilities.ConvertMsTimeToString(timeLeft, 2, ebayApplication.mCurrentCountryCode));
				}
			} /*-------------------------------------------------
			Populate the normal items code ends here
			-------------------------------------------------*/
		}

		return convertView;
	}

	static class ViewHolderForItem
	{
		TextView title;
		ImageView gallery_icon;
		TextView price;
		TextView shipping;
		TextView bids;
		TextView timeleft;
	}

	static class ViewHolderForMoreRow
	{
		TextView msg;
	}
	
	static class ViewHolderForHeaderRow
	{
		LinearLayout header_row;
		TextView msg;
	}	
	
	/*******************************************************************************
	 * Called when an HTTP request completed  
	 *******************************************************************************/
	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt)
	{		
		/*----------------------------------------------------------------------
		 * Grab the request state and the raw bytes of the request
		 ---------------------------------------------------------------------*/
		long requestId = hrt.getRequestId();
		int status = hrt.getRunningState();
		byte[] boa = hrt.getRawBytes();
		DataInputStream in = hrt.getReturnedData();
		
		/*----------------------------------------------------------------------
		 * If no data stream came back, treat it as a failure
		 ---------------------------------------------------------------------*/
		if (in == null) status = HTTPRequestThread.SYSTEM_ABORTED;
		
		ClientItem item;
		switch (status)
		{
			/*----------------------------------------------------------------------
			 * The request failed: mark the item's picture as errored
			 ---------------------------------------------------------------------*/
			case HTTPRequestThread.USER_CANCELLED:
			case HTTPRequestThread.SYSTEM_ABORTED:
			case HTTPRequestThread.TIMED_OUT:
				item = ebayApplication.getItemFromAppCache(requestId);
				if (item != null) {
					if (item.mGalleryBitmap == null) {
						// An existing bitmap is kept; only items with no picture are marked as
						// errored.
						item.mGalleryBitmapError = true;
					}
				}
				break;
			
			/*----------------------------------------------------------------------
			 * The request completed with data
			 ---------------------------------------------------------------------*/
				case HTTPRequestThread.FINISHED_NORMALLY:
					int len = hrt.getReturnedDataLength();
					
					/*----------------------------------------------------------------------
					 * Find the item this picture belongs to
					 --------------------------------------------------------------------*/
					item = ebayApplication.getItemFromAppCache(requestId);
					if (item != null) {
						
						/*----------------------------------------------------------------------
						 * Create the bitmap from the data
						 * (1) Check for null
						 * (2) Check for extremely large or small
						 --------------------------------------------------------------------*/
						if (boa == null) {
							item.mGalleryBitmap = null;
							item.mGalleryBitmapError = true;
						} else if ((len > 12000) || (len < 50)) {
							item.mGalleryBitmap = null;
							item.mGalleryBitmapError = true;
						} else {					
							try {
								item.mGalleryBitmap = BitmapFactory.decodeByteArray(boa, 0, len, ebayApplication.mBFOptions);
							} catch (Throwable t) {
								item.mGalleryBitmap = null;
								item.mGalleryBitmapError = true;
							}	
							if (item.mGalleryBitmap == null) {
								/*----------------------------------------------------------------------
								 * We had a bitmap error. Show an error bitmap
								 * rather than fetching it over and over.
								 --------------------------------------------------------------------*/
								item.mGalleryBitmapError = true;
							}
						}						
					}
					break;
			
			/*----------------------------------------------------------------------
			* Anything that isn't in table above
			---------------------------------------------------------------------*/
			default:
				break;
		}
		
		/*----------------------------------------------------------------------
		 * Cause the parent list to refresh or do nothing
		 ---------------------------------------------------------------------*/
		if (mItemList != null) {
			// Refreshes the rows so the new bitmap or the error image appears.
			this.notifyDataSetChanged();			
		}
	}

	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String s)
	{
	}
	
	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress)
	{
	}

	@Override
	// Not used; scrolling is tracked in onScrollStateChanged()
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Bail if we are not in tab shown mode
		if (!mIsFocused) return;
		
		// Bail if we are destroyed
		if (mDestroyed) return;
		
		switch (scrollState) {
		case SCROLL_STATE_TOUCH_SCROLL:
			// Actively scrolling, track
			mActivelyScrolling = true;
			break;

		case SCROLL_STATE_FLING:
			// Actively scrolling, track
			mActivelyScrolling = true;
			break;

		case SCROLL_STATE_IDLE:
			// No longer actively scrolling, track
			mActivelyScrolling = false;

			// Check whether any visible item is ending or ended within 2 hours
			int firstVisible = view.getFirstVisiblePosition();
			int lastShown = view.getLastVisiblePosition();
						
			// Stays false unless a visible item ends within two hours either side of now; 7200000
			// ms is 2 h. This stops the per-second refreshes for rows that change slowly.
			mCurrentlyShowingActiveItems = false;
			for (int i=firstVisible;i<=lastShown;i++) {
				// The last visible position can be the "Load more" row, which has no entry in
				// mItemList.
				if (i >= mItemList.size()) break;
				
				ClientItem item = mItemList.get(i);
				if (item == null) continue;
				
				long timeLeft = item.GetTimeLeftAdjustedForPhoneOffset();
				if (Math.abs(timeLeft) <= 7200000L) {	// Within 2 hours?
					mCurrentlyShowingActiveItems = true;
					break;
				}
			}
			
			this.notifyDataSetChanged();
			break;
		}
	}
}
