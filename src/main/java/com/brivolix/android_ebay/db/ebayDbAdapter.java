/*
 * Wraps one SQLite database with four tables: watching, bidding and alarms keyed by item id, and
 * history holding one saved search per query string. open() must run before any table method,
 * because it builds the helper and sets mDb, which every method uses; close() releases it. Each
 * table has create, delete-one, delete-all and fetch methods, and history adds an update. The
 * fetch methods hand back cursors the caller must close, and single-row fetches come positioned on
 * their first row. Delete and update results are true only when at least one row changed.
 */
package com.brivolix.android_ebay.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brivolix.android_ebay.data.SearchParameters;

public class ebayDbAdapter {
    private static final String TAG = "ebayDbAdapter";
    
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static final String DATABASE_NAME = "ebay";
    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on an existing database, which here drops
     * every table and its rows.
     */
    private static final int DATABASE_VERSION = 3;

    // watching table
    private static final String TABLE_CREATE_WATCHING =
        "CREATE TABLE watching (itemid INTEGER PRIMARY KEY);";
    
    // bidding table
    private static final String TABLE_CREATE_BIDDING =
        "CREATE TABLE bidding (itemid INTEGER PRIMARY KEY);";
    
    // alarms table
    private static final String TABLE_CREATE_ALARMS =
        "CREATE TABLE alarms (itemid INTEGER PRIMARY KEY, endtime BIGINT);";
    
    // search history table
    private static final String TABLE_CREATE_SEARCH_HISTORY =
        "CREATE TABLE history (query TEXT PRIMARY KEY, aSort INTEGER, cSort INTEGER, itf INTEGER, cf TEXT, minP REAL, maxP REAL, sellerId TEXT, fso INTEGER, lastmodified BIGINT);";
    
    private final Context mCtx;

    /**
     * SQLiteOpenHelper calls onCreate when the database file doesn't exist yet, and onUpgrade when
     * the stored version is lower than DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TABLE_CREATE_WATCHING);
            db.execSQL(TABLE_CREATE_BIDDING);
            db.execSQL(TABLE_CREATE_ALARMS);
            db.execSQL(TABLE_CREATE_SEARCH_HISTORY);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // IF EXISTS keeps the upgrade from failing when a table is missing; onCreate then
            // rebuilds all four tables empty.
            db.execSQL("DROP TABLE IF EXISTS watching;");
            db.execSQL("DROP TABLE IF EXISTS bidding;");
            db.execSQL("DROP TABLE IF EXISTS alarms;");
            db.execSQL("DROP TABLE IF EXISTS history;");
            onCreate(db);
        }
    }    

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     */
    public ebayDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    public ebayDbAdapter open() throws SQLException {
        // getWritableDatabase creates or upgrades the file as needed; returning this lets a caller
        // chain open() onto the constructor.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // mDb is closed along with the helper, so the table methods need another open() before
        // use.
        mDbHelper.close();
    }
    
