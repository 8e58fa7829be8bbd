package com.allemex.ipietav001a;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.allemex.ipietav001a.Bookmark.Bookmarks;

/* ===========================================================================
 * alleMexV001 (veritas)
 * -------------------
 *
 * Activity
 * --------
 * Has a list of the Table of Veritas.
 * Clicking on any item in the list opens IPWebView for that item.
 * The context menu is for adding, replacing or deleting a Bookmark
 *   and for starting a search.
 *
 * bookmark format
 * ---------------
 * Bookmark is a long built from the digits:
 *   indexAlleMex (1 digit), suffixIndex (3 digits),
 *   list position (6 digits), sub index (3 digits, always 0 here)
 * -------------------------------------------------------------------------
*/
public class alleMexV001 extends IPTable
{
  // PRIVATE
  // my TAG
  private static final	String TAG = "alleMexV001";
  // SqlNames
  private static String	shortSqlName		= null;
  // suffixes
  private static String	suffix		= null; 
  // suffix index
  private static int	suffixIndex	= 0; 
  // members
  private static String[]	myNames		= null;
  // action bar title
  private String		actionBarTitle;
  /**
   * -1 until onCreate runs. -100 and -200 mean search all, and any other value is a suffix index.
   */
  private static int	searchSqlIndex = -1;
  // Bookmark stuff
  private static final	String ORDER_BOOKMARK_DESC	= "bookmark DESC"; 
  private static final	String SELECTION_BOOKMARK	= "bookmark==?";
  private static final	String SELECTION_REPLACE	= "bookmark>=? AND bookmark<?";
  /**
   * Written in onCreateContextMenu and read again in onContextItemSelected. The selected item acts
   * on the row that last opened the menu.
   */
  private static long	myBookmark				= -1;
  private static long	replacementBookmark		= -1;
  private static String	replacementBookmarkTitle= null;
  public static final String[] PROJECTION 	 = new String[] { "title",    "bookmark"    };
  public static final String[] PROJECTION_BOOKMARK = new String[] {									  "bookmark"    };
  
  // PUBLIC
  // MY indexAlleMex
  public int		indexAlleMex;
  
  /* ---------------------------------------------------------------------------
   * 
   * onSearchRequested()
   * 
   ---------------------------------------------------------------------------*/
  @Override
  public boolean onSearchRequested()
  { 
	Bundle appData = new Bundle();
	// Set before startSearch so the search activity reloads its data for this domain.
	SearchableActivity.forceLoadData = true;
	
	// custom search domain (database)
	appData.putInt("Suffix_Index",   searchSqlIndex  ); 	// MY suffixIndex
	appData.putInt("MY_indexAlleMex", indexAlleMex    ); 		// MY_indexAlleMex
	startSearch(null, false, appData, false);
	// set searchSqlIndex = suffixIndex for NEXT onSearchRequested()
	searchSqlIndex = suffixIndex;
	return true;
  } // END onSearchRequested() -------------------------------------------------
  
  
  /* ===========================================================================
   * 
   * onCreate()
   * 
   ===========================================================================*/
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    indexAlleMex = getIntent().getIntExtra("MY_indexAlleMex", 0);
    suffixIndex = getIntent().getIntExtra("My_Index",       0);
    // load Names/suffixes (from resources)
    String[] veritasNames   = getResources().getStringArray(R.array.namesVeritasShort);
    int[]    veritasNumbers = getResources().getIntArray(R.array.numbersVeritas);
    // For indexAlleMex > 0, veritasNumbers[indexAlleMex - 1] is added as an offset into
    // namesVeritasShort. For example, an offset of 10 with suffixIndex 3 gives entry 13. When
    // indexAlleMex is 0, suffixIndex is used directly.
    int   	 veritasTableNumber = suffixIndex + ((indexAlleMex > 0) ? veritasNumbers[indexAlleMex - 1] : 0);
    actionBarTitle = veritasNames[veritasTableNumber];
    // Resource names are built from indexAlleMex and suffix. If a name is missing, getIdentifier
    // returns 0 and getStringArray throws Resources.NotFoundException.
    int rID = this.getResources().getIdentifier("suffixesArray"+indexAlleMex,"array",this.getPackageName());
    suffix = (getResources().getStringArray(rID))	[suffixIndex]; 
    rID 			= getResources().getIdentifier(		 "names_"+suffix,"array",this.getPackageName());
    myNames 		= getResources().getStringArray(rID);
    rID 			= getResources().getIdentifier(		 "types_"+suffix,"array",this.getPackageName());
    myTypes 		= getResources().getStringArray(rID);
    rID 			= getResources().getIdentifier(	   "numbers_"+suffix,"array",this.getPackageName());
    myNumbers 		= getResources().getIntArray(   rID       );
    // shortSqlName
    rID 		 = getResources().getIdentifier("shortNamesArray"+indexAlleMex,"array",this.getPackageName());
    shortSqlName =(getResources().getStringArray(rID))[suffixIndex];
	
