/*
 * Shows one listing, picked by its numeric item id, and keeps that screen current. The id comes
 * from intent extras or saved state. The item comes from the app-wide cache or from a GetItem HTTP
 * call whose binary reply is parsed into a ClientItem, cached and drawn by RefreshFields, which
 * also attaches or detaches the optional sections. A one-second handler task updates the countdown
 * and fetches again near and just after the end. Watching, bidding and buying first open a login
 * screen when no user is signed in, and request codes 0 to 6 tie each returning screen back to the
 * next step in onActivityResult.
 */
package com.brivolix.android_ebay.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.data.ClientItem;
import com.brivolix.android_ebay.data.ClientUser;
import com.brivolix.android_ebay.data.Message_eBay;
import com.brivolix.android_ebay.data.SearchParameters;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.local.Country;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;

public class ebay_ViewItem extends _ebay_BonfireActivity implements HTTPResultListener, View.OnClickListener
{
	/**
	 * Request ids handed to MakeHTTPCall and read back through getRequestId in onHTTPRequestDone,
	 * so one callback can tell an item reply from a picture reply.
	 */
	private static final long HTTP_RESPONSE_ITEM = 1;
	private static final long HTTP_RESPONSE_GALLERY = 2;

	/**
	 * Kept so onDestroy can cancel requests still running; each new call replaces the reference,
	 * so only the latest request of each kind can be cancelled.
	 */
	HTTPRequestThread mHTTPRequestThreadForItem;
	HTTPRequestThread mHTTPRequestThreadForGalleryIcon;

	long mItemId;
	/**
	 * Null until the cache, onNewIntent or a fetch supplies one; RefreshFields and onClick do
	 * nothing while it is null.
	 */
	ClientItem mItem;

	// State
	boolean mIsFocused = false;
	/**
	 * Set in onDestroy so the self-rescheduling timer stops before it touches the handler, which
	 * is nulled at the same time.
	 */
	boolean mDestroyed = false;

	// Layout
	View mRootView;
	LinearLayout mMasterVerticalLayout;
	ScrollView mMasterScrollLayout;

	// Status Bar
	TextView mYouHavePaid, mYouHaveNotPaid, mYouAreHighBidder, mYouAreBeingOutbid, mYouAreWatching;

	// Title
	LinearLayout mTitleSection, mTitleSeparator, mBottomLine;
	TextView mTitle, mSubTitle;

	// Picture
	LinearLayout mGallerySection;
	ImageView mGalleryIcon;
	TextView mClickToZoom;

	// Basics - Ends In, Price, Shipping, History
	TextView mEndsLabel, mPriceLabel, mShippingLabel, mHistoryLabel;
	TextView mEndsValue, mPriceValue, mShippingValue, mHistoryValue;
	LinearLayout mVitalsSeparator;
	LinearLayout mBidSection;
	TextView mBidCurrency;
	EditText mBidPrice;
	TextView mMinimumToBid;
	Button mBtnPlaceBid;
	LinearLayout mBinSection;
	TextView mBINPrice;
	Button mBtnBuyItNow;
	LinearLayout mBidBinSeparator;

	// Basics - My Max, Reserve, Hit Count, Watching
	LinearLayout mMyMaxSection;
	TextView mMyMaxLabel, mMyMaxValue;
	LinearLayout mReserveSection;
	TextView mReserveLabel, mReserveValue;
	LinearLayout mHitCountSection;
	TextView mHitCountLabel, mHitCountValue;
	LinearLayout mWatchingSection;
	TextView mWatchingLabel, mWatchingValue;

	// Basics - Buyer / Seller Sections
	LinearLayout mHighBidderSection;
	TextView mHighBidderLabel, mHighBidderUserId, mHighBidderFeedbackScore, mHighBidderFeedbackPercentage;
	LinearLayout mSellerSection;
	TextView mSellerLabel, mSellerUserId, mSellerFeedbackScore, mSellerFeedbackPercentage;

	// Basics - Payments, Location, Ship
	LinearLayout mPaymentsSection;
	TextView mPaymentsLabel, mPaymentsValue;
	LinearLayout mLocationSection;
	TextView mLocationLabel, mLocationValue;
	LinearLayout mShipsToSection;
	TextView mShipsToLabel, mShipsToValue;

	// Action Buttons - Description, Watch This Item
	LinearLayout mButtonRow1;
	Button mBtnViewItemDescription, mBtnWatchItem;

	// Action Buttons - View Seller's Items, Contact Seller
	LinearLayout mButtonRow2;
	Button mBtnSellersOtherItems;
	Button mBtnContactSeller;

	// Action Buttons - Pay
	LinearLayout mButtonRow3;
	Button mBtnPay;

	Handler mHandler;

	/**
	 * Lists the bid, buy-it-now, picture and action controls that the base activity receives
	 * through this override.
	 */
	@Override
	View[] getAllButtonsAndImageViews() {
		return new View[]
		{
			mBtnPlaceBid, mBtnBuyItNow,
			mGalleryIcon, mBtnViewItemDescription, mBtnWatchItem, mBtnSellersOtherItems, mBtnContactSeller, mBtnPay
		};
	}

	@Override
	String getDefaultWindowTitle() {
		return ebayApplication.mContext.GetStandardTitle();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		InflateFromXML();

		// Get Parameters
		if (savedInstanceState == null)
		{
			Bundle extras = getIntent().getExtras();
			// First launch: the id comes from the intent that opened the screen.
			mItemId = extras.getLong("ItemId");
		}
		else
		{
			// Recreated after being killed: the id saved in onSaveInstanceState is used instead.
			mItemId = savedInstanceState.getLong("ItemId");
		}

		mHandler = new Handler();
		// The task posts itself again every second, so this one post starts the countdown loop for
		// the activity's whole life.
		EverySecondTask task = new EverySecondTask();
        mHandler.removeCallbacks(task);
        mHandler.postDelayed(task, 1 * 1000);
		return;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save Parameters
		outState.putLong("ItemId", mItemId);

		return;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Bundle extras = intent.getExtras();
		// The screen is reused for another listing, so the id is replaced before anything else
		// reads it.
		mItemId = extras.getLong("ItemId");

		setIntent(intent);
		// The handler only goes null in onDestroy, so a live screen that receives a new intent
		// keeps its one running timer rather than starting a second one.
		if (mHandler == null) {
			mHandler = new Handler();
			EverySecondTask task = new EverySecondTask();
			mHandler.removeCallbacks(task);
			mHandler.postDelayed(task, 1 * 1000);
		}

		// Create an Item so we can populate the Views with some info.
		mItem = new ClientItem();
		mItem.mId = mItemId;
		mItem.mTitle = extras.getString("ItemTitle");
		// With no end time in the extras, the provisional item is given ten seconds from now, so
		// it reads as still running until the real data arrives.
		mItem.mEndTimeGMT = extras.getLong("ItemEndTime", System.currentTimeMillis() + 10000);

		// Display whatever info we have now
		InflateFromXML();
		RefreshFields();

		// See if there is any info we need to correct
		FetchItem(true);

		return;
	}

