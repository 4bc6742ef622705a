package com.brivolix.android_ebay.data;

import android.content.Context;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.ebayApplication;

/**
 * A node of the category tree behind the popular-searches screens. Categories are kept in
 * ebayApplication.mCategoryCache as the server names them, so each id has one instance; the root
 * (id 0, level 0) is made on first use.
 */
public class Category
{
	public int mId;
	public int mParentId;
	public String mName;
	public int mLevel;

	public Category(int id, int parentId, String name, int level)
	{
		mId = id;
		mParentId = parentId;
		mName = name;
		mLevel = level;
	}

	public static Category getCategory(Context c, int id)
	{
		Category cat = ebayApplication.mCategoryCache.get(id);
		if ((cat == null) && (id == 0))
		{
			cat = new Category(0, -1, c.getString(R.string.all_categories), 0);
			ebayApplication.mCategoryCache.put(0, cat);
		}
		return cat;
	}

	// generationsUp 0 is the category itself, its mLevel is the root
	public static Category getAncestor(Context c, int id, int generationsUp)
	{
		Category cat = getCategory(c, id);
		for (int i = 0; (i < generationsUp) && (cat != null); i++)
			cat = getCategory(c, cat.mParentId);
		return cat;
	}

	@Override
	public String toString()
	{
		return mName;
	}
}
