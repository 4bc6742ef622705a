/*
 * Holds one auction listing as the client sees it, filled field by field from a binary stream in a
 * fixed order, with -99, -99.99 and "*" marking values that were never received. While parsing,
 * seller and high-bidder records pass through a static scratch user and are then merged into, or
 * added to, the shared ebayApplication.mUsers cache. An item can also reset the app-wide clock
 * offset ebayApplication.mTimeOffsetFromEbay, which the time-left and bidding-status checks use.
 * Static helpers read whole lists, find items by id and swap a refreshed item into every
 * registered adapter list, while GetValuesFromOldItem and worthSaving carry locally known values
 * across refreshes.
 */
package com.brivolix.android_ebay.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.adapter.ItemListAdapter;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Vector;

public class ClientItem
{
	// for item type
	public final static int CHINESE  =  1;
	public final static int DUTCH =  2;
	public final static int LIVE =  5;
	public final static int AD =  6;
	public final static int STORESFIXEDPRICE =  7;
	public final static int PERSONALOFFER =  8;
	public final static int FIXEDPRICEBIN =  9;
	
	// mUserTransactionStatusAsBuyer
	public final static byte USER_NOT_BUYER_IN_TRANSACTION =  0;
	public final static byte USER_BOUGHT_BUT_NOT_YET_PAID =  1;
	/**
	 * userHasPaid and userHasNotPaid compare mUserTransactionStatusAsBuyer against these values;
	 * -99 means the status was never received.
	 */
	public final static byte USER_BOUGHT_AND_HAS_PAID =  2;

	// Scratch ClientUser that incoming user data is read into
	// before it is merged into or copied to the cached user
	// in ebayApplication.mUsers.
	private static ClientUser tempUser=new ClientUser();
	
	////////
	public long mId=-99;
	/**
	 * Each field starts at a sentinel (-99, -99.99 or "*") meaning not received;
	 * GetValuesFromOldItem, worthSaving and IsHalfBaked test for these exact values, so changing a
	 * default changes what is carried over, saved or treated as incomplete.
	 */
	public String mTitle="*";
	public int mType=-99;
	public int mCurrentPrice=-99;
	public int mStartingPrice=-99;
	public int mBidIncrement=-99;
	public int mMinimumToBid=-99;
	public int mBuyItNowPrice=-99;
	public int mBidCount=-99;
	public int mQuantity=-99;
	public int mQuantitySold=-99;
	public String mCurrencyId="*";
	public long mEndTime=-99;
	public String mEndTimeStr="*";
	public String mTimeLeftShort="*";
	public String mTimeLeftFull="*";
	/**
	 * Both start out as the shared Utilities.CLIENTUSER_UNKNOWN object rather than null.
	 */
	public ClientUser mSeller=Utilities.CLIENTUSER_UNKNOWN;
	public ClientUser mHighBidder=Utilities.CLIENTUSER_UNKNOWN;
	public String mShortDescription="*";
	public byte mHasGalleryPicture=-99;
	public byte mIsPrivate=-99;
	public byte mReserveMet=-99;
	public byte mHasReserve=-99;
	public byte mBiddingUserIsWinning=-99;
	public byte mDisappearingBINInEffect=-99;
	public byte mGoingToSell=-99;
	public int mMyMax=-99;
	public int mReserve=-99;
	public byte mAmEx=-99;
	public byte mCashOnPickupAccepted=-99;
	public byte mCOD=-99;
	public byte mCCAccepted=-99;
	public byte mDiscover=-99;
	public byte mEscrow=-99;
	public byte mEscrowBySeller=-99;
	public byte mMOCashiers=-99;
	public byte mMoneyXferAccepted=-99;
	public byte mMoneyXferAcceptedinCheckout=-99;
	public byte mOther=-99;
	public byte mOtherPaymentsOnline=-99;
	public byte mPayPalAccepted=-99;
	public byte mPersonalCheck=-99;
	public byte mSeeDescriptionForPaymentTerms=-99;
	public byte mVisaMaster=-99;
	public byte mSellerPays=-99;
	public byte mShippingType=-99;
	public int mShippingHandlingCosts=-99;
	public int mAdditionalShippingCosts=-99;
	public byte mInsuranceOption=-99;
	public int mInsuranceFee=-99;
	/**
	 * Has no sentinel, so it is 0 until read; the parse uses it as eBay's "now" when working out
	 * the clock offset.
	 */
	public long mLastSynched;
	public int mSiteId=-99;
	public String mLocation="*";
	public long mStartTime=-99;
	public String mGalleryURL="*";
	public int mCategoryId=-99;
	public String mCategory="*";
	public String mZip="*";
	public byte mAutoPay=-99;
	public byte mBestOffer=-99;
	public long mHitCount=-99;
	public long mWatchCount=-99;
	public String mSubTitle="*";
	public int mNumPics=-99;
	/**
	 * Stays null unless the stream sends a positive picture count or the gallery fallback in the
	 * parse adds the gallery URL.
	 */
	public Vector<String> mPicURLs=null;
	public String mShipToLocations="*";
	/**
	 * Compared against the phone's clock, unlike mEndTime, which is compared against mLastSynched.
	 */
	public long mEndTimeGMT=-99;
	public byte mUserTransactionStatusAsBuyer=-99;
	public double mTxPriceAsDouble=-99.99;
	public String mPaymentWebLinkForBuyer="*";
	
	
	// Sometimes we need Bitmaps for display purposes.
	// This is the place to store them and save resources.
	public Bitmap mGalleryBitmap=null;
	
