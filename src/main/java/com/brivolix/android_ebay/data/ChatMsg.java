package com.brivolix.android_ebay.data;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * A message in a chat room. The poster's user record follows it with a status byte in front, as
 * in ClientItem: -99 unknown and 0 none leave mUser null.
 */
public class ChatMsg
{
	public long mId;
	public String mUserId;
	public byte mFlag;
	public Date mCreated;
	public String mMsg;
	public ClientUser mUser;

	public void PopulateFieldsFromDataInputStream(DataInputStream dis) throws IOException
	{
		mId = dis.readLong();
		mUserId = dis.readUTF();
		mFlag = dis.readByte();
		mCreated = new Date(dis.readLong());
		mMsg = dis.readUTF();
		byte userStatus = dis.readByte();
		if ((userStatus != -99) && (userStatus != 0))
		{
			mUser = new ClientUser();
			mUser.PopulateFieldsFromDataInputStream(dis);
		}
	}
}
