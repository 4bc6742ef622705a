/*
 * Holds the saved searches as a Vector of SearchParameters and draws one row per entry. The
 * constructor leaves mInflater unset, so ReconnectToActivity must be called before the list asks
 * for any view. ClearOutState, which SignOut calls, empties the list and marks it unfetched.
 */
package com.brivolix.android_ebay.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.data.SearchParameters;

import java.util.Vector;

/**
 * The signed-in user's saved searches, as ebay_MyeBay_SavedSearches fetches them. mGrandTotal is
 * -99 until they have been fetched.
 */
public class SavedSearchListAdapter extends BaseAdapter
{
	public Vector<SearchParameters> mSavedSearchList;
	public int mGrandTotal = -99;

	/**
	 * Null until ReconnectToActivity; getView needs it.
	 */
	public LayoutInflater mInflater;

	public SavedSearchListAdapter()
	{
		mSavedSearchList = new Vector<SearchParameters>();
	}

	public void ReconnectToActivity(Activity a)
	{
		mInflater = LayoutInflater.from(a);
	}

	public void ClearOutState()
	{
		// Back to -99 so the list is fetched again.
		mGrandTotal = -99;
		mSavedSearchList.clear();
		// Makes an attached list drop its rows at once.
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return mSavedSearchList.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Positions past the end give null rather than throwing.
		return (position < mSavedSearchList.size()) ? mSavedSearchList.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Recycled rows are reused; only new rows are inflated.
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.saved_search_list_row, parent, false);

		SearchParameters sp = mSavedSearchList.get(position);
		((TextView) convertView.findViewById(R.id.saved_search_title)).setText(sp.mSavedSearchName);
		((TextView) convertView.findViewById(R.id.saved_search_query)).setText(sp.mQuery);
		((TextView) convertView.findViewById(R.id.saved_search_parameters)).setText(sp.TextDescribingSavedSearchParameters());
		return convertView;
	}
}