    ListView listView = (ListView) this.findViewById(R.id.ListView01);
    if(isNightMode)
	  listView.setAdapter(new ArrayAdapter<String>(
		  this, R.layout.vpb_simple_list_item_1,   myNames));
    else
	  listView.setAdapter(new ArrayAdapter<String>(
		  this, R.layout.vpb_simple_list_item_1_day, myNames));
    
    listView.setOnCreateContextMenuListener(this);
    
    // GESTURE DETECTOR (link to IPTable SideIndexGestureListener)
    mGestureDetector = new GestureDetector(alleMexV001.this, new SideIndexGestureListener());
    // loadButtons
    loadButtons(R.integer.VPBTabVeritas, false);  
    // ACTION BAR
    getSupportActionBar().	 // for activities extending ActionBarActivity
    	setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(actionBarTitle);
    // Listener
    listView.setOnItemClickListener(new OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent,
    							 View v, int position, long id)
      {
        Intent i = new Intent(alleMexV001.this, IPWebView.class).addFlags(
    		Intent.FLAG_ACTIVITY_CLEAR_TOP
    		|Intent.FLAG_ACTIVITY_NO_ANIMATION);
      	i.putExtra("Table_Index",  position);	// click on Index position
      	i.putExtra("Suffix_Index", suffixIndex);
      	i.putExtra("Paragraph_Index",    -1);	// set as not known
      	i.putExtra("MY_indexAlleMex",   alleMexV001.this.indexAlleMex);
      	alleMexV001.this.startActivity(i);
      }
    });
    
    // -1000 marks the extra as absent. Any other value, including -100 or -200, starts a search
    // right away with that index.
    searchSqlIndex = getIntent().getIntExtra("DO_SEARCH", -1000);
    if(searchSqlIndex > -1000)
    {
    	this.onSearchRequested();
    }
    else
		searchSqlIndex = suffixIndex;
} // END onCreate() =========================================================  
  
  /* ---------------------------------------------------------------------------------
   * 
   * onCreateContextMenu()
   * 
   *---------------------------------------------------------------------------------*/
  @Override
  public void onCreateContextMenu(ContextMenu menu,
                                  View v,
                                  ContextMenuInfo menuInfo)
  {
    AdapterContextMenuInfo info;
    try
    {
      info = (AdapterContextMenuInfo) menuInfo;
    }
    catch (ClassCastException e)
    {
      Log.e(TAG, "bad menuInfo", e);
      return;
    }

    menu.setHeaderTitle(myNames[info.position]);

    //-------   format:   indexAlleMex  suffixIndex  position  SubIndex
    //-------   digits:         1             3          6         3
    //-------   example:        3             23         42        0      = 3023000042000
    myBookmark = Long.parseLong(
      String.format("%01d%03d%06d%03d", indexAlleMex, suffixIndex, info.position, 0)
    );

    // The lookup uses the myBookmark value encoded just above. The format widths hold only while
    // indexAlleMex < 10, suffixIndex < 1000 and position < 1000000; larger values shift the digit
    // fields.
    final ContentResolver cR = this.getContentResolver();
    String[] selectionArgs = new String[] { Long.toString(myBookmark) };
    final Cursor cursor = cR.query(
      Bookmarks.CONTENT_URI,
      PROJECTION_BOOKMARK,
      SELECTION_BOOKMARK,
      selectionArgs,
      null
    );
    
    if (cursor.getCount()>0)
    {
    	menu.add(Menu.NONE, R.id.menu_delete_bookmark, Menu.NONE, R.string.g_Delete_Bookmark);	   
    }
    else
    {
    	menu.add(Menu.NONE, R.id.addBookmark, 1, R.string.g_Add_Bookmark);
    	// Sets the static replacementBookmark and title that the replaceBookmark case reads later.
    	this.setReplacementBookmark();
    	if ( replacementBookmark >= 0 )
    	{
      	  menu.add(Menu.NONE, R.id.replaceBookmark, Menu.NONE, "Replace: " + replacementBookmarkTitle);
    	}
    }
    cursor.close();
	// search this
  	int rID = getResources().getIdentifier("shortNamesSearchArray"+indexAlleMex,"array",this.getPackageName());
    menu.add(Menu.NONE, R.id.menu_search_this, Menu.NONE, getResources().getString(R.string.g_Search) +
    		" " + (getResources().getStringArray(rID))[suffixIndex]); 
	// search all
	if (indexAlleMex == 3)
	{
		if (suffixIndex < 3)
			menu.add(Menu.NONE, R.id.menu_search_all, Menu.NONE, R.string.g_Search_All_3);
	    else
	    	menu.add(Menu.NONE, R.id.menu_search_all, Menu.NONE, R.string.g_Search_All_3a);
    }
  } // END onCreateContextMenu() -----------------------------------------------
  
  
  /* ---------------------------------------------------------------------------------
   *
   * onContextItemSelected()
   *
   *---------------------------------------------------------------------------------*/
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
	AdapterContextMenuInfo info;
    try
    {
      info = (AdapterContextMenuInfo) item.getMenuInfo();
    }
    catch (ClassCastException e)
    {
      Log.e(TAG, "bad menuInfo", e);
      return false;
    }

    switch (item.getItemId())
    {
	  case R.id.menu_search_this:
	  	searchSqlIndex = suffixIndex;
	  	return onSearchRequested();	  
	  case R.id.menu_search_all:
	    // Splits suffixes below 3 from the rest, matching the two Search All labels built in
	    // onCreateContextMenu.
	    if (suffixIndex < 3)
	    	searchSqlIndex = -100;
	    else
	    	searchSqlIndex = -200;
	  	return onSearchRequested();
	  case R.id.menu_delete_bookmark: // ----------------------------------------
	    String[] selectionArgs = new String[] { Long.toString(myBookmark) };
	  	getContentResolver().delete(
	  	  Bookmarks.CONTENT_URI,
	  	  SELECTION_BOOKMARK,
	  	  selectionArgs
	  	);
        return true;
      case R.id.replaceBookmark: // --------------------------------------------
      case R.id.addBookmark:     // --------------------------------------------
        ContentResolver cR = this.getContentResolver();

        if ( (item.getItemId() == R.id.replaceBookmark) )
        {
          // before adding the new bookmark, remove the one being replaced
          String[] replaceArgs = new String[] { Long.toString(replacementBookmark) };
    	  // The old bookmark is deleted before the insert, so the replaced bookmark does not
    	  // remain alongside the new one.
    	  cR.delete(
    	    Bookmarks.CONTENT_URI,
    	    SELECTION_BOOKMARK,
    	    replaceArgs
    	  );
        }
	  	ContentValues cV = new ContentValues();
	  	cV.put("bookmark", myBookmark);
	  	String myTitle = "";
	  	int tableTypeIndex = 0;
	  	// myNumbers must hold ascending cumulative end positions. For myNumbers {5, 12}, position
	  	// 7 stops at tableTypeIndex 1. A position at or beyond the last entry runs past the end of
	  	// the array.
	  	int myPosition     = info.position;
	  	// this while loop finds the table type
		//   that myPosition (0-based) falls in
		while( myPosition >= myNumbers[tableTypeIndex])
		{
		  tableTypeIndex++;
		}
	  	myTitle = shortSqlName + " > " + myTypes[tableTypeIndex] + " > " + myNames[myPosition];
	  	cV.put("title", myTitle);
	  	cR.insert(Bookmarks.CONTENT_URI, cV);
        return true;
    }
    return false;
  } // END onContextItemSelected() ------------------------------------------------
  
  /* ---------------------------------------------------------------------------------
   *
   * setReplacementBookmark()
   *
   *---------------------------------------------------------------------------------*/
  private void setReplacementBookmark()
  {
    Log.i(TAG, "setReplacementBookmark()");
    ContentResolver cR = this.getContentResolver();
    
    // Drops the last nine digits (position and sub index) and keeps the indexAlleMex and
    // suffixIndex prefix, e.g. 3023000042000 / 1000000000 = 3023, times 1000000000 =
    // 3023000000000. The range [bookmarkMin, myBookmark) then holds only bookmarks of this same
    // table at earlier positions.
    long bookmarkMin = (myBookmark/1000000000)*1000000000;
    String[] selectionArgs = new String[] { Long.toString(bookmarkMin), Long.toString(myBookmark) };
    // Sorted descending, so the first row is the nearest earlier bookmark in this table. That row
    // becomes the one offered for replacement.
    Cursor c = cR.query(
        Bookmarks.CONTENT_URI,
        PROJECTION,
        SELECTION_REPLACE,
        selectionArgs,
        ORDER_BOOKMARK_DESC
      );
      if ( c.getCount() > 0 )
      {
        c.moveToFirst();
        String tempStr = c.getString(0);
        // Titles are stored as "short > type > name" (see the insert below). Reversing the parts
        // and joining with "<" turns "A > B > C" into "C<B<A" for the Replace menu label.
        String[] tempArr = tempStr.split(" > ");
        int cnt = tempArr.length;
        // traverse tempArray in REVERSE order
        replacementBookmarkTitle = tempArr[cnt-1];
        for ( int index = cnt - 2 ; index >= 0 ; index-- )
        {
          replacementBookmarkTitle = replacementBookmarkTitle.concat("<"+tempArr[index]); 
        }
        // set replacementBookmark
        replacementBookmark= c.getLong(1);
        Log.i(TAG, "setReplacementBookmark(): " +
          replacementBookmark);
        c.close();
      }
      else
      {
        // Cleared so a replacement found for an earlier menu is not offered again.
        replacementBookmarkTitle= null;
        replacementBookmark = -1;
        c.close();
      }
  } // END setReplacementBookmark() -----------------------------------------------
  
  /* ---------------------------------------------------------------------------------
   *
   * reload()
   *
   *---------------------------------------------------------------------------------*/
  @Override
  public void reload()
  {
	  Intent i = new Intent(this, alleMexV001.class).addFlags(
		        Intent.FLAG_ACTIVITY_CLEAR_TOP
		        |Intent.FLAG_ACTIVITY_NO_ANIMATION
		      );
		  
		  i.putExtra(
			 "MY_indexAlleMex", 
			 this.indexAlleMex
		  );
		  i.putExtra(
			"My_Index", 
			this.suffixIndex
		  );
		  startActivity(i);
		  // The new instance gets the same indexAlleMex and suffixIndex but no DO_SEARCH, so it
		  // does not start a search.
		  finish();
  } // END reload() -----------------------------------------------------------
  
  /* ---------------------------------------------------------------------------------
   *
   * onResume()
   *
   *---------------------------------------------------------------------------------*/
  @Override
  protected void onResume()
  {
    super.onResume();
    // Cleared before reload() so the restarted activity does not reload again in its own onResume.
    if (forceLoad)
    {
      forceLoad = false;
      reload();
    }
  } // END onResume() ----------------------------------------------------------
  
  /* -----------------------------------------------------------------------------
   *  onOptionsItemSelected()
   * -----------------------------------------------------------------------------*/
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
		// Handle item selection
		Intent intent;
		switch (item.getItemId())
		{
	        case android.R.id.home: // -------------------------------------------------------------------------------------------------
	          // Goes to IndexedTable in the com.allemex.allemex001 package when that flag is set,
	          // otherwise to the local IndexedTable class.
	          if ( allemex001IsLoaded )
	            intent = new Intent().setComponent(
	              new ComponentName("com.allemex.allemex001","com.allemex.allemex001.IndexedTable")
	            );
	          else
	            intent = new Intent(this, IndexedTable.class);
	          intent.addFlags
	          (
	            Intent.FLAG_ACTIVITY_CLEAR_TOP
	            |Intent.FLAG_ACTIVITY_NO_ANIMATION
	          );
	          intent.putExtra("LIST_SUFFIX", this.getResources().getString(R.string.listVeritas));
	          this.startActivity(intent);
	          finish();
	          return true;
			case R.id.menu_search_this:
				return onSearchRequested();
			default:
	          return super.onOptionsItemSelected(item);
		}
	} // END onOptionsItemSelected() ---------------------------------------------------

} // END alleMexV001 ============================================================
