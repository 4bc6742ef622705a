/*
 * Lets the user edit the options of one search and hands the choices back to the calling activity
 * as a result. onCreate reads a search type and a key, from the launching intent or from saved
 * state, then looks up the shared SearchParameters under that key. It fills the query field and up
 * to three spinners from those parameters. RefreshFields detaches the controls a search type does
 * not use each time the window gains focus. OK checks that a query or seller id is present and
 * packs the current selections into a result bundle, while Cancel returns RESULT_CANCELED.
 */
package com.brivolix.android_ebay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.data.CategoryMatch;
import com.brivolix.android_ebay.data.SearchParameters;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.util.Utilities;

public class ebay_SearchOptions extends _ebay_BonfireActivity implements
		View.OnClickListener {

	/**
	 * Search type codes compared against mSearchType; they decide which spinners are filled, which
	 * views are removed and which values are returned.
	 */
	public static final int ACTIVE = 0;
	public static final int COMPLETED = 1;
	public static final int PRICECHECK = 2;
	public static final int PRICES2GO = 3;

	String mKey;
	SearchParameters mSearchParameters;
	int mSearchType;

	EditText mQueryField;
	Spinner mSortSpinner;
	Spinner mItemTypeSpinner;
	Spinner mCategorySpinner;

	Button mBtnCancel;
	Button mBtnOK;

	TextView mQueryLabel;
	TextView mSortLabel;
	TextView mCategoryFilterLabel;
	TextView mItemTypeLabel;

	View mRootView;

	/**
	 * Spinner entry whose toString supplies the visible label; every item built in this class uses
	 * the int constructor, so mStringId stays null for them.
	 */
	public class SpinnerItem {
		public int mId;
		public String mText;
		public String mStringId;

		public SpinnerItem(int id, String text) {
			mId = id;
			mText = text;
		}
		public SpinnerItem(String id, String text) {
			mStringId = id;
			mText = text;
		}

		@Override
		public String toString() {
			return mText;
		}
	}

	@Override
	View[] getAllButtonsAndImageViews() {
		return new View[] { mBtnCancel, mBtnOK };
	}

	@Override
	String getDefaultWindowTitle() {
		return getString(R.string.search_options_title);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_options);

		mQueryLabel = (TextView) findViewById(R.id.query_label);
		mSortLabel = (TextView) findViewById(R.id.sort_label);
		mItemTypeLabel = (TextView) findViewById(R.id.item_type_label);
		mCategoryFilterLabel = (TextView) findViewById(R.id.category_filter_label);
		mQueryField = (EditText) findViewById(R.id.query_field);
		mSortSpinner = (Spinner) findViewById(R.id.sort_spinner);
		mItemTypeSpinner = (Spinner) findViewById(R.id.item_type_spinner);
		mCategorySpinner = (Spinner) findViewById(R.id.category_filter_spinner);

		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		mBtnOK = (Button) findViewById(R.id.btn_ok);

		mRootView = mQueryLabel.getRootView();

		mBtnCancel.setOnClickListener(this);
		mBtnOK.setOnClickListener(this);

		// On a fresh start the values come from the intent extras; after recreation they come from
		// the bundle written in onSaveInstanceState, so the same parameters are found again.
		if (savedInstanceState == null) {
			Bundle b = getIntent().getExtras();
			mSearchType = b.getInt("SearchType");
			mKey = b.getString("Key");
		} else {
			mSearchType = savedInstanceState.getInt("SearchType");
			mKey = savedInstanceState.getString("Key");
		}

		// Every setup step below reads from this object, but nothing here writes back to it;
		// edited values leave only through the result bundle.
		mSearchParameters = ebayApplication.mSearchParameters.get(mKey);

		// Query
		if (mSearchParameters.mQuery != null)
			mQueryField.setText(mSearchParameters.mQuery);
		else {
			// A null query means the search has no query, so its controls are detached and
			// ReturnWithOK later omits the Query key.
			RemoveView(mQueryLabel);
			RemoveView(mQueryField);
		}

		SetupSorts();
		SetupItemTypeFilters();
		SetupCategoryFilters();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the type and key are kept; onCreate uses them to look the parameters up again.
		outState.putInt("SearchType", mSearchType);
		outState.putString("Key", mKey);
	}

	/**
	 * Returns the index of the first item whose int id matches, or -1 when none does.
	 */
	private int FindPosition(SpinnerItem[] availableItems, int id) {
		for (int x = 0; x < availableItems.length; x++)
			if (availableItems[x].mId == id)
				return x;
		return -1;
	}

	private void SetupSorts() {
		// Price check and Prices2Go searches get no sort adapter, and ReturnWithOK never reads the
		// sort spinner for them.
		if (mSearchType == PRICECHECK || mSearchType == PRICES2GO) {
			return;
		}

		SpinnerItem[] availableSorts = null;

		// Sort ids are shared between lists, so SORT_LOWEST_PRICE_FIRST and SORT_HIGHEST_PRICE_FIRST
		// mean the same sort in both ACTIVE and COMPLETED.
		if (mSearchType == ACTIVE) {
			availableSorts = new SpinnerItem[] {
					new SpinnerItem(SearchParameters.SORT_BEST_MATCH,
							getString(R.string.SORT_BEST_MATCH)),
					new SpinnerItem(SearchParameters.SORT_ENDING_SOONEST_FIRST,
							getString(R.string.SORT_ENDING_SOONEST_FIRST)),
					new SpinnerItem(SearchParameters.SORT_NEWLY_LISTED_FIRST,
							getString(R.string.SORT_NEWLY_LISTED_FIRST)),
					new SpinnerItem(SearchParameters.SORT_LOWEST_PRICE_FIRST,
							getString(R.string.SORT_LOWEST_PRICE_FIRST)),
					new SpinnerItem(SearchParameters.SORT_HIGHEST_PRICE_FIRST,
							getString(R.string.SORT_HIGHEST_PRICE_FIRST)) };
		}

		if (mSearchType == COMPLETED) {
			availableSorts = new SpinnerItem[] {
					new SpinnerItem(SearchParameters.SORT_END_DATE_RECENT_FIRST,
							getString(R.string.SORT_END_DATE_RECENT_FIRST)),
					new SpinnerItem(SearchParameters.SORT_LOWEST_PRICE_FIRST,
							getString(R.string.SORT_LOWEST_PRICE_FIRST)),
					new SpinnerItem(SearchParameters.SORT_HIGHEST_PRICE_FIRST,
							getString(R.string.SORT_HIGHEST_PRICE_FIRST)) };
		}

		ArrayAdapter<SpinnerItem> aa = new ArrayAdapter<SpinnerItem>(this,
				android.R.layout.simple_spinner_item, availableSorts);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSortSpinner.setAdapter(aa);
		// The stored sort is looked up in the list just built; for example, a COMPLETED search
		// whose mCompletedSort is SORT_HIGHEST_PRICE_FIRST selects position 2.
		mSortSpinner
				.setSelection(FindPosition(
						availableSorts,
						mSearchType == ACTIVE ? mSearchParameters.mActiveSort
								: mSearchParameters.mCompletedSort));
	}

	private void SetupItemTypeFilters() {
		// Only active searches offer an item-type filter; ReturnWithOK reads this spinner only for
		// ACTIVE.
		if (mSearchType != ACTIVE) {
			return;
		}

		SpinnerItem[] availableItemTypeFilters = new SpinnerItem[] {
				new SpinnerItem(SearchParameters.ITEM_TYPE_ALL,
						getString(R.string.ITEM_TYPE_ALL)),
				new SpinnerItem(SearchParameters.ITEM_TYPE_AUCTION_ONLY,
						getString(R.string.ITEM_TYPE_AUCTION_ONLY)),
				new SpinnerItem(SearchParameters.ITEM_TYPE_FIXED_PRICE_ONLY,
						getString(R.string.ITEM_TYPE_FIXED_PRICE_ONLY)),
				new SpinnerItem(SearchParameters.ITEM_TYPE_STORE_ONLY,
						getString(R.string.ITEM_TYPE_STORE_ONLY)) };

		ArrayAdapter<SpinnerItem> aa = new ArrayAdapter<SpinnerItem>(this,
				android.R.layout.simple_spinner_item, availableItemTypeFilters);

		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mItemTypeSpinner.setAdapter(aa);
		mItemTypeSpinner.setSelection(FindPosition(availableItemTypeFilters,
				mSearchParameters.mItemTypeFilter));
	}

	/**
	 * String-id overload; the null-aware comparison lets a null mCategoryFilter match a category
	 * whose id is also null.
	 */
	private int FindPosition(CategoryMatch[] availableItems, String id) {
		for (int x = 0; x < availableItems.length; x++)
			if (Utilities.AreNullableStringsEqual(availableItems[x].mId, id))
				return x;
		return -1;
	}

	private void SetupCategoryFilters() {
		if (mSearchType == PRICES2GO)
			return;
		// Returning early leaves the category spinner without an adapter, so its selected item is
		// null and ReturnWithOK then sends no CategoryFilter.
		if (mSearchParameters.mMatchingCategories == null
				|| mSearchParameters.mMatchingCategories.length == 0)
			return;

		ArrayAdapter<CategoryMatch> aa = new ArrayAdapter<CategoryMatch>(
				this, android.R.layout.simple_spinner_item,
				mSearchParameters.mMatchingCategories);

		aa
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCategorySpinner.setAdapter(aa);

		mCategorySpinner.setSelection(FindPosition(
				mSearchParameters.mMatchingCategories,
				mSearchParameters.mCategoryFilter));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Removal runs on every focus gain, not once; RemoveView tolerates repeats because an
		// already detached view has no parent.
		if (hasFocus) {
			RefreshFields();
		}
	}

	private void RefreshFields() {
		// PRICES2GO drops all three spinner groups, COMPLETED drops only the item type, and
		// PRICECHECK drops sort and item type but keeps the category filter.
		if (mSearchType == PRICES2GO) {
			// You can set a query for a Prices to go search.
			RemoveView(mSortLabel);
			RemoveView(mSortSpinner);
			RemoveView(mItemTypeLabel);
			RemoveView(mItemTypeSpinner);
			RemoveView(mCategoryFilterLabel);
			RemoveView(mCategorySpinner);
		}
		if (mSearchType == COMPLETED) {
			RemoveView(mItemTypeLabel);
			RemoveView(mItemTypeSpinner);
		}
		if (mSearchType == PRICECHECK) {
			// You can set a query for a price check search.
			RemoveView(mSortLabel);
			RemoveView(mSortSpinner);
			RemoveView(mItemTypeLabel);
			RemoveView(mItemTypeSpinner);
		}

		// No categories, or an empty list of them, as SetupCategoryFilters skips.
		if (mSearchParameters.mMatchingCategories == null
				|| mSearchParameters.mMatchingCategories.length == 0) {
			// If we have no category filters to show, then don't show any
			// category filter fields.
			RemoveView(mCategoryFilterLabel);
			RemoveView(mCategorySpinner);
		}
	}

	private void RemoveView(View view) {
		// The parent is cast to ViewGroup so the view can be detached; a null parent means it was
		// removed earlier.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}

		// Asks the whole window to lay out again so the remaining fields close up the gap.
		mRootView.requestLayout();
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnCancel) {
			ReturnWithCancel();
		}

		if (v == mBtnOK) {
			String q = mQueryField.getText().toString();
			// A blank query is accepted only with a seller id longer than one character; for
			// example, query "  " with seller "ab" returns OK, while seller "a" shakes the field
			// instead.
			if ((q == null || q.trim().length() == 0)
					&& (mSearchParameters.mSellerId == null || mSearchParameters.mSellerId
							.length() <= 1)) {
				mQueryField.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.shake));
			} else {
				ReturnWithOK();
			}
		}
	}

	private void ReturnWithOK() {
		// Keys are added per type: Query only if the search has a query, Sort for ACTIVE and
		// COMPLETED, ItemTypeFilter only for ACTIVE, and CategoryFilter only when the category
		// spinner has a selection.
		Bundle b = new Bundle();
		if (mSearchParameters.mQuery != null)
			b.putString("Query", mQueryField.getText().toString());
		if (mSearchType != PRICECHECK && mSearchType != PRICES2GO)
			b.putInt("Sort", ((SpinnerItem) mSortSpinner.getSelectedItem()).mId);
		if (mSearchType == ACTIVE)
			b.putInt("ItemTypeFilter",
					((SpinnerItem) mItemTypeSpinner.getSelectedItem()).mId);
		if (mCategorySpinner.getSelectedItem() != null)
			b.putString("CategoryFilter", ((CategoryMatch) mCategorySpinner
					.getSelectedItem()).mId);

		Intent intent = new Intent();
		intent.putExtras(b);
		// The caller receives the bundle as intent extras together with RESULT_OK.
		setResult(RESULT_OK, intent);
		finish();
	}

	private void ReturnWithCancel() {
		// Cancel sends no intent, so the caller gets no extras and no changed values.
		setResult(RESULT_CANCELED, null);
		finish();
	}
}
