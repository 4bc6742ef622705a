/*
 * Holds one deal record read from a binary stream, and builds a list of deals from a
 * count-prefixed stream. PopulateItemListFromDataInputStream reads the count, then creates each
 * Deal and has it read its own fields in a fixed order before appending it to the caller's vector.
 * Until they are read, fields hold -99, -99.99 or "*".
 */
package com.brivolix.android_ebay.data;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class Deal
{
	final public static int SEARCH = 0;
	final public static int INDIVIDUAL_ITEM = 1;

	public int mId = -99;
	public int mSiteId = -99;
	public int mType = -99;
	public String mTitle = "*";
	public String mSubTitle = "*";
	public String mGalleryURL = "*";
	public String mQuery = "*";
	public int mSort = -99;
	public int mItemTypeFilter = -99;
	public String mCategoryFilter = "*";
	public Double mMinPrice = -99.99;
	public Double mMaxPrice = -99.99;
	public String mSellerId = "*";
	public boolean mFreeShippingOnly = false;
	public long mItemId = -99;

	public Bitmap mGalleryBitmap = null;
	public boolean mGalleryBitmapError = false;

	public boolean mDealListAdapterTriedFetching = false;


	/**
	 * Reads fields in the order the stream was written, so moving any read shifts every later
	 * field. After trimming, a category filter or seller id of one character or fewer becomes
	 * null, so "*" or "" both end up null.
	 */
	public void PopulateFieldsFromDataInputStream(DataInputStream dis) throws IOException
	{
		mId = dis.readInt();
		mSiteId = dis.readInt();
		mType = dis.readInt();
		mTitle = dis.readUTF();
		mSubTitle = dis.readUTF();
		mGalleryURL = dis.readUTF().trim();
		mQuery = dis.readUTF().trim();
		mSort = dis.readInt();
		mItemTypeFilter = dis.readInt();
		mCategoryFilter = dis.readUTF().trim();
		if (mCategoryFilter.length() <= 1)
			mCategoryFilter = null;
		mMinPrice = dis.readDouble();
		mMaxPrice = dis.readDouble();
		mSellerId = dis.readUTF().trim();
		if (mSellerId.length() <= 1)
			mSellerId = null;
		mFreeShippingOnly = dis.readBoolean();
		mItemId = dis.readLong();
	}


	public static void PopulateItemListFromDataInputStream(DataInputStream dis, Vector<Deal> v) throws IOException
	{
		// The count is a signed byte, so at most 127 deals can be read, and a stored value above
		// 127 reads as negative and the loop adds nothing. Deals are appended to v without
		// clearing it first.
		byte numItems = dis.readByte();

		for (int i=0; i<numItems; i++)
		{
			Deal d = new Deal();
			d.PopulateFieldsFromDataInputStream(dis);

			v.addElement(d);
		}
	}
}
