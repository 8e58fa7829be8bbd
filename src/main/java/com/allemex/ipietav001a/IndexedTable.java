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
	
	private static String suffix;
	private static String[] myNames = null;
	private static int suffixIndex = 0;
	public int indexAlleMex;
	private static int searchSqlIndex = -1000;
    private static final String TAG = "IndexedTable";
	
	@Override
	public boolean onSearchRequested() {
        Bundle appData = new Bundle();
        boolean searching = false;
        if (searchSqlIndex != -1000) {
        	searching = true;
        	SearchableActivity.forceLoadData = true;
        	appData.putInt("Suffix_Index", searchSqlIndex);
        	appData.putInt("MY_indexAlleMex", indexAlleMex);
        	this.startSearch(null, false, appData, false);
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
        if (suffix.equals(getResources().getString(R.string.listDoctrine))) {  //gets the number for the current doctrine
        	suffixIndex = myI.getIntExtra("My_Index", 0);
        	int rID = getResources().getIdentifier("suffixesArray" + indexAlleMex, "array", getPackageName());
        	Log.i(TAG, "suffix 2 is: " + suffix);
            suffix = getResources().getStringArray(rID)[suffixIndex]; 
        }
    	ListView lv1 = (ListView) findViewById(R.id.ListView01);
        // Register the ListView for Context menu
        lv1.setOnCreateContextMenuListener(this);
        	int rID = getResources().getIdentifier("names" + suffix, "array", getPackageName());
    //Pick table according to the Veritas, Bible etc
	   		myNames = getResources().getStringArray(rID);
	   		rID = getResources().getIdentifier("types" + suffix, "array", getPackageName());
	   		myTypes = getResources().getStringArray(rID);
	   		rID = getResources().getIdentifier("numbers" + suffix, "array", getPackageName());
	   		myNumbers = getResources().getIntArray(rID);
	       	lv1.setAdapter(new ArrayAdapter(this,
	                    R.layout.vpb_simple_list_item_1,
	                    myNames));
	   		if (isNightMode)
	   			lv1.setAdapter(new ArrayAdapter(this,
	   	       		R.layout.vpb_simple_list_item_1,
	   	       		myNames));
   		else
       		lv1.setAdapter(new ArrayAdapter(this,
                    R.layout.vpb_simple_list_item_1_day,
                    myNames));
		mGestureDetector = new GestureDetector(this, new SideIndexGestureListener());
        loadButtons (R.integer.VPBTabVeritas,true);
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id ) {
				if (suffix.equals(getResources().getString(R.string.listVeritas))) {
					Intent appropriateIntent = null;
					int myId = 0;
			    	int myChapter = position;
			    	// map the list position to a part and the chapter within it
			    	while (position >= myNumbers[myId]) {
			    		myChapter=position - myNumbers[myId];
			        	myId = myId + 1;
			    		}
			        if (myId == 1 || myId == 3) {
			        	appropriateIntent = new Intent(IndexedTable.this, alleMexV001.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			           	appropriateIntent.putExtra("My_Index", myChapter);
			        	appropriateIntent.putExtra("MY_indexAlleMex", myId);
			        }
			        else {
			        	Intent myI1 = new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			        	myI1.addCategory(Intent.CATEGORY_LAUNCHER);
			        	String myPackage = "com.allemex.allemex001";
			        	boolean myNotInstalled = true;
			        	if (myId == 0 || myId == 2) {
			        		if (IndexedTable.this.allemex001IsLoaded) { 
								if (myId == 2 && myChapter == 4) {
			         				myI1.setClassName(myPackage, myPackage + ".HaydockListView");
			          			}
			        			else {
			        				myI1.setClassName(myPackage, myPackage + ".VeritasListView");
			        			}
			        			if (myId == 0)
			        				myI1.putExtra("My_Index",position+1);
			        			else
			        				myI1.putExtra("My_Index",myChapter);
			        			myI1.putExtra("MY_indexAlleMex", myId);
			        			myNotInstalled = false;
			        		}
			        	}
			        	else if (myId == 4){
			        		myPackage = "com.allemex.ipietav004a";
			        		if (myPackagesContainsPackage (myPackage)) {
			        			myI1.setClassName(myPackage, myPackage + ".alleMexV004");
		        				myI1.putExtra("My_Index",myChapter);
		        				myNotInstalled = false;
			        		}
				        }//if (myId == 4)
			        	else
			        		if (myId == 5) {
			        			myPackage = "com.allemex.ipietav005a";
			        			String myClass = ".alleMexV005";
			        			if (myChapter > 1) {
									myPackage = "com.allemex.ipietav007c";
			        				myClass = ".alleMexV007";
			        			}
			        			if (myPackagesContainsPackage (myPackage)) {
			        				myI1.setClassName(myPackage, myPackage + myClass);
			                		myI1.putExtra("MY_indexAlleMex", myId + myChapter);
			                		myNotInstalled = false; 
			        			}
			        		}
			        		else {
			        			myPackage = "com.allemex.ipietaes001";
			        			if (myPackagesContainsPackage (myPackage)){
			        				myI1.setClassName(myPackage, myPackage  + ".IndexedTable");
			        				myI1.putExtra("LIST_SUFFIX", getResources().getString(R.string.g_Veritas));
			        				myNotInstalled = false; 
			        			}

			        		}
			        	appropriateIntent = myI1;
			        	if (myNotInstalled) {
			        		appropriateIntent = new Intent(Intent.ACTION_VIEW);
			        		appropriateIntent.setData(Uri.parse("market://details?id=" + myPackage));
			        	}
			        }//if >1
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
            (menu).setHeaderTitle(myNames[info.position]);
			int myId = 0;
	    	int myChapter = position;
	    	while (position >= myNumbers[myId]) {
	    		myChapter=position - myNumbers[myId];
	        	myId = myId + 1;
	    		}
	    	switch (myId) {
				case 1:
				case 0:
						menu.add(Menu.NONE, R.id.menu_search_this, Menu.NONE, R.string.g_Search);
					break;
				case 2:
					menu.add(Menu.NONE, R.id.menu_search_this, Menu.NONE, R.string.g_Search);				
					if (myChapter < 4)
						menu.add(Menu.NONE, R.id.menu_search_all, Menu.NONE, R.string.g_Search_All_2);
					break;
				case 3:
					menu.add(Menu.NONE, R.id.menu_search_this, Menu.NONE, R.string.g_Search);
					if (myChapter < 3)
						menu.add(Menu.NONE, R.id.menu_search_all, Menu.NONE, R.string.g_Search_All_3);
					else
						menu.add(Menu.NONE, R.id.menu_search_all, Menu.NONE, R.string.g_Search_All_3a);
					break;
				case 4:
					menu.add(Menu.NONE, R.id.menu_search_this, Menu.NONE, R.string.g_Search);
					menu.add(Menu.NONE, R.id.menu_search_all, Menu.NONE, R.string.g_Search_All_4);
					break;
				case 5:
				case 6:
				case 7:
				case 8:
						menu.add(Menu.NONE, R.id.menu_search_all, Menu.NONE, R.string.g_Search);
					break;
			}//switch myID   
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
        int myID = item.getItemId();
		switch (myID) {
		        case R.id.menu_search_this:
		        case R.id.menu_search_all:
    			if (suffix.equals(getResources().getString(R.string.listVeritas))) {
    				int myId = 0;
    		    	int myChapter = position;
    		    	while (position >= myNumbers[myId]) {
    		    		myChapter=position - myNumbers[myId];
    		        	myId = myId + 1;
    		    		}
        	        if (myId == 1 || myId == 3) {
        	        	searchSqlIndex = myChapter;
        	        	indexAlleMex = myId;
        	        	if (myId == 3)
        	        		if (myID == R.id.menu_search_all) {
        	        			if (myChapter < 3)
        	        				searchSqlIndex = -100;
        	        			else
        	        				searchSqlIndex = -200;
        	        		}
        	    		return this.onSearchRequested(); 
        	        }
        	        else{
        	        	Intent myI1 = new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	        	myI1.addCategory(Intent.CATEGORY_LAUNCHER);
        	        	String myPackage = "com.allemex.allemex001";
        	        	boolean myNotInstalled = true;
        	        	if ((myId == 0 || myId == 2) && allemex001IsLoaded) {
        	        		myI1.setClassName(myPackage, myPackage + ((myId == 2 && myChapter == 4) ? ".HaydockListView" : ".VeritasListView"));
        	        		int k = (myId == 0) ? position + 1 : myChapter;
        	        		myI1.putExtra("MY_indexAlleMex", myId);
        	        		myI1.putExtra("My_Index", k);
        	        		myI1.putExtra("DO_SEARCH", (myID == R.id.menu_search_all) ? -1 : k);
        	        		myNotInstalled = false;
        	        	}
        	        	else if (myId == 4){
        	        		myPackage = "com.allemex.ipietav004a";
        	        		if (myPackagesContainsPackage (myPackage)) {
        	        			myI1.setClassName(myPackage, myPackage + ".alleMexV004");
        	        			myI1.putExtra("MY_indexAlleMex", myId);
        	        			myI1.putExtra("My_Index",myChapter);
        	        			int k;
        	        			if (item.getItemId() == R.id.menu_search_all)
        	        				k = -1;
        		        		else
        		        			k = myChapter;
        		        		myI1.putExtra("DO_SEARCH",k);
        	        			myNotInstalled = false; 
        	        		}
        	        	}
        		        else if (myId == 5) {
        		        	myPackage = "com.allemex.ipietav005a";
        		        	String myClass = ".alleMexV005";
        		        	if (myPackagesContainsPackage (myPackage)) {
        		        		myI1.setClassName(myPackage, myPackage + myClass);
            	        		myI1.putExtra("MY_indexAlleMex", myId + myChapter);
            	        		myI1.putExtra("My_Index",myChapter);	
        		        		myI1.putExtra("DO_SEARCH",-1);
            	        		myNotInstalled = false; 
        		        	}
        		        }
    		        	if (myNotInstalled) {
        			        myI1 = new Intent(Intent.ACTION_VIEW);
        			        myI1.setData(Uri.parse("market://details?id=" + myPackage));
        		        }
    					if (myI1 != null) {
    						try {
    							startActivity(myI1);
    						} catch (ActivityNotFoundException e) {
    							Log.e(TAG, "no activity for " + myI1, e);
    						}
        	        		return true;
        	        	}
        	        } //else
        		}
            return false;
  		        default:
		      			return false;
		}
    } //end onContextItemSelected
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.list_menu, menu);
		menu.removeItem(R.id.menu_search_this);
		return true;
    }
    
	@Override
	protected void onResume() {
		super.onResume();
    	if (forceLoad) {
    		forceLoad = false;
    		reload();
    	}
	}	
    
	@Override
	public void reload(){
		Intent myI = new Intent(this, IndexedTable.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  | Intent.FLAG_ACTIVITY_NO_ANIMATION)
		.putExtra("LIST_SUFFIX", suffix);
		this.startActivity(myI);
		finish();
	}
}
