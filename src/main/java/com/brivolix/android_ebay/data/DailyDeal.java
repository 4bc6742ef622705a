/*
 * Holds one daily deal read from a binary stream in fixed field order, plus a cached gallery
 * bitmap and fetch flags used for display.
 */
package com.brivolix.android_ebay.data;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.IOException;

public class DailyDeal
{
	public long mId=-99;
	public String mTitle="*";
	public String mCurrencyId="*";
	public int mCurrentPrice=-99;
	public int mMSRP=-99;
	public String mSavings="*";
	public String mPicURL="*";
	public int mQuantityLeft=-99;
	public int mQuantitySold=-99;
	public boolean mAutoPay=false;
	public long mEndTime=-99;
	
	public Bitmap mGalleryBitmap=null;
	
	public boolean mGalleryBitmapError=false;
	
	public boolean mDailyDealListAdapterTriedFetching=false;

	
	public void PopulateFieldsFromDataInputStream(DataInputStream dis) throws IOException
	{
		this.mId=dis.readLong();
		this.mTitle=dis.readUTF();
		this.mCurrencyId=dis.readUTF();
		this.mCurrentPrice=dis.readInt();
		this.mMSRP=dis.readInt();
		this.mSavings=dis.readUTF();
		this.mPicURL=dis.readUTF();
		this.mQuantityLeft=dis.readInt();
		this.mQuantitySold=dis.readInt();
		// Only a byte of exactly 1 counts as auto-pay; 0, -99 or any other value gives false.
		this.mAutoPay=dis.readByte() == 1;
		this.mEndTime=dis.readLong();
	}
}
