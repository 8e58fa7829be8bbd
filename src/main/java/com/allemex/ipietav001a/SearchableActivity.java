/*
 * Runs a text search and lists the hits, either in one database (suffixIndex zero or more) or
 * across a range of databases (suffixIndex -100 or -200), with the scope taken from the search
 * intent's "app_data" bundle. handleIntent loads the type arrays first, then calls doMySearch or
 * doMySearchAll, which fill the static mySearchResults and myNames arrays with matching positions
 * plus the inherited myTypes and myNumbers group arrays; the ListView then shows myNames. Tapping
 * a row decodes that result's id into a table index and opens IPWebView. All search state is
 * static, so it outlives each activity instance, and forceLoadData decides whether a new intent
 * reruns the search or just redisplays the previous arrays. reload restarts the search with the
 * same query and scope.
 */
package com.allemex.ipietav001a;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;

/*******************************************************
 * SearchableActivity.java
 * 
 * 		Displays search results from user query.  
 * 		Searches either the current database or a range of databases.
 *
*******************************************************/


public class SearchableActivity extends IPTable {
	
	private static final String TAG = "SearchableActivity";
	/**
	 * Passed to showSearchDialog as its type argument; the dialog is built the same way whatever
	 * the value.
	 */
	private static final int VPBSearchNoResults = 0;
	/**
	 * Row labels shown in the list; position k here belongs to the result id at position k of
	 * mySearchResults.
	 */
	private static String[] myNames = null;
	/**
	 * In single mode these are the part names of that one database, indexed by the part number
	 * inside result ids; in range mode these are the short names from shortNamesSearchArray, one
	 * per database.
	 */
	private static String[] myTypesAll = null;
	/**
	 * Cumulative counts per part for the single database, used by the click handler to turn a part
	 * and chapter into a table index.
	 */
	private static int[] myNumbersAll = null;
	/**
	 * suffixIndex zero or above picks one database; -100 and -200 pick a range; indexAlleMex
	 * chooses which suffixesArray, sqlIDArray and shortNamesSearchArray resource set is read.
	 */
	private static int suffixIndex, indexAlleMex;
	/**
	 * handleIntent only rebuilds arrays and searches when forceLoadData is true; isInternal is set
	 * by reload so the next handleIntent calls onWindowFocusChanged(true) once and then clears it.
	 */
	public static boolean forceLoadData = true, isInternal = false;	
	/**
	 * The raw query as the user typed it, reused by the no-results dialog, by reload and as the
	 * "searchTerm" extra.
	 */
	public static String myQuery;
	private static String suffix;
	DataBaseHelper myDbHelper;
	/**
	 * Per-database slots for range search: slot i holds the result ids of database i, and
	 * searchNames i the matching labels.
	 */
	private static String[] searchResults0, searchResults1, searchResults2, searchResults3, searchResults4;
	private static String[] searchResults5, searchResults6, searchResults7, searchResults8, searchResults9;
	private static String[] searchResults10, searchResults11, searchResults12, searchResults13, searchResults14;
	private static String[] searchResults15, searchResults16, searchResults17, searchResults18, searchResults19;
	private static String[] searchResults20, searchResults21, searchResults22, searchResults23, searchResults24;
	/**
	 * Result id strings: characters 0 to 3 an SQL id, 4 to 6 a part index, 7 to 9 a chapter index.
	 */
	private static String[] mySearchResults = null;	
	private static String[] searchNames0, searchNames1, searchNames2, searchNames3, searchNames4;
	private static String[] searchNames5, searchNames6, searchNames7, searchNames8, searchNames9;
	private static String[] searchNames10, searchNames11, searchNames12, searchNames13, searchNames14;
	private static String[] searchNames15, searchNames16, searchNames17, searchNames18, searchNames19;
	private static String[] searchNames20, searchNames21, searchNames22, searchNames23, searchNames24;
 

