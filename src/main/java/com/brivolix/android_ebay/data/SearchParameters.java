/*
 * Holds a search's query and filters, derives a cache key and numeric id from them, and renders
 * them as localized HTML text. It also saves the chosen sorts and item type filter as defaults and
 * reads saved searches from a binary stream. Each new instance takes its sorts and item type
 * filter from the static defaults in ebayApplication. SaveDefaultSearchParameters writes them back
 * to those statics and to the "Prefs" preferences, so later instances start from the last saved
 * choice. All text methods resolve strings through ebayApplication.mContext, which must be set
 * before they are called.
 */
package com.brivolix.android_ebay.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spanned;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.local.Country;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;

public class SearchParameters
{
	/**
	 * Sort codes 0 to 7; GetSortOptionAsString returns null for any other value.
	 */
	final public static int SORT_BEST_MATCH = 0;
	final public static int SORT_ENDING_SOONEST_FIRST = 1;
	final public static int SORT_NEWLY_LISTED_FIRST = 2;
	final public static int SORT_LOWEST_PRICE_FIRST = 3;
	final public static int SORT_HIGHEST_PRICE_FIRST = 4;
	final public static int SORT_END_DATE_RECENT_FIRST = 5;
	final public static int SORT_DATE_LISTED_OLDEST_FIRST = 6;
	final public static int SORT_DISTANCE_CLOSEST_FIRST = 7;

	/**
	 * Item type codes 0 to 3; GetItemTypeFilterAsString returns null for any other value.
	 */
	final public static int ITEM_TYPE_ALL = 0;
	final public static int ITEM_TYPE_AUCTION_ONLY = 1;
	final public static int ITEM_TYPE_FIXED_PRICE_ONLY = 2;
	final public static int ITEM_TYPE_STORE_ONLY = 3;

	public String mQuery;
	public String mCategoryFilter = null; // null if no selected category.
	/**
	 * A price of zero or below counts as no bound in TextDescribingSavedSearchParameters.
	 */
	public Double mMinPrice = -99.99;
	public Double mMaxPrice = -99.99;
	public String mSellerId = null;
	public boolean mFreeShippingOnly = false;
	public boolean mDeal = false;
	public boolean mSellerSearch = false;

	public String mSavedSearchName = null;

	public CategoryMatch [] mMatchingCategories;

	/**
	 * Copied from the app-wide defaults each time an instance is created.
	 */
	public int mActiveSort = ebayApplication.mDefaultActiveSort;
	public int mCompletedSort = ebayApplication.mDefaultCompletedSort;
	public int mItemTypeFilter = ebayApplication.mDefaultItemTypeFilter;


	public SearchParameters()
	{
	}


	public SearchParameters(String query)
	{
		this();
		mQuery = query;
	}


	/**
	 * Later flags override earlier prefixes: seller search beats deal, which beats active or
	 * completed. For example, query "lamp" marked completed with no flags gives "Completedlamp"
	 * followed by the id. A deal key drops the query from its prefix, but the id still hashes it.
	 */
	public String GetUniqueKey(boolean completed)
	{
		String key = "Active" + mQuery;
		
		if (completed)
			key = "Completed" + mQuery;
		
		if (mDeal)
			key = "Deal";
		
		if (mSellerSearch)
			key = "SellerSearch" + mSellerId;

		key += GetUniqueId(completed);

		return key;
	}


	/**
	 * Adds string hashes to the setting codes, each scaled by its own power of ten, and adds
	 * 100000 for an active search and 0 for a completed one. Example: with no strings, active sort
	 * 1, completed sort 2, item type 3 and not completed, the id is 100+2000+30000+100000 =
	 * 132100.
	 */
	public long GetUniqueId(boolean completed)
	{
		long id = 0;

		if (mQuery != null)	id += Utilities.HashStringToLong(mQuery);
		if (mSellerId != null) id += Utilities.HashStringToLong(mSellerId);

		if (mCategoryFilter != null) id += Utilities.HashStringToLong(mCategoryFilter);

		id += (100L * mActiveSort);
		id += (1000L * mCompletedSort);
		id += (10000L * mItemTypeFilter);

		id += (100000L * (completed ? 0 : 1));

		return id;
	}


