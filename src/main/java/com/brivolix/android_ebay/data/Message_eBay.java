/*
 * Holds one message read from a binary stream, orders messages newest first, and chooses the
 * message type to use when replying or when contacting an item's seller. A reply's type comes from
 * the message's own type where possible. Otherwise it comes from the cached item named by mItemId,
 * compared against the current user id held in ebayApplication. deduceReplyMessageType can return
 * -99 when no rule matches, while deduceMsgTypeFromItemForContactingSeller always picks a concrete
 * type.
 */
package com.brivolix.android_ebay.data;

import com.brivolix.android_ebay.ebayApplication;

import java.io.DataInputStream;
import java.io.IOException;

public class Message_eBay implements Comparable<Message_eBay>
{
	final public static byte MSG_TYPE_ALERT = 0;
	final public static byte MSG_TYPE_ASK_SELLER_QUESTION = 1;
	final public static byte MSG_TYPE_CONTACT_EBAY_MEMBER = 2;
	final public static byte MSG_TYPE_CONTACT_EBAY_MEMBER_VIA_ANONYMOUS_EMAIL = 3;
	final public static byte MSG_TYPE_CONTACT_EBAY_MEMBER_VIA_COMMUNITY_LINK = 4;
	final public static byte MSG_TYPE_CONTACT_MY_BIDDER = 5;
	final public static byte MSG_TYPE_CONTACT_TRANSACTION_PARTNER = 6;
	final public static byte MSG_TYPE_CONTACT_CUSTOM_CODE = 7;
	final public static byte MSG_TYPE_CONTACT_RESPONSE_TO_ASQ = 8;
	final public static byte MSG_TYPE_CONTACT_RESPONSE_TO_CONTACT_EBAY_MEMBER = 9;


	final public static byte QUESTION_TYPE_NONE = 0;
	final public static byte QUESTION_TYPE_GENERAL = 1;
	final public static byte QUESTION_TYPE_PAYMENT = 2;
	final public static byte QUESTION_TYPE_SHIPPING = 3;
	final public static byte QUESTION_TYPE_MULTIPLE_ITEM_SHIPPING = 4;
	final public static byte QUESTION_TYPE_CUSTOM_SUBJECT = 5;
	final public static byte QUESTION_TYPE_CUSTOM_CODE = 6;

	public String mMessageId = null;
	public byte mMessageType;
	public byte mQuestionType;
	public String mSender = null;
	public String mRecipient = null;
	public String mResponseURL = null;
	public String mSubject = null;
	public String mText = null;
	public long mReceiveDate = -99;
	public long mExpirationDate = -99;
	public boolean mRead;
	public boolean mFlagged;
	public long mItemId = -99;
	public String mItemTitle = null;
	public boolean mResponseEnabled;
	public long mFolderId = -99;


	/**
	 * Stream order differs from declaration order: mFolderId comes before mResponseEnabled, and
	 * mResponseURL is read last. A read out of order corrupts every field after it.
	 */
	public void PopulateFieldsFromDataInputStream(DataInputStream dis) throws IOException
	{
		mMessageId = dis.readUTF();
		mMessageType = dis.readByte();
		mQuestionType = dis.readByte();
		mSender = dis.readUTF();
		mRecipient = dis.readUTF();
		mSubject = dis.readUTF();
		mText = dis.readUTF();
		mReceiveDate = dis.readLong();
		mExpirationDate = dis.readLong();
		mRead = dis.readBoolean();
		mFlagged = dis.readBoolean();
		mItemId = dis.readLong();
		mItemTitle = dis.readUTF();
		mFolderId = dis.readLong();
		mResponseEnabled = dis.readBoolean();
		mResponseURL = dis.readUTF();
	}


	/**
	 * Orders by receive date in descending order, so sorting a list puts the newest message first.
	 * For example, a message dated 200 compared with one dated 100 returns -1 and sorts ahead of
	 * it; equal dates return 0.
	 */
	@Override
	public int compareTo(Message_eBay msg)
	{
		if (mReceiveDate > msg.mReceiveDate)
			return -1;
		else if (mReceiveDate < msg.mReceiveDate)
			return 1;
		else
			return 0;
	}


	/**
	 * Ask-seller questions get the ASQ response type, and transaction-partner messages keep their
	 * own type. For any other type, the item is looked up in the app cache. If the user bought it,
	 * whether paid or not, or is its seller, the reply is a transaction-partner message. If the
	 * item isn't cached, or neither condition holds, -99 is returned, so callers must handle that
	 * value.
	 */
	public byte deduceReplyMessageType()
	{
		byte msgType = -99;

		if (mMessageType == MSG_TYPE_CONTACT_TRANSACTION_PARTNER)
			msgType = MSG_TYPE_CONTACT_TRANSACTION_PARTNER;
		else if (mMessageType == MSG_TYPE_ASK_SELLER_QUESTION)
			msgType = MSG_TYPE_CONTACT_RESPONSE_TO_ASQ;
		else
		{
			// If we can't tell the message type by looking at the message,
			// we must look-up the item in which the message is based and then
			// deduce the type based on whether the current user was the buyer or seller.

			ClientItem item = ebayApplication.getItemFromAppCache(mItemId);

			if (item != null)
			{
				if ((item.mUserTransactionStatusAsBuyer == ClientItem.USER_BOUGHT_AND_HAS_PAID) ||
					(item.mUserTransactionStatusAsBuyer == ClientItem.USER_BOUGHT_BUT_NOT_YET_PAID))
					msgType = MSG_TYPE_CONTACT_TRANSACTION_PARTNER;
				else if (item.mSeller.mUserId.equalsIgnoreCase(ebayApplication.mUserId))
					msgType = MSG_TYPE_CONTACT_TRANSACTION_PARTNER;
			}
        }

		return msgType;
	}


	/**
	 * Every branch assigns a type. A transaction-partner message results only when the item has a
	 * seller, that seller is not the current user, and the user bought the item (paid or not). A
	 * null item, a missing seller, the user's own item, or no purchase all give the ASQ response
	 * type.
	 */
	public static byte deduceMsgTypeFromItemForContactingSeller(ClientItem item)
	{
		byte msgType = -99;

		if (item == null)
			msgType = MSG_TYPE_CONTACT_RESPONSE_TO_ASQ;
		else if (item.mSeller == null)
			msgType = MSG_TYPE_CONTACT_RESPONSE_TO_ASQ;
		else if (item.mSeller.mUserId.equalsIgnoreCase(ebayApplication.mUserId)) // Can't contact yourself if you're the seller of the item.
			msgType = MSG_TYPE_CONTACT_RESPONSE_TO_ASQ;
		else
			if ((item.mUserTransactionStatusAsBuyer == ClientItem.USER_BOUGHT_AND_HAS_PAID) ||
				(item.mUserTransactionStatusAsBuyer == ClientItem.USER_BOUGHT_BUT_NOT_YET_PAID))
				msgType = MSG_TYPE_CONTACT_TRANSACTION_PARTNER;
			else
				msgType = MSG_TYPE_CONTACT_RESPONSE_TO_ASQ;

		return msgType;
	}
}