	public boolean mGalleryBitmapError=false;
	
	public String mHTMLDescription="*";
	
	// Tells when to show something like this for an item:
	// 		"4 hours ago" or "Ended 4 hours ago!"
	public boolean mShowTimeAgoEnded=true;
	
	public boolean mItemListAdapterTriedFetching=false;	

	/**
	 * The stream carries no field tags, so every read must match the writer's order and types
	 * exactly, and a short stream throws IOException with the item only partly filled. When
	 * syncOffset is true, this item may also overwrite the app-wide clock offset.
	 */
	public void PopulateFieldsFromDataInputStream(DataInputStream dis, boolean syncOffset) throws IOException
	{

		this.mId=dis.readLong();
		this.mTitle=dis.readUTF();
		this.mType=dis.readInt();
		this.mCurrentPrice=dis.readInt();
		this.mStartingPrice=dis.readInt();
		this.mBidIncrement=dis.readInt();
		this.mMinimumToBid=dis.readInt();
		this.mBuyItNowPrice=dis.readInt();
		this.mBidCount=dis.readInt();
		this.mQuantity=dis.readInt();
		this.mQuantitySold=dis.readInt();
		this.mCurrencyId=dis.readUTF();
		this.mEndTime=dis.readLong();
		this.mEndTimeStr=dis.readUTF();
		this.mTimeLeftShort=dis.readUTF();
		this.mTimeLeftFull=dis.readUTF();
		
		// mSeller and mHighBidder point at User objects
		// shared through the ebayApplication.mUsers cache.
		byte user_null_status=dis.readByte();
		// A status byte of -99 means unknown and 0 means no user; any other value means a full
		// user record follows in the stream.
		if (user_null_status == -99)
		{
			this.mSeller=Utilities.CLIENTUSER_UNKNOWN;
		}
		else if (user_null_status == 0)
		{
			this.mSeller=Utilities.CLIENTUSER_NONE;
		}
		else
		{
			// tempUser is one static object reused by every parse, so its contents must be merged
			// or copied out here, before the high bidder is read into it.
			this.tempUser.PopulateFieldsFromDataInputStream(dis);
			ClientUser existingUser=ebayApplication.mUsers.get(this.tempUser.mUserId);
			if (existingUser != null)
			{
				// found in existing users cache!
				// 1) point to existing user cache
				this.mSeller=existingUser;
				// 2) merge new data into existing User object
				this.mSeller.MergeFromUser(this.tempUser);
			}
			else
			{
				// no existing user found. create and save new User
				// 1)create new user
				this.mSeller=new ClientUser();
				// Copying into a fresh object keeps the cached user separate from tempUser, which
				// the next user read overwrites.
				this.mSeller.Copy(this.tempUser);
				// 2) save new user to ebayApplication.mUsers
				ebayApplication.mUsers.put(this.mSeller.mUserId, this.mSeller);
			}			
		}

		// The high bidder uses the same status byte and cache steps as the seller.
		user_null_status=dis.readByte();
		if (user_null_status == -99)
		{
			this.mHighBidder=Utilities.CLIENTUSER_UNKNOWN;
		}
		else if (user_null_status == 0)
		{
			this.mHighBidder=Utilities.CLIENTUSER_NONE;
		}
		else
		{
			this.tempUser.PopulateFieldsFromDataInputStream(dis);
			ClientUser existingUser=ebayApplication.mUsers.get(this.tempUser.mUserId);
			if (existingUser != null)
			{
				// found in existing users cache
				// 1) point to existing user cache
				this.mHighBidder=existingUser;
				// 2) merge new data into existing User object
				this.mHighBidder.MergeFromUser(this.tempUser);
			}	
			else
			{
				// no existing user found
				// create and save new User
				this.mHighBidder=new ClientUser();
				this.mHighBidder.Copy(this.tempUser);
				// save new user to ebayApplication.mUsers
				ebayApplication.mUsers.put(this.mHighBidder.mUserId, this.mHighBidder);			
			}
		}
		
		this.mShortDescription=dis.readUTF();
		// Reassigning the literal makes the field hold the interned "*" instance, so IsHalfBaked's
		// == comparison recognises a placeholder that came from the stream.
		if (this.mShortDescription.equals("*"))
			this.mShortDescription="*";
		this.mHasGalleryPicture=dis.readByte();
		this.mIsPrivate=dis.readByte();
		this.mReserveMet=dis.readByte();
		this.mHasReserve=dis.readByte();
		this.mBiddingUserIsWinning=dis.readByte();
		this.mDisappearingBINInEffect=dis.readByte();
		this.mGoingToSell=dis.readByte();
		this.mMyMax=dis.readInt();
		this.mReserve=dis.readInt();
		this.mAmEx=dis.readByte();
		this.mCashOnPickupAccepted=dis.readByte();
		this.mCOD=dis.readByte();
		this.mCCAccepted=dis.readByte();
		this.mDiscover=dis.readByte();
		this.mEscrow=dis.readByte();
		this.mEscrowBySeller=dis.readByte();
		this.mMOCashiers=dis.readByte();
		this.mMoneyXferAccepted=dis.readByte();
		this.mMoneyXferAcceptedinCheckout=dis.readByte();
		this.mOther=dis.readByte();
		this.mOtherPaymentsOnline=dis.readByte();
		this.mPayPalAccepted=dis.readByte();
		this.mPersonalCheck=dis.readByte();
		this.mSeeDescriptionForPaymentTerms=dis.readByte();
		this.mVisaMaster=dis.readByte();
		this.mSellerPays=dis.readByte();
		this.mShippingType=dis.readByte();
		this.mShippingHandlingCosts=dis.readInt();
		this.mAdditionalShippingCosts=dis.readInt();
		this.mInsuranceOption=dis.readByte();
		this.mInsuranceFee=dis.readInt();
		this.mLastSynched=dis.readLong();
		this.mSiteId=dis.readInt();
		this.mLocation=dis.readUTF();
		this.mStartTime=dis.readLong();
		this.mGalleryURL=dis.readUTF();
		this.mCategoryId=dis.readInt();
		this.mCategory=dis.readUTF();
		this.mZip=dis.readUTF();
		this.mAutoPay=dis.readByte();
		this.mBestOffer=dis.readByte();
		this.mHitCount=dis.readLong();
		this.mWatchCount=dis.readLong();
		this.mSubTitle=dis.readUTF();
		// Does the same literal swap as for the short description, for both "*" and the empty
		// string.
		if (this.mSubTitle.equals("*"))
			this.mSubTitle="*";
		if (this.mSubTitle.equals(""))
			this.mSubTitle="";

		this.mNumPics=dis.readInt();
		
		// A count of zero or less reads no URLs and leaves mPicURLs as it was, which is null on a
		// new item.
		if (this.mNumPics > 0)
		{
			this.mPicURLs=new Vector<String>();
			for (int i = 0; i < this.mNumPics; i++)
			{
				this.mPicURLs.add(dis.readUTF());
			}
		}
		this.mShipToLocations=dis.readUTF();
		this.mEndTimeGMT=dis.readLong();
		this.mUserTransactionStatusAsBuyer=dis.readByte();
		this.mTxPriceAsDouble=dis.readDouble();
		this.mPaymentWebLinkForBuyer=dis.readUTF();
		

		// ebayTimeLeft is the time left by eBay's clock at sync time, and ourTimeLeft is the time
		// left by the phone's clock now; the offset is only taken when both are positive, so ended
		// items never move it.
		long ebayTimeLeft=this.mEndTime - this.mLastSynched;
		long ourTimeLeft=this.mEndTimeGMT - System.currentTimeMillis();
		
		if (syncOffset == true
			&& ebayTimeLeft > 0
			&& ourTimeLeft > 0)
		{
			// For example, if eBay reported 60000 ms left and the phone sees 65000 ms, the offset
			// is 5000, and GetTimeLeftAdjustedForPhoneOffset subtracts it again. Each qualifying
			// item overwrites the offset, so the last one parsed wins.
			ebayApplication.mTimeOffsetFromEbay=ourTimeLeft - ebayTimeLeft;

			// Give us some leeway around One Hour
			if (ebayApplication.mTimeOffsetFromEbay > 3600000L)
				ebayApplication.mTimeOffsetFromEbay=ebayApplication.mTimeOffsetFromEbay-3600000L;

			// An offset beyond one hour either way is pulled one hour toward zero, so 3605000
			// becomes 5000 and -3605000 becomes -5000. Only one hour is removed, so 7205000 ends
			// at 3605000.
			if (ebayApplication.mTimeOffsetFromEbay < -3600000L)
				ebayApplication.mTimeOffsetFromEbay=ebayApplication.mTimeOffsetFromEbay+3600000L;
			
		}
		
		// A complete item that has a gallery picture but no picture list gets the gallery URL as
		// its single picture, so picture views have something to show.
		if (this.IsHalfBaked() == false)
		{
			if (this.mHasGalleryPicture ==1
				&& this.mNumPics < 1)
			{
				this.mNumPics=1;
				this.mPicURLs=new Vector<String>(this.mNumPics);
				this.mPicURLs.add(this.mGalleryURL);
			}
		}
	}
	
