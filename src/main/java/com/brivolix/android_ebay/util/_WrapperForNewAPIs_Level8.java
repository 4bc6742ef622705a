package com.brivolix.android_ebay.util;

import android.widget.ListView;

/**
 * This class wraps around features introduced in ListView, starting in API level 8.
 */
public class _WrapperForNewAPIs_Level8 
{
	/**
	 * Brings an item in a listview to view
	 * @param lv The listview with the item to bring to view
	 * @param index The index of the item to bring to view
	 */
	public static void smoothScrollToPosition(ListView lv, int index)
	{
		// Only call this on API level 8 or higher; otherwise the method does not exist and the
		// call fails.
		lv.smoothScrollToPosition(index);
	}
}
