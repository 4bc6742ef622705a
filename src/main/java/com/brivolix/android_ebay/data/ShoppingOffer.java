/*
 * Holds one store offer for a product, filled field by field from a binary stream. Until
 * PopulateFieldsFromDataInputStream runs, strings are "*" and numbers are -99 or -99.99. Once it
 * finishes, every field holds the value read from the stream.
 */
package com.brivolix.android_ebay.data;

import java.io.DataInputStream;
import java.io.IOException;

public class ShoppingOffer
{
	public String mOfferName = "*";
	public String mOfferDescription = "*";
	public String mStoreName = "*";
	public int mStoreId = -99;
	public String mStoreLogo = "*";
	public double mStoreRating = -99.99;
	public int mNumStoreReviews = -99;
	public String mStoreReviewURL = "*";
	public String mInStock = "*";
	public int mStockStatus = -99;
	public int mUsed = -99;
	public int mAuthorizedReseller = -99;
	public String mStockDescription = "*";
	public double mOfferPrice = -99.99;
	public double mTax = -99.99;
	public double mShipping = -99.99;
	public double mTotalPrice = -99.99;
	public String mOfferURL = "*";
	public String mImage01 = "*";
	public double mDeducedPrice = -99.99;
	public String mCategory = "*";
	
	public String mOfferCode = "*";


	/**
	 * The order of reads is the wire format. Each readUTF takes a two-byte length and then that
	 * many bytes, so any mismatch with the writer misaligns all later fields and can end in an
	 * EOFException or UTFDataFormatException.
	 */
	public void PopulateFieldsFromDataInputStream(DataInputStream dis) throws IOException
	{
		mOfferName = dis.readUTF();
		mOfferDescription = dis.readUTF();
		mStoreName = dis.readUTF();
		mStoreId = dis.readInt();
		mStoreLogo = dis.readUTF();
		mStoreRating = dis.readDouble();
		mNumStoreReviews = dis.readInt();
		mStoreReviewURL = dis.readUTF();
		mInStock = dis.readUTF();
		mStockStatus = dis.readInt();
		mUsed = dis.readInt();
		mAuthorizedReseller = dis.readInt();
		mStockDescription = dis.readUTF();
		mOfferPrice = dis.readDouble();
		mTax = dis.readDouble();
		mShipping = dis.readDouble();
		mTotalPrice = dis.readDouble();
		mOfferURL = dis.readUTF();
		mImage01 = dis.readUTF();
		mDeducedPrice = dis.readDouble();
		mCategory = dis.readUTF();
		mOfferCode = dis.readUTF();
	}
}
