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

import java.util.HashMap;

/**
 * Content provider for one settings table, reached only through the collection URI "settings"
 * under AUTHORITY; any other URI throws IllegalArgumentException.
 */
public class IPSettingProvider extends ContentProvider {
	   
	private static final String TAG = "SettingProvider";
	public static int[] settingArray;
	// Creates a UriMatcher object.
    private static final UriMatcher sUriMatcher;

	private static HashMap<String, String> sSettingsProjectionMap;
	
	/*
	 * Always increment DATABASE_VERSION when changing the database schema
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * Renaming the file starts a fresh empty database rather than upgrading the old one.
	 */
	private static final String DATABASE_NAME = "settings.sql";
	private static final String SETTING_TABLE_NAME = "settings";
	
	public static final String AUTHORITY = "com.allemex.ipietav001a.settingprovider";

	/**
	 * URI match code for the settings table.
	 */
	
	private static final int SETTINGS = 1;

	/**
	 * This class helps open, create, and upgrade the database file
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		 DatabaseHelper(Context context) { 
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			 
			 Log.i(TAG,"DatabaseHelper: DatabaseHelper(Context context)");
		 }
	    
	    
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG,"DatabaseHelper: onCreate(SQLiteDatabase db)");
			// _id AUTOINCREMENT means row ids are never reused, so insert's rowId > 0 check holds
			// for every stored row.
			db.execSQL("CREATE TABLE " + SETTING_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
	            + "title TEXT,setting INTEGER,date INTEGER" + ");");
			Log.i(TAG,"DatabaseHelper: onCreate(SQLiteDatabase db) 2");
		}
		
	  
		@Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
	                + newVersion + ", which will destroy all old data");

	        // Any version change, up or down, drops both the old notes table and the settings
	        // table and recreates settings empty, so all stored settings are lost.
	        db.execSQL("DROP TABLE IF EXISTS notes");
	        db.execSQL("DROP TABLE IF EXISTS " + SETTING_TABLE_NAME);
	        onCreate(db);

	    }
			 
		
	}
	
	/**
	 * The database that the provider uses as its underlying data store
	 */
	private DatabaseHelper mOpenHelper;
	
	/** Static initializations */
	static {
		// Creates and initializes the URI matcher
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "settings", SETTINGS);
   