	/**
	 * Without a list of matching categories, or when the filter isn't among them, the raw filter
	 * id is shown in the category label.
	 */
	public String GetSelectedCategoryName()
	{
		if (mCategoryFilter == null)
			return ebayApplication.mContext.getString(R.string.all_categories);
		else if (mMatchingCategories == null)
			return ebayApplication.mContext.getString(R.string.Category_XX).replace("XX", mCategoryFilter);
		else
			for (CategoryMatch cm : mMatchingCategories)
				if (cm.mId != null)
					if (cm.mId.equals(mCategoryFilter))
						return cm.mName;

		return ebayApplication.mContext.getString(R.string.Category_XX).replace("XX", mCategoryFilter);
	}


	public String GetSortOptionAsString(int so)
	{
		String sortAsString = null;

		switch(so)
		{
			case SORT_BEST_MATCH:
				sortAsString = ebayApplication.mContext.getString(R.string.SORT_BEST_MATCH);
				break;
			case SORT_ENDING_SOONEST_FIRST:
				sortAsString = ebayApplication.mContext.getString(R.string.SORT_ENDING_SOONEST_FIRST);
				break;
			case SORT_NEWLY_LISTED_FIRST:
				sortAsString = ebayApplication.mContext.getString(R.string.SORT_NEWLY_LISTED_FIRST);
				break;
			case SORT_LOWEST_PRICE_FIRST:
				sortAsString = ebayApplication.mContext.getString(R.string.SORT_LOWEST_PRICE_FIRST);
				break;
			case SORT_HIGHEST_PRICE_FIRST:
				sortAsString = ebayApplication.mContext.getString(R.string.SORT_HIGHEST_PRICE_FIRST);
				break;
			case SORT_END_DATE_RECENT_FIRST:
				sortAsString = ebayApplication.mContext.getString(R.string.SORT_END_DATE_RECENT_FIRST);
				break;
			case SORT_DATE_LISTED_OLDEST_FIRST:
				sortAsString = ebayApplication.mContext.getString(R.string.SORT_DATE_LISTED_OLDEST_FIRST);
				break;
			case SORT_DISTANCE_CLOSEST_FIRST:
				sortAsString = ebayApplication.mContext.getString(R.string.SORT_DISTANCE_CLOSEST_FIRST);
				break;
		}

		return sortAsString;
	}


	public String GetItemTypeFilterAsString(int itf)
	{
		String itfAsString = null;

		switch(itf)
		{
			case ITEM_TYPE_ALL:
				itfAsString = ebayApplication.mContext.getString(R.string.ITEM_TYPE_ALL);
				break;
			case ITEM_TYPE_AUCTION_ONLY:
				itfAsString = ebayApplication.mContext.getString(R.string.ITEM_TYPE_AUCTION_ONLY);
				break;
			case ITEM_TYPE_FIXED_PRICE_ONLY:
				itfAsString = ebayApplication.mContext.getString(R.string.ITEM_TYPE_FIXED_PRICE_ONLY);
				break;
			case ITEM_TYPE_STORE_ONLY:
				itfAsString = ebayApplication.mContext.getString(R.string.ITEM_TYPE_STORE_ONLY);
				break;
		}

		return itfAsString;
	}


	/**
	 * Uses GetSelectedCategoryName, so a filter with no matching category shows its raw id.
	 */
	public String TextDescribingCategory()
	{
		if (mCategoryFilter == null)
			return ebayApplication.mContext.getString(R.string.all_categories);
		else
			return ebayApplication.mContext.getString(R.string.in_category_XX).replace("XX", GetSelectedCategoryName());
	}


	public Spanned TextDescribingSearch(int searchType)
	{
		// Search type 2 omits the sort and item type; type 1 omits the item type.

		String searchDescription = ebayApplication.mContext.getString(R.string.searching_for);
		// The query is inserted into the HTML as is, wrapped in bold quotes.
		searchDescription += " <b>\"" + mQuery + "\"</b>.<br />";
		searchDescription += TextDescribingCategory() + ".";
		
		if (searchType == 2)
			return Html.fromHtml(searchDescription);
		
		searchDescription += "<br />" + ebayApplication.mContext.getString(R.string.sort_label) + " ";
		// Only 0 selects the active sort; 1 and any other value use mCompletedSort. A type other
		// than 1 or 2 still gets the item type line.
		String sortTitle = GetSortOptionAsString((searchType == 0) ? mActiveSort : mCompletedSort);
		
		searchDescription += sortTitle;
		searchDescription += ".";

		if (searchType == 1)
			return Html.fromHtml(searchDescription);
		
		searchDescription += "<br />" + ebayApplication.mContext.getString(R.string.item_type_label) + " ";
		String itemTypeFilter = GetItemTypeFilterAsString(mItemTypeFilter);
		
		searchDescription += itemTypeFilter;
		searchDescription += ".";

		return Html.fromHtml(searchDescription);
	}