	/**
	 * Calling setContentView builds a fresh view tree, so every field below must be looked up
	 * again and every listener hooked up again, or they would still point at the discarded views.
	 */
	private void InflateFromXML()
	{
		setContentView(R.layout.viewitem);

		mMasterVerticalLayout = (LinearLayout) findViewById(R.id.master_vertical_layout);

		mYouHavePaid = (TextView) findViewById(R.id.viewitem_status_paid);
		mYouHaveNotPaid = (TextView) findViewById(R.id.viewitem_status_not_paid);
		mYouAreHighBidder = (TextView) findViewById(R.id.viewitem_status_high_bidder);
		mYouAreBeingOutbid = (TextView) findViewById(R.id.viewitem_status_outbid);
		mYouAreWatching = (TextView) findViewById(R.id.viewitem_status_watching);
		
		mMasterScrollLayout = (ScrollView) findViewById(R.id.master_scroll_layout);
		mTitleSection = (LinearLayout) findViewById(R.id.title_section);
		mTitle = (TextView) findViewById(R.id.title);
		mSubTitle = (TextView) findViewById(R.id.subtitle);
		mTitleSeparator = (LinearLayout) findViewById(R.id.title_separator);
		
		mGallerySection = (LinearLayout) findViewById(R.id.gallery_section);
		mGalleryIcon = (ImageView) findViewById(R.id.gallery_icon);
		mClickToZoom = (TextView) findViewById(R.id.click_to_zoom);
		
		mEndsLabel = (TextView) findViewById(R.id.ends);
		mPriceLabel = (TextView) findViewById(R.id.price);
		mShippingLabel = (TextView) findViewById(R.id.shipping);
		mHistoryLabel = (TextView) findViewById(R.id.history);
		
		mEndsValue = (TextView) findViewById(R.id.ends_value);
		mPriceValue = (TextView) findViewById(R.id.price_value);
		mShippingValue = (TextView) findViewById(R.id.shipping_value);
		mHistoryValue = (TextView) findViewById(R.id.history_value);
		mVitalsSeparator = (LinearLayout) findViewById(R.id.vitals_separator);
		mBidSection = (LinearLayout) findViewById(R.id.bid_section);
		mBidCurrency = (TextView) findViewById(R.id.viewitem_bid_currency);
		mBidPrice = (EditText) findViewById(R.id.viewitem_bid_price);
		mMinimumToBid = (TextView) findViewById(R.id.viewitem_bid_minimum);
		mBtnPlaceBid = (Button) findViewById(R.id.btn_place_bid);
		mBinSection = (LinearLayout) findViewById(R.id.bin_section);
		mBINPrice = (TextView) findViewById(R.id.viewitem_buy_it_now_price);
		mBtnBuyItNow = (Button) findViewById(R.id.btn_buy_it_now);
		mBidBinSeparator = (LinearLayout) findViewById(R.id.bid_bin_separator);

		mMyMaxSection = (LinearLayout) findViewById(R.id.mymax_section);
		mMyMaxLabel = (TextView) findViewById(R.id.mymax_label);
		mMyMaxValue = (TextView) findViewById(R.id.mymax_value);
		mReserveSection = (LinearLayout) findViewById(R.id.reserve_section);
		mReserveLabel = (TextView) findViewById(R.id.reserve_label);
		mReserveValue = (TextView) findViewById(R.id.reserve_value);
		mHitCountSection = (LinearLayout) findViewById(R.id.hitcount_section);
		mHitCountLabel = (TextView) findViewById(R.id.hitcount_label);
		mHitCountValue = (TextView) findViewById(R.id.hitcount_value);
		mWatchingSection = (LinearLayout) findViewById(R.id.watching_section);
		mWatchingLabel = (TextView) findViewById(R.id.watching_label);
		mWatchingValue = (TextView) findViewById(R.id.watching_value);

		mHighBidderSection = (LinearLayout) findViewById(R.id.high_bidder_section);
		mHighBidderLabel = (TextView) findViewById(R.id.high_bidder_label);
		mHighBidderUserId = (TextView) findViewById(R.id.high_bidder_userid);
		mHighBidderFeedbackScore = (TextView) findViewById(R.id.high_bidder_feedback_score);
		mHighBidderFeedbackPercentage = (TextView) findViewById(R.id.high_bidder_feedback_percentage);
		mSellerSection = (LinearLayout) findViewById(R.id.seller_section);
		mSellerLabel = (TextView) findViewById(R.id.seller_label);
		mSellerUserId = (TextView) findViewById(R.id.seller_userid);
		mSellerFeedbackScore = (TextView) findViewById(R.id.seller_feedback_score);
		mSellerFeedbackPercentage = (TextView) findViewById(R.id.seller_feedback_percentage);

		mPaymentsSection = (LinearLayout) findViewById(R.id.payments_section);
		mPaymentsLabel = (TextView) findViewById(R.id.payments_label);
		mPaymentsValue = (TextView) findViewById(R.id.payments_value);
		mLocationSection = (LinearLayout) findViewById(R.id.location_section);
		mLocationLabel = (TextView) findViewById(R.id.location_label);
		mLocationValue = (TextView) findViewById(R.id.location_value);
		mShipsToSection = (LinearLayout) findViewById(R.id.ships_to_section);
		mShipsToLabel = (TextView) findViewById(R.id.ships_to_label);
		mShipsToValue = (TextView) findViewById(R.id.ships_to_value);
		
		mButtonRow1 = (LinearLayout) findViewById(R.id.buttons_row1);
		mBtnViewItemDescription = (Button) findViewById(R.id.btn_viewitem_item_description);
		mBtnWatchItem = (Button) findViewById(R.id.btn_viewitem_watch_item);
		mButtonRow2 = (LinearLayout) findViewById(R.id.buttons_row2);
		mBtnSellersOtherItems = (Button) findViewById(R.id.btn_viewitem_sellers_items);
		mBtnContactSeller = (Button) findViewById(R.id.btn_contact_seller);
		mButtonRow3 = (LinearLayout) findViewById(R.id.buttons_row3);
		mBtnPay = (Button) findViewById(R.id.btn_pay);
		
		mBottomLine = (LinearLayout) findViewById(R.id.bottom_line);

		// Any view in the tree gives the same root; it is looked up after setContentView so it
		// belongs to the new tree.
		mRootView = mTitle.getRootView();

		// Hook up Click Event Listeners
		mBtnPlaceBid.setOnClickListener(this);
		mBtnBuyItNow.setOnClickListener(this);
		mBtnViewItemDescription.setOnClickListener(this);
		mBtnWatchItem.setOnClickListener(this);
		mBtnSellersOtherItems.setOnClickListener(this);
		mBtnContactSeller.setOnClickListener(this);
		mBtnPay.setOnClickListener(this);
		
		mGallerySection.setOnClickListener(this);
		mGalleryIcon.setOnClickListener(this);
		mClickToZoom.setOnClickListener(this);

		// Remove any views we don't need right now - will add them back later if needed
		RemoveView(mYouHavePaid);
		RemoveView(mYouHaveNotPaid);
		RemoveView(mYouAreHighBidder);
		RemoveView(mYouAreBeingOutbid);
		RemoveView(mYouAreWatching);

		return;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Get the ClientItem
		if (mItem == null) { mItem = ebayApplication.getItemFromAppCache(mItemId); }
		RefreshFields();

		// Increment # of Activities
		((ebayApplication) getApplication()).IncrementNAV(this);
		
		return;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		((ebayApplication) getApplication()).SetWelcomeTitle(this);

		mIsFocused = hasFocus;
		if (hasFocus)
		{
			// A missing or incomplete item triggers a fetch, and only on gaining focus, so
			// switching away does not start requests.
			if (mItem == null || mItem.IsHalfBaked())
			{
				FetchItem(false);
			}
			RefreshFields();
		}

		// Runs on both gaining and losing focus; the id is boxed into a Long for the set.
		ebayApplication.mViewedItems.add 	// Always keep the Viewed Items table up to date
		(
			Long.valueOf(mItemId)
		);
	}