	 // Creates a new projection map instances. The map returns a column name
        // given a string. The two are usually equal.
        sSettingsProjectionMap = new HashMap<String, String>();
        // With a projection map set, the query builder rejects requested columns not listed here,
        // and a null projection returns all four.
        sSettingsProjectionMap.put("_id","_id");
        sSettingsProjectionMap.put("title","title");
        sSettingsProjectionMap.put("setting","setting");
        sSettingsProjectionMap.put("date","date");

	   
	}
	
	   /**
     *
     * This is called when a client calls {@link android.content.ContentResolver#delete(Uri, String, String[])}.
     *
     * @param uri The URI of the records to delete.
     * @param where An SQL "WHERE" clause that selects records based on their column values. If this is null,
     * then all records that match the URL pattern are selected.
     * @param whereArgs An array of selection criteria. If the "where" param contains value placeholders ("?"), then
     * each placeholder is replaced by the corresponding element in the array.
     * @return The number of rows deleted.
     * @throws IllegalArgumentException if the incoming URI pattern is invalid.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
    	Log.i(TAG, "delete");
        // Opens the database object in "write" mode.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        // Does the delete based on the incoming URI pattern.
        switch (sUriMatcher.match(uri)) {
        // A null where deletes every row in the table.
        case SETTINGS:
              

                // Does the delete and returns the number of rows deleted.
                count = db.delete(
                    SETTING_TABLE_NAME,  // The database table name.
                    where,                     // The incoming where clause column names.
                    whereArgs                  // The incoming where clause values.
                );
                break;
            // If the incoming pattern is invalid, throws an exception.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        /*Gets a handle to the content resolver for your app's ContentResolver object. */
        if (count > 0) {getContext().getContentResolver().notifyChange(uri, null); }

       
        // Returns the number of rows deleted.
        return count;
    }

    /**

     *
     * This method returns the content provider's MIME type.
     *
     * @param uri The URI to return a MIME type for.
     * @return The corresponding MIME type.
     * @throws IllegalArgumentException if the incoming URI pattern is invalid.
     */
    @Override
    public String getType(Uri uri) {

        /**
         * Chooses the MIME type based on the incoming URI pattern
         */
        switch (sUriMatcher.match(uri)) {
            case SETTINGS:
               // Only a directory type is returned because no single-row URI pattern is
               // registered.
               return IPSetting.IPSettings.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }            
    }

    
    
    /**
     *
     * This is called when a client calls {@link android.content.ContentResolver#insert(Uri, ContentValues)}.
     *
     * @param uri The content URI for the insertion.
     * @param initialValues A set of column_name/value pairs to add to the database.
     * @return The URI of the inserted row.
     * @throws IllegalArgumentException if the URI is invalid or the insertion fails.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        Uri settingUri;

        switch (sUriMatcher.match(uri)) {
  
        case SETTINGS:
    		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    		Log.i(TAG,"insert");
    		// "setting" is the null-column hack: with empty or null values SQLite cannot insert a
    		// row with no columns, so setting is written as NULL instead. insert returns -1 on
    		// failure.
    		long rowId = db.insert(SETTING_TABLE_NAME,"setting", initialValues);
            // If the insert succeeded, the row ID exists.
            if (rowId > 0) {
               
                Log.i(TAG,"insert: rowId: "+rowId);
            	// Creates a URI with the settings content URI and the new row ID appended to it.
            	settingUri = ContentUris.withAppendedId(IPSetting.IPSettings.CONTENT_URI, rowId);
            	getContext().getContentResolver().notifyChange(settingUri, null);
            	return settingUri;
            	
            }
            
             // If the insert didn't succeed, then the rowID is <= 0. Throws an exception.
            	throw new IllegalArgumentException("Unknown URI " + uri);
        
        // On any other URI type, throws an exception.
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        
    }

	@Override
	public boolean onCreate() {
	    mOpenHelper = new DatabaseHelper(getContext());
	    Log.i(TAG,"IPSettingProvider onCreate");
	    return true;
	}

    /**
    *
    * This is called when a client calls {@link android.content.ContentResolver#query(Uri, String[], String, String[], String)}.
    *
    * @param uri The datasource of the query to perform.
    * @param projection The columns to return as a result of the query.
    * @param selection The selection criteria. This filters out rows not to be returned.
    * @param selectionArgs The Criteria to use to select rows.
    * @param sortOrder The order to use to sort rows.
    * @return A Cursor object with the query result, or null if the database is unavailable.
    * @throws IllegalArgumentException if the incoming URI pattern is invalid.
    */

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
	        String[] selectionArgs, String sortOrder) {
		Cursor c = null;
	    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

	    switch (sUriMatcher.match(uri)) {
	      case SETTINGS:
	    	  Log.i(TAG,"IPSettingProvider query: case SETTINGS");
	    	  qb.setTables(SETTING_TABLE_NAME);

	          qb.setProjectionMap(sSettingsProjectionMap);
	          Log.i(TAG,"IPSettingProvider query: before readable");
	          // Opening the database may create or upgrade it here on the first query.
	          SQLiteDatabase db = mOpenHelper.getReadableDatabase();
	          if (db != null) {
	        	  if (db.isOpen()) {
	        		  Log.i(TAG,"IPSettingProvider query: database is open");
	        		  // Both groupBy and having are null, so grouping cannot be pushed through
	        		  // this provider.
	        		  c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	        	  }
	        	  else {
	        		  Log.i(TAG,"IPSettingProvider query: database not open");
	        	  }
	          }
	          else {
	        	  Log.i(TAG,"IPSettingProvider query: null database");
	          }
	          break;
	      default:
	          throw new IllegalArgumentException("Unknown URI " + uri);
	    }
	    // Null when the database could not be obtained or was not open; callers must check before
	    // using the cursor.
	    return c;
	}

    
	@Override
	public int update(Uri uri, ContentValues values, String selection,
	        String[] selectionArgs) {
	   return 0;
	}
	
	/**
	 * After this, the next getWritableDatabase or getReadableDatabase call reopens the file.
	 */
	public void close() {
	    if (mOpenHelper != null) {
	    	mOpenHelper.close();
	    }
	}

	
}