	public ClientItem()
	{
		
	}
	
	/**
	 * Sets only the id, type and title; quantity stays -99, so IsHalfBaked reports true.
	 */
	public ClientItem(long id,int type,String title)
	{
		this.mId=id;
		this.mType=type;
		this.mTitle=title;
	}
	
	/**
	 * Returns true when the quantity was never received (negative) or the short description is
	 * still the "*" placeholder. The check uses ==, so it depends on the literal swap in the
	 * parse.
	 */
	public boolean IsHalfBaked()
	{
		return (this.mQuantity < 0 || this.mShortDescription == "*");
	}
	
	/**
	 * The item count is one signed byte, so a list holds at most 127 items, and a negative count
	 * reads none. Items are appended to v without clearing it.
	 */
	public static void PopulateItemListFromDataInputStream(DataInputStream dis, Vector<ClientItem> v, boolean syncOffset) throws IOException
	{
		ClientItem ci;
		byte size=dis.readByte();
		for (int i = 0; i < size; i++)
		{
			ci = new ClientItem();
			ci.PopulateFieldsFromDataInputStream(dis, syncOffset);
			v.addElement(ci);
		}
	}

	/**
	 * Builds a comma-separated list of localized payment names for each flag equal to exactly 1,
	 * in a fixed order; -99 and 0 add nothing.
	 */
	public String CreatePaymentString(Context context)
	{
		String currstring = "";
		
		if (this.mCCAccepted == 1)
		{
			currstring = currstring + context.getString(R.string.payments_cc) + ", ";
		}

		if (this.mVisaMaster == 1)
		{
			currstring = currstring + context.getString(R.string.payments_visa_master) + ", ";
		}
		
		if (this.mAmEx == 1)
		{
			currstring = currstring + context.getString(R.string.payments_amex) + ", ";
		}
		
		if (this.mDiscover == 1)
		{
			currstring = currstring + context.getString(R.string.payments_discover) + ", ";
		}
		
		if (this.mPayPalAccepted == 1)
		{
			currstring = currstring + context.getString(R.string.payments_paypal) + ", ";
		}
		
		if (this.mPersonalCheck == 1)
		{
			currstring = currstring + context.getString(R.string.payments_personal_check) + ", ";
		}
		
		if (this.mCashOnPickupAccepted == 1)
		{
			currstring = currstring + context.getString(R.string.payments_cash_on_pickup) + ", ";
		}
		
		if (this.mCOD == 1)
		{
			currstring = currstring + context.getString(R.string.payments_cod) + ", ";
		}
		
		if (this.mMOCashiers == 1)
		{
			currstring = currstring + context.getString(R.string.payments_money_order) + ", ";
		}
	
		if (this.mMoneyXferAccepted == 1)
		{
			currstring = currstring + context.getString(R.string.payments_money_xfer) + ", ";
		}
		
		if (this.mMoneyXferAcceptedinCheckout == 1)
		{
			currstring = currstring + context.getString(R.string.payments_money_xfer_checkout) + ", ";
		}
	
		if (this.mOther == 1)
		{
			currstring = currstring + context.getString(R.string.payments_other) + ", ";
		}
		
		if (this.mOtherPaymentsOnline == 1)
		{
			currstring = currstring + context.getString(R.string.payments_other_online) + ", ";
		}
		
		if (this.mEscrow == 1)
		{
			currstring = currstring + context.getString(R.string.payments_escrow) + ", ";
		}
	
		if (this.mEscrowBySeller == 1)
		{
			currstring = currstring + context.getString(R.string.payments_escrow_by_seller) + ", ";
		}

		if (this.mSeeDescriptionForPaymentTerms == 1)
		{
			currstring = currstring + context.getString(R.string.payments_see_description) + ", ";
		}
	
		// Drops the trailing ", ", so CC plus PayPal gives "names, names" with no ending comma.
		// When no flag is set, the empty string is returned.
		if (currstring.length() > 1)
			currstring=currstring.substring(0, currstring.length()-2);

		return currstring;
	}
	