    // watching table
    public long createWatchedItem(long itemid) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("itemid", itemid);
        // insert returns the new row id, or -1 on failure, for example when the item id is already
        // in the table as its primary key.
        return mDb.insert("watching", null, initialValues);
    }
    
    public boolean deleteWatchedItem(long itemid) {
        // The id is a long, so concatenating it puts only digits and an optional minus sign into
        // the where clause.
        return mDb.delete("watching", "itemid=" + itemid, null) > 0;
    }

    public boolean deleteAllWatchedItems() {
        // A null where clause removes every row; the result is false when the table was already
        // empty.
        return mDb.delete("watching", null, null) > 0;
    }
    
    public Cursor fetchAllWatchedItems() {
        // No orderBy is given, so rows come in whatever order SQLite returns them.
        return mDb.query("watching", new String[] {"itemid"}, null, null, null, null, null);
    }
    
    public Cursor fetchWatchedItem(long itemid) throws SQLException {
        // The distinct query on a primary key yields zero or one row. moveToFirst lets the caller
        // read it straight away, and on no match getCount() is 0.
        Cursor mCursor = mDb.query(true, "watching", new String[] {"itemid"},  
        		"itemid=" + itemid, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    
    // bidding table
    public long createBiddingItem(long itemid) {
        // Same shape as the watching methods, against the bidding table.
        ContentValues initialValues = new ContentValues();
        initialValues.put("itemid", itemid);
        return mDb.insert("bidding", null, initialValues);
    }
    
    public boolean deleteBiddingItem(long itemid) {
        return mDb.delete("bidding", "itemid=" + itemid, null) > 0;
    }

    public boolean deleteAllBiddingItems() {
        return mDb.delete("bidding", null, null) > 0;
    }
    
    public Cursor fetchAllBiddingItems() {
        return mDb.query("bidding", new String[] {"itemid"}, null, null, null, null, null);
    }
    
    public Cursor fetchBiddingItem(long itemid) throws SQLException {
        Cursor mCursor = mDb.query(true, "bidding", new String[] {"itemid"},  
        		"itemid=" + itemid, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    
    // alarms table
    public long createAlarm(long itemid, long endtime) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("itemid", itemid);
        initialValues.put("endtime", endtime);
        return mDb.insert("alarms", null, initialValues);
    }
    
    public boolean deleteAlarm(long itemid) {
        // Unlike the other tables, the id is quoted here, as in itemid='42'. SQLite applies
        // numeric affinity to the literal when comparing it with the INTEGER column, so it matches
        // the same row as the unquoted form.
        return mDb.delete("alarms", "itemid='" + itemid + "'", null) > 0;
    }

    public boolean deleteAllAlarms() {
        return mDb.delete("alarms", null, null) > 0;
    }
    
    public Cursor fetchAllAlarms() {
        return mDb.query("alarms", new String[] {"itemid", "endtime"}, null, null, null, null, null);
    }
    
    public Cursor fetchAlarm(long itemid) throws SQLException {
        Cursor mCursor = mDb.query(true, "alarms", new String[] {"itemid", "endtime"},  
        		"itemid=" + itemid, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    // history table
    public long createHistoryItem(SearchParameters search) {
        // Writes every search field plus the current time as lastmodified, which fetchAllHistory
        // sorts on; fso holds 1 or 0 for the boolean. A query already stored makes insert return
        // -1, which is why History checks first.
        ContentValues initialValues = new ContentValues();
        initialValues.put("query", search.mQuery);
        initialValues.put("aSort", search.mActiveSort);
        initialValues.put("cSort", search.mCompletedSort);
        initialValues.put("itf", search.mItemTypeFilter);
        initialValues.put("cf", search.mCategoryFilter);
        initialValues.put("minP", search.mMinPrice);
        initialValues.put("maxP", search.mMaxPrice);
        initialValues.put("sellerId", search.mSellerId);
        initialValues.put("fso", (search.mFreeShippingOnly) ? 1 : 0);
        initialValues.put("lastmodified", System.currentTimeMillis());
        return mDb.insert("history", null, initialValues);
    }
    
    public Cursor fetchHistoryItem(String query) throws SQLException {
        // The query is bound through ?, so apostrophes or other quotes in it need no escaping;
        // lastmodified is the one column not read back.
        Cursor mCursor = mDb.query(true, "history", new String[] {"query", "aSort", "cSort", "itf", "cf", "minP",  "maxP", "sellerId",  "fso"},  
        		"query=?", new String[] {query}, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
 
    
    public boolean updateHistoryItem(SearchParameters search) {
        ContentValues args = new ContentValues();
        args.put("query", search.mQuery);
        args.put("aSort", search.mActiveSort);
        args.put("cSort", search.mCompletedSort);
        args.put("itf", search.mItemTypeFilter);
        args.put("cf", search.mCategoryFilter);
        args.put("minP", search.mMinPrice);
        args.put("maxP", search.mMaxPrice);
        args.put("sellerId", search.mSellerId);
        args.put("fso", (search.mFreeShippingOnly) ? 1 : 0);
        // Refreshing the timestamp on every update moves a repeated search to the top of the
        // newest-first history list.
        args.put("lastmodified", System.currentTimeMillis());
        // Matches on search.mQuery as given, the key History looks the row up by.
        return mDb.update("history", args, "query=?", new String[] {search.mQuery}) > 0;
    }
    
    public boolean deleteHistoryItem(String query) {
        return mDb.delete("history", "query=?", new String[] {query}) > 0;
    }
    
    public boolean deleteAllHistory() {
        return mDb.delete("history", null, null) > 0;
    }

    public Cursor fetchAllHistory() {
        // Newest first by lastmodified; GetAllHistory relies on this order to keep the most recent
        // entries and prune the rest.
        return mDb.query("history", new String[] {"query", "aSort", "cSort", "itf", "cf", "minP",  "maxP", "sellerId", "fso"}, null, null, null, null, "lastmodified DESC");
    }
}
