/*
 * Collects the bookmarks stored by this app's sibling packages, shows them as one list and opens
 * the page a tapped bookmark points to. onCreate queries each sibling's bookmark provider, English
 * group first, then Spanish, French and German. insertCursor copies each non-empty result into the
 * next of twelve static slots and records section headings through typeNameIndex. setupTableArrays
 * then joins the slots into myNames and myBookmarks, so it must run after every insertCursor call.
 * A tap decodes the bookmark's long value into a package, an activity and intent extras; a long
 * press deletes the bookmark from its provider and restarts the list.
 */
package com.allemex.ipietav001a;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

public class BookmarkList extends IPTable {

	private static final String			TAG				= "BookmarkList";
	
	/**
	 * Parallel arrays in display order: entry i of myNames is the title of the bookmark value in
	 * entry i of myBookmarks, so list positions index both.
	 */
	private static String[]				myNames			= new String[0];
	private static long[] 				myBookmarks		= new long[0];
	/**
	 * Next free slot for insertCursor; only slots 0 to 11 exist.
	 */
	private static int					cursorIndex		= 0;
	/**
	 * Counts every row read from every cursor, and so sizes the merged arrays in setupTableArrays.
	 */
	private static int					numberBookmarks	= 0;			// total number of bookmarks
	private static String[]				cursorNames0;
	private static String[]				cursorNames1;
	private static String[]				cursorNames2;
	private static String[]				cursorNames3;
	private static String[]				cursorNames4;
	private static String[]				cursorNames5;
	private static String[]				cursorNames6;
	private static String[]				cursorNames7;
	private static String[]				cursorNames8;
	private static String[]				cursorNames9;
	private static String[]				cursorNames10;
	private static String[]				cursorNames11;

	private static long[] 				cursorBookmarks0;
	private static long[] 				cursorBookmarks1;
	private static long[] 				cursorBookmarks2;
	private static long[] 				cursorBookmarks3;
	private static long[] 				cursorBookmarks4;
	private static long[] 				cursorBookmarks5;
	private static long[] 				cursorBookmarks6;
	private static long[] 				cursorBookmarks7;
	private static long[] 				cursorBookmarks8;
	private static long[] 				cursorBookmarks9;
	private static long[] 				cursorBookmarks10;
	private static long[] 				cursorBookmarks11;

	/**
	 * One heading per type index; typeNameIndex returns languageIndex*20 plus a part number, so
	 * each language owns a block of 20 entries.
	 */
	private static String[]				bookmarkTypes;
	private static String[]				myTypesTemp;
	/**
	 * Index of the last heading written into myTypesTemp; it starts at -1, so the first heading
	 * lands at 0.
	 */
	private static int					typeIndex;

	public static final int				MENU_ITEM_DELETE		= Menu.FIRST;

	/**
	 * Used with the argument "0", so every stored bookmark value is returned, in ascending order.
	 */
	public static final String			SELECTION				= "bookmark>=?";
	public static final String			WHERE_BOOKMARK_EQUALS	= "bookmark==?";
	public static final String			ORDER_BOOKMARK_ASC		= "bookmark ASC";

	public static final String[]		PROJECTION				= new String[] { "title", "bookmark" }; 

	private String[] 					possiblePackagesEnglish;
	private String[] 					possiblePackagesFrench;
	private String[]					possiblePackagesGerman;
	private String[]					possiblePackagesSpanish;

