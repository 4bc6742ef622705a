package com.brivolix.android_ebay.data;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A category that items of a search fall in, offered as a filter in the search options. A null
 * id stands for all categories.
 */
public class CategoryMatch
{
	public String mId;
	public String mName;

	public void PopulateFieldsFromDataInputStream(DataInputStream dis) throws IOException
	{
		mId = dis.readUTF();
		mName = dis.readUTF();
	}

	@Override
	public String toString()
	{
		return mName;
	}
}