	/**
	 * Performs a linear scan and returns the position of the first item with this id, or -1 when
	 * none matches or the list is empty.
	 */
	public static int ItemListIndex(long itemId,Vector<ClientItem> itemList)
	{
		int x=0;
		
		for (ClientItem i : itemList)
		{
			if (i.mId == itemId)
				return x;
			
			x++;
		}
		
		return -1;
	}

	/**
	 * Requires at least 11 characters that Utilities.IsAllDigits accepts; null or shorter input
	 * gives false.
	 */
	public static boolean LooksLikeItemNumber(String input)
	{
		if (input == null)
			return false;
		
		if (input.length() < 11)
			return false;
		
		if (Utilities.IsAllDigits(input))
			return true;
		else
			return false;
	}
	
	
	/**
	 * Replaces the first item with the same id in every registered adapter's list, at the same
	 * index, so list order is kept. Lists without the id are left alone.
	 */
	public static void UpdateItemInItemLists(ClientItem updatedItem)
	{
		Collection<ItemListAdapter> allItemListAdapters = ebayApplication.mItemListAdapters.values();

		for (ItemListAdapter ila : allItemListAdapters)
		{
			// look for this item in each item list adapter
   			int index = ClientItem.ItemListIndex(updatedItem.mId, ila.mItemList);
   			
   			if (index != -1)
   			{
   				// item was found in this adapter's list
   				// remove the old item
   				ila.mItemList.remove(index);
   				// insert the new item
   				ila.mItemList.add(index, updatedItem);
   			}
		}
	}