	private boolean 					hasBookmark = false;

    
	/**
	 * Tells whether a package belongs to one language's provider group by exact string match
	 * against that language's resource array. Type 0 is English, 1 Spanish, 2 German and 3 French;
	 * any other value gives false.
	 */
	private boolean packageIsBookmarkValid(String aPackage, int languageType) {
		
		switch (languageType) {
			case 0:									// EN
		    	for (String p: possiblePackagesEnglish) {
		    		if (aPackage.equals(p) ) return true;
		    	}
				break;
			case 1:									// ES
		    	for (String p: possiblePackagesSpanish) {
		    		if (aPackage.equals(p) ) return true;
		    	}
				break;
			case 2:									// DE
		    	for (String p: possiblePackagesGerman) {
		    		if (aPackage.equals(p) ) return true;
		    	}
				break;
			case 3:									// FR
		    	for (String p: possiblePackagesFrench) {
		    		if (aPackage.equals(p) ) return true;
		    	}
				break;
			default:
					return false;

		}
    	return false;
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri myContentUri;

		// Packages sharing this app's user id; only these are queried for bookmark providers.
		myPackages = getPackageManager().getPackagesForUid(
				getApplicationInfo().uid);

		possiblePackagesEnglish = getResources().getStringArray(R.array.possiblePackagesEnglish);
		possiblePackagesSpanish = getResources().getStringArray(R.array.possiblePackagesSpanish);
		possiblePackagesGerman  = getResources().getStringArray(R.array.possiblePackagesGerman);
		possiblePackagesFrench  = getResources().getStringArray(R.array.possiblePackagesFrench);
		ContentResolver cR = getContentResolver();


		// Sorting makes the query order within each language group alphabetical by package name,
		// and that order decides where each provider's rows appear in the list.
		Arrays.sort(myPackages);

		bookmarkTypes = getResources().getStringArray(R.array.bookmarkTypes);

		// The fields are static and outlive this activity instance, so every counter and slot is
		// reset before the providers are queried again.
		typeIndex = -1;
		cursorIndex = 0;
		numberBookmarks = 0;
		
		cursorNames11 	= null;
		cursorNames10 	= null;
		cursorNames9 	= null;
		cursorNames8 	= null;
		cursorNames7 	= null;
		cursorNames6 	= null;
		cursorNames5 	= null;
		cursorNames4 	= null;
		cursorNames3 	= null;
		cursorNames2 	= null;
		cursorNames1 	= null;
		cursorNames0 	= null;
		myNames 		= null;

		cursorBookmarks11 	= null;
		cursorBookmarks10 	= null;
		cursorBookmarks9 	= null;
		cursorBookmarks8 	= null;
		cursorBookmarks7 	= null;
		cursorBookmarks6 	= null;
		cursorBookmarks5 	= null;
		cursorBookmarks4 	= null;
		cursorBookmarks3 	= null;
		cursorBookmarks2 	= null;
		cursorBookmarks1 	= null;
		cursorBookmarks0 	= null;
		myBookmarks 		= null;
		
		// Headings and per-heading totals are written by index; more than 80 distinct headings
		// would overflow these arrays.
		myTypesTemp = new String[80];		// enough bookmark types
		myNumbers = new int[80];			// enough bookmark types
		

		// treat this process as a general query to all bookmark providers
    	for (String myPackage : myPackages) {
    		// Groups are queried in the order 0, 1, 3, 2 (English, Spanish, French, German), and
    		// that order is the order of the sections in the final list.
    		if (packageIsBookmarkValid(myPackage,0) ) {
    			myContentUri = Uri.parse("content://" + myPackage + ".bookmarkprovider/bookmarks");
    			Log.i(TAG,"query: " +myPackage);
    			// The provider authority is the package name plus ".bookmarkprovider"; a package
    			// without such a provider yields a null cursor, which is skipped.
    			Cursor c = cR.query(myContentUri, PROJECTION, BookmarkList.SELECTION, new String[] { "0" }, BookmarkList.ORDER_BOOKMARK_ASC);
    			if (c != null) {
    				insertCursor(c);		// retrieve the cursors of the names and bookmarks
    				c.close();
    			}
    		}
    	}

    	for (String myPackage : myPackages) {
    		if (packageIsBookmarkValid(myPackage,1) ) {
    			myContentUri = Uri.parse("content://" + myPackage + ".bookmarkprovider/bookmarks");
    			Log.i(TAG,"query: " +myPackage);
    			Cursor c = cR.query(myContentUri, PROJECTION, BookmarkList.SELECTION, new String[] { "0" }, BookmarkList.ORDER_BOOKMARK_ASC);
    			if (c != null) {
    				insertCursor(c);		// retrieve the cursors of the names and bookmarks
    				c.close();
    			}
    		}
    	}
    	
    	for (String myPackage : myPackages) {
    		if (packageIsBookmarkValid(myPackage,3) ) {
    			myContentUri = Uri.parse("content://" + myPackage + ".bookmarkprovider/bookmarks");
    			Log.i(TAG,"query: " +myPackage);
    			Cursor c = cR.query(myContentUri, PROJECTION, BookmarkList.SELECTION, new String[] { "0" }, BookmarkList.ORDER_BOOKMARK_ASC);
    			if (c != null) {
    				insertCursor(c);		// retrieve the cursors of the names and bookmarks
    				c.close();
    			}
    		}
    	}
    	
    	for (String myPackage : myPackages) {
    		if (packageIsBookmarkValid(myPackage,2) ) {
    			myContentUri = Uri.parse("content://" + myPackage + ".bookmarkprovider/bookmarks");
    			Log.i(TAG,"query: " +myPackage);
    			Cursor c = cR.query(myContentUri, PROJECTION, BookmarkList.SELECTION, new String[] { "0" }, BookmarkList.ORDER_BOOKMARK_ASC);
    			if (c != null) {
    				insertCursor(c);		// retrieve the cursors of the names and bookmarks
    				c.close();
    			}
    		}
    	}
    	
		// With no rows anywhere, the dialog is shown, yet the code below still runs and builds
		// empty arrays until the user presses OK.
		if (!hasBookmark) showBookmarkListDialog(0);

		// Must follow all insertCursor calls, because it reads numberBookmarks and the filled
		// slots.
		setupTableArrays();

		// create temporary array of myTypes array

		myTypes = new String[typeIndex + 1];
		// Trims the heading array to the headings actually used; when typeIndex is still -1,
		// myTypes is empty.
		for (int typeIdx = 0; typeIdx <= typeIndex; typeIdx++) {
			myTypes[typeIdx] = myTypesTemp[typeIdx];
		}

		Log.i(TAG, "myNames: length: " + myNames.length);
		for (int nameIndex = 0; nameIndex < myNames.length; nameIndex++) {
			Log.i(TAG, "Bookmark Index is: " + nameIndex);
			Log.i(TAG, myNames[nameIndex]);
		}

		// clear the reload request
		SharedPreferences.Editor prefEdit = pref.edit();
		// Cleared here, so onResume of this fresh instance does not see the request and restart
		// again.
		prefEdit.putBoolean("RELOAD_BOOKMARK_LIST", false);
		prefEdit.commit();

		isTrad = pref.getBoolean("IS_TRAD", false);

		ListView listView = (ListView) findViewById(R.id.ListView01);

		listView.setOnCreateContextMenuListener(this);

		// The night-mode flag only chooses the row layout; both adapters show the same myNames
		// array.
		if (isNightMode) {
			listView.setAdapter(new ArrayAdapter<String>(this,
					R.layout.vpb_simple_list_item_1, myNames));
		} else {
			listView.setAdapter(new ArrayAdapter<String>(this,
					R.layout.vpb_simple_list_item_1_day, myNames));
		}

		mGestureDetector = new GestureDetector(this, new SideIndexGestureListener());

		loadButtons(R.integer.VPBTabBookmarks, true);

		// open the location of the selected bookmark
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				

				// Positions match because the adapter was built on the same myNames array that
				// setupTableArrays filled in step with myBookmarks.
				long bookmark = myBookmarks[position];
				// A bookmark value packs fields by decimal place: the module is the part above
				// 10^12, then three digits of sql, then nine digits of location. Example:
				// 1004012345678 gives module 1, sql 4 and remainder 12345678.
				int module = (int) (bookmark / 1000000000000L);

				Log.i(TAG,"click Bookmark: "+bookmark);

				bookmark = bookmark % 1000000000000L;
				int sql = (int) (bookmark / 1000000000L);

				bookmark = bookmark % 1000000000L;

		        double offsetFraction = 0.0;
		        
				String pkg;
				int tableIndex;
	    		int module2;
				

				switch (module) {
					case 0: case 10: case 20: case 30:


						// For modules 0, 10, 20 and 30, MY_indexAlleMex ends up 0 in every case.
						module2 = 0;

						// The tens digit of the module picks the language package; in this branch
						// MY_indexAlleMex is 0 for all four modules.
						if (module == 30) {
							pkg = "com.allemex.ipietafrancais";
							module2 = module-30;
						}
						else if (module == 20) {
							pkg = "com.allemex.ipietadeutsch";
							module2 = module-20;
						}
						else if (module == 10) {
							pkg = "com.allemex.ipietaes001";
						}
						else pkg = "com.allemex.allemex001";


						Intent intent;
						
						// Here the remainder is three-digit groups: the first table above 10^6,
						// then a second table. Example: 5003000 gives tableIndex 5 and tableIndex2
						// 3, so Table_Index is 2 and Previous_Index is 5; a second table of 0
						// means no previous table.
						if (sql == 0) {
							tableIndex = (int) (bookmark / 1000000L);
							int tableIndex2 = (int) ((bookmark % 1000000L) / 1000L);
					        intent = new Intent()
					        .setComponent(new ComponentName(pkg,pkg+".IPWebView2"))
					        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					        
							if (tableIndex2 > 0) {
								intent.putExtra("Table_Index", tableIndex2-1);
								intent.putExtra("Previous_Index", tableIndex);
							}
							else {
					        	intent.putExtra("Table_Index", tableIndex);
					        	intent.putExtra("Previous_Index", -1);
							}
						} else if (sql == 100) {
							// For sql 100 the remainder is book, table and three offset digits.
							// Example: 46012500 opens IPWebView1 with Book_Index 46, Table_Index
							// 12 and an offset of 500/999.
							tableIndex = (int) (bookmark / 1000000L);
							bookmark = bookmark % 1000000L;
							int tableIndex2 = (int) (bookmark / 1000L);
							offsetFraction = (bookmark - tableIndex2 * 1000.0) / 999.0;
					        intent = new Intent()
					        .setComponent(new ComponentName(pkg,pkg+".IPWebView1"))
					        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("Table_Index", tableIndex2);
				        	intent.putExtra("Book_Index", tableIndex);
				        } else {
							// Other sql values are sent reduced by 200, so a stored sql of 203
							// goes out as Suffix_Index 3.
							sql = sql - 200;
							tableIndex = (int) (bookmark / 1000L);
							offsetFraction = (bookmark - tableIndex * 1000.0) / 999.0;
					        intent = new Intent()
					        .setComponent(new ComponentName(pkg,pkg+".IPWebView2"))
					        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("Table_Index", tableIndex);
						}

						intent.putExtra("MY_indexAlleMex", module2);
						intent.putExtra("Suffix_Index", sql);
						intent.putExtra("Paragraph_Index", -1);
						intent.putExtra("Offset_Fraction", offsetFraction);

						startActivity(intent);
						break;
					case 1: case 2: case 3:
					case 11: case 12: case 13: 								
					case 21: case 22: case 23: case 24: case 25: case 26: case 27: case 28: case 29:
					case 31: case 32: case 33: case 34: case 35: case 36: case 37: case 38: case 39:
						// The units digit of the module picks a sub-package inside each language,
						// and higher units move to a second or third package that uses the plain
						// IPWebView activity.
						String myWebview = ".IPWebView2";

						// Example: module 32 opens the second French package with MY_indexAlleMex
						// 2, while module 31 stays in the first French package.
						if (module >= 30) {
							if (module > 31) {
								pkg = "com.allemex.ipietafrancais2";
								myWebview = ".IPWebView";
							}
							else pkg = "com.allemex.ipietafrancais";
							module2 = module-30;
						}
						else if (module >= 20) {
							if (module >= 27) {
								pkg = "com.allemex.ipietadeutsch3";
								myWebview = ".IPWebView";
							}
							else if (module > 24) {
								pkg = "com.allemex.ipietadeutsch2";
								myWebview = ".IPWebView";
							}
							else pkg = "com.allemex.ipietadeutsch";
							module2 = module-20;
						}
						else if (module >= 10) {
							pkg = "com.allemex.ipietaes001";
							module2 = module-10;
						}
						else {
							if (module == 2) pkg = "com.allemex.allemex001";
							else {
								pkg = "com.allemex.ipietav001a";
								myWebview = ".IPWebView";
							}
							module2 = module;
						}

						Log.i(TAG,"bookmark for module1");
						intent = new Intent()
						.setComponent(new ComponentName(pkg, pkg + myWebview))
						.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);

						 // Only module 2 at sql 4 or higher stores a part number above 10^6, so it
						 // is removed before the table digits are read.
						 if (module == 2 && sql >= 4) {
							int myPart = (int) (bookmark / 1000000L);
							bookmark = bookmark % 1000000L;
							intent.putExtra("Part_Index", myPart);
						}
						
						// The last three digits are an offset scaled from 0 to 999. Example: with
						// remainder 12345678, Table_Index is 12345 and Offset_Fraction is 678/999,
						// about 0.679.
						tableIndex = (int) (bookmark / 1000L);
						offsetFraction = (bookmark - tableIndex * 1000.0) / 999.0;
						intent.putExtra("Table_Index", tableIndex);
						intent.putExtra("Suffix_Index", sql);
						intent.putExtra("Paragraph_Index", -1);
						intent.putExtra("Offset_Fraction", offsetFraction);
						intent.putExtra("MY_indexAlleMex", module2);
						startActivity(intent);
						break;
					case 4: case 14:
						int relQ = 0;
						// Remainder layout here: question number above 10^6, then two article
						// digits, then three offset digits.
						relQ = (int) (bookmark / 1000000L);
						bookmark = bookmark % 1000000L;
						// The second modulo drops the hundred-thousands digit. Example: 12045500
						// gives relQ 12, article 45 and an offset of 500/999.
						bookmark = bookmark % 100000L;
						int article = (int) (bookmark / 1000L);
						offsetFraction = (bookmark - article * 1000.0) / 999.0;
						
						// Module 4 is the English package and 14 the Spanish one; Sql_Index
						// carries sql unchanged.
						if (module == 4) pkg = "com.allemex.ipietav004a";
						else pkg = "com.allemex.ipietaes004";
						
						intent = new Intent()
						.setComponent(new ComponentName(pkg,pkg+".IPWebView1"))
						.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("Sql_Index", sql);
						Log.i(TAG, "sql: " + sql + ", relQ: " + relQ+", article: "+article);
						intent.putExtra("Relative_Question", relQ);
						intent.putExtra("Table_Index", article);
						intent.putExtra("Paragraph_Index", -1);
						intent.putExtra("Offset_Fraction", offsetFraction);
						startActivity(intent);
						break;
					case 5: case 6: case 7: case 8: case 9:
						// Modules 7 and 8 open one package and 5, 6 and 9 another; the module is
						// passed unchanged as MY_indexAlleMex.
						tableIndex = (int) (bookmark / 1000L);
						offsetFraction = (bookmark - tableIndex * 1000.0) / 999.0;

						if ((module >= 25) && (module <= 29)) pkg = "com.allemex.ipietadeutsch2";
				        else if ((module >= 7) && (module <= 8)) pkg = "com.allemex.ipietav007c";
						else pkg = "com.allemex.ipietav005a";
						myWebview = ".IPWebView";

						intent = new Intent()
						.setComponent(new ComponentName(pkg,pkg+myWebview))
						.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("Table_Index", tableIndex);
						intent.putExtra("Suffix_Index", sql);
						intent.putExtra("Paragraph_Index", -1);
						intent.putExtra("MY_indexAlleMex", module);
						intent.putExtra("Offset_Fraction", offsetFraction);
						startActivity(intent);
						break;
				}
				// Runs for every tap, so the list closes even when the module matched no case and
				// nothing was started.
				finish();
			}

		});
	}

	/**
	 * The type argument is not read. The dialog cannot be cancelled, so OK is the only way out,
	 * and OK closes the activity.
	 */
	private void showBookmarkListDialog(int type) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);

		builder.setTitle(R.string.g_No_Bookmarks);
		builder.setMessage(R.string.g_To_create_bookmarks_);
		builder.setInverseBackgroundForced(true);
		
		
		builder.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	dialog.cancel();
    					finish();
	                }
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}

		// The header shows the title at the long-pressed position, taken from the same array as
		// the list rows.
		menu.setHeaderTitle(myNames[info.position]);
		menu.add(Menu.NONE, MENU_ITEM_DELETE, Menu.NONE, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return false;
		}
		switch (item.getItemId()) {
			case MENU_ITEM_DELETE:
				String myPackage="";
	        	int module;

				long bookmarkToDelete = myBookmarks[info.position];		// the position addressed in the cursor is the same as in the data arrays

				// delete the bookmark at the selected row
				Log.i(TAG, "Delete bookmark: " +bookmarkToDelete);
				
				// Same module decoding as the click handler. The order of the chain matters.
				// Modules 20 to 24 are caught before the ranges, and 25 and 26 are taken before
				// the next test, so the "< 30" test only ever sees 27 to 29. Modules not listed,
				// such as 0, 2, 9 or 15 to 19, fall through to the last package.
				module = (int) (bookmarkToDelete / 1000000000000L);
				if ((module == 4) || (module == 6)) myPackage = "com.allemex.ipietav004a";
				else if ((module == 5) || (module == 7)|| (module == 8)) myPackage = "com.allemex.ipietav005a";
				else if ((module == 1) || (module == 3)) myPackage = "com.allemex.ipietav001a";
				else if ((module >= 10) && (module <= 13))  myPackage = "com.allemex.ipietaes001";
				else if ((module >= 30) && (module <= 31))  myPackage = "com.allemex.ipietafrancais";
				else if ((module >= 32) && (module < 40))  myPackage = "com.allemex.ipietafrancais2";
				else if ((module >= 20) && (module <= 24)) myPackage = "com.allemex.ipietadeutsch";
				else if ((module > 20) && (module < 27)) myPackage = "com.allemex.ipietadeutsch2";
				else if ((module > 20) && (module < 30)) myPackage = "com.allemex.ipietadeutsch3";
				else if (module ==14) myPackage = "com.allemex.ipietaes004";
				else myPackage = "com.allemex.allemex001";

				// The delete goes only to the provider of the package chosen above, so a wrong
				// package match leaves the bookmark in place.
				Uri myContentUri = Uri.parse("content://" + myPackage+ ".bookmarkprovider/bookmarks");

				// Deletes by exact match on the stored long value, passed as its decimal string;
				// every row with that value in that provider is removed.
				getContentResolver().delete(myContentUri, WHERE_BOOKMARK_EQUALS, new String[] { Long.toString(bookmarkToDelete) });

				// The list is rebuilt by starting a new instance, which queries all providers
				// again in onCreate.
				Intent intent = new Intent(this, BookmarkList.class)
				.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
		}
		return false;
	}

	
	/**
	 * Copies one cursor's title and bookmark columns into fresh arrays and stores them in the next
	 * slot. Empty cursors set nothing and use no slot, so hasBookmark is true only when some row
	 * exists.
	 */
	private void insertCursor(Cursor c) {

	int bmCount = c.getCount();

	Log.i(TAG,"Number in cursor: "+bmCount);
	
	if (bmCount > 0) {		
		hasBookmark=true;
		String[] myString = new String[bmCount];
		long[] myLong = new long[bmCount];

		c.moveToFirst();

		int row = 0;

		int typeNameIndex;
		// Reset for each cursor, so every provider starts its own run of headings even when it
		// repeats a type seen in an earlier provider.
		int typeNameIndexOld = -1;

		while (!c.isAfterLast()) {
			numberBookmarks++;
			myString[row] = c.getString(0); // select which string here
			myLong[row]   = c.getLong(1);   // select which long here
			// The module is the full value above 10^12, including the language tens digit that
			// typeNameIndex splits off.
			int myModule = (int) (myLong[row] / 1000000000000L);
			
			typeNameIndex = typeNameIndex(myModule, myLong[row]);
            Log.i(TAG,"insertCursor: typeNameIndex: " +typeNameIndex);

			// save the index of bookmarks for which the bookmark number changes
			if (typeNameIndex > typeNameIndexOld) {
				// A heading is added only when the type index rises, which relies on the ascending
				// sort order. After each row, myNumbers at the current heading holds the running
				// total of bookmarks read so far. Example: type indices 0, 0, 6 give two headings,
				// and myNumbers holds 2 and 3.
				typeIndex++;
				myTypesTemp[typeIndex] = bookmarkTypes[typeNameIndex];
				typeNameIndexOld = typeNameIndex;
			}
			// tally a bookmark for each index
			myNumbers[typeIndex] = numberBookmarks;
			row++;
			c.moveToNext();
		}
		   	

		// store the arrays of this cursor in the next free slot
		
		switch(cursorIndex) {
			// The slot number is the order in which non-empty cursors arrived, and
			// setupTableArrays reads the slots back in the same order.
			case 0:
				cursorNames0 = myString;
				cursorBookmarks0 = myLong;
				break;
			case 1:
				cursorNames1 = myString;
				cursorBookmarks1 = myLong;
				break;
			case 2:
				cursorNames2 = myString;
				cursorBookmarks2 = myLong;
				break;
			case 3:
				cursorNames3 = myString;
				cursorBookmarks3 = myLong;
				break;
			case 4:
				cursorNames4 = myString;
				cursorBookmarks4 = myLong;
				break;
			case 5:
				cursorNames5 = myString;
				cursorBookmarks5 = myLong;
				break;
			case 6:
				cursorNames6 = myString;
				cursorBookmarks6 = myLong;
				break;
			case 7:
				cursorNames7 = myString;
				cursorBookmarks7 = myLong;
				break;
			case 8:
				cursorNames8 = myString;
				cursorBookmarks8 = myLong;
				break;
			case 9:
				cursorNames9 = myString;
				cursorBookmarks9 = myLong;
				break;
			case 10:
				cursorNames10 = myString;
				cursorBookmarks10 = myLong;
				break;
			case 11:
				cursorNames11 = myString;
				cursorBookmarks11 = myLong;
				break;
			default:
				return;
		}
		// Advances only after a slot was filled; past slot 11 the method returns first.
		cursorIndex++;
	}
	}
	
	/**
	 * Maps an English or Spanish module and its bookmark to a heading index. Modules 1 and 5 to 8
	 * map directly, so module 7 gives part 18; modules 0, 2, 3 and 4 split by sql or table number,
	 * and any other module gives part 0.
	 */
	public int typeNameIndex_EN(int module, long bookmark, int languageIndex) {
			int bookmarkPart = 0;

            Log.i(TAG,"languageIndex for bookmark: "+languageIndex);
            Log.i(TAG,"bookmark for bookmark: "+bookmark);
            Log.i(TAG,"module for bookmark: "+module);

			switch (module) {
				case 1:
					bookmarkPart = 6;
					break;
				case 5:
				case 6:
				case 7:
				case 8:
					bookmarkPart = module+11;
					break;
				default:
					// The language tens of the module are removed here so that sql can be read
					// from the next three digits.
					bookmark = bookmark % 1000000000000L;
					int sql = (int) (bookmark / 1000000000L);
					switch (module) {
						case 0:
							// Module 0 splits by sql, then by the number above 10^6. Example: sql
							// 0 with remainder 140000000 reads table 140 and gives part 2, while
							// sql 100 with book 50 gives part 4.
							if (sql > 200) bookmarkPart=5;
							else if (sql == 100) {
								if (bookmark % 1000000000L / 1000000L < 46) bookmarkPart=3;
								else bookmarkPart=4;
							}
							else {
								int tableIndex = (int) (bookmark % 1000000000L / 1000000L);
								if (tableIndex < 64) bookmarkPart=0;
								else if (tableIndex < 140) bookmarkPart=1;
								else bookmarkPart=2;
							}
							break;
						case 2:
							if (sql < 4) bookmarkPart=7;
							else bookmarkPart=8;
							break;
						case 3:
							if (sql < 3) bookmarkPart=9;
							else bookmarkPart=10;
							break;
						case 4:
							if (sql < 8) bookmarkPart=11;
							else if (sql < 16) bookmarkPart=12;
							else if (sql < 30) bookmarkPart=13;
							else if (sql < 40) bookmarkPart=14;
							else bookmarkPart=15;
							break;
					}
					break;
			}
			// Each language adds 20. Example: a Spanish bookmark with module 4 and sql 10 gives
			// part 12, so the index is 32.
			return (languageIndex*20 + bookmarkPart);
		}

	/**
	 * The German mapping. Modules 1 to 3 give parts 6 to 8, modules 5 to 9 give parts 15 to 19,
	 * module 4 splits by sql into 10 to 14, and module 0 uses the same rules as in English.
	 */
	public int typeNameIndex_DE(int module, long bookmark, int languageIndex) {
			int bookmarkPart = 0;

			switch (module) {
				case 1:
				case 2:
				case 3:
					bookmarkPart = module+5;
					break;
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
					bookmarkPart = module+10;
					break;
				default:
					bookmark = bookmark % 1000000000000L;
					int sql = (int) (bookmark / 1000000000L);
					switch (module) {
						case 0:
							if (sql > 200) bookmarkPart=5;
							else if (sql == 100) {
								if (bookmark % 1000000000L / 1000000L < 46) bookmarkPart=3;
								else bookmarkPart=4;
							}
							else {
								int tableIndex = (int) (bookmark % 1000000000L / 1000000L);
								if (tableIndex < 64) bookmarkPart=0;
								else if (tableIndex < 140) bookmarkPart=1;
								else bookmarkPart=2;
							}
							break;
						case 4:
							if (sql < 8) bookmarkPart=10;
							else if (sql < 16) bookmarkPart=11;
							else if (sql < 30) bookmarkPart=12;
							else if (sql < 40) bookmarkPart=13;
							else bookmarkPart=14;
							break;
					}
					break;
			}
			return (languageIndex*20 + bookmarkPart);
		}

	/**
	 * The French mapping. Modules 1 to 6 give parts 6 to 11, module 0 uses the shared rules, and
	 * any other module gives part 0.
	 */
	public int typeNameIndex_FR(int module, long bookmark, int languageIndex) {
			int bookmarkPart = 0;

			switch (module) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					bookmarkPart = module+5;
					break;
				default:
					bookmark = bookmark % 1000000000000L;
					int sql = (int) (bookmark / 1000000000L);
					switch (module) {
						case 0:
							if (sql > 200) bookmarkPart=5;
							else if (sql == 100) {
								if (bookmark % 1000000000L / 1000000L < 46) bookmarkPart=3;
								else bookmarkPart=4;
							}
							else {
								int tableIndex = (int) (bookmark % 1000000000L / 1000000L);
								if (tableIndex < 64) bookmarkPart=0;
								else if (tableIndex < 140) bookmarkPart=1;
								else bookmarkPart=2;
							}
							break;
					}
					break;
			}
			return (languageIndex*20 + bookmarkPart);
		}

	/**
	 * Splits the full module into language and unit and sends them to the mapping for that
	 * language. Spanish shares the English mapping, and a language digit of 4 or more gives index
	 * 0.
	 */
	public int typeNameIndex(int moduleIn, long bookmark) {
		int typeNameIndex = 0;
			// Example: module 23 gives language 2 and unit 3, so the German mapping returns 8 plus
			// 40, which is 48.
			int languageIndex = moduleIn / 10;
			int module = (moduleIn - (languageIndex*10));
			
			switch (languageIndex)
			{
				case 0: // English
					typeNameIndex = typeNameIndex_EN(module,bookmark,languageIndex);
					break;
				case 1: // Spanish
					typeNameIndex = typeNameIndex_EN(module,bookmark,languageIndex);
					break;
				case 2: // German
					typeNameIndex = typeNameIndex_DE(module,bookmark,languageIndex);
					break;
				case 3: // French
					typeNameIndex = typeNameIndex_FR(module,bookmark,languageIndex);
					break;
				default:
					typeNameIndex = 0;
					break;
			}
			
			return typeNameIndex;
		}
	
	/**
	 * Joins the filled slots into the merged arrays in slot order. The result is grouped by
	 * provider in query order, with each provider's bookmarks ascending.
	 */
	private static void setupTableArrays() {
		String[] myString;
		long[] myLong;
		int outIdx = 0;
		
		// Sized by the total row count, so the copy below fills every entry when each counted row
		// sits in a slot.
		myNames = new String[numberBookmarks];
		myBookmarks = new long[numberBookmarks];

		// create array of all of the cursors
		for (int cursorIdx = 0; cursorIdx < 12; cursorIdx++) {
		switch (cursorIdx) {
			case 0:
				myString = cursorNames0;
				myLong = cursorBookmarks0;
				break;
			case 1:
				myString = cursorNames1;
				myLong = cursorBookmarks1;
				break;
			case 2:
				myString = cursorNames2;
				myLong = cursorBookmarks2;
				break;
			case 3:
				myString = cursorNames3;
				myLong = cursorBookmarks3;
				break;
			case 4:
				myString = cursorNames4;
				myLong = cursorBookmarks4;
				break;
			case 5:
				myString = cursorNames5;
				myLong = cursorBookmarks5;
				break;
			case 6:
				myString = cursorNames6;
				myLong = cursorBookmarks6;
				break;
			case 7:
				myString = cursorNames7;
				myLong = cursorBookmarks7;
				break;
			case 8:
				myString = cursorNames8;
				myLong = cursorBookmarks8;
				break;
			case 9:
				myString = cursorNames9;
				myLong = cursorBookmarks9;
				break;
			case 10:
				myString = cursorNames10;
				myLong = cursorBookmarks10;
				break;
			case 11:
				myString = cursorNames11;
				myLong = cursorBookmarks11;
				break;
			default:
				return;
		}
	
		// Slots after the last filled one are null after the reset in onCreate and are skipped.
		if (myLong != null) {
			int myArrayNumber = myString.length;
	
			for (int rowIdx = 0; rowIdx < myArrayNumber; rowIdx++) {
				myNames[outIdx] = myString[rowIdx];
				myBookmarks[outIdx] = myLong[rowIdx];
				outIdx++;
			}
		 }
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Uses the shared list menu but drops the search-this item.
		getMenuInflater().inflate(R.menu.list_menu, menu);
		menu.removeItem(R.id.menu_search_this);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A reload can be requested through the preference or by setting forceLoad; either way,
		// the flag is cleared before reloading.
		if (pref.getBoolean("RELOAD_BOOKMARK_LIST", false)) {
			forceLoad = true;
		}

		if (forceLoad) {
			forceLoad = false;
			reload();
		}
	}

	@Override
	public void reload() {
		// Starts a fresh instance and closes this one, so onCreate queries the providers again.
		Intent intent = new Intent(this, BookmarkList.class)
				.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();

	}
}