	/**
	 * Sends the GetItem command for the current id with a 45-second timeout. Without force it only
	 * runs while the window has focus. The reply is handled in onHTTPRequestDone.
	 */
	public void FetchItem(boolean force)
	{
		if (mIsFocused || force)
		{
			int nod = 0;
			// nod is sent as 1 when the held item already has a short description longer than one
			// character, otherwise 0.
			if (mItem != null && mItem.mShortDescription.length() > 1) {
				nod = 1;
			}
			mHTTPRequestThreadForItem = HTTPRequestThread.MakeHTTPCall
			(
				this,
				this,
				"http://s2.appserver.example/es/s/Ctrl",
				"Command=GetItem&i=" + mItemId + "&nod=" + nod,
				true,
				45000,
				HTTP_RESPONSE_ITEM
			);
		}
	}

	/**
	 * Redraws every section from mItem. It attaches and detaches sections with the Add and Remove
	 * helpers, which skip views already in the wanted state, so it can run again at any time.
	 * Sections that anchor on other sections are handled in an order that places the anchors
	 * first.
	 */
	public void RefreshFields()
	{
		if (mItem == null) { return; }

		// See if the Item is still in progress
		long timeLeft = RefreshTimeLeft();
		boolean itemIsInProgress = false;
		// A listing counts as in progress only while time is left and the viewer is not known to
		// be its seller. If the signed-in user id equals the seller's, bid, buy-it-now and watch
		// controls stay hidden.
		if (timeLeft > 0 && (ebayApplication.mUserId == null || mItem.mSeller == null || !ebayApplication.mUserId.equals(mItem.mSeller.mUserId)))
		{
			itemIsInProgress = true;
		}

		// Status Bar
		if (mItem.userIsWatching()) {
			// Each status line is inserted at the scroll view's index, so lines added in one pass
			// stack in the order they were added, above the scroll view.
			AddViewBefore(mYouAreWatching, mMasterScrollLayout, null);
		} else {
			RemoveView(mYouAreWatching);
		}
		if (mItem.userHasPaid()) {
			AddViewBefore(mYouHavePaid, mMasterScrollLayout, null);
		} else {
			RemoveView(mYouHavePaid);
		}
		if (mItem.userHasNotPaid()) {
			AddViewBefore(mYouHaveNotPaid, mMasterScrollLayout, null);
		} else {
			RemoveView(mYouHaveNotPaid);
		}
		if (mItem.userIsHighBidder()) {
			AddViewBefore(mYouAreHighBidder, mMasterScrollLayout, null);
		} else {
			RemoveView(mYouAreHighBidder);
		}
		if (mItem.userIsBeingOutbid()) {
			AddViewBefore(mYouAreBeingOutbid, mMasterScrollLayout, null);
		} else {
			RemoveView(mYouAreBeingOutbid);
		}

		// Title Section
		if (timeLeft > 0) {
			mTitleSection.setBackgroundColor(getResources().getColor(R.color.viewitem_title_bar));
			mTitleSeparator.setBackgroundColor(getResources().getColor(R.color.viewitem_colored_separator));
			mBottomLine.setBackgroundColor(getResources().getColor(R.color.viewitem_colored_separator));
		} else {
			mTitleSection.setBackgroundColor(getResources().getColor(R.color.viewitem_ended_title_bar));
			mTitleSeparator.setBackgroundColor(getResources().getColor(R.color.viewitem_ended_colored_separator));
			mBottomLine.setBackgroundColor(getResources().getColor(R.color.viewitem_ended_colored_separator));
		}
		mTitle.setText(mItem.mTitle);
		// A subtitle of zero or one character counts as absent and its view is detached.
		if (mItem.mSubTitle != null && mItem.mSubTitle.length() > 1) {
			AddViewAfter(mSubTitle, mTitle, null);
			mSubTitle.setText(mItem.mSubTitle);
		} else {
			RemoveView(mSubTitle);
		}

		// Picture / Gallery Section
		mClickToZoom.setVisibility(mItem.mNumPics > 0 ? View.VISIBLE : View.INVISIBLE);
		if (mItem.mHasGalleryPicture == 1)
		{
			if (mItem.mGalleryBitmap != null) {
				mGalleryIcon.setImageBitmap(mItem.mGalleryBitmap);
			} else {
				// Set the picture to blank
				mGalleryIcon.setImageBitmap(null);

				// Now request a picture for this item
				String url = mItem.mGalleryURL;
				// The stored gallery URL is used only if it contains the item id as text; for id
				// 123, a URL holding "123" is fetched, otherwise the thumbnail URL is built from
				// the id. The reply fills the picture in onHTTPRequestDone.
				if (url != null && url.indexOf(Long.toString(mItem.mId)) != -1) {
					mHTTPRequestThreadForGalleryIcon = HTTPRequestThread.MakeHTTPCall(
						this,
						this,
						url,
						"",
						false,
						30000,
						HTTP_RESPONSE_GALLERY
					);
				} else {
					mHTTPRequestThreadForGalleryIcon = HTTPRequestThread.MakeHTTPCall(
						this,
						this,
						"http://thumbs.ebaystatic.com/pict/" + mItem.mId + ".jpg",
						"",
						false,
						30000,
						HTTP_RESPONSE_GALLERY
					);
				}
			}
			AddViewAfter(mClickToZoom, mGalleryIcon, null);
		} else {
			mGalleryIcon.setImageResource(R.drawable.no_image);
			RemoveView(mClickToZoom);
		}

		// Price
		if (mItem.mCurrentPrice != -99) {
			mPriceValue.setText(Utilities.CentsToDollars(mItem.mCurrencyId, mItem.mCurrentPrice, ebayApplication.mCurrentCountryCode));
			if (mItem.mHasReserve == 1) {
				if (mItem.mReserveMet == 1) {
					mPriceValue.setCompoundDrawablesWithIntrinsicBounds(
						null, null, null, getResources().getDrawable(R.drawable.reserve_met)
					);
				}
				if (mItem.mReserveMet == 0) {
					mPriceValue.setCompoundDrawablesWithIntrinsicBounds(
						null, null, null, getResources().getDrawable(R.drawable.reserve_not_met)
					);
				}
			}
		} else {
			mPriceValue.setText("");
			mPriceValue.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}

		// Shipping Cost
		if (mItem.mShippingHandlingCosts != -99) {
			// Zero means free shipping, shown in its own colour. Shipping type 2 adds the estimate
			// word after the amount.
			if (mItem.mShippingHandlingCosts == 0) {
				mShippingValue.setText(R.string.freeshipping);
				mShippingValue.setTextColor(getResources().getColor(R.color.free_shipping));
			} else {
				String estimated = "";
				if (mItem.mShippingType == 2) {
					estimated = " " + getString(R.string.estimate);
				}
				mShippingValue.setText("+ " + Utilities.CentsToDollars(mItem.mCurrencyId, mItem.mShippingHandlingCosts, ebayApplication.mCurrentCountryCode) + estimated);
				mShippingValue.setTextColor(getResources().getColor(R.color.shipping_cost_text));
			}
		} else {
			mShippingValue.setText("");
		}

		// Item History
		switch (mItem.mType)
		{
		// Auction types show a bid count; a count of 1 uses the singular word, and negative counts
		// leave the old text.
		case ClientItem.CHINESE:
		case ClientItem.DUTCH:
			mHistoryLabel.setText(R.string.viewitem_bids);
			if (mItem.mBidCount >= 0) {
				mHistoryValue.setText(Integer.toString(mItem.mBidCount) + " " + (mItem.mBidCount == 1 ? getString(R.string.bid) : getString(R.string.bids)));
			}
			mHistoryValue.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			break;
		case ClientItem.AD:
			mHistoryValue.setText(R.string.ad);
			mHistoryValue.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			break;
		case ClientItem.STORESFIXEDPRICE:
		case ClientItem.FIXEDPRICEBIN:
			mHistoryLabel.setText(R.string.viewitem_quantity);
			if (mItem.mQuantity == -99)
			{	// We don't know
				mHistoryValue.setText("");
			} else if (mItem.mQuantity == 1)
			{	// Only 1 in Stock
				mHistoryValue.setText("1");
			} else
			{	// Get # Remaining
				if (mItem.mQuantitySold == -99)
				{	// Don't have # Sold, display #in Stock only
					mHistoryValue.setText(Country.mNumberFormatter.format(mItem.mQuantity));
				} else
				{
					// Shows what is left, e.g. 10 listed and 3 sold gives 7 followed by the
					// available text.
					int remaining = mItem.mQuantity - mItem.mQuantitySold;
					mHistoryValue.setText(Country.mNumberFormatter.format(remaining) + " " + getString(R.string.num_available));
				}
			}
			break;

		// Blank Out all of the fields
		default:
			mHistoryValue.setText("");
			mHistoryValue.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			break;
		}

		// Bid Section
		if ((mItem.mType == ClientItem.CHINESE || mItem.mType == ClientItem.DUTCH) && timeLeft > 0 && itemIsInProgress)
		{
			mBidCurrency.setText(mItem.mCurrencyId);
			if (mItem.mMinimumToBid != -99) {
				// The minimum is formatted with an empty currency id, since the currency already
				// shows beside the bid box.
				mMinimumToBid.setText(getString(R.string.viewitem_minimum) + " " + Utilities.CentsToDollars("", mItem.mMinimumToBid, ebayApplication.mCurrentCountryCode));
			} else {
				mMinimumToBid.setText("");
			}
			AddViewAfter(mBidSection, mVitalsSeparator, null);
		} else {
			RemoveView(mBidSection);
		}

		// Buy It Now Section
		boolean showBINSection = false;
		// Buy-it-now shows for fixed-price types and for auctions whose buy-it-now option is still
		// in effect, but never once ended or when the viewer is the seller.
		if (mItem.mType == ClientItem.STORESFIXEDPRICE || mItem.mType == ClientItem.FIXEDPRICEBIN) {
			showBINSection = true;
		}
		if (mItem.mType == ClientItem.CHINESE && mItem.mDisappearingBINInEffect == 1) {
			showBINSection = true;
		}
		if (timeLeft <= 0) {
			showBINSection = false;
		}
		if (!itemIsInProgress) {
			showBINSection = false;
		}
		if (showBINSection)
		{
			// A zero or unknown buy-it-now price falls back to the current price, the same amount
			// GoToBIN sends.
			if (mItem.mBuyItNowPrice > 0) {
				mBINPrice.setText(Utilities.CentsToDollars(mItem.mCurrencyId, mItem.mBuyItNowPrice, ebayApplication.mCurrentCountryCode));
			} else { // Mult/Store value
				mBINPrice.setText(Utilities.CentsToDollars(mItem.mCurrencyId, mItem.mCurrentPrice, ebayApplication.mCurrentCountryCode));
			}
			// Placed after the bid section, or after the vitals separator when the bid section is
			// detached, as for a fixed-price item; this is why the bid section is handled first.
			AddViewAfter(mBinSection, mBidSection, mVitalsSeparator);
		} else {
			RemoveView(mBinSection);
		}

		if (timeLeft > 0 && itemIsInProgress) {
			// The separator goes after the buy-it-now section or, when that is detached, after the
			// bid section; if both are detached nothing is added.
			AddViewAfter(mBidBinSeparator, mBinSection, mBidSection);
		} else {
			RemoveView(mBidBinSeparator);
		}

		// My Max Section
		if (mItem.mMyMax != -99)
		{
			mMyMaxValue.setText(Utilities.CentsToDollars(mItem.mCurrencyId, mItem.mMyMax, ebayApplication.mCurrentCountryCode));
			// The four detail rows anchor before the high-bidder section, or before the seller
			// section when the high bidder is hidden.
			AddViewBefore(mMyMaxSection, mHighBidderSection, mSellerSection);
		} else {
			RemoveView(mMyMaxSection);
		}

		// Reserve Section
		if (mItem.mReserve != -99 && mItem.mHasReserve == 1)
		{
			mReserveValue.setText(Utilities.CentsToDollars(mItem.mCurrencyId, mItem.mReserve, ebayApplication.mCurrentCountryCode));
			AddViewBefore(mReserveSection, mHighBidderSection, mSellerSection);
		} else {
			RemoveView(mReserveSection);
		}

		// Hit Count
		if (mItem.mHitCount >= 0)
		{
			mHitCountValue.setText(getString(R.string.XX_hits).replace("XX", Long.toString(mItem.mHitCount)));
			AddViewBefore(mHitCountSection, mHighBidderSection, mSellerSection);
		} else {
			RemoveView(mHitCountSection);
		}

		// Watch Count
		if (mItem.mWatchCount < 0 && mItem.loggedInUserIsSeller())
		{
			mItem.mWatchCount = 0;
		}
		if (mItem.mWatchCount >= 0)
		{
			mWatchingValue.setText(getString(R.string.XX_users_watching).replace("XX", Long.toString(mItem.mWatchCount)));
			AddViewBefore(mWatchingSection, mHighBidderSection, mSellerSection);
		} else {
			RemoveView(mWatchingSection);
		}

		// High Bidder - See if we have Bids
		if (((mItem.mType != ClientItem.CHINESE) && (mItem.mType != ClientItem.DUTCH)) || mItem.mBidCount <= 0)
		{
			RemoveView(mHighBidderSection);
		} else
		{
			if (mItem.mType == ClientItem.DUTCH)
			{
				mHighBidderUserId.setText(R.string.multiple_dutch_auction);
				mHighBidderFeedbackScore.setText("");
				mHighBidderFeedbackPercentage.setCompoundDrawables(null, null, null, null);
				mHighBidderFeedbackPercentage.setText("");
			} else {
				RefreshUserFields(mItem.mHighBidder, mHighBidderUserId, mHighBidderFeedbackScore, mHighBidderFeedbackPercentage);
			}

			// Label - High Bidder vs. Winning Bid if in Progress
			if (timeLeft > 0) {
				mHighBidderLabel.setText(R.string.viewitem_winning);
			} else {
				mHighBidderLabel.setText(R.string.viewitem_winner);
			}

			// Add Section
			AddViewBefore(mHighBidderSection, mSellerSection, null);
		}


		// Seller
		RefreshUserFields(mItem.mSeller, mSellerUserId, mSellerFeedbackScore, mSellerFeedbackPercentage);
		mPaymentsValue.setText(mItem.CreatePaymentString(this));

		// Location and ship-to text of one character or less are treated as empty.
		if (mItem.mLocation != null && mItem.mLocation.length() > 1) {
			mLocationValue.setText(mItem.mLocation);
		} else {
			mLocationValue.setText("");
		}
		if (mItem.mShipToLocations != null && mItem.mShipToLocations.length() > 1) {
			mShipsToValue.setText(mItem.mShipToLocations);
		} else {
			mShipsToValue.setText("");
		}


		// Action Buttons - Watch
		if (mItem.userIsWatching())
		{
			AddViewAfter(mBtnWatchItem, mBtnViewItemDescription, null);
			mBtnWatchItem.setText(R.string.unwatch_item_button);
		} else if (timeLeft >= 0 && itemIsInProgress)
		{
			mBtnWatchItem.setText(R.string.watch_item_button);
			AddViewAfter(mBtnWatchItem, mBtnViewItemDescription, null);
		} else {
			RemoveView(mBtnWatchItem);
		}

		// Action Buttons - Contact Seller
		boolean addContactSeller = false;
		// Contact Seller appears only when the message type deduced from the item is
		// contact-transaction-partner, the same type onClick passes to the compose screen.
		if (Message_eBay.deduceMsgTypeFromItemForContactingSeller(mItem) == Message_eBay.MSG_TYPE_CONTACT_TRANSACTION_PARTNER) {
			addContactSeller = true;
		}
		if (addContactSeller) {
			// Placed after the seller's-items button, or after the watch button if that one is
			// detached.
			AddViewAfter(mBtnContactSeller, mBtnSellersOtherItems, mBtnWatchItem);
		} else {
			RemoveView(mBtnContactSeller);
		}

		// Action Buttons - Pay Button - show if the user has not paid and there is a payment link
		boolean addPayButton = false;
		// A payment link of one character or less counts as missing.
		if (mItem.userHasNotPaid() && mItem.mPaymentWebLinkForBuyer.length() > 1) {
			addPayButton = true;
		}
		if (addPayButton) {
			AddViewInside(mBtnPay, mButtonRow3);
		} else {
			RemoveView(mBtnPay);
		}

	}

