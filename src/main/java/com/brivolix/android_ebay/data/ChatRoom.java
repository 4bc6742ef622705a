/*
 * A chat room's id and title, read from the reply stream in that order.
 */
package com.brivolix.android_ebay.data;

import java.io.DataInputStream;
import java.io.IOException;

public class ChatRoom
{
	public int mChatRoomId;
	public String mTitle;

	public void PopulateFieldsFromDataInputStream(DataInputStream dis) throws IOException
	{
		mChatRoomId = dis.readInt();
		mTitle = dis.readUTF();
	}
}
