/*
 * Shows a list whose names, types and group sizes come from resource arrays picked by a suffix
 * string, and routes taps and context-menu choices to the right screen. For the Veritas list, each
 * position is turned into a group and a row within that group by walking the cumulative counts in
 * myNumbers. Groups 1 and 3 stay inside this package. The other groups launch companion packages,
 * or open their store page when those packages are missing. A context-menu search stores its
 * target in the static searchSqlIndex and then calls onSearchRequested, which consumes it and
 * resets it to the -1000 sentinel.
 */
package com.allemex.ipietav001a;

import android.content.ActivityNotFoundException;
import android.content.Intent;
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

public class IndexedTable extends IPTable {
	
	/**
	 * Static, so this value, myNames and searchSqlIndex are shared by every instance and are
	 * overwritten each time onCreate runs.
	 */
	private static String suffix;
	private static String[] myNames = null;
	private static int suffixIndex = 0;
	public int indexAlleMex;
	/**
	 * The value -1000 means no search is pending. Any other value is the index handed to the next
	 * search by onSearchRequested.
	 */
	private static int searchSqlIndex = -1000;
    private static final String TAG = "IndexedTable";
	
	@Override
	public boolean onSearchRequested() {
        // Returns true only when a context-menu choice has set searchSqlIndex first. A plain
        // search request with the sentinel still in place launches nothing.
        Bundle appData = new Bundle();
        boolean searching = false;
        if (searchSqlIndex != -1000) {
        	searching = true;
        	SearchableActivity.forceLoadData = true;
        	appData.putInt("Suffix_Index", searchSqlIndex);
        	appData.putInt("MY_indexAlleMex", indexAlleMex);
        	// This starts a local search with no initial query, passing the index and group in
        	// appData.
        	this.startSearch(null, false, appData, false);
        	// The index is reset after use, so one menu choice triggers exactly one search.
        	searchSqlIndex = -1000;
        }
        return searching;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        suffixIndex = 0;
    	Intent myI = getIntent();
        suffix = myI.getStringExtra("LIST_SUFFIX");
        indexAlleMex = 0;
        // For the doctrine list, the incoming suffix is replaced by the entry at My_Index in
        // suffixesArray0. indexAlleMex was just set to 0, so the resource name always ends in 0.
        if (suffix.equals(getResources().getString(R.string.listDoctrine))) {  //gets the number for the current doctrine
        	suffixIndex = myI.getIntExtra("My_Index", 0);
        	int rID = getResources().getIdentifier("suffixesArray" + indexAlleMex, "array", getPackageName());
        	Log.i(TAG, "suffix 2 is: " + suffix);
            suffix = getResources().getStringArray(rID)[suffixIndex]; 
        }
    	ListView listView = (ListView) findViewById(R.id.ListView01);
        // Register the ListView for Context menu
        listView.setOnCreateContextMenuListener(this);
        	// The names, types and numbers arrays are looked up by name, as in "names" + suffix. A
        	// suffix with no matching array resource gives id 0, and getStringArray then throws
        	// Resources.NotFoundException.
        	int rID = getResources().getIdentifier("names" + suffix, "array", getPackageName());
    //Pick table according to the Veritas, Bible etc
	   		myNames = getResources().getStringArray(rID);
	   		rID = getResources().getIdentifier("types" + suffix, "array", getPackageName());
	   		myTypes = getResources().getStringArray(rID);
	   		rID = getResources().getIdentifier("numbers" + suffix, "array", getPackageName());
	   		myNumbers = getResources().getIntArray(rID);
	   		if (isNightMode)
	   			listView.setAdapter(new ArrayAdapter<String>(this,
	   	       		R.layout.vpb_simple_list_item_1,
	   	       		myNames));
   		else
       		listView.setAdapter(new ArrayAdapter<String>(this,
                    R.layout.vpb_simple_list_item_1_day,
                    myNames));
		mGestureDetector = new GestureDetector(this, new SideIndexGestureListener());
        loadButtons (R.integer.VPBTabVeritas,true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id ) {
				// Only the Veritas list reacts to taps. In any other list a click does nothing.
				if (suffix.equals(getResources().getString(R.string.listVeritas))) {
					Intent appropriateIntent = null;
					int groupIndex = 0;
			    	int rowInGroup = position;
			    	// map the list position to a group and the row within it
			    	while (position >= myNumbers[groupIndex]) {
			    		rowInGroup=position - myNumbers[groupIndex];
			        	groupIndex = groupIndex + 1;
			    		}
			        // Groups 1 and 3 open this package's own alleMexV001 screen with the row and
			        // group. Every other group goes to another package.
			        if (groupIndex == 1 || groupIndex == 3) {
			        	appropriateIntent = new Intent(IndexedTable.this, alleMexV001.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			           	appropriateIntent.putExtra("My_Index", rowInGroup);
			        	appropriateIntent.putExtra("MY_indexAlleMex", groupIndex);
			        }
			        else {
			        	Intent launchIntent = new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			        	launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			        	String myPackage = "com.allemex.allemex001";
			        	boolean myNotInstalled = true;
			        	if (groupIndex == 0 || groupIndex == 2) {
			        		if (IndexedTable.this.allemex001IsLoaded) { 
								// Row 4 of group 2 opens the Haydock list. Every other row in
								// groups 0 and 2 opens the Veritas list.
								if (groupIndex == 2 && rowInGroup == 4) {
			         				launchIntent.setClassName(myPackage, myPackage + ".HaydockListView");
			          			}
			        			else {
			        				launchIntent.setClassName(myPackage, myPackage + ".VeritasListView");
			        			}
			        			// In group 0 the row equals the position, so the index sent is
			        			// one-based. Group 2 sends its zero-based row.
			        			if (groupIndex == 0)
			        				launchIntent.putExtra("My_Index",position+1);
			        			else
			        				launchIntent.putExtra("My_Index",rowInGroup);
			        			launchIntent.putExtra("MY_indexAlleMex", groupIndex);
			        			myNotInstalled = false;
			        		}
			        	}
			        	else if (groupIndex == 4){
			        		myPackage = "com.allemex.ipietav004a";
			        		if (myPackagesContainsPackage (myPackage)) {
			        			launchIntent.setClassName(myPackage, myPackage + ".alleMexV004");
		        				launchIntent.putExtra("My_Index",rowInGroup);
		        				myNotInstalled = false;
			        		}
				        }//if (groupIndex == 4)
			        	else
			        		if (groupIndex == 5) {
			        			myPackage = "com.allemex.ipietav005a";
			        			String myClass = ".alleMexV005";
			        			// Rows 0 and 1 of group 5 use the 005a package, and later rows use
			        			// 007c. The index sent is the group plus the row, so row 3 sends
			        			// 8.
			        			if (rowInGroup > 1) {
									myPackage = "com.allemex.ipietav007c";
			        				myClass = ".alleMexV007";
			        			}
			        			if (myPackagesContainsPackage (myPackage)) {
			        				launchIntent.setClassName(myPackage, myPackage + myClass);
			                		launchIntent.putExtra("MY_indexAlleMex", groupIndex + rowInGroup);
			                		myNotInstalled = false; 
			        			}
			        		}
			        		else {
			        			// Groups from 6 upward open the other package's own indexed table,
			        			// showing its Veritas list.
			        			myPackage = "com.allemex.ipietaes001";
			        			if (myPackagesContainsPackage (myPackage)){
			        				launchIntent.setClassName(myPackage, myPackage  + ".IndexedTable");
			        				launchIntent.putExtra("LIST_SUFFIX", getResources().getString(R.string.g_Veritas));
			        				myNotInstalled = false; 
			        			}

			        		}
			        	appropriateIntent = launchIntent;
			        	// The store fallback uses whichever package name the branch last set. For
			        	// groups 0 and 2 that is allemex001.
			        	if (myNotInstalled) {
			        		appropriateIntent = new Intent(Intent.ACTION_VIEW);
			        		appropriateIntent.setData(Uri.parse("market://details?id=" + myPackage));
			        	}
			        }//if >1
					// Either intent may have no handler on the device. The exception is logged so
					// the tap fails without crashing.
					try {
						startActivity(appropriateIntent);
					} catch (ActivityNotFoundException e) {
						Log.e(TAG, "no activity for " + appropriateIntent, e);
					}
				}
			}});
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
            int position = info.position;
            // The group and row for the pressed row are computed the same way as in the click
            // handler.
            menu.setHeaderTitle(myNames[info.position]);
			int groupIndex = 0;
	    	int rowInGroup = position;
	    	while (position >= myNumbers[groupIndex]) {
	    		rowInGroup=position - myNumbers[groupIndex];
	        	groupIndex = groupIndex + 1;
	    		}
	    	switch (groupIndex) {
				case 1:
				case 0:
						menu.add(Menu.NONE, R.id.menu_search_this, Menu.NONE, R.string.g_Search);
					break;
				case 2:
					menu.add(Menu.NONE, R.id.menu_search_this, Menu.NONE, R.string.g_Search);				
					// In group 2, only the first four rows get a search-all entry, so the Haydock
					// row at index 4 offers just a single search.
					if (rowInGroup < 4)
						menu.add(Menu.NONE, R.id.menu_search_all, Menu.NONE, R.string.g_Search_All_2);
					break;
				case 3:
					menu.add(Menu.NONE, R.id.menu_search_this, Menu.NONE, R.string.g_Search);
					if (rowInGroup < 3)
						menu.add(Menu.NONE, R.id.menu_search_all, Menu.NONE, R.string.g_Search_All_3);
					else
						menu.add(Menu.NONE, R.id.menu_search_all, Menu.NONE, R.string.g_Search_All_3a);
					break;
				case 4:
					menu.add(Menu.NONE, R.id.menu_search_this, Menu.NONE, R.string.g_Search);
					menu.add(Menu.NONE, R.id.menu_search_all, Menu.NONE, R.string.g_Search_All_4);
					break;
				// Groups 5 to 8 offer only search-all. Groups above 8 get no menu items at all.
				case 5:
				case 6:
				case 7:
				case 8:
						menu.add(Menu.NONE, R.id.menu_search_all, Menu.NONE, R.string.g_Search);
					break;
			}//switch groupIndex   
    }// end onCreateContextMenu
    
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
             info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
        	Log.e(TAG, "bad menuInfo", e);
        	return false;
        }
        int position = info.position;
        int itemId = item.getItemId();
		switch (itemId) {
		        case R.id.menu_search_this:
		        case R.id.menu_search_all:
    			if (suffix.equals(getResources().getString(R.string.listVeritas))) {
    				int groupIndex = 0;
    		    	int rowInGroup = position;
    		    	while (position >= myNumbers[groupIndex]) {
    		    		rowInGroup=position - myNumbers[groupIndex];
    		        	groupIndex = groupIndex + 1;
    		    		}
        	        if (groupIndex == 1 || groupIndex == 3) {
        	        	// For group 3 search-all, the row index is replaced by -100 for rows below
        	        	// 3 and by -200 otherwise. The replacement value is then consumed by
        	        	// onSearchRequested.
        	        	searchSqlIndex = rowInGroup;
        	        	indexAlleMex = groupIndex;
        	        	if (groupIndex == 3)
        	        		if (itemId == R.id.menu_search_all) {
        	        			if (rowInGroup < 3)
        	        				searchSqlIndex = -100;
        	        			else
        	        				searchSqlIndex = -200;
        	        		}
        	    		// The result tells the menu framework whether a search was actually
        	    		// started.
        	    		return this.onSearchRequested(); 
        	        }
        	        else{
        	        	Intent launchIntent = new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	        	launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        	        	String myPackage = "com.allemex.allemex001";
        	        	boolean myNotInstalled = true;
        	        	if ((groupIndex == 0 || groupIndex == 2) && allemex001IsLoaded) {
        	        		launchIntent.setClassName(myPackage, myPackage + ((groupIndex == 2 && rowInGroup == 4) ? ".HaydockListView" : ".VeritasListView"));
        	        		// The index k is one-based in group 0 and zero-based in group 2.
        	        		// DO_SEARCH carries -1 for search-all, or k to search only that item.
        	        		int k = (groupIndex == 0) ? position + 1 : rowInGroup;
        	        		launchIntent.putExtra("MY_indexAlleMex", groupIndex);
        	        		launchIntent.putExtra("My_Index", k);
        	        		launchIntent.putExtra("DO_SEARCH", (itemId == R.id.menu_search_all) ? -1 : k);
        	        		myNotInstalled = false;
        	        	}
        	        	else if (groupIndex == 4){
        	        		myPackage = "com.allemex.ipietav004a";
        	        		if (myPackagesContainsPackage (myPackage)) {
        	        			launchIntent.setClassName(myPackage, myPackage + ".alleMexV004");
        	        			launchIntent.putExtra("MY_indexAlleMex", groupIndex);
        	        			launchIntent.putExtra("My_Index",rowInGroup);
        	        			int k;
        	        			if (item.getItemId() == R.id.menu_search_all)
        	        				k = -1;
        		        		else
        		        			k = rowInGroup;
        		        		launchIntent.putExtra("DO_SEARCH",k);
        	        			myNotInstalled = false; 
        	        		}
        	        	}
        		        else if (groupIndex == 5) {
        		        	myPackage = "com.allemex.ipietav005a";
        		        	String myClass = ".alleMexV005";
        		        	if (myPackagesContainsPackage (myPackage)) {
        		        		launchIntent.setClassName(myPackage, myPackage + myClass);
            	        		launchIntent.putExtra("MY_indexAlleMex", groupIndex + rowInGroup);
            	        		launchIntent.putExtra("My_Index",rowInGroup);	
        		        		// Group 5 only offers search-all, so DO_SEARCH is always -1 here.
        		        		launchIntent.putExtra("DO_SEARCH",-1);
            	        		myNotInstalled = false; 
        		        	}
        		        }
    		        	// Groups 0 and 2 without allemex001 installed, and groups 6 and above,
    		        	// leave myNotInstalled true. They open the allemex001 store page unless
    		        	// the branch for group 4 or 5 changed the package name.
    		        	if (myNotInstalled) {
        			        launchIntent = new Intent(Intent.ACTION_VIEW);
        			        launchIntent.setData(Uri.parse("market://details?id=" + myPackage));
        		        }
    					if (launchIntent != null) {
    						try {
    							startActivity(launchIntent);
    						} catch (ActivityNotFoundException e) {
    							Log.e(TAG, "no activity for " + launchIntent, e);
    						}
        	        		return true;
        	        	}
        	        } //else
        		}
            // Reached when the list is not Veritas, so the menu choice is reported as not handled.
            return false;
  		        default:
		      			return false;
		}
    } //end onContextItemSelected
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.list_menu, menu);
		// The options menu keeps only the list-wide entries, because searching one item needs a
		// row and so exists only in the context menu.
		menu.removeItem(R.id.menu_search_this);
		return true;
    }
    
	@Override
	protected void onResume() {
		super.onResume();
    	// The flag is cleared before reload, so that the relaunched instance does not reload again
    	// when it resumes.
    	if (forceLoad) {
    		forceLoad = false;
    		reload();
    	}
	}	
    
	@Override
	public void reload(){
		// The already-resolved suffix is passed on, so for doctrine lists the new instance uses it
		// directly unless it happens to equal the doctrine key.
		Intent myI = new Intent(this, IndexedTable.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  | Intent.FLAG_ACTIVITY_NO_ANIMATION)
		.putExtra("LIST_SUFFIX", suffix);
		this.startActivity(myI);
		// Finishing removes this instance, leaving only the fresh copy started with CLEAR_TOP.
		finish();
	}
}