	/**
	 * Writes the countdown or ended text into the ends field, colours it, and returns the time
	 * left in milliseconds, negative once ended. The timer and RefreshFields both call it.
	 */
	private long RefreshTimeLeft()
	{
		long timeLeft = mItem.GetTimeLeftAdjustedForPhoneOffset();

		// Under one hour left turns the text red; 3,599,999 ms is red, 3,600,000 ms is green.
		if (timeLeft < 3600 * 1000) {
			mEndsValue.setTextColor(Color.RED);
		} else {
			mEndsValue.setTextColor(getResources().getColor(R.color.darkgreen));
		}

		if (timeLeft < 0 && mItem.mShowTimeAgoEnded)
		{
			if (mItem.mEndTimeGMT >= 0) {
				// Ended items show an elapsed-time text: the negated value is positive, e.g.
				// -90,000 ms becomes 90,000 ms ago.
				String howLongAgo = Utilities.ConvertMsTimeToString(-timeLeft, 1, ebayApplication.mCurrentCountryCode);
				String template = getString(R.string.ended_XX_ago);
				mEndsValue.setText(template.replace("XX", howLongAgo));
			} else {	// Blank
				mEndsValue.setText("");
			}
		} else {
			mEndsValue.setText(Utilities.ConvertMsTimeToString(timeLeft, 4, ebayApplication.mCurrentCountryCode));
		}

		return timeLeft;
	}

