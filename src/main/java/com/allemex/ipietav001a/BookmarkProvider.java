/*
 * Serves the bookmarks table of an SQLite file through a content provider. A static block builds
 * the URI matcher and projection map once. onCreate only makes the helper, which opens or creates
 * the file on the first query, insert or delete. Each of query, getType, insert and delete accepts
 * just the bookmarks directory URI and throws for any other; insert and delete then notify
 * observers so that cursors watching the data can refresh.
 */
package com.allemex.ipietav001a;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.allemex.ipietav001a.Bookmark.Bookmarks;

import java.util.HashMap;

public class BookmarkProvider extends ContentProvider {

	private static final String TAG = "BookmarkProvider";

	private static final String DATABASE_NAME = "bookmarks.sql";
	/**
	 * Raising this number makes onUpgrade drop and rebuild the table, losing every stored
	 * bookmark.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String BOOKMARK_TABLE_NAME = "bookmarks";

	private DatabaseHelper mOpenHelper;

	/**
	 * Maps every allowed column name to itself; once it is set on the query builder, a projection
	 * naming a column not listed here is rejected.
	 */
	private static HashMap<String, String> sBookmarksProjectionMap;

	/**
	 * Match code for the whole-table URI only; no code is registered for a single row, so a URI
	 * with an appended id matches nothing and the methods below throw.
	 */
	private static final int BOOKMARKS = 1;

	private static final UriMatcher sUriMatcher;

	// .................. bookmark names .............................
	public static String[] bookmarkNamesArray = null;
	public static int[] bookmarkNumbersArray = null;
	public static int[] bookmarkArray = null;
	public static String[] bookmarkTypesArray = null;
	
	public static final String AUTHORITY = "com.allemex.ipietav001a.bookmarkprovider";

	public BookmarkProvider() {
	}

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			Log.i(TAG, "DatabaseHelper: DatabaseHelper(Context context)");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "DatabaseHelper: onCreate(SQLiteDatabase db)");

			// The column names come from the Bookmarks contract, so a column added there also
			// needs adding here and in the projection map before queries can return it.
			db.execSQL("CREATE TABLE " + BOOKMARK_TABLE_NAME + " ("
					+ Bookmarks._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ Bookmarks.TITLE + " TEXT," + Bookmarks.BOOKMARK
					+ " INTEGER," + Bookmarks.CREATED_DATE + " INTEGER,"
					+ Bookmarks.MODIFIED_DATE + " INTEGER" + ");");

			Log.i(TAG, "DatabaseHelper: onCreate(SQLiteDatabase db) 2");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS notes");
			db.execSQL("DROP TABLE IF EXISTS " + BOOKMARK_TABLE_NAME);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened, and created if absent, on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());

		Log.i(TAG, "BookmarkProvider onCreate");

		return true;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db;
		Cursor c = null;

		switch (sUriMatcher.match(uri)) {
		case BOOKMARKS:
			Log.i(TAG, "BookmarkProvider query: case BOOKMARKS");

			qb.setTables(BOOKMARK_TABLE_NAME);
			qb.setProjectionMap(sBookmarksProjectionMap);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		String orderBy;
		if (sortOrder == null) {
			orderBy = Bookmarks.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}

		// Get the database and run the query
		Log.i(TAG, "BookmarkProvider query: before readable");

		db = mOpenHelper.getReadableDatabase();
		// Callers must handle a null result, because c stays null when the helper gives back no
		// database or a closed one.
		if (db != null) {
			if (db.isOpen()) {
				Log.i(TAG, "BookmarkProvider query: database is open");
				c = qb.query(db, projection, selection, selectionArgs, null,
						null, orderBy);
			} else {
				Log.i(TAG, "BookmarkProvider query: database not open");
			}
		} else {
			Log.i(TAG, "BookmarkProvider query: null database");
		}

		return c;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case BOOKMARKS:
			return Bookmarks.CONTENT_TYPE;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Validate the requested uri
		if (sUriMatcher.match(uri) != BOOKMARKS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		Log.i(TAG, "insert");

		// Passing BOOKMARK as the null-column hack lets an empty ContentValues still insert a row,
		// with that column set to NULL.
		long rowId = db.insert(BOOKMARK_TABLE_NAME, Bookmarks.BOOKMARK,
				initialValues);
		// SQLiteDatabase.insert returns -1 on failure, so a failed insert falls through to the
		// exception below; a new row id of 7 yields CONTENT_URI with /7 appended.
		if (rowId > 0) {
			Log.i(TAG, "insert: rowId: " + rowId);

			Uri bookmarkUri = ContentUris.withAppendedId(
					Bookmarks.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(bookmarkUri, null);
			return bookmarkUri;
		}

		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		Log.i(TAG, "delete");

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case BOOKMARKS:
			// A null where clause deletes every row of the table.
			count = db.delete(BOOKMARK_TABLE_NAME, where, whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified only when at least one row was removed, and on the directory URI
		// passed in rather than on a per-row URI.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	/**
	 * Releases the helper's open connection; a later query or write reopens it through the helper.
	 */
	public void close() {
		if (mOpenHelper != null) {
			mOpenHelper.close();
		}
	}

	static {
		// Runs once when the class loads, so the matcher and map exist before any provider method
		// uses them; only the path bookmarks under AUTHORITY is registered.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, "bookmarks", BOOKMARKS);


		sBookmarksProjectionMap = new HashMap<String, String>();
		sBookmarksProjectionMap.put(Bookmarks._ID, Bookmarks._ID);
		sBookmarksProjectionMap.put(Bookmarks.TITLE, Bookmarks.TITLE);
		sBookmarksProjectionMap.put(Bookmarks.BOOKMARK, Bookmarks.BOOKMARK);
		sBookmarksProjectionMap.put(Bookmarks.CREATED_DATE,
				Bookmarks.CREATED_DATE);
		sBookmarksProjectionMap.put(Bookmarks.MODIFIED_DATE,
				Bookmarks.MODIFIED_DATE);
	}
}
