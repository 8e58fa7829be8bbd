package com.allemex.ipietav001a;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies SQLite files from the assets folder into the "databases" directory from getDir and opens
 * them read-only. Most state is static, so all instances share the last selected database.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "AlleMexV001_DataBaseHelper";

	/**
	 * Set when a package named com.allemex.allemex001 shares this app's user id. Once true it is
	 * never reset.
	 */
	public static boolean allemex001IsLoaded = false;

	// Directory holding the copied databases.
	private static String DB_PATH;
	private static String DB_PATH_FULL;

	/**
	 * super() reads DB_NAME at construction, so a new helper takes the name left by the previous
	 * createDataBase call. Before any call it is null.
	 */
	private static String DB_NAME;
	private SQLiteDatabase myDataBase;

	private static String mySuffix;
	private static String mySqlID;

	private static int mySqlType;
	private static int myPart;
	private static int myChapter;
	private static int myParagraph;

	private static Context prefContext = null;
	private static File databaseFile;

	SharedPreferences pref = null;
	private final Context myContext;

	private static int mySqlIndex;
	public int indexAlleMex;


	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, 1);

		myContext = context;

		// check if alleMex001 shares this app's user id
		PackageManager packageManager = context.getPackageManager();
		String[] myPackages = packageManager.getPackagesForUid(context
				.getApplicationInfo().uid);
		String pkg = "com.allemex.allemex001";

		for (int j = 0; j < myPackages.length; j++) {
			if (myPackages[j].equals(pkg)) {
				allemex001IsLoaded = true;
			}
		}

		databaseFile = myContext.getDir("databases", Context.MODE_PRIVATE);
		DB_PATH = databaseFile.getPath();
	}

	/**
	 * Creates an empty database on the system and rewrites it with your own database.
	 * */
	public void createDataBase(int sqlIndex, int indexAlleMexIn) throws IOException {

		mySqlType = 0;
		myParagraph = -1;
		mySqlIndex = sqlIndex;
		indexAlleMex = indexAlleMexIn;

		// -111 selects the bookmarks database. Any other index picks one entry from each of the
		// resource arrays sqlModeArray, suffixesArray and sqlIDArray, all suffixed with
		// indexAlleMex and indexed by mySqlIndex. These arrays must therefore stay parallel.
		if (mySqlIndex == -111) {
			DB_NAME = "bookmarks.sql";
		} else {

			int rID = myContext
					.getResources()
					.getIdentifier("sqlModeArray" + indexAlleMex, "array",
							myContext.getPackageName());
			mySqlType = myContext.getResources().getIntArray(rID)[mySqlIndex];// sqlModeArray

			rID = myContext
					.getResources()
					.getIdentifier("suffixesArray" + indexAlleMex, "array",
							myContext.getPackageName());

			Log.i(TAG, "suffix 2 is: " + mySqlIndex);
			mySuffix = myContext.getResources().getStringArray(rID)[mySqlIndex];

			DB_NAME = mySuffix + ".sql";

			rID = myContext
					.getResources()
					.getIdentifier("sqlIDArray" + indexAlleMex, "array",
							myContext.getPackageName());

			mySqlID = myContext.getResources().getStringArray(rID)[mySqlIndex];
		}

		DB_PATH_FULL = new File(databaseFile, DB_NAME).getPath();

		// A file that already opens is reused as it is. A changed asset is copied only if the file
		// is missing or unreadable.
		boolean dbExist = checkDataBase();
		if (!dbExist) {
			// Opening the helper's database before copying the asset
			// database into place.
			this.getReadableDatabase();
			try {

				if (mySqlIndex == -111) {
					copyBookmarksDataBase();
				} else {

					copyDataBase();
				}
			} catch (IOException e) {
				// The IOException becomes an unchecked Error, so callers catching IOException will
				// not see it.
				throw new Error("Error copying database");
			}
		}
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each time
	 * you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;

		try {
			// Any open failure, missing file or damaged file alike, counts as absent and leads to
			// a fresh copy over it.
			checkDB = SQLiteDatabase.openDatabase(DB_PATH_FULL, null,
					SQLiteDatabase.OPEN_READONLY);

		} catch (SQLiteException e) {
			// database doesn't exist yet.
		}

		if (checkDB != null) {
			checkDB.close();
		}

		return checkDB != null;
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transferring bytestream.
	 * */
	private void copyBookmarksDataBase() throws IOException {

		File mydir = new File(DB_PATH);
		mydir.mkdirs();
		File file = new File(mydir, DB_NAME);
		OutputStream myOutput = new FileOutputStream(file);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;

		InputStream myInput = myContext.getAssets().open("bookmarks.sql");

		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myInput.close();
		myOutput.flush();
		myOutput.close();
	}

	/**
	 * For every package sharing this user id, including this one, deletes each file in its
	 * databases directory unless the name contains "bookmarks.sql" or "settings.sql".
	 */
	public void removeOtherDatabaseFiles(boolean searchAll) {

		PackageManager packageManager = myContext.getPackageManager();
		String[] myPackages = packageManager.getPackagesForUid(myContext
				.getApplicationInfo().uid);

		for (String aPackage : myPackages) {
			Log.i(TAG,
					"DataBaseHelper: package: " + aPackage);
			if (aPackage != null) {
				try {

					// A package that cannot be resolved is logged and skipped. The other packages
					// are still cleaned.
					Context ctx = myContext.createPackageContext(aPackage, 0);

					File databaseFileToBeRemoved = ctx
							.getDir("databases", Context.MODE_PRIVATE);

					// mkdirs returning true means the directory was only just created, so there is
					// nothing to delete.
					if (databaseFileToBeRemoved.mkdirs()) {

					} else {
						File[] fileArray = databaseFileToBeRemoved
								.listFiles();

						if (fileArray != null) {
							for (File f : fileArray) {
								String s = f.getName();
								boolean deleteMe = true;
								if (s.contains("bookmarks.sql"))
									deleteMe = false;

								if (s.contains("settings.sql"))
									deleteMe = false;

								if (deleteMe) {
									f.delete();
								}
							}
						}
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transferring bytestream.
	 * */
	private void copyDataBase() throws IOException {

		// Must run before the new file is written. Afterwards it would delete that file too, since
		// its name is protected only if it contains bookmarks.sql or settings.sql.
		removeOtherDatabaseFiles(false);

		File mydir = new File(DB_PATH);

		mydir.mkdirs();
		File file = new File(mydir, DB_NAME);
		OutputStream myOutput = new FileOutputStream(file);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;

		String tempPartName;

		int rID = myContext
				.getResources()
				.getIdentifier("sqlPartsIndexes" + indexAlleMex, "array",
						myContext.getPackageName());// sqlPartsIndexes
		int[] sqlPartsIndexes = myContext.getResources().getIntArray(rID);

		rID = myContext
				.getResources()
				.getIdentifier("sqlPartsNames" + indexAlleMex, "array",
						myContext.getPackageName());// sqlPartsNames

		String[] sqlPartsNames = myContext.getResources().getStringArray(rID);

		// sqlPartsIndexes holds cumulative end offsets into sqlPartsNames. With {3, 5}, index 0
		// joins parts 0 to 2 and index 1 joins parts 3 and 4.
		int tempIndex = 0;
		if (mySqlIndex > 0) {
			tempIndex = sqlPartsIndexes[mySqlIndex - 1];
		}

		for (int i = tempIndex; i < sqlPartsIndexes[mySqlIndex]; i++) {
			tempPartName = sqlPartsNames[i];
			// Parts are appended in array order into one file, so the order in sqlPartsNames must
			// match the byte order of the database.
			InputStream myInput = myContext.getAssets().open(tempPartName);
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myInput.close();
		}

		myOutput.flush();
		myOutput.close();
	}

	public String[] bookmarkTitleArray() throws SQLException {
		myDataBase = SQLiteDatabase.openDatabase(DB_PATH_FULL, null,
				SQLiteDatabase.OPEN_READONLY);

		String[] projection = { "title" };

		Cursor c = myDataBase.query("bookmarks", // table
				projection, // projection
				null, // selection
				null, // selection args
				null, // group by
				null, // having
				null // sort order
				);

		// On an empty cursor, moveToFirst leaves isAfterLast true, so the result is an empty
		// array.
		String[] result = new String[c.getCount()];
		int i = 0;
		c.moveToFirst();

		while (!c.isAfterLast()) {
			result[i] = c.getString(0);
			c.moveToNext();
			i++;
		}
		c.close();

		return result;
	}

	public void openDataBase() throws SQLException {

		// Open the database
		myDataBase = SQLiteDatabase.openDatabase(DB_PATH_FULL, null,
				SQLiteDatabase.OPEN_READONLY);

	}

	public Bundle searchDatabase(String searchString) throws SQLException {

		myDataBase = SQLiteDatabase.openDatabase(DB_PATH_FULL, null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c;

		// MATCH and snippet() are SQLite full-text functions, so "Doctrine" must be a full-text
		// table. Matches are not marked, and cut text is shown with an ellipsis.
		String[] projection = { "P_id", "snippet(Doctrine, '', '', '\u2026')", };

		c = myDataBase.query(
				"Doctrine",
				projection,
				"Text MATCH ?" // selection
				,
				new String[] { searchString } // selection args
				,
				null, // group by
				null, // having
				null // sort order
				);

		int numberHits = c.getCount();
		Log.i(TAG, "numberHits: " + numberHits);

		// Returns null, not an empty Bundle, when nothing matches.
		Bundle searchData = null;

		if (numberHits > 0) {

			searchData = new Bundle();

			String[] sResults = new String[numberHits];
			String[] sResultsText = new String[numberHits];
			int k = 0;

			c.moveToFirst();
			while (!c.isAfterLast()) {
				sResults[k] = c.getString(0);
				sResultsText[k] = c.getString(1);
				c.moveToNext();

				k++;
			}

			// Both arrays share indexes: entry k of Search_Results is the P_id whose snippet is
			// entry k of Search_Names.
			searchData.putStringArray("Search_Results", sResults);
			searchData.putStringArray("Search_Names", sResultsText);
		}
		c.close();

		return searchData;
	}

	public String dataBaseString(int tableIndex, int paragraphIndex)
			throws SQLException {
		// -1 means the whole chapter. Any other value selects one paragraph.
		myParagraph = paragraphIndex;

		int rID = myContext
				.getResources()
				.getIdentifier("numbers_" + mySuffix, "array",
						myContext.getPackageName());

		// numbers_<suffix> holds cumulative chapter counts per part. With {10, 25}, tableIndex 12
		// gives part 1, chapter 2, and tableIndex 5 gives part 0, chapter 5.
		int[] cumIndexes = myContext.getResources().getIntArray(rID);

		myPart = 0;
		myChapter = tableIndex;

		// Walk the cumulative chapter counts to find the part and the
		// chapter within it.
		int i = 0;

		// The last entry must exceed every tableIndex passed in, or the loop runs past the end of
		// the array.
		for (; tableIndex >= cumIndexes[i]; ++i) {
			myPart = i + 1;
			myChapter = tableIndex - cumIndexes[i];
		}

		return dataBaseString();
	}

	// P_id format:
	// mySqlID, 3-digit myPart, 3-digit myChapter, 4-digit myParagraph
	public String dataBaseString() throws SQLException {

		String chapterText = "";

		myDataBase = SQLiteDatabase.openDatabase(DB_PATH_FULL, null,
				SQLiteDatabase.OPEN_READONLY);

		String[] projection = { "Text" };

		Cursor c;
		String P_id1, P_id2;

		Log.i(TAG, "dataBaseString: myPart:" + myPart + " myChapter:"
				+ myChapter);

		// Only sqlType 0 reads text. Every other type returns a fixed message.
		if (mySqlType == 0) {

			if (myParagraph == -1) {

				// Zero padding keeps every P_id the same width. Part 1, chapter 2 therefore covers
				// ids from <sqlID>0010020000 up to, but not including, <sqlID>0010030000.
				P_id1 = String.format("%s%03d%03d0000", mySqlID, myPart,
						myChapter);
				P_id2 = String.format("%s%03d%03d0000", mySqlID, myPart,
						myChapter + 1);

				c = myDataBase.query("Doctrine", projection,
						"P_id>=? AND P_id<?", new String[] { P_id1, P_id2 },
						null, null, null);

			} else {

				P_id1 = String.format("%s%03d%03d%04d", mySqlID, myPart,
						myChapter, myParagraph);

				c = myDataBase.query("Doctrine", projection, "P_id == ?",
						new String[] { P_id1 }, null, null, null);

			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				// Paragraphs are joined as HTML, each followed by two line breaks.
				chapterText += c.getString(0) + "<br><br>";
				c.moveToNext();
			}
			c.close();

		} else {
			chapterText = "No String: alleMexV001:DataBaseHelper:dataBaseStrin()";
		}

		return chapterText;
	}

	/**
	 * Closes the handle opened directly by this class as well as the helper's own.
	 */
	@Override
	public synchronized void close() {

		if (myDataBase != null)
			myDataBase.close();

		super.close();

	}

	/**
	 * Left empty on purpose: the content comes only from the copied files, never from SQL run
	 * here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "DatabaseHelper: OnCreate (original)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public SQLiteDatabase myDataBase() {
		return myDataBase;

	}

}