	/**
	 * Fills a user id, feedback score and percentage field, or blanks them for the none and
	 * unknown user sentinels. -99 and -99.99 mark missing score and percentage.
	 */
	private void RefreshUserFields(ClientUser user, TextView fldUserId, TextView fldFeedbackScore, TextView fldFeedbackPercentage)
	{
		if (user == Utilities.CLIENTUSER_NONE || user == Utilities.CLIENTUSER_UNKNOWN)
		{
			fldUserId.setText("");
			fldFeedbackScore.setText("");
			fldFeedbackScore.setCompoundDrawables(null, null, null, null);
			fldFeedbackPercentage.setText("");
		} else
		{
			// A user id containing this text is shown as a private id rather than the raw value.
			if (!user.mUserId.contains("Invalid Request"))
			{
				fldUserId.setText(user.mUserId);
				if (user.mFeedbackScore != -99)
				{
					fldFeedbackScore.setText("(" + Integer.toString(user.mFeedbackScore) + ")");

					// Set the Compound Drawable for the Feedback Statistics
					fldFeedbackScore.setCompoundDrawablesWithIntrinsicBounds(
						null,
						null,
						user.GetStarDrawable(this),
						null
					);

					if (user.mPositiveFeedbackPercentage != -99.99)
					{
						// The stored value is on a 0 to 100 scale, while the formatter expects a
						// fraction; 98.5 becomes 0.985.
						fldFeedbackPercentage.setText(Country.mPercentageFormatter.format(user.mPositiveFeedbackPercentage / 100.0));
					} else
					{
						fldFeedbackPercentage.setText("");
					}
				} else
				{	// No Feedback Data
					fldFeedbackScore.setText("");
					fldFeedbackScore.setCompoundDrawables(null, null, null, null);
					fldFeedbackPercentage.setText("");
				}
			} else
			{	// Private user id
				fldUserId.setText(R.string.private_userid);
				fldFeedbackScore.setText("");
				fldFeedbackScore.setCompoundDrawables(null, null, null, null);
				fldFeedbackPercentage.setText("");
			}
		}
	}