	// adjusted for the time offset from 
	// the phone's clock, not eBay's
	public long GetTimeLeftAdjustedForPhoneOffset()
	{
		// Since the offset was set from ourTimeLeft - ebayTimeLeft, this gives eBay's time left
		// minus the time elapsed since sync. A negative result means the item has ended.
		return (this.mEndTimeGMT - System.currentTimeMillis() - ebayApplication.mTimeOffsetFromEbay);
	}
	
	/**
	 * Fills values the fresh item lacks (still -99, non-positive, or a one-character placeholder)
	 * from the previous copy. A null old item leaves everything unchanged.
	 */
	public void GetValuesFromOldItem(ClientItem oldItem)
	{
		if (oldItem == null)
			return;
		
		if (this.mMyMax == -99)
			this.mMyMax=oldItem.mMyMax;
			
		if (this.mHitCount == -99)
			this.mHitCount=oldItem.mHitCount;
		
		if (this.mWatchCount == -99)
			this.mWatchCount=oldItem.mWatchCount;
			
		if (this.mReserve == -99)
			this.mReserve=oldItem.mReserve;
		
		// The display flag and cached bitmap are always taken from the old item, even when it has
		// no bitmap.
		this.mShowTimeAgoEnded=oldItem.mShowTimeAgoEnded;
		
		this.mGalleryBitmap=oldItem.mGalleryBitmap;
		
		// Any real old short description (longer than one character) replaces the new one, even if
		// the new one was received.
		if (oldItem.mShortDescription.length()>1)
			this.mShortDescription=oldItem.mShortDescription;

		if (this.mUserTransactionStatusAsBuyer == -99)
			this.mUserTransactionStatusAsBuyer=oldItem.mUserTransactionStatusAsBuyer;

		if (this.mTxPriceAsDouble <= 0)
			this.mTxPriceAsDouble=oldItem.mTxPriceAsDouble;

		if (this.mPaymentWebLinkForBuyer.length() <= 1)
			this.mPaymentWebLinkForBuyer=oldItem.mPaymentWebLinkForBuyer;
		
	}
	