	/**
	 * The sort line is always present. Other lines appear only when they differ from the defaults:
	 * category when one is set, item type when it is not ALL, and price when either bound is
	 * positive.
	 */
	public Spanned TextDescribingSavedSearchParameters()
	{
		String parametersText = "";

		if (mCategoryFilter != null)
			parametersText += TextDescribingCategory() + "<br />";

		parametersText += ebayApplication.mContext.getString(R.string.sort_label) + " " +
		                  GetSortOptionAsString(mActiveSort);

		if (mItemTypeFilter != ITEM_TYPE_ALL)
			parametersText += "<br />" + ebayApplication.mContext.getString(R.string.item_type_label) + " " +
			                  GetItemTypeFilterAsString(mItemTypeFilter);

		if ((mMinPrice > 0) || (mMaxPrice > 0))
		{
			String currencyString = Country.getDefaultCurrency(ebayApplication.mCurrentCountryCode);

			// Prices become whole cents by truncation, so 12.349 gives 1234. A positive minimum
			// and maximum show as "min - max", only a minimum as "> min", and only a maximum as "<
			// max".
			int minPriceInPennies = (int)(mMinPrice * 100);
			int maxPriceInPennies = (int)(mMaxPrice * 100);

			if ((minPriceInPennies > 0) && (maxPriceInPennies > 0))
				parametersText += "<br />" + Utilities.CentsToDollars(currencyString, minPriceInPennies, ebayApplication.mCurrentCountryCode) + " - " +
			                  Utilities.CentsToDollars(currencyString, maxPriceInPennies, ebayApplication.mCurrentCountryCode);

			if ((minPriceInPennies > 0) && !(maxPriceInPennies > 0))
				parametersText += "<br />> " + Utilities.CentsToDollars(currencyString, minPriceInPennies, ebayApplication.mCurrentCountryCode);

			if (!(minPriceInPennies > 0) && (maxPriceInPennies > 0))
				parametersText += "<br />< " + Utilities.CentsToDollars(currencyString, maxPriceInPennies, ebayApplication.mCurrentCountryCode);
		}

		return Html.fromHtml(parametersText);
	}


	/**
	 * Updates the statics first so instances created afterwards pick up the new values at once.
	 * Then commit writes the preferences synchronously under the keys "das", "dcs" and "itf".
	 */
	public void SaveDefaultSearchParameters()
	{
    	// Update static fields.
    	
    	ebayApplication.mDefaultActiveSort = mActiveSort;
    	ebayApplication.mDefaultCompletedSort = mCompletedSort;
    	ebayApplication.mDefaultItemTypeFilter = mItemTypeFilter;
    	
    	// Update shared preference.
    	
    	SharedPreferences sp = ebayApplication.mContext.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        
        spe.putInt("das", mActiveSort);
        spe.putInt("dcs", mCompletedSort);
        spe.putInt("itf", mItemTypeFilter);
        
        spe.commit();
	}


	/**
	 * Unlike Deal, the category filter and seller id are neither trimmed nor set to null. An empty
	 * string stays non-null, so GetSelectedCategoryName treats it as a chosen category. mDeal,
	 * mSellerSearch and mMatchingCategories are not read and keep their current values.
	 */
	public void PopulateFieldsFromDataInputStream(DataInputStream dis) throws IOException
	{
		mSavedSearchName = dis.readUTF();
		mQuery = dis.readUTF();
		mActiveSort = dis.readInt();
		mCompletedSort = dis.readInt();
		mItemTypeFilter = dis.readInt();
		mCategoryFilter = dis.readUTF();
		mMinPrice = dis.readDouble();
		mMaxPrice = dis.readDouble();
		mSellerId = dis.readUTF();
		mFreeShippingOnly = dis.readBoolean();
	}
}