	/**
	 * Detaching is the hide mechanism; a view already without a parent is left as it is.
	 */
	private void RemoveView(View view)
	{
		ViewGroup parentView = (ViewGroup) view.getParent();
		if (parentView != null) {
			parentView.removeView(view);
			mRootView.requestLayout();
		}
	}

	/**
	 * Inserts a detached view just after its anchor, or after the fallback when the anchor itself
	 * is detached. The fallback is only read in that case, so callers pass null only with anchors
	 * that are never detached. If both anchors are detached nothing is added.
	 */
	private void AddViewAfter(View view_to_add, View add_after_me, View alternate_in_case_of_a_hidden_view)
	{
		// Make sure the View is not already somewhere
		if (view_to_add.getParent() == null)
		{
			ViewGroup parentView = (ViewGroup) add_after_me.getParent();
			if (parentView != null) {
				parentView.addView(view_to_add, parentView.indexOfChild(add_after_me) + 1);
			} else {
				parentView = (ViewGroup) alternate_in_case_of_a_hidden_view.getParent();
				if (parentView != null) {
					parentView.addView(view_to_add, parentView.indexOfChild(alternate_in_case_of_a_hidden_view) + 1);
				}
			}
			mRootView.requestLayout();
		}
	}

	/**
	 * Same as AddViewAfter but inserts at the anchor's own index, pushing the anchor down one
	 * place.
	 */
	private void AddViewBefore(View view_to_add, View add_before_me, View alternate_in_case_of_a_hidden_view)
	{
		// Make sure the View is not already somewhere
		if (view_to_add.getParent() == null)
		{
			ViewGroup parentView = (ViewGroup) add_before_me.getParent();
			if (parentView != null) {
				parentView.addView(view_to_add, parentView.indexOfChild(add_before_me));
			} else
			{
				parentView = (ViewGroup) alternate_in_case_of_a_hidden_view.getParent();
				if (parentView != null) {
					parentView.addView(view_to_add, parentView.indexOfChild(alternate_in_case_of_a_hidden_view));
				}
			}
			mRootView.requestLayout();
		}
	}

	/**
	 * Appends at the end of the given group, only if the view is currently detached.
	 */
	private void AddViewInside(View add_me, ViewGroup inside_me)
	{
		// Make sure the View is not already somewhere
		if (add_me.getParent() == null)
		{
			inside_me.addView(add_me);
			mRootView.requestLayout();
		}
	}