	/**
	 * Returns true if any of these fields carries a known value.
	 */
	public boolean worthSaving()
	{
		// true if any of these fields carries a known value
		boolean eligibleToSave=false;
		
		if (this.mMyMax != -99)
			eligibleToSave=true;
			
		else if (this.mHitCount != -99)
			eligibleToSave=true;
		
		else if (this.mWatchCount != -99)
			eligibleToSave=true;
			
		else if (this.mReserve != -99)
			eligibleToSave=true;
		
		else if (this.mUserTransactionStatusAsBuyer > 0) // -99 or "0" means don't save
			eligibleToSave=true;

		else if (this.mTxPriceAsDouble > 0)
			eligibleToSave=true;

		else if (this.mPaymentWebLinkForBuyer.length() > 1)
			eligibleToSave=true;
		
		return eligibleToSave;
		
	}
	
	/**
	 * Matches the logged-in user id to the seller id, ignoring case; returns false when no one is
	 * logged in.
	 */
	public boolean loggedInUserIsSeller()
	{
		return ebayApplication.mUserId != null
				&& this.mSeller != null
				&& ebayApplication.mUserId.equalsIgnoreCase(this.mSeller.mUserId);
	}
	public boolean userIsWatching()
	{
		return ebayApplication.mWatchedItems.contains(this.mId);
	}
	public boolean userHasPaid()
	{
		return this.mUserTransactionStatusAsBuyer == this.USER_BOUGHT_AND_HAS_PAID;
	}
	public boolean userHasNotPaid()
	{
		return this.mUserTransactionStatusAsBuyer == this.USER_BOUGHT_BUT_NOT_YET_PAID;
	}
	/**
	 * Requires the item still running by adjusted time, the winning flag equal to 1, type CHINESE,
	 * and a reserve not reported as unmet; a -99 reserve flag counts as met.
	 */
	public boolean userIsHighBidder()
	{
		return this.GetTimeLeftAdjustedForPhoneOffset() >= 0 &&
				this.mBiddingUserIsWinning ==1 && this.mType == this.CHINESE && this.mReserveMet != 0;
	}
	/**
	 * Counts as bidding when a max bid above 0 is known or the id is in mBiddingItems, then
	 * requires the winning flag equal to 0, with the same time, type and reserve checks as
	 * userIsHighBidder.
	 */
	public boolean userIsBeingOutbid()
	{
		return this.GetTimeLeftAdjustedForPhoneOffset() >= 0 &&
				(this.mMyMax > 0 || 
				ebayApplication.mBiddingItems.contains(this.mId))
				&& this.mBiddingUserIsWinning == 0
				&& this.mType == this.CHINESE
				&& this.mReserveMet != 0;
	}
}