	//=====================================================================	***
	// 	((( showSearchDialog )))
	//=====================================================================	***
    private void showSearchDialog(int type) {
    	// The raw query is appended in quotes, so a null query shows as "null".
    	String message = getResources().getString(R.string.g_No_Search_Results_Desc);
    	message +=" \"" + myQuery + "\"";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so only OK closes it, and OK also finishes the activity, returning to
        // the screen that started the search.
        builder.setCancelable(false);
		builder.setTitle(R.string.g_No_Search_Results);
		builder.setMessage(message);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        	   @Override
		        	   public void onClick(DialogInterface dialog, int which) {
		        		   dialog.cancel();
		        		   finish();
		        	   }
				});
		AlertDialog alert = builder.create();		
 		alert.show();
    }	
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Marks the next handleIntent to reload and search again; the key still goes to the
		// superclass, so its normal action is kept.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH)	{
    		Log.i(TAG, "onKeyDown: BACK OR SEARCH");
			forceLoadData = true;
		}
		return super.onKeyDown(keyCode, event);	
    }

	//=====================================================================	***
	// 	((( refineQuery )))
	//=====================================================================	***
	private String refineQuery(String query) {
		String queryOut = null;
		// Stored even when null, so the dialog and reload always see the latest query.
		myQuery = query;		// Store regardless.
		if (query != null) {
			// Splitting on single spaces means doubled or leading spaces give empty words, and a
			// query of only spaces gives no words at all, so null is returned and the caller shows
			// the no-results dialog.
			String [] qArray = query.split(" ");
			String [] qArrayOut = null;
			int numberWords = qArray.length;
			Log.i(TAG, "numberWords: " + numberWords);
			if (numberWords >= 1) {
				qArrayOut = new String[numberWords];
				int wordIndex = 0;
				// With WHOLE_WORD off each word gets a trailing "*": "grace of god" becomes
				// "grace* of* god*"; with it on the words pass unchanged.
				boolean isWholeWord = pref.getBoolean("WHOLE_WORD", false);
				for (String myWord : qArray) {				
					if (isWholeWord)	qArrayOut[wordIndex] = myWord;
					else				qArrayOut[wordIndex] = myWord + "*";
					wordIndex++;
				}
				queryOut = qArrayOut[0];
				for (wordIndex = 1; wordIndex < numberWords; wordIndex++) {				
					queryOut += " ";
					queryOut += qArrayOut[wordIndex];
				}				
			}
		}
		return queryOut;
	}
	
	//=====================================================================	***
	// 	((( doMySearch )))  --  search the current database
	//=====================================================================	***
	private boolean doMySearch(String query) {	
		boolean found = false;	
		String queryOut = refineQuery(query);
		if (queryOut == null) {
			showSearchDialog(VPBSearchNoResults);
		}
		else {
			String myTypeStr;
			int typeIndex, typeIndexLast = -1, numberHits, myTypeIndex = -1;
			String[] tempTypes;
			int[] tempNumbers;

			// The database must already be created by handleIntent; the helper is closed as soon
			// as the bundle comes back.
			Bundle searchBundle = myDbHelper.searchDatabase(queryOut);
			myDbHelper.close();
			if (searchBundle != null) {
				mySearchResults = searchBundle.getStringArray("Search_Results");
				myNames = searchBundle.getStringArray("Search_Names");			
				// The hit count comes from the names array; mySearchResults is read at the same
				// positions, so both arrays must be at least this long.
				numberHits = myNames.length;	
				
				// Sized by the number of parts, since there is at most one group per part.
				tempTypes = new String[myTypesAll.length];
				tempNumbers = new int[myTypesAll.length];
				for (int i = 0; i < numberHits; i++) {
					// Hits are grouped by the part index in characters 4 to 6 of the id; a new
					// group starts only when that index rises, so results are expected in part
					// order.
					myTypeStr = mySearchResults[i].substring(4, 7);
					typeIndex = Integer.parseInt(myTypeStr);
					if (typeIndex > typeIndexLast) {
						// myTypeIndex starts at -1 and any part index is above -1, so the first
						// hit always opens group 0.
						myTypeIndex++;
						tempTypes[myTypeIndex] = myTypesAll[typeIndex];
						typeIndexLast = typeIndex;
					}					
					// Holds the cumulative hit count through the end of the current group.
					// Example: part indexes 0, 0, 2 give myTypes {types[0], types[2]} and
					// myNumbers {2, 3}.
					tempNumbers[myTypeIndex] = i + 1;	
				}
				
				// Trimmed to the groups actually used; with no hits myTypeIndex stays -1 and both
				// arrays are empty.
				myTypes = new String[myTypeIndex + 1];
				myNumbers = new int[myTypeIndex + 1];				
				for (int i = 0; i <= myTypeIndex; i++) {
					myTypes[i] = tempTypes[i];
					myNumbers[i] = tempNumbers[i];
				}	
				
				found = true;	
			}
			else {				
				showSearchDialog(VPBSearchNoResults);
			}
		}
		return(found);	
	}	
	
	
	//=====================================================================	***
	// 	((( concatAll )))
	//=====================================================================	***	
	private static String[] concatAll(String[] first, String[]... rest) {
		// Null arrays count as length zero and are skipped, so {a, b}, null, {c} gives {a, b, c}
		// in argument order.
		int totalLength = 0;
		if (first != null)		totalLength = first.length;
		for (String[] array : rest) {
			if (array != null)	totalLength += array.length;
		}
		String[] result = new String[totalLength];
		int offset = 0, i = 0;
		if (first != null) {
			for (String myString : first) {
				result[i] = myString;
				i++;
			}
			offset = first.length;
		}
		for (String[] array : rest) {
			if (array != null) {
				System.arraycopy(array, 0, result, offset, array.length);
				offset += array.length;
			}
		}
		return result;

	}	
	
	//=====================================================================	***
	// 	((( doMySearchAll )))  --  search a range of databases
	//=====================================================================	***
	private boolean doMySearchAll(String query) {			
		String queryOut = refineQuery(query);
		if (queryOut == null) {
			showSearchDialog(VPBSearchNoResults);
			return false;
		}
		else {
			String myType, myType2;
			int typeIndex, numberHits, myCount, myTypeIndex = -1, totalHits = 0;
			String[] tempTypes, localResults, localNames;
			int[] tempNumbers;
			int iFirst, iLast;
			// -100 searches databases 0 to 2; -200 searches 3 through the last index of
			// myTypesAll; any other negative value returns false without a dialog.
			if (suffixIndex == -100) {
				iFirst = 0;
				iLast = 2;
			}
			else if (suffixIndex == -200) {
				iFirst = 3;
				iLast = myTypesAll.length - 1;
			}
			else {
				return false;
			}

			tempTypes = new String[myTypesAll.length];
			tempNumbers = new int[myTypesAll.length];
			
			// Every slot is cleared first so slots filled by an earlier range search are not
			// concatenated into this one.
			searchResults24 = searchResults23 = searchResults22 = searchResults21 = searchResults20 = null; 
			searchResults19 = searchResults18 = searchResults17 = searchResults16 = searchResults15 = null;
			searchResults14 = searchResults13 = searchResults12 = searchResults11 = searchResults10 = null; 
			searchResults9  = searchResults8  = searchResults7  = searchResults6  = searchResults5  = null;
			searchResults4  = searchResults3  = searchResults2  = searchResults1  = searchResults0  = null; 
			searchNames24 = searchNames23 = searchNames22 = searchNames21 = searchNames20 = null;
			searchNames19 = searchNames18 = searchNames17 = searchNames16 = searchNames15 = null;
			searchNames14 = searchNames13 = searchNames12 = searchNames11 = searchNames10 = null; 
			searchNames9  = searchNames8  = searchNames7  = searchNames6  = searchNames5  = null;
			searchNames4  = searchNames3  = searchNames2  = searchNames1  = searchNames0  = null; 
	
			// Subtype arrays are looked up through suffixesArray3, whatever the value of
			// indexAlleMex.
			String[] mySuffixArray = getResources().getStringArray(R.array.suffixesArray3);
			int rID;
			for (int i = iFirst; i <= iLast; i++) {

				// Each database in the range is created and opened in turn; an IOException ends
				// the app with an Error instead of skipping that database.
				try { 	myDbHelper.createDataBase(i, indexAlleMex); 
				} catch (IOException ioe) {  throw new Error(TAG + ": Unable to create database");  }

				Bundle searchBundle = myDbHelper.searchDatabase(queryOut);
				// Closed before the next iteration creates the next database on the same helper.
				myDbHelper.close();

				myType = myTypesAll[i];	
				// Resource names are built at run time, so a missing "types_" array makes
				// getIdentifier return 0 and getStringArray throw.
				rID = getResources().getIdentifier("types_" + mySuffixArray[i], "array", getPackageName());
				String [] myTypes2 = getResources().getStringArray(rID);
				
				if (searchBundle != null) {
					localResults = searchBundle.getStringArray("Search_Results");
					localNames = searchBundle.getStringArray("Search_Names");			
					myCount = localResults.length;	
					for (int k = 0; k < myCount; k++) {
						typeIndex = Integer.parseInt(localResults[k].substring(4, 7));
						myType2 = myTypes2[typeIndex];		
						// Labels become "Database: Part > snippet"; snippetModified later finds
						// the " > " to strip this prefix again.
						localNames[k] = myType + ": " + myType2 + " > " + localNames[k];
					}
					switch (i) {
			        case 24:
			        	searchResults24 = localResults;
			        	searchNames24 = localNames;
			            break;
			        case 23:
			        	searchResults23 = localResults;
			        	searchNames23 = localNames;
			            break;
			        case 22:
			        	searchResults22 = localResults;
			        	searchNames22 = localNames;
			            break;
			        case 21:
			        	searchResults21 = localResults;
			        	searchNames21 = localNames;
			            break;
					case 20:
			        	searchResults20 = localResults;
			        	searchNames20 = localNames;
			            break;
					case 19:
			        	searchResults19 = localResults;
			        	searchNames19 = localNames;
			            break;
					case 18:
			        	searchResults18 = localResults;
			        	searchNames18 = localNames;
			            break;
					case 17:
			        	searchResults17 = localResults;
			        	searchNames17 = localNames;
			            break;
					case 16:
			        	searchResults16 = localResults;
			        	searchNames16 = localNames;
			            break;
					case 15:
			        	searchResults15 = localResults;
			        	searchNames15 = localNames;
			            break;
					case 14:
			        	searchResults14 = localResults;
			        	searchNames14 = localNames;
			            break;
			        case 13:
			        	searchResults13 = localResults;
			        	searchNames13 = localNames;
			            break;
			        case 12:
			        	searchResults12 = localResults;
			        	searchNames12 = localNames;
			            break;
			        case 11:
			        	searchResults11 = localResults;
			        	searchNames11 = localNames;
			            break;
			        case 10:
			        	searchResults10 = localResults;
			        	searchNames10 = localNames;
			            break;
			            
			        case 9:
			        	searchResults9 = localResults;
			        	searchNames9 = localNames;
			            break;
					case 8:
			        	searchResults8 = localResults;
			        	searchNames8 = localNames;
			            break;
			        case 7:
			        	searchResults7 = localResults;
			        	searchNames7 = localNames;
			            break;
			        case 6:
			        	searchResults6 = localResults;
			        	searchNames6 = localNames;
			            break;
			        case 5:
			        	searchResults5 = localResults;
			        	searchNames5 = localNames;
			            break;
			            
			        case 4:
			        	searchResults4 = localResults;
			        	searchNames4 = localNames;
			            break;
			        case 3:
			        	searchResults3 = localResults;
			        	searchNames3 = localNames;
			            break;
			        case 2:
			        	searchResults2 = localResults;
			        	searchNames2 = localNames;
			            break;
			        case 1:
			        	searchResults1 = localResults;
			        	searchNames1 = localNames;
			            break;
			        case 0:
			        	searchResults0 = localResults;
			        	searchNames0 = localNames;
			            break;	            
					}

					numberHits = localNames.length;	
					totalHits += numberHits;
					// One group per database that returned a bundle, with the cumulative total as
					// its end. Example: database 0 with 3 hits, database 1 none, database 2 with 2
					// hits give myTypes {short0, short2} and myNumbers {3, 5}.
					myTypeIndex++;
					tempTypes[myTypeIndex] = myTypesAll[i];					
					tempNumbers[myTypeIndex] = totalHits;					
				}	
			}
			// On no hits the previous mySearchResults, myNames and group arrays are left as they
			// were.
			if (totalHits == 0) {
				showSearchDialog(VPBSearchNoResults);
				return false;
			}

			// Concatenation follows the same order as the loop, so list positions line up with the
			// cumulative counts in myNumbers.
			mySearchResults = concatAll(searchResults0,searchResults1, searchResults2, searchResults3,searchResults4, 
					searchResults5, searchResults6, searchResults7, searchResults8, searchResults9, searchResults10, 
					searchResults11, searchResults12,searchResults13, searchResults14, searchResults15, searchResults16,
					searchResults17, searchResults18, searchResults19, searchResults20, searchResults21, searchResults22,
					searchResults23, searchResults24);
			myNames = concatAll(searchNames0,searchNames1, searchNames2, searchNames3,searchNames4, 
					searchNames5, searchNames6, searchNames7, searchNames8, searchNames9, searchNames10, 
					searchNames11, searchNames12,searchNames13, searchNames14, searchNames15, searchNames16,
					searchNames17, searchNames18, searchNames19, searchNames20, searchNames21, searchNames22,
					searchNames23, searchNames24);
			
			myTypes = new String[myTypeIndex + 1];
			myNumbers = new int[myTypeIndex + 1];				
			for (int i = 0; i <= myTypeIndex; i++) {
				myTypes[i] = tempTypes[i];
				myNumbers[i] = tempNumbers[i];
			}			
			return true;
		}			
	}	
		
	//=====================================================================	***
	// 	((( onCreate )))
	//=====================================================================	***
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent and any later one from onNewIntent both go through handleIntent.
        handleIntent(getIntent());
    }

	//=====================================================================	***
	// 	((( onNewIntent )))
	//=====================================================================	***
    @Override	
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls see the new search.
        setIntent(intent);
        handleIntent(intent);
    }	
    
	//=====================================================================	***
	// 	((( handleIntent )))
	//=====================================================================	***
    private void handleIntent(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
        				Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // The night or day layout is picked from the inherited isNightMode flag.
        if (isNightMode) setContentView(R.layout.indexed_table);
		else 			 setContentView(R.layout.indexed_table_day);
       	String pkg = "com.allemex.allemex001";
		// allemex001IsLoaded is set when a package with that name shares this app's uid, and it is
		// copied to DataBaseHelper before any database is created.
		myPackages = getPackageManager().getPackagesForUid(getApplicationInfo().uid);
		for (int j=0; j < myPackages.length; j++) {
			if (myPackages[j].equals(pkg)) 	allemex001IsLoaded = true;
		}  			
		
		// When false, the search is skipped and the list is rebuilt from the static arrays left by
		// the previous run.
		if (forceLoadData) {
			Bundle appData = intent.getBundleExtra("app_data");
			if (appData != null) {
				// Without app_data, suffixIndex and indexAlleMex keep their previous static values,
				// starting at 0.
				suffixIndex = appData.getInt("Suffix_Index", 0);
				indexAlleMex = appData.getInt("MY_indexAlleMex", 0);
			}

			// A new helper is made on every load; range search reuses it for each database.
			myDbHelper = new DataBaseHelper(this); 
			DataBaseHelper.allemex001IsLoaded = allemex001IsLoaded;
			if (suffixIndex >= 0) {
				try { 	myDbHelper.createDataBase(suffixIndex, indexAlleMex);	
				} catch (IOException ioe) {  throw new Error(TAG + ": Unable to create database");  }
				
				//	=====================================================================
				//	Get Array(s)
				//	=====================================================================
				int rID = getResources().getIdentifier("suffixesArray" + indexAlleMex, "array", getPackageName());
				// Picks this database's suffix, which names its "types_" and "numbers_" arrays;
				// myTypesAll must be set before doMySearch sizes its group arrays.
				suffix = getResources().getStringArray(rID)[suffixIndex];
									
				rID = getResources().getIdentifier("types_" + suffix, "array", getPackageName());
				myTypesAll = getResources().getStringArray(rID);
				rID = getResources().getIdentifier("numbers_" + suffix, "array", getPackageName());
				myNumbersAll = getResources().getIntArray(rID);				
			}
			else {
				// In range mode no database is opened here; doMySearchAll creates each one, and
				// the length of this array sets the end of the -200 range.
				int rID = getResources().getIdentifier("shortNamesSearchArray" + indexAlleMex, "array", getPackageName());
				myTypesAll = getResources().getStringArray(rID);
			}	
			// Handle the search intent.
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			    String query = intent.getStringExtra(SearchManager.QUERY);
				if (suffixIndex < 0) {
					// A failed search returns before the list is built; when the dialog was shown,
					// its OK button finishes the activity.
					if (!doMySearchAll(query))	return;  // If (FALSE) {Search failed...}
				}
				else {
					if (!doMySearch(query))	return;  // If (FALSE) {Search failed...}
				}
			}	
		}	
		
	    // }}}=====================================    LISTVIEW
	    ListView listView = (ListView) findViewById(R.id.ListView01);
    	listView.setOnCreateContextMenuListener(this);		
    	if (isNightMode) listView.setAdapter(new ArrayAdapter<String>(this, R.layout.vpb_simple_list_item_2, myNames));
    	else 			 listView.setAdapter(new ArrayAdapter<String>(this, R.layout.vpb_simple_list_item_2_day, myNames));    	
    
	    // }==============================    LISTENERS    LISTENERS
	    // Gesture detection
	    mGestureDetector = new GestureDetector(this, new SideIndexGestureListener());   	
	    loadButtons(R.integer.VPBTabNone, false);
	    
	    // }}}==============================    INTERNAL RELOAD
        if (isInternal) {
        	// Set by reload, so this runs once after an internal restart of the search.
        	onWindowFocusChanged(true);
        	isInternal = false;
        }        
	        
	    // }}}==============================    LISTVIEW.SetONItemClickLISTener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
			{						
				Intent i = new Intent(SearchableActivity.this, IPWebView.class); 

				// result ids: 4-char SQL id, 3-digit part index, 3-digit chapter index
				int myPartIndex = Integer.valueOf(mySearchResults[position].substring(4, 7));	
				int myChapterIndex = Integer.valueOf(mySearchResults[position].substring(7, 10));			
				int myTableIndex, mySuffixIndex = 0;					
				// for 1 or more database...
				int myLocalNumbersAll[];				
				// In range mode the result's 4-character SQL id is matched against sqlIDArray to
				// find its database; with no match mySuffixIndex stays 0.
				if (suffixIndex < 0) {
					String mySqlID = mySearchResults[position].substring(0, 4);
					int rID = getResources().getIdentifier("sqlIDArray" + indexAlleMex, "array", getPackageName());
					String[] sqlIDArr = getResources().getStringArray(rID);
					int tempSize = sqlIDArr.length;
					for (int j = 0; j < tempSize; j++) {
						if (mySqlID.equals(sqlIDArr[j])) {	
							mySuffixIndex = j;
							break;
						}
					}					
					rID = getResources().getIdentifier("suffixesArray" + indexAlleMex, "array", getPackageName());
					suffix = getResources().getStringArray(rID)[mySuffixIndex];								
					rID = getResources().getIdentifier("numbers_" + suffix, "array", getPackageName());
					myLocalNumbersAll = getResources().getIntArray(rID);	
				}
				else {
					mySuffixIndex = suffixIndex;
					myLocalNumbersAll = myNumbersAll;
				}
				// Part 0 uses the chapter index as the table index; otherwise the cumulative count
				// of the previous part is added. Example: counts {5, 12, 20}, part 2 and chapter 3
				// give 12 + 3 = 15.
				if (myPartIndex == 0) 	myTableIndex = myChapterIndex;
				else					myTableIndex = myLocalNumbersAll[myPartIndex-1] + myChapterIndex;					
				
				i.putExtra("Table_Index", myTableIndex);
				i.putExtra("Suffix_Index", mySuffixIndex);				
				i.putExtra("Paragraph_Index", -1);
				// The label is trimmed back to the snippet text before it is passed on.
				i.putExtra("Snippet_String", snippetModified(myNames[position]));
				i.putExtra("MY_indexAlleMex", indexAlleMex);
				i.putExtra("searchTerm", myQuery);
				startActivity(i);
			}});  
    }
    
    // @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@
	//	@@  (( (  (( ( (  snippetModified  ) )) )  ))  ))
    // @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@
	private static String snippetModified(String snippetIn) {				
		int lengthIn = snippetIn.length();
		// Expects a non-empty label; a trailing ellipsis character (8230) is cut off.
		char myC = snippetIn.charAt(lengthIn-1);
		int shortenBy = 0;
		if (myC == 8230) shortenBy = 1;				
		// The snippet follows " > " when a range search added it, else it starts at 0. A leading
		// ellipsis there is skipped together with the character that follows it.
		int index = snippetIn.indexOf(" > ");
		// Starts after " > " when the label has that prefix, otherwise at 0; a leading ellipsis
		// moves the start two characters on.
		int index2 = (index < 0) ? 0 : index + 3;											
		myC = snippetIn.charAt(index2);
		if (myC == 8230) index2 += 2;
		String snippetOut = snippetIn.substring(index2, lengthIn-shortenBy);
			
		int startIndex = 0; 
		int endIndex = snippetOut.length() - 1;
		// Unless the snippet begins with '<', the start moves just past the first '>' found in the
		// first three characters, dropping a cut-off fragment before it.
		if (snippetOut.charAt(0) != '<') {			// Simple case "<myword"
			if (snippetOut.charAt(0) == '>')      startIndex = 1;			// 1 char before: ">word"
			else {
				if (snippetOut.charAt(1) == '>')  startIndex = 2;			// 2 char before: "w>ord"
				else {
					if (snippetOut.charAt(2) == '>')  startIndex = 3;		// 3 char before: "wo>rd"
				}	
			}
		}
			
		// The substring end is exclusive, so the last character is always excluded; when '<' is at
		// the last, second-last or third-last position, endIndex moves back by 1, 2 or 3 more.
		if (snippetOut.charAt(endIndex) != '>') {   // Simple case "myword>"
			if (snippetOut.charAt(endIndex) == '<')	   endIndex--;			// 1 char after: "word<"
			else {
				if (snippetOut.charAt(endIndex-1) == '<')  endIndex -= 2;	// 2 char after: "wor<d"
				else {
					if (snippetOut.charAt(endIndex-2) == '<')  endIndex -= 3;	// 3 char after: "wo<rd"
				}	
			}
		}
		snippetOut = snippetOut.substring(startIndex, endIndex);
				
		return(snippetOut);					
	}	      
    
	//	@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@
    //  @@                          CREATE MENUS			((((__OPTIONS ITEM__))))
	//	@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@
    @Override  public
	boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.list_menu, menu);
    	return true;
	 }
    
	@Override  public 
	boolean onPrepareOptionsMenu(Menu menu) {
		// All three items are removed and only the mode the user is not in is added back, so the
		// menu always offers a switch to the other matching mode.
		menu.removeItem(R.id.menu_whole_word);
		menu.removeItem(R.id.menu_starts_with);		
		menu.removeItem(R.id.toggleColors);	
						
		if (pref.getBoolean("WHOLE_WORD", false))
			menu.add(Menu.NONE, R.id.menu_starts_with, 100, R.string.g_Starts_With);
		else
			menu.add(Menu.NONE, R.id.menu_whole_word, 101, R.string.g_Whole_Word);					
		return true;
	}

    //	@@  ((((__OPTIONS ITEM__))))   ((((__OPTIONS ITEM__))))  ((((__OPTIONS ITEM__)))) 
    @Override  public 
	boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
		SharedPreferences.Editor prefEdit;		
		
		switch(item.getItemId()) {    
			case R.id.menu_whole_word:
			case R.id.menu_starts_with:
				prefEdit = pref.edit();
				// Stores true only when "whole word" was picked; refineQuery reads this flag on
				// the next search.
				prefEdit.putBoolean("WHOLE_WORD", item.getItemId() == R.id.menu_whole_word);
				prefEdit.commit();						        
				// forceLoad is inherited; reload then reruns the search so the list reflects the
				// new matching mode.
				forceLoad = true;
						
				Log.i(TAG, "search; selected: whole word:" + (item.getItemId() == R.id.menu_whole_word));
				reload();
				break;				
				
			case R.id.menu_search_this:
				forceLoad = true;
				reload();
				// falls through to the superclass handler
			default:
				returnVal = super.onOptionsItemSelected(item);
				break;
		}
		return returnVal;
	}
	
    @Override
    public void reload() {
		// The current scope is packed in the same keys handleIntent reads, so the rerun searches
		// the same database or range.
		Bundle appData = new Bundle();			
		forceLoadData = true;
		isInternal = true;
		appData.putInt("Suffix_Index", suffixIndex);		
		appData.putInt("MY_indexAlleMex", indexAlleMex);
	    // Opens the search UI prefilled with the last query; the bundle reaches the new search
	    // intent as its "app_data" extra.
	    startSearch(myQuery, false, appData, false);
	}
	
	@Override
	public boolean onSearchRequested() {
	    // Pressing search reuses reload, so a new search keeps the current scope and query.
	    reload();
	    return true;
	}		
	
}
