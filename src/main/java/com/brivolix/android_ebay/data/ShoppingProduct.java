/*
 * Holds one product summary read from a binary stream, with -99, -99.99 or "*" in each field until
 * it is populated. mSpecs is not part of the stream read and starts as null.
 */
package com.brivolix.android_ebay.data;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;

public class ShoppingProduct
{
	public long mProductId = -99;
	public String mId = "*";
	public String mTitle = "*";
	public String mURL = "*";
	public double mMinPrice = -99.99;
	public double mMaxPrice = -99.99;
	public double mProductRating = -99.99;
	public String mShortDesc = "*";
	public String mFullDesc = "*";
	public String mImage01 = "*";
	public int mNumStoreOffers = -99;
	public String mAPISpecsURL = "*";
	public int mNumProductReviews = -99;
	public String mReviewURL = "*";
	public String mCategory = "*";
	
	public HashMap<String, String> mSpecs = null;

	
	/**
	 * Reads 15 fields in a fixed order, starting with the 8-byte product id. The stream must match
	 * this order exactly.
	 */
	public void PopulateFieldsFromDataInputStream(DataInputStream dis) throws IOException
	{
		mProductId = dis.readLong();
		mId = dis.readUTF();
		mTitle = dis.readUTF();
		mURL = dis.readUTF();
		mMinPrice = dis.readDouble();
		mMaxPrice = dis.readDouble();
		mProductRating = dis.readDouble();
		mShortDesc = dis.readUTF();
		mFullDesc = dis.readUTF();
		mImage01 = dis.readUTF();
		mNumStoreOffers = dis.readInt();
		mAPISpecsURL = dis.readUTF();
		mNumProductReviews = dis.readInt();
		mReviewURL = dis.readUTF();
		mCategory = dis.readUTF();
	}
}
