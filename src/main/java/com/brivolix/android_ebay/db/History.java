/*
 * Keeps the saved-search history on top of the shared database adapter held in
 * ebayApplication.mDbHelper. AddSearch inserts a search, or rewrites the row when one with the
 * same query already exists. GetAllHistory reads the rows newest first and turns each into a
 * SearchParameters. It also deletes every row past the first MAX_HISTORY through
 * DeleteFromHistory. Every method returns quietly with null or false when the adapter is absent,
 * and logs an SQLException instead of throwing it.
 */
package com.brivolix.android_ebay.db;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.brivolix.android_ebay.data.SearchParameters;
import com.brivolix.android_ebay.ebayApplication;

import java.util.Vector;

public class History {
	/**
	 * Upper bound on the entries GetAllHistory returns; with 103 stored rows, the 100 newest come
	 * back and the 3 oldest are deleted.
	 */
	static final int MAX_HISTORY = 100;

	public static void AddSearch(SearchParameters search) {
		if (ebayApplication.mDbHelper == null)
			return;

		Cursor c = null;
		// History rows store the query as typed, the key DeleteFromHistory removes them by.
		try {
			// fetchHistoryItem matches the exact query. Checking the count first avoids inserting
			// a second row for a primary-key value already present. The update also refreshes
			// lastmodified, so the search moves to the front of the history.
			c = ebayApplication.mDbHelper.fetchHistoryItem(search.mQuery);
			if (c.getCount() > 0)
				ebayApplication.mDbHelper.updateHistoryItem(search);
			else
				ebayApplication.mDbHelper.createHistoryItem(search);
		} catch (SQLException e) {
			Log.e("android_ebay", "History.AddSearch() e=" + e);
		}
		// Closed after the try so the cursor is released whether or not the SQLException path was
		// taken.
		if (c != null)
			c.close();
	}

	public static Vector<SearchParameters> GetAllHistory() {
		if (ebayApplication.mDbHelper == null)
			return null;

		Cursor c = null;
		// Created lazily, so the method returns null when there are no rows or the query fails
		// before the first row, never an empty Vector.
		Vector<SearchParameters> v = null;
		try {
			c = ebayApplication.mDbHelper.fetchAllHistory();
			int num = c.getCount();
			if (num > 0) {
				int x = 0;
				// Rows arrive newest first because fetchAllHistory orders by lastmodified
				// descending; x counts them so the cut-off keeps the most recent.
				while (c.moveToNext()) {
					String query = c.getString(c.getColumnIndexOrThrow("query"));

					if (x < MAX_HISTORY) {
						if (v == null)
							v = new Vector<SearchParameters>();
						// The \Q and \E markers make the braces literal, so every {quote} in the
						// stored text becomes an apostrophe in the returned search only; the
						// pruning branch below passes the raw stored text.
						query = query.replaceAll("\\Q{quote}\\E", "'");
						SearchParameters search = new SearchParameters();
						search.mQuery = query;
						search.mActiveSort = c.getInt(c.getColumnIndexOrThrow("aSort"));
						search.mCompletedSort = c.getInt(c.getColumnIndexOrThrow("cSort"));
						search.mItemTypeFilter = c.getInt(c.getColumnIndexOrThrow("itf"));
						search.mCategoryFilter = c.getString(c.getColumnIndexOrThrow("cf"));
						search.mMinPrice = c.getDouble(c.getColumnIndexOrThrow("minP"));
						search.mMaxPrice = c.getDouble(c.getColumnIndexOrThrow("maxP"));
						search.mSellerId = c.getString(c.getColumnIndexOrThrow("sellerId"));
						// Only a stored 1 maps to true; 0 or any other value gives false.
						search.mFreeShippingOnly = (c.getInt(c
								.getColumnIndexOrThrow("fso")) == 1) ? true
								: false;
						v.add(search);
					} else {
						// entries beyond the newest MAX_HISTORY are pruned
						History.DeleteFromHistory(query);
					}
					x++;
				}
			}
		} catch (SQLException e) {
			Log.e("android_ebay", "History.GetAllHistory() e=" + e);
		}
		if (c != null)
			c.close();

		return v;
	}

	/**
	 * Takes the query as stored; returns true only if a row was removed.
	 */
	public static boolean DeleteFromHistory(String query) {
		if (ebayApplication.mDbHelper == null)
			return false;

		// Stays false when the delete throws, so callers can't tell an error from a missing row.
		boolean result = false;
		try {
			result = ebayApplication.mDbHelper.deleteHistoryItem(query);
		} catch (SQLException e) {
			Log.e("android_ebay", "History.DeleteFromHistory() e=" + e);
		}
		return result;
	}

	public static boolean DeleteAllHistory() {
		if (ebayApplication.mDbHelper == null)
			return false;

		boolean delete_result = false;
		try {
			// The adapter reports true only when at least one row was deleted, so an already empty
			// history also yields false.
			delete_result = ebayApplication.mDbHelper.deleteAllHistory();
			Log.d("android_ebay", "History.DeleteAllHistory(). delete_result=" + delete_result);
		} catch (SQLException e) {
			delete_result = false;
			Log.e("android_ebay", "History.DeleteAllHistory() e=" + e);
		}
		return delete_result;
	}
}
