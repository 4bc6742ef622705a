/*
 * Holds one user's profile with -99, -99.99 and "*" meaning not received. Records are read from a
 * binary stream, then either copied whole into a new cached object or merged field by field into
 * an existing one. The feedback score picks a star icon.
 */
package com.brivolix.android_ebay.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brivolix.android_ebay.R;

import java.io.DataInputStream;
import java.io.IOException;

public class ClientUser
{
	public String mUserId="*";
	public int mFeedbackScore=-99;
	public int mStar=-99;
	public int mSellerLevel=-99;
	public byte mIDVerified=-99;
	public int mNotificationState=-99;
	public long mLastSynched;
	public double mPositiveFeedbackPercentage=-99.99;
	public byte mFeedbackPrivate=-99;
	public long mRegistrationDate=-99;
	public byte mNew=-99;
	public byte mUserIdChanged=-99;

	public ClientUser()
	{
		
	}
	/**
	 * Overwrites every field, placeholders included, so the target becomes an independent copy of
	 * s.
	 */
	public void Copy(ClientUser s)
	{
		this.mUserId=s.mUserId;
		this.mFeedbackScore=s.mFeedbackScore;
		this.mStar=s.mStar;
		this.mSellerLevel=s.mSellerLevel;
		this.mIDVerified=s.mIDVerified;
		this.mNotificationState=s.mNotificationState;
		this.mLastSynched=s.mLastSynched;
		this.mPositiveFeedbackPercentage=s.mPositiveFeedbackPercentage;
		this.mFeedbackPrivate=s.mFeedbackPrivate;
		this.mRegistrationDate=s.mRegistrationDate;
		this.mNew=s.mNew;
		this.mUserIdChanged=s.mUserIdChanged;
	}
	/**
	 * Takes only the fields s actually received, keeping the known older values; mLastSynched is
	 * always taken. mUserId is compared by reference, which matches the "*" literal set in
	 * PopulateFieldsFromDataInputStream.
	 */
	public void MergeFromUser(ClientUser s)
	{
		if (s.mUserId != "*")
			this.mUserId=s.mUserId;
		if (s.mFeedbackScore != -99)
			this.mFeedbackScore=s.mFeedbackScore;
		if (s.mStar != -99)
			this.mStar=s.mStar;
		if (s.mSellerLevel != -99)
			this.mSellerLevel=s.mSellerLevel;
		if (s.mIDVerified != -99)
			this.mIDVerified=s.mIDVerified;
		if (s.mNotificationState != -99)
			this.mNotificationState=s.mNotificationState;
		
		this.mLastSynched=s.mLastSynched;
		
		if (s.mPositiveFeedbackPercentage != -99.99)
			this.mPositiveFeedbackPercentage=s.mPositiveFeedbackPercentage;
		if (s.mFeedbackPrivate != -99)
			this.mFeedbackPrivate=s.mFeedbackPrivate;
		if (s.mRegistrationDate != -99)
			this.mRegistrationDate=s.mRegistrationDate;
		if (s.mNew != -99)
			this.mNew=s.mNew;
		if (s.mUserIdChanged != -99)
			this.mUserIdChanged=s.mUserIdChanged;
	}
	/**
	 * Reads fields in the writer's fixed order; the item parse calls this after a nonzero user
	 * status byte.
	 */
	public void PopulateFieldsFromDataInputStream(DataInputStream dis) throws IOException
	{

		this.mUserId=dis.readUTF();
		// Stores the interned "*" so MergeFromUser's != "*" check treats a received placeholder as
		// unknown.
		if (this.mUserId.equals("*"))
			this.mUserId="*";
		this.mFeedbackScore=dis.readInt();
		this.mStar=dis.readInt();
		this.mSellerLevel=dis.readInt();
		this.mIDVerified=dis.readByte();
		this.mNotificationState=dis.readInt();
		this.mLastSynched=dis.readLong();
		this.mPositiveFeedbackPercentage=dis.readDouble();
		this.mFeedbackPrivate=dis.readByte();
		this.mRegistrationDate=dis.readLong();
		this.mNew=dis.readByte();
		this.mUserIdChanged=dis.readByte();

	}
	
	/**
	 * Returns null below 10 points, otherwise the icon for the first threshold the score is under;
	 * for example, 75 gives star_blue and 1000000 or more gives star_silver_shooting.
	 */
	public Drawable GetStarDrawable(Context ctx)
	{
		Drawable d = null;
		int d_id = -99;
		
		if (this.mFeedbackScore < 10)
		{
			d = null;
		}
		else 
		{
			if (this.mFeedbackScore < 50)
				d_id=R.drawable.star_yellow;
			else if (this.mFeedbackScore < 100)
				d_id=R.drawable.star_blue;
			else if (this.mFeedbackScore < 500)
				d_id=R.drawable.star_turquoise;
			else if (this.mFeedbackScore < 1000)
				d_id=R.drawable.star_purple;
			else if (this.mFeedbackScore < 5000)
				d_id=R.drawable.star_red;
			else if (this.mFeedbackScore < 10000)
				d_id=R.drawable.star_green;
			else if (this.mFeedbackScore < 25000)
				d_id=R.drawable.star_yellow_shooting;
			else if (this.mFeedbackScore < 50000)
				d_id=R.drawable.star_turquoise_shooting;
			else if (this.mFeedbackScore < 100000)
				d_id=R.drawable.star_purple_shooting;
			else if (this.mFeedbackScore < 500000)
				d_id=R.drawable.star_red_shooting;
			else if (this.mFeedbackScore < 1000000)
				d_id=R.drawable.star_green_shooting;
			else
				d_id=R.drawable.star_silver_shooting;

			d = ctx.getResources().getDrawable(d_id);
		}
		
		return d;
	}
	
}
