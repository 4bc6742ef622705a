/*
 * Draws the search history from mList and keeps the list's scroll position in public fields.
 * getView reuses rows through a ViewHolder kept in the row's tag and rebinds the text and tags on
 * every call. The scroll callbacks only remember which list view is showing the rows, and
 * SaveScrollPosition reads its first visible position and that row's top offset from it.
 */
package com.brivolix.android_ebay.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.data.SearchParameters;

import java.util.Vector;

/**
 * Rows of the search history. The query text and the Remove button carry the row's
 * SearchParameters as their tag; their clicks go to ebay_History's titleClickHandler and
 * removeButtonClickHandler (android:onClick in search_history_list_row), so rows are inflated from
 * the activity. The scroll position is kept across visits.
 */
public class SearchHistoryListAdapter extends BaseAdapter implements AbsListView.OnScrollListener
{
	public Vector<SearchParameters> mList;

	/**
	 * Index of the first visible row when SaveScrollPosition last ran.
	 */
	public int mFirstVisiblePosition = 0;
	/**
	 * Pixel top of that row; negative when it was partly scrolled off, e.g. -30 for a row whose
	 * first 30 pixels were hidden.
	 */
	public int mYCoordOfFirstVisibleView = 0;
	public boolean mIsFocused = false;

	public LayoutInflater mInflater;
	/**
	 * Set only by the scroll callbacks, so it stays null until the list first reports a scroll,
	 * and SaveScrollPosition does nothing until then.
	 */
	private AbsListView mListView;

	public SearchHistoryListAdapter(Activity a)
	{
		mList = new Vector<SearchParameters>();
		ReconnectToActivity(a);
	}

	public void ReconnectToActivity(Activity a)
	{
		mInflater = LayoutInflater.from(a);
	}

	public void SaveScrollPosition()
	{
		if (mListView == null)
			return;
		mFirstVisiblePosition = mListView.getFirstVisiblePosition();
		View first = mListView.getChildAt(0);
		// An empty list has no child, so the offset falls back to 0.
		mYCoordOfFirstVisibleView = (first == null) ? 0 : first.getTop();
	}

	@Override
	public int getCount()
	{
		return mList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return (position < mList.size()) ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// A recycled view whose tag is not a ViewHolder is inflated afresh instead of cast.
		if ((convertView == null) || !(convertView.getTag() instanceof ViewHolder))
		{
			convertView = mInflater.inflate(R.layout.search_history_list_row, parent, false);
			holder = new ViewHolder();
			holder.query = (TextView) convertView.findViewById(R.id.search_query);
			holder.parameters = (TextView) convertView.findViewById(R.id.search_parameters);
			holder.remove = (Button) convertView.findViewById(R.id.remove_button);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		SearchParameters sp = mList.get(position);
		holder.query.setText(sp.mQuery);
		// Tags are set on every bind, because a recycled row now stands for a different search and
		// the click handlers read the search from the tag.
		holder.query.setTag(sp);
		holder.parameters.setText(sp.TextDescribingSavedSearchParameters());
		holder.remove.setTag(sp);
		return convertView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		mListView = view;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		mListView = view;
	}

	static class ViewHolder
	{
		TextView query;
		TextView parameters;
		Button remove;
	}
}