	// HTTP Events
	public void onHTTPRequestDone(HTTPRequestThread hrt)
	{
		DataInputStream dis = hrt.getReturnedData();
		long http_response_type;
		int runningState = hrt.getRunningState();
		// A missing stream is handled as an aborted request, so neither branch reads from it.
		if (dis == null) { runningState = HTTPRequestThread.SYSTEM_ABORTED; }

		http_response_type = hrt.getRequestId();
		if (http_response_type == HTTP_RESPONSE_ITEM)
		{
			switch (runningState)
			{
			case HTTPRequestThread.FINISHED_NORMALLY:	// Completed
				try
				{
					// The reply starts with one status byte; only an OK status is followed by the
					// item body.
					byte status = dis.readByte();
					if (status == Utilities.OK)
					{
						mItem = new ClientItem();
						mItem.PopulateFieldsFromDataInputStream(dis, true);
						// The parsed item replaces the current one and is cached app-wide, where
						// onResume and the bid and buy-it-now result handlers read it.
						ebayApplication.addItemToAppCache(mItem);
						RefreshFields();
					}
					else if (status == Utilities.BAD_USERID_PASSWORD)
					{	// Need to log this user out
						((ebayApplication) getApplication()).SignOut(false);
					} 
					else
					{	// Error
						// With nothing to show the screen closes; if an item is already shown it
						// stays and only an error toast appears.
						if (mItem == null) {
							Toast.makeText(this, R.string.no_items_found, Toast.LENGTH_LONG).show();
							finish();
						} else
						{
							Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
						}
					}
				} catch (IOException e) {
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				}
				break;
			default: break;
			}
		}
		else if (http_response_type == HTTP_RESPONSE_GALLERY)
		{
			switch (runningState)
			{
			case HTTPRequestThread.FINISHED_NORMALLY:	// Completed
				byte[] imageData = hrt.getRawBytes();
				int imageDataLength = hrt.getReturnedDataLength();

				if (mItem != null) {
					try {
						// Any Throwable, including an out-of-memory error, leaves the item without
						// a bitmap and marks the error on it.
						mItem.mGalleryBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageDataLength, ebayApplication.mBFOptions);
					} catch (Throwable t) {
						mItem.mGalleryBitmap = null;
						mItem.mGalleryBitmapError = true;
						Toast.makeText(this, t.toString(), Toast.LENGTH_LONG).show();
					}
					mGalleryIcon.setImageBitmap(mItem.mGalleryBitmap);
				}
				break;
			default: break;
			}
		}
	}

	public void onHTTPStatusMessage(HTTPRequestThread hrt, String statusMessage)
	{
		// Only time-outs reach the user; other status messages are dropped.
		if (hrt.getRunningState() == HTTPRequestThread.TIMED_OUT)
		{
			Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
		}
	}

	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {}

	@Override protected void onDestroy()
	{
		// Removes this item's gallery adapter from the app-wide map, keyed by the boxed id.
		ebayApplication.mLastGalleryAdapters.remove(Long.valueOf(mItemId));
		mDestroyed = true;
		mHandler = null;
		// requests still on their way are dropped, so their replies don't call back into this closed screen
		if (mHTTPRequestThreadForItem != null)
			mHTTPRequestThreadForItem.cancel();
		if (mHTTPRequestThreadForGalleryIcon != null)
			mHTTPRequestThreadForGalleryIcon.cancel();
		super.onDestroy();
	}

	/**
	 * Each branch compares the clicked view on its own, so one click runs at most the matching
	 * branch. Nothing happens until an item is loaded.
	 */
	public void onClick(View buttonOrImageParam)
	{
		if (mItem == null) { return; }

		// See if they clicked the Item Description
		if (buttonOrImageParam == mBtnViewItemDescription)
		{
			Intent intent = new Intent(this, ebay_ViewItemDescription.class);
			intent.putExtra("ItemId", mItemId);
			startActivity(intent);
		}

		// See if they clicked the Gallery Picture
		if (buttonOrImageParam == mGallerySection || buttonOrImageParam == mGalleryIcon || buttonOrImageParam == mClickToZoom)
		{
			// The gallery only opens when the item has a picture and a picture count above zero.
			if (mItem != null && mItem.mHasGalleryPicture == 1 && mItem.mNumPics > 0)
			{
				Intent intent = new Intent(this, ebay_ViewGallery.class);
				intent.putExtra("ItemId", mItemId);
				startActivity(intent);
			}
		}

		// See if they clicked the Watch Button
		if (buttonOrImageParam == mBtnWatchItem)
		{
			if (ebayApplication.mUserId == null) {
				LoginThenWatch();
			} else
			{
				GoToAddWatch();
			}
		}

		// See if they clicked the Bid Now Button
		if (buttonOrImageParam == mBtnPlaceBid)
		{
			String b = mBidPrice.getText().toString();
			// The bid is checked before any login, so a user is not sent to sign in for an empty
			// or unparsable amount.
			if (b == null || b.length() == 0 || ValidateAndConvertBidToCents() == -98) {
				mBidPrice.startAnimation
				(
					AnimationUtils.loadAnimation(this, R.anim.shake)
				);
				Toast.makeText(this, getString(R.string.please_enter_a_valid_bid_amount), Toast.LENGTH_SHORT).show();
				return;  // For invalid amount, do not try to bid at all.
			}

			if (ebayApplication.mUserId == null) {
				LoginThenBid();
			} else
			{
				GoToBid();
			}
		}

		// See if they clicked the Buy It Now Button
		if (buttonOrImageParam == mBtnBuyItNow)
		{
			// Items with auto-pay set are refused here before the login or purchase screen opens.
			if (mItem.mAutoPay == 1) {	// Not supported
				Toast.makeText(this, getString(R.string.auto_pay_items_not_supported), Toast.LENGTH_LONG).show();
				return;
			}

			if (ebayApplication.mUserId == null) {
				LoginThenBIN();
			} else
			{
				GoToBIN();
			}
		}

		// See if they clicked the View Sellers Other Items
		if (buttonOrImageParam == mBtnSellersOtherItems)
		{
			if (mItem.mSeller != null)
			{
				// The seller search is stored in the app-wide map under its unique key and only
				// that key goes in the intent; the results screen looks it up there.
				SearchParameters sp = new SearchParameters(null);
				sp.mSellerId = mItem.mSeller.mUserId;
				sp.mSellerSearch = true;
				sp.mItemTypeFilter = SearchParameters.ITEM_TYPE_ALL;
				String key = sp.GetUniqueKey(false);
				ebayApplication.mSearchParameters.put(key, sp);

				Intent intent = new Intent(this, ebay_SearchResults_ActiveOrCompleted.class);
				intent.putExtra("Key", key);
				intent.putExtra("Completed", false);
				startActivity(intent);
			}
		}

		// See if they clicked the Contact Seller
		if (buttonOrImageParam == mBtnContactSeller)
		{
			if (mItem.mSeller != null)
			{
				Intent intent = new Intent(this, ebay_ComposeMessage.class);
				intent.putExtra("Position", -98);
				intent.putExtra("ItemId", mItem.mId);
				intent.putExtra("Recipient", mItem.mSeller.mUserId);
				intent.putExtra("Subject", "Message about Item #" + mItem.mId + " " + mItem.mTitle);
				byte msgType = Message_eBay.deduceMsgTypeFromItemForContactingSeller(mItem);
				intent.putExtra("MsgType", msgType);
				startActivity(intent);
			}
		}

		// See if they clicked the Pay Button
		if (buttonOrImageParam == mBtnPay && !ebayApplication.disableConnections)
		{
			// Analytics
			ebayApplication.mGoogleAnalyticsTracker.trackEvent("Item", "Pay on Web", Long.toString(mItemId), mItem.mCurrentPrice);

			Intent intent = new Intent(this, ebay_PaymentViaWeb.class);
			intent.putExtra("InitialURL", mItem.mPaymentWebLinkForBuyer);
			startActivityForResult(intent, 6);
		}
	
		return;
	}


	//******************** OnActivityResult *******************

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		String userid;
		int status;
		int result;
		Bundle params = null;
		if (data != null) {
			params = data.getExtras();
		}

		switch (requestCode)
		{
		case 0 :	// LoginThenWatch
			switch (resultCode)
			{
			case RESULT_OK :
				userid = params.getString("UserId");
				if (userid != null) {
					GoToAddWatch();
				}
				break;
			default: break;
			}
			break;
		case 1 :	// Watch Finished
			switch (resultCode)
			{
			case RESULT_OK :
				status = params.getInt("Status");
				result = params.getInt("Result");
				if (status == Utilities.BAD_USERID_PASSWORD || result == ebay_AddWatch.ADDWATCH_FAILURE_SIGNIN) {
					LoginThenWatch();
				} else
				{
					RefreshFields();
				}
				break;
			default: break;
			}
			break;
		case 2 :	// LoginThenBid
			switch (resultCode)
			{
			case RESULT_OK :
				userid = params.getString("UserId");
				if (userid != null) {
					GoToBid();
				}
				break;
			default: break;
			}
			break;
		case 3	:	// Bid
			switch (resultCode)
			{
			case RESULT_OK :
				status = params.getInt("Status");
				result = params.getInt("Result");
				if (status == Utilities.BAD_USERID_PASSWORD) {
					LoginThenBid();
				} else
				{
					// The bid screen's outcome is read from the app-wide cache rather than fetched
					// again.
					mItem = ebayApplication.getItemFromAppCache(mItemId);	// Reload the cached Item and redraw
					RefreshFields();
				}
				break;
			default: break;
			}
			break;
		case 4 :	// LoginThenBIN
			switch (resultCode)
			{
			case RESULT_OK :
				userid = params.getString("UserId");
				if (userid != null) {
					GoToBIN();
				}
				break;
			default: break;
			}
			break;
		case 5 :	// BINFinished
			switch (resultCode)
			{
			case RESULT_OK :
				status = params.getInt("Status");
				result = params.getInt("Result");
				if (status == Utilities.BAD_USERID_PASSWORD) {
					LoginThenBIN();
				} else
				{
					mItem = ebayApplication.getItemFromAppCache(mItemId);
					RefreshFields();

					// After a purchase the cached copy is drawn first, then a forced fetch
					// replaces it with the server's state.
					FetchItem(true);
				}
				break;
			default: break;
			}
			break;
		case 6 :	// ebay_PaymentViaWeb
			FetchItem(true);
			break;
		default: break;
		}

	}

	//******************** Login Then ***************

	private void LoginThenWatch() {
		// Request code 0, so a successful login continues to GoToAddWatch.
		Intent intent = new Intent(this, ebay_Login.class);
		startActivityForResult(intent, 0);			
	}

	private void LoginThenBid() {
		// Request code 2, so a successful login continues to GoToBid.
		Intent intent = new Intent(this, ebay_Login.class);
		startActivityForResult(intent, 2);
	}

	private void LoginThenBIN() {
		// Request code 4, so a successful login continues to GoToBIN.
		Intent intent = new Intent(this, ebay_Login.class);
		startActivityForResult(intent, 4);
	}


	//********************** GoTo ******************

	private void GoToAddWatch()
	{
		Intent intent = new Intent(this, ebay_AddWatch.class);
		intent.putExtra("ItemId", mItemId);
		// The action depends on the app-wide watched set, so the same button both adds and removes
		// a watch.
		if (ebayApplication.mWatchedItems.contains(Long.valueOf(mItemId))) {
			intent.putExtra("Action", ebay_AddWatch.REMOVE);	// Remove watch
		} else {
			intent.putExtra("Action", ebay_AddWatch.ADD);	// Add watch
		}
		startActivityForResult(intent, 1);
	}


	private void GoToBid()
	{
		Intent intent = new Intent(this, ebay_Bid.class);
		intent.putExtra("ItemId", mItemId);
		// The amount is read again from the edit box at this point, including after a login round
		// trip.
		intent.putExtra("BidAmount", ValidateAndConvertBidToCents());
		intent.putExtra("CurrencyId", mItem.mCurrencyId);
		startActivityForResult(intent, 3);
	}

	private void GoToBIN()
	{
		Intent intent = new Intent(this, ebay_BIN.class);
		intent.putExtra("ItemId", mItemId);
		intent.putExtra("BINAmount", mItem.mBuyItNowPrice > 0 ? mItem.mBuyItNowPrice : mItem.mCurrentPrice);
		intent.putExtra("CurrencyId", mItem.mCurrencyId);
		startActivityForResult(intent, 5);
	}


	//********************* Utility Methods *********************

	// Returns the entered bid in cents, or -98 if it cannot be parsed
	private int ValidateAndConvertBidToCents()
	{
		int Cents;
		String bidamount = mBidPrice.getText().toString();
		String americanStyle = Utilities.ConvertPriceToAmericanStyle(bidamount);
		try {
			double dl = Double.parseDouble(americanStyle);
			Cents = (int) Math.round(dl * 100);
		} catch (Exception ignore) {
			Cents = -98;
		}
		return Cents;
	}


	//******************* OPTIONS MENU **********************

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// Item ids 1, 5 and 3 are matched in onOptionsItemSelected; the memory entry only exists
		// in debug memory mode.
		menu.add(0, 1, 0, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
		menu.add(0, 5, 1, R.string.go_to_main_menu).setIcon(R.drawable.ic_menu_home);
		if (ebayApplication.mDebugMemory) { menu.add(0, 3, 2, R.string.memory).setIcon(R.drawable.star_red_shooting); }

		return true;
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
        case 1:	// Refresh
			FetchItem(true);
        	break;

        case 3:	// Memory
        	((ebayApplication) getApplication()).ToastMemory();
        	break;

        case 5:	// Jump to Main Menu
        	ebayApplication.JumpToMainMenu(this);
        	break;
		}
        // Every choice still goes to the base class after its own action.
        return super.onOptionsItemSelected(item);
	}


	//******************* OPTIONS MENU END **********************


	private class EverySecondTask implements Runnable {
		public void run() 
		{
			if (mDestroyed) { return; }
			if (mItem != null && mEndsValue != null)
			{
				// Java division truncates toward zero, so 59,999 ms gives 59 and -3,999 ms gives
				// -3.
				long secsLeft = RefreshTimeLeft() / 1000;

				// Debug
				if (ebayApplication.mDebugTasks && secsLeft % 5 == 0) {
					Toast.makeText(ebay_ViewItem.this, "Time left in seconds: " + secsLeft, Toast.LENGTH_SHORT).show();
				}
				// Get Fresh Copy of Item; auction is in it's last minute, so get fresher data
				if (mItem.mType == ClientItem.CHINESE || mItem.mType == ClientItem.DUTCH) {
					// Fetches at 50, 40, 30, 20 and 10 seconds left; these calls pass no force, so
					// they only send while the window has focus.
					if (secsLeft > 0 && secsLeft < 60 && secsLeft % 10 == 0) {
						FetchItem(false);
					}
				}
				// End Time Expired
				if (secsLeft == -3) {
					FetchItem(false);
				}
			}
			// Removing first keeps at most one pending post of this instance before the next
			// one-second delay.
			mHandler.removeCallbacks(this);
			mHandler.postDelayed(this, 1 * 1000);
		}
	}
}
