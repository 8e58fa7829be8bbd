/*
 * Shows one chapter of a text as styled HTML in a FlingView, picked by intent extras that select a
 * resource group (indexAlleMex), a source (sqlIndex) and a chapter (tableIndex). onCreate resolves
 * that source's name arrays from resources, opens the DataBaseHelper, builds the view and calls
 * loadChapter, which fetches the chapter, highlights any search words, wraps it in colored HTML
 * and loads it. When a scroll offset must be restored, a placeholder page is loaded first, and
 * MyWebViewClient.onPageFinished starts CheckWebViewDisplay, which waits for a stable content
 * height, scrolls, and then loads the real page. The options menu packs the current position into
 * a numeric bookmark stored through a content provider, and toggles night mode and the button bar.
 * The force* flags carry pending reload work between lifecycle callbacks, and onResume acts on
 * them through redisplay.
 */
package com.allemex.ipietav001a;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IPWebView extends ActionBarActivity {
			/**
			 * Chapter titles of the current source, from the "names_" + suffix array; its length
			 * is the upper bound loadChapter clamps tableIndex to.
			 */
			public String[] tableNames;
			/**
			 * Chapter-type labels, indexed by tableTypeIndex and used as the middle part of
			 * bookmark titles.
			 */
			public String[] tableTypes;
			/**
			 * colorBack and color1 are "#rrggbb" strings set by setupLoad and written into the
			 * HTML body's background and text styles.
			 */
			public String colorBack;
			public String color1;
			public String shortSqlName;
			public int tableIndex;
			public int paragraphIndex;
			public boolean isTrad = false;

			/**
			 * Newest-first order, so the first row of a range query is the nearest bookmark below
			 * the current one.
			 */
			final private static String ORDER_BOOKMARK_DESC = "bookmark DESC";
			final private static String SELECTION_BOOKMARK = "bookmark==?";
			/**
			 * Half-open range: includes the lower bound and excludes the current bookmark itself.
			 */
			final private static String SELECTION_REPLACE = "bookmark>=? AND bookmark<?";
			/**
			 * Column order matters: setReplacementBookmark reads the title at index 0 and the
			 * bookmark at index 1.
			 */
			public final static String[] PROJECTION = new String[] {"title", "bookmark"};
			public final static String[] PROJECTION_BOOKMARK = new String[] {"bookmark"};
			public boolean forceLoadChapter = false;
			/**
			 * onCreate reads the intent extras and resource arrays only while this is true, and
			 * clears it; back, search and intent-backed menu items set it again.
			 */
			public boolean forceLoadData = true;
			public boolean allemex001IsLoaded = false;
			/**
			 * When set, the next loadChapter rebuilds the view through loadNewFlingView and clears
			 * it; onResume also calls redisplay while it is set.
			 */
			public boolean forceNewFlingView = false;
			public int backgroundColor = 0;
			public int sqlIndex = -1;
			public int searchSqlIndex = -1;
			/**
			 * Content height seen by the previous CheckWebViewDisplay poll; a poll only scrolls
			 * once two readings in a row match.
			 */
			public int contentHeight = -1;  
			/**
			 * For each chapter type, the chapter index where the next type starts; loadChapter
			 * needs some entry above every valid tableIndex, or its search runs off the end.
			 */
			public int[] tableNumbers = null;
			/**
			 * Screen density, used to convert the web view's content height into the units of its
			 * scroll position.
			 */
			public float scale = 1.0f;	 
			public long myBookmark = -1;   // for Bookmark:  initialize invalid
			/**
			 * Bookmark offered by the "Replace" menu item, or -1 when none was found.
			 */
			public long replacementBookmark = -1;
			/**
			 * Scroll position as a fraction of the content height, nominally 0 to 1; 0 means load
			 * straight to the top.
			 */
			public double offsetFraction = 0;
			public String replacementBookmarkTitle = null;
			public String snippet = null;
			private final static String TAG = "IPWebView_alleMexV001"; 
			public String[] myPackages = null;
			public Context prefContext = null;
			/**
			 * Resource id of the current tab, passed to loadButtons so that tab gets its
			 * highlighted icon.
			 */
			public int vpbTabBarType = R.integer.VPBTabVeritas;
			public String actionBarTitle = null;
			public boolean isNightMode;
			public boolean isWholeView;
			/**
			 * reloadOffsetFraction and reloadData hold the real page and its target offset while a
			 * placeholder is showing; CheckWebViewDisplay consumes them.
			 */
			public double reloadOffsetFraction = 0;
			public String reloadData = null;
			DataBaseHelper myDbHelper;
			
			FlingView wv = null;
			public SharedPreferences pref;
			
			public String searchTerm = null;
			public int myFontSize;
			
			public int indexAlleMex;
			public int tableTypeIndex;


    /**
     * Replaces the whole content view, so any earlier FlingView is dropped and a fresh one is
     * configured. It reads isWholeView, myFontSize and backgroundColor, so setupLoad must already
     * have run. The buttons layout must be set before loadButtons, because loadButtons finds the
     * buttons in it.
     */
    public void loadNewFlingView() {
    	if (isWholeView) {
    		setContentView(R.layout.fling_view);		
			wv = (FlingView) findViewById(R.id.flingview);
    	}
		else
		{
			setContentView(R.layout.fling_view_buttons);
			wv = (FlingView) findViewById(R.id.flingview_buttons);
			loadButtons(vpbTabBarType, false);
			LinearLayout layout = (LinearLayout) findViewById(R.id.flingview_linearlayout);
			layout.setBackgroundColor(backgroundColor);
		}
		final WebSettings ws = wv.getSettings();
		ws.setDefaultFontSize(myFontSize);
		ws.setBuiltInZoomControls(false);
		// A new client is attached to each new view so every page load starts the
		// CheckWebViewDisplay scroll chain.
		wv.setWebViewClient(new MyWebViewClient());
		Log.i(TAG, "loadNewFlingView: background color: " + backgroundColor);
		wv.setBackgroundColor(backgroundColor); 

	}

	// Orientation handling
	public void onConfigurationChanged(Configuration newConfig){
	      super.onConfigurationChanged(newConfig);
			forceNewFlingView = true;
			// Saves the scroll position as a fraction before the layout changes, e.g. scrollY 600
			// over content height 1000 at scale 2 gives 0.3.
			offsetFraction = wv.getScrollY() / ((double) wv.getContentHeight() * scale);
			forceLoadData = false;
	} 
	
	public void loadMyWebData(String data) {
		// Null base URL; the string is handed over as UTF-8 HTML.
		wv.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);	
	}

	/**
	 * Passes the source index and group to the search activity under the same extra keys onCreate
	 * reads, then returns true so the framework does not start its own search.
	 */
	@Override
	public boolean onSearchRequested() {
		forceLoadData = true;
		Bundle appData = new Bundle();
		SearchableActivity.forceLoadData = true;
		appData.putInt("Suffix_Index", searchSqlIndex);
		appData.putInt("MY_indexAlleMex", indexAlleMex);
	    startSearch(null, false, appData, false);
	    searchSqlIndex = sqlIndex;
	    return true;
	}

	/**
	 * Runs in order: read preferences, read extras and resource arrays, detect the companion
	 * package, read display settings, open the database, build the view, load the chapter, then
	 * set the title.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		isTrad = pref.getBoolean("IS_TRAD", false);
		 
		// Density is needed before any scroll offset is computed.
		scale = getResources().getDisplayMetrics().density;
		if (forceLoadData) {
			forceLoadData = false;
		    sqlIndex = getIntent().getIntExtra("Suffix_Index", 0);
		    indexAlleMex = getIntent().getIntExtra("MY_indexAlleMex", 0);
		    
		    if (actionBarTitle == null) {
		    	String [] veritasNames = getResources().getStringArray(R.array.namesVeritasShort);
		    	int [] veritasNumbers = getResources().getIntArray(R.array.numbersVeritas);
		    	// Titles for later indexAlleMex values are offset by that group's start in
		    	// numbersVeritas. Group 0 uses sqlIndex directly.
		    	int veritasTableNumber = sqlIndex + (indexAlleMex > 0 ? veritasNumbers[indexAlleMex - 1] : 0);
		    	actionBarTitle = veritasNames[veritasTableNumber]; 
		    
		    }
		    searchSqlIndex = sqlIndex;
		    tableIndex = getIntent().getIntExtra("Table_Index", 0);
		    paragraphIndex = getIntent().getIntExtra("Paragraph_Index", 0);
		    offsetFraction = getIntent().getDoubleExtra("Offset_Fraction", 0);
		    Log.i(TAG, "offset fraction on create for webview in v1: " + offsetFraction);
		    
		    // strings
		    int rID = getResources().getIdentifier("shortNamesArray" + indexAlleMex, "array", getPackageName());
		    shortSqlName = getResources().getStringArray(rID)[sqlIndex];
		    rID = getResources().getIdentifier("suffixesArray" + indexAlleMex, "array", getPackageName());
		    String suffix = getResources().getStringArray(rID)[sqlIndex];

			rID = getResources().getIdentifier("names_" + suffix, "array", getPackageName());
		    tableNames = getResources().getStringArray(rID);
		   
			rID = getResources().getIdentifier("types_" +  suffix, "array", getPackageName());
		    tableTypes = getResources().getStringArray(rID);
			rID = getResources().getIdentifier("numbers_" +  suffix, "array", getPackageName());
			tableNumbers = getResources().getIntArray(rID);
		    
		    searchTerm = getIntent().getStringExtra("searchTerm");
		    snippet = getIntent().getStringExtra("Snippet_String");
		    
		}
		// getPackagesForUid lists the packages that share this app's uid; finding the companion
		// package sets allemex001IsLoaded, which decides whether button taps open its activities
		// or its store page.
		myPackages = getPackageManager().getPackagesForUid(getApplicationInfo().uid);
		
		final String pkg = "com.allemex.allemex001";
	    for (int j = 0; j < myPackages.length; j++) {
	    	if (myPackages[j].equals(pkg))  {allemex001IsLoaded = true;}
	    }
	    
		// setupLoad must precede loadNewFlingView, which uses the font size, layout choice and
		// background color it reads.
		setupLoad();
	    myDbHelper = new DataBaseHelper(this);
	    // The static flag is copied before createDataBase, so the helper sees it while it builds
	    // the database.
	    DataBaseHelper.allemex001IsLoaded = allemex001IsLoaded;
		try {
			myDbHelper.createDataBase(sqlIndex, indexAlleMex);
		} catch (IOException ioe) {
			// A failed database setup is rethrown as an Error, which nothing here catches.
			throw new Error(TAG + ": Unable to create database");
		}
		
	     loadNewFlingView();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    loadChapter(tableIndex, false);
	

	     getSupportActionBar().setTitle(actionBarTitle);
	}


	/**
	 * Clamps the index, finds its chapter type, reads the text, highlights search words, rebuilds
	 * the view if needed and loads the HTML. forceSetup rereads the preferences first so color or
	 * layout changes apply.
	 */
	public void loadChapter(int tableIndexIn, boolean forceSetup) {
		Log.i(TAG, "loadChapter: snippet: " + snippet);
		
		if (forceSetup) setupLoad();

		tableIndex = tableIndexIn;


		// Out-of-range indexes are pinned, so loadNext past either end reloads the first or last
		// chapter instead of failing.
		if (tableIndex < 0) tableIndex = 0;
		else if (tableIndex >= tableNames.length) tableIndex = tableNames.length - 1;
		
		// Linear search for the first boundary above tableIndex, e.g. numbers {3, 10, 25} and
		// tableIndex 5 give type 1.
		tableTypeIndex = 0;
		while (tableIndex >= tableNumbers[tableTypeIndex]) tableTypeIndex++;
		 
		String dataString = myDbHelper.dataBaseString(tableIndex, paragraphIndex);
		// The helper is closed after each read, so every call reads through it anew.
		myDbHelper.close();
		
		
		 // The offset comes from the snippet's place in the raw text, before spans are added, e.g.
		 // position 2500 of 10000 characters gives 0.25. A snippet that is not found yields -1, a
		 // negative fraction, so the page loads without the placeholder.
		 if (snippet != null) {
			 double mySize = dataString.length();
			 double mySnippetOffset = dataString.indexOf(snippet);
			 offsetFraction = mySnippetOffset/mySize;
			 

			 String sReplace;
			 String highlightColor; 
			 
			 if (isNightMode) highlightColor = "#7F7F00";  // a little more muted than bright yellow
			 else highlightColor = "#FFFF00";
			 
			// Each space-separated word is matched as literal text, and only outside HTML tags.
			String [] words = searchTerm.split(" ");
			
			// A non-null snippet also requires a non-null searchTerm, because it is split here.
			int wordIndex;
			// Words are applied one after another to the already highlighted string. The lookahead
			// "(?![^<]*>)" rejects a match when a '>' follows before any '<', which is how text
			// inside tags, including the inserted span attributes, is skipped.
			for ( wordIndex = 0; wordIndex < words.length; wordIndex++) {
				  // case-insensitive pattern for the search word
				Pattern p = 
				        Pattern.compile(Pattern.quote(words[wordIndex]) + "(?![^<]*>)", Pattern.CASE_INSENSITIVE);
				 

				    //create a matcher with an input string
				    Matcher m = p.matcher(dataString);
				    // find() loops over every match; appendReplacement copies the text between
				    // matches into sb along with each span.
				    boolean b = true;
				    StringBuffer sb = new StringBuffer();
				   
				    while(b){     
				       //check for all occurrences
				       b = m.find();
				       if(b) {
				          //get the actual substring that was matched
				          String s=m.group();
				         
				          //wrap the match in a highlighted span
				          sReplace = "<span style=\"background-color:" + highlightColor +  "\">" + s + "</span>";
				          //append the replacement
				          m=m.appendReplacement(sb,Matcher.quoteReplacement(sReplace));
				       }
				    }
				    // sb stays empty only when nothing matched, and then dataString is kept as it
				    // was.
				    if (sb.length() > 0)
				    //append the rest of the sequence
				    dataString = m.appendTail(sb).toString();
				   
			}
			 
			 // Cleared so later loads such as next, previous or redisplay neither highlight again
			 // nor jump to the snippet.
			 snippet = null;
		}
		
		// Below Jelly Bean the view is rebuilt for every chapter; otherwise only when a rebuild
		// was requested.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || forceNewFlingView) {
			  loadNewFlingView();
			  forceNewFlingView = false;
		}
		
		 // The chapter title is shown in bold above the text, using the colors from setupLoad.
		 String data = "<body style=\"background-color:" + colorBack + "\"><span style=\"color:" + color1 
				+  "\"><b>" + tableNames[tableIndex] + "</b><br><br>" + dataString + "</span></body>";
		 if (offsetFraction > 0) {
			 // load a placeholder first; the real data is loaded once it has been laid out
			 reloadOffsetFraction = offsetFraction;
			 // onPageFinished for this placeholder starts CheckWebViewDisplay, which later loads
			 // reloadData and scrolls it to reloadOffsetFraction.
			 loadMyWebData("  \r  ");
			 reloadData = data;
		 }
		 else {
		        loadMyWebData(data);
		 }
	

	}
	
	/**
	 * Sets the icons and listeners of the five tab buttons. The current tab gets its red icon, and
	 * the others get the night or day icon. inScaled false decodes the bitmaps at their stored
	 * size, without density scaling.
	 */
	public void loadButtons(int currentTab, boolean currentTabIsTop) {
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inScaled=false;
		
		ImageButton button = (ImageButton) findViewById(R.id.image_button1);
		String iconName;
		if (currentTab == R.integer.VPBTabPrayers) 				iconName = "android_prayer_red";
		else if (isNightMode)							iconName = "android_prayer_night";
		else 											iconName = "android_prayer";
		int rID = getResources().getIdentifier(iconName, "drawable", getPackageName());
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), rID, bitmapOptions);
		button.setImageBitmap(bitmap); 
		// When currentTabIsTop is set for the current tab, this only skips attaching a listener.
		// It does not remove one attached earlier.
		if (currentTab != R.integer.VPBTabPrayers || ! currentTabIsTop)
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With the companion installed, its activity opens with CLEAR_TOP and this
				// activity finishes; otherwise only the store page is shown and this activity
				// stays.
				if (allemex001IsLoaded) {
					
					
					Intent intent = new Intent()
					.setComponent(new ComponentName("com.allemex.allemex001", "com.allemex.allemex001.PrayersTable"))
					.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP
    	    	                | Intent.FLAG_ACTIVITY_NO_ANIMATION)
					.putExtra("LIST_SUFFIX",  getResources().getString(R.string.g_Prayers));
					startActivity(intent);
					finish();
				}
				else 
					checkMarketForModule1();
			}
		} 
			);
		
		
		 button = (ImageButton) findViewById(R.id.image_button2);
		if (currentTab == R.integer.VPBTabBible)					iconName = "android_bible_red";
		else if (isNightMode)						iconName = "android_bible_night";
		else 										iconName = "android_bible";
		 rID = getResources().getIdentifier(iconName, "drawable", getPackageName());
		 bitmap = BitmapFactory.decodeResource(getResources(), rID, bitmapOptions);
		button.setImageBitmap(bitmap); 
		
		if (currentTab != R.integer.VPBTabBible || ! currentTabIsTop)
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (allemex001IsLoaded) {
					
				
					Intent intent = new Intent()
					.setComponent(new ComponentName("com.allemex.allemex001", "com.allemex.allemex001.IndexedTable"))
					.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP
    	    	                | Intent.FLAG_ACTIVITY_NO_ANIMATION)
					.putExtra("LIST_SUFFIX", getResources().getString(R.string.listBible));
					startActivity(intent);
					finish();
			}
				else 
					checkMarketForModule1();
			}
		} 
			);
		
		
		 button = (ImageButton) findViewById(R.id.calendar_button);
		 
		
	     // isTrad, read from preferences in onCreate, chooses between the two calendar icon
	     // families.
	     if (isTrad) {
			if (currentTab == R.integer.VPBTabCalendar)
				iconName = "android_trad_red";
			else if (isNightMode)
				iconName = "android_trad_night";
			 else  
				iconName = "android_trad";
		
		 }
		 else {
			 if (currentTab == R.integer.VPBTabCalendar)
					iconName = "android_novus_red";
				else if (isNightMode)
					iconName = "android_novus_night";
				 else  
					iconName = "android_novus";
		 }
		
		  rID = getResources().getIdentifier(iconName, "drawable", getPackageName());
			 bitmap = BitmapFactory.decodeResource(getResources(), rID, bitmapOptions);
			button.setImageBitmap(bitmap); 
		
	        if (currentTab != R.integer.VPBTabCalendar || ! currentTabIsTop)
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (allemex001IsLoaded) {

					Intent intent = new Intent()
					.setComponent(new ComponentName("com.allemex.allemex001", "com.allemex.allemex001.IPCalendarListView"))
					.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP
    	    	                | Intent.FLAG_ACTIVITY_NO_ANIMATION)
					.putExtra("Cal_Year", -1);
					startActivity(intent);
					finish();
				}
				else 
					checkMarketForModule1();
			}
		} 
			);

		
		
		 button = (ImageButton) findViewById(R.id.image_button5);
		 if (currentTab == R.integer.VPBTabVeritas)				iconName = "android_veritas_red";
			else if (isNightMode)						iconName = "android_veritas_night";
			else 										iconName = "android_veritas";
		  rID = getResources().getIdentifier(iconName, "drawable", getPackageName());
		 bitmap = BitmapFactory.decodeResource(getResources(), rID, bitmapOptions);
		button.setImageBitmap(bitmap);
		
		if (currentTab != R.integer.VPBTabVeritas || ! currentTabIsTop)
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				
				// Unlike the first three buttons, this one always navigates: it falls back to the
				// local IndexedTable when the companion is absent.
				Intent intent;
				
				if (allemex001IsLoaded) {
			
					 intent = new Intent()
					.setComponent(new ComponentName("com.allemex.allemex001", "com.allemex.allemex001.IndexedTable"))
					.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP
    	    	                | Intent.FLAG_ACTIVITY_NO_ANIMATION)
					.putExtra("LIST_SUFFIX", getResources().getString(R.string.listVeritas));
				}
				else {
					 intent = new Intent(IPWebView.this, IndexedTable.class)
						.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NO_ANIMATION)
						.putExtra("LIST_SUFFIX", getResources().getString(R.string.listVeritas));
				}
				startActivity(intent);
				finish();
			}
		} 
			);
		
		 button = (ImageButton) findViewById(R.id.bookmark_button);
		 if (currentTab == R.integer.VPBTabBookmarks)					iconName = "android_bookmarks_red";
			else if (isNightMode)						iconName = "android_bookmarks_night";
			else 										iconName = "android_bookmarks";
		  rID = getResources().getIdentifier(iconName, "drawable", getPackageName());
		 bitmap = BitmapFactory.decodeResource(getResources(), rID, bitmapOptions);
		button.setImageBitmap(bitmap);
		
		if (currentTab != R.integer.VPBTabBookmarks || ! currentTabIsTop)
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 // Always opens the local bookmark list, whether the companion is installed or
				 // not.
				 Intent intent = new Intent(IPWebView.this, BookmarkList.class)
				.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP
    	    	                | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
    	    	                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
    	    	                | Intent.FLAG_ACTIVITY_NO_ANIMATION
    					);
				 
				 startActivity(intent);
				 finish();

			}
		} 
			);
	}

	/**
	 * FONT_SIZE is stored as a string, so a non-numeric value makes Integer.valueOf throw. Night
	 * mode defaults to on. backgroundColor is the int used for views, while colorBack and color1
	 * are its HTML string forms.
	 */
	public void setupLoad() {
		myFontSize = Integer.valueOf(pref.getString("FONT_SIZE", "14"));
		isNightMode = pref.getBoolean("NIGHT_MODE",  true);
		isWholeView = pref.getBoolean("IS_WHOLE_VIEW", false);
		 boolean isDefaultColors = pref.getBoolean("USE_DEFAULT_COLORS", true);
			if (isDefaultColors) {
				if (isNightMode) {
					color1 = convertToRGB(Color.WHITE);
					colorBack = convertToRGB(Color.BLACK);
					backgroundColor = Color.BLACK;
				} else {
					color1 = convertToRGB(Color.BLACK);
					colorBack = convertToRGB(0xfffafaee);
					backgroundColor = 0xfffafaee;
				}
			} else {
				if (isNightMode) {
					color1 = convertToRGB(pref.getInt("COLOR_NIGHT_1", Color.WHITE));
					colorBack = convertToRGB(pref.getInt("COLOR_NIGHT_BACK", Color.BLACK));
					backgroundColor = pref.getInt("COLOR_NIGHT_BACK", Color.BLACK);
				} else {
					color1 = convertToRGB(pref.getInt("COLOR_DAY_1", Color.BLACK));
					colorBack = convertToRGB(pref.getInt("COLOR_DAY_BACK",  0xfffafaee));
					backgroundColor = pref.getInt("COLOR_DAY_BACK", 0xfffafaee);
				}
			}

	}

	
	
	
	/**
	 * A content height of 0 leaves myBookmark unchanged, and a negative sqlIndex marks it invalid.
	 * Otherwise the scroll fraction is refreshed here and reused by onOptionsItemSelected for the
	 * bookmark percentage.
	 */
	public void setMyBookmark() {
		if (wv.getContentHeight() == 0) Log.i(TAG, "setMyBookmark(): 0 for contentHeight");
		else if (sqlIndex < 0) myBookmark = -1;
		else {
			offsetFraction = wv.getScrollY() / ((double) wv.getContentHeight() * scale);
			// Three digits of the fraction, e.g. 0.375 becomes 375; a position at the very bottom
			// can reach 1000 and is capped.
			int fractionOffsetInt = (int) (offsetFraction*1000);
			// keep the fraction within three digits
			if (fractionOffsetInt >= 1000) fractionOffsetInt = 999;
			// Packs the position into one decimal number: 1 digit indexAlleMex, 3 digits sqlIndex,
			// 6 digits tableIndex, 3 digits scroll fraction. For example, indexAlleMex 2, sqlIndex
			// 5, tableIndex 42 and fraction 0.375 give "2005000042375". The digit arithmetic below
			// relies on indexAlleMex staying within one digit.
			myBookmark = Long.parseLong(String.format("%01d%03d%06d%03d", indexAlleMex, sqlIndex, tableIndex, fractionOffsetInt));
		}
	}

	
	/**
	 * Looks for the nearest bookmark below the current one in the same group and source. Its title
	 * is stored in reverse order for the menu, e.g. "Src > Type > Ch 40%" becomes "Ch
	 * 40%<Type<Src".
	 */
	private void setReplacementBookmark() {
		Log.i(TAG, "setReplacementBookmark()");
		String [] tempArr;
		ContentResolver cR = this.getContentResolver();
		// Integer division zeroes the table and fraction digits, so the range covers only this
		// indexAlleMex and sqlIndex, up to the current position. For example, 2005000042375 gives
		// 2005000000000.
		long bookmarkMin = (myBookmark/1000000000)*1000000000;
		
		Cursor c = cR.query(Bookmark.Bookmarks.CONTENT_URI, PROJECTION, SELECTION_REPLACE, new String[]{Long.toString(bookmarkMin), Long.toString(myBookmark)}, ORDER_BOOKMARK_DESC);

		
        // With no match, both fields are reset so onPrepareOptionsMenu offers no replace item.
        if (c.getCount() > 0)
        {
        	int tempIndex;
        	int cnt;
        	c.moveToFirst();
        	tempArr = c.getString(0).split(" > ");
			cnt = tempArr.length;	
			replacementBookmarkTitle = tempArr[cnt - 1];
			tempIndex = cnt - 2;
			while (tempIndex >= 0) {
					replacementBookmarkTitle = 
							replacementBookmarkTitle.concat("\u003C"+ tempArr[tempIndex]);
					tempIndex--;
			}
        	replacementBookmark = c.getLong(1);
        	Log.i(TAG, "setReplacementBookmark(): " + replacementBookmark);
        	c.close();
        }
        else {
        	c.close();
        	replacementBookmarkTitle = null;
        	replacementBookmark = -1;
        }
	}		
				

	public boolean onKeyDown(int keyCode, KeyEvent evt)
	{ 
		// Back sets forceLoadData so a reused instance reads its intent extras again.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			 Log.i(TAG, "onKeyDown: BACK");
			 forceLoadData = true;
	    }
	    return super.onKeyDown(keyCode, evt);
	}

	public void loadNext(boolean isNext) {
		Log.i(TAG, "loadNext");
		// A new chapter opens at the top rather than at the old offset.
		offsetFraction = 0;
		if (isNext)
			loadChapter(tableIndex + 1, false);
		else loadChapter(tableIndex - 1, false);
	}

	/**
	 * Alpha is dropped and each channel is zero-padded to two hex digits, e.g. 0xfffafaee gives
	 * "#fafaee".
	 */
	private static String convertToRGB(int color) {
		String red = Integer.toHexString(Color.red(color));
		String green = Integer.toHexString(Color.green(color));
		String blue = Integer.toHexString(Color.blue(color));

		if (red.length() == 1) red = "0" + red;
		if (green.length() == 1) green = "0" + green;
		if (blue.length() == 1) blue = "0" + blue;

		return "#" + red + green + blue;

	}
    
	/**
	 * myPercent uses the fraction last computed by setMyBookmark, capped at 99, e.g. 0.375 gives
	 * 37.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SharedPreferences.Editor prefEdit = pref.edit();
		int myPercent = (int) (offsetFraction*100);
        
        if (myPercent >= 100) myPercent = 99;
        
        
		String myTitle;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Returns to the source list with the current source and group as extras.
			Intent intent = new Intent(this, alleMexV001.class);
			intent.putExtra("My_Index", sqlIndex);
		    intent.putExtra("MY_indexAlleMex", indexAlleMex);
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_NO_ANIMATION);

			startActivity(intent);
			finish();
			return true;

		case R.id.toggleButtons:
			// The new layout choice is saved, and forceNewFlingView makes loadChapter swap
			// layouts.
			isWholeView = !isWholeView;
			prefEdit.putBoolean("IS_WHOLE_VIEW", isWholeView);
			prefEdit.commit();
			((MyApplication) this.getApplication()).updateSettingToPackages("IS_WHOLE_VIEW");
			forceNewFlingView = true;
			setupLoad();
			loadChapter(tableIndex, true);
			return true;

		case R.id.toggleColors: 
			// After saving the new mode, setupLoad recomputes the colors, and the buttons are
			// redrawn for the new icon set.
			isNightMode = !isNightMode;
			Log.i(TAG, "toggleColors: " + isNightMode);
			prefEdit.putBoolean("NIGHT_MODE", isNightMode);
			prefEdit.commit();
			((MyApplication) this.getApplication()).updateSettingToPackages("NIGHT_MODE");
			setupLoad();
			LinearLayout layout = (LinearLayout) findViewById(R.id.flingview_linearlayout);
			if (layout != null)
			layout.setBackgroundColor(backgroundColor);
			wv.setBackgroundColor(backgroundColor);
			if (! isWholeView) loadButtons(vpbTabBarType, false);
			loadChapter(tableIndex, true);
			return true;


		case R.id.replaceBookmark: 
			getContentResolver().delete(Bookmark.Bookmarks.CONTENT_URI, SELECTION_BOOKMARK, new String[] { Long.toString(replacementBookmark)});				
			// falls through: the replacement is added as a new bookmark
		case R.id.addBookmark:		 	
        	// Title format: short source name > chapter type > chapter name, plus " N%" when the
        	// position is past 0%. RELOAD_BOOKMARK_LIST is saved for the bookmark list.
        	ContentResolver cR = this.getContentResolver();
			ContentValues cV = new ContentValues();
			cV.put("bookmark",  myBookmark);
            
        	myTitle = shortSqlName + " > " + tableTypes[tableTypeIndex]+ " > " + tableNames[tableIndex];
			if (myPercent > 0) {	myTitle = myTitle.concat(" " + myPercent +  "%"); }
			cV.put("title", myTitle);		
			Log.i(TAG, "onOptionsItemSelected: myBookmark: " + myBookmark);
			cR.insert(Bookmark.Bookmarks.CONTENT_URI, cV);
		    prefEdit.putBoolean("RELOAD_BOOKMARK_LIST", true);
		    prefEdit.commit();
			return true;

		case R.id.menu_help:
			// The item's intent opens the page; the method breaks to the superclass call below
			// instead of returning true.
			item.setIntent(new Intent(this,
					HelpPage.class));
			break;

		case R.id.settings:

			// Both flags make onResume redisplay after the preferences screen, so new font or
			// color settings apply.
			forceLoadChapter = true;
			forceNewFlingView = true;
			item.setIntent(new Intent(this,
					MyPreferenceActivity.class));
			break;
		case R.id.menu_search_this:
			// The search uses this source rather than a previously chosen one.
			searchSqlIndex = sqlIndex;
			 return onSearchRequested();
			
		} 
		
		
		Log.i(TAG, "onOptionsItemSelected: myBookmark: " + myBookmark);
		// Any item that opens another screen makes a reused instance reread its intent on
		// creation.
		if (item.getIntent() != null) forceLoadData = true;
		return super.onOptionsItemSelected(item);
	}
 
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Any replace item from the previous display is removed so at most one is present.
		if (menu.findItem(R.id.replaceBookmark) != null) 
			menu.removeItem(R.id.replaceBookmark);

		// Refreshes myBookmark from the current scroll, so the lookup matches what is on screen.
		setMyBookmark();

		// An exact match hides "Add"; otherwise "Add" is shown, plus "Replace" when an earlier
		// bookmark in this source exists.
		if (myBookmark >= 0) {
			Cursor c = getContentResolver().query(Bookmark.Bookmarks.CONTENT_URI, PROJECTION_BOOKMARK, SELECTION_BOOKMARK, new String[] { Long.toString(myBookmark)}, null);
			boolean isBookmarked = c.getCount() > 0;
			c.close();
			if (isBookmarked) {
				Log.i(TAG, "prepOptions: removing Add Bookmark 1");
				if (menu.findItem(R.id.addBookmark) != null)	menu.removeItem(R.id.addBookmark);
			}
			else {
				Log.i(TAG, "prepOptions: adding Add Bookmark");	
				setReplacementBookmark();
				if (menu.findItem(R.id.addBookmark) == null)
				menu.add(Menu.NONE, R.id.addBookmark, 7, R.string.g_Add_Bookmark);
				if (replacementBookmark >= 0) {

						// Equal after dropping the last three digits means same chapter. The
						// stored fraction digits / 10 give the percent, e.g. 375 gives 37.
						if (replacementBookmark/1000 == myBookmark/1000) {
			        		// same chapter: show the stored position as a percentage
			        		int myPercent = (int) (replacementBookmark
			        									- ((replacementBookmark/1000)*1000))/10;
							menu.add(Menu.NONE, R.id.replaceBookmark, 8, "Replace: Same @ " + myPercent +  " %");
						} 
						else
						menu.add(Menu.NONE,  R.id.replaceBookmark, 8, "Replace: " + replacementBookmarkTitle);
				}

			}
		}

		else {
			Log.i(TAG, "prepOptions: removing Add Bookmark 2");	
			if (menu.findItem(R.id.addBookmark) != null)
			menu.removeItem(R.id.addBookmark);
		}
		// Lighting colors    	    	    	
		MenuItem mItem = menu.findItem(R.id.toggleColors);
		// Titles name the action the toggle would take, not the current state.
		if (isNightMode)
			mItem.setTitle(R.string.g_Light_Background);
		else mItem.setTitle(R.string.g_Dark_Background);
		mItem = menu.findItem(R.id.toggleButtons);
		if (isWholeView) {
			mItem.setTitle(R.string.g_Show_Buttons);
		}
		else {
			mItem.setTitle(R.string.g_Hide_Buttons);
		}
		
		return true;
		
		 
	}
	
	
	/**
	 * Closing without an animation matches the NO_ANIMATION flags on the launched intents.
	 */
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.veritas_webview_menu, menu);
		// Only the "search this" entry is kept from the inflated menu.
		menu.removeItem(R.id.menu_search_all);
		return true;
	}
	
	public void checkMarketForModule1() {
		  // Store listing for the companion package; without a store app the exception is only
		  // logged.
		  Intent i = new Intent(Intent.ACTION_VIEW);
		  i.setData(Uri.parse("market://details?id=com.allemex.allemex001"));
		  try {
			  startActivity(i);
		  } catch (ActivityNotFoundException e) {
			  Log.e(TAG, "no market app", e);
		  }
		 }
	
	 @Override
	 public void onPause() {
		 super.onPause();
		 ((MyApplication) this.getApplication()).startActivityTransitionTimer();
	 }
	 
	 /**
	  * Preferences are pulled from the application only after a stay in the background; then
	  * pending flags or a changed night mode trigger redisplay.
	  */
	 @Override
		protected void onResume() {
			super.onResume();
			MyApplication myApplication = (MyApplication) this.getApplication();
			if (myApplication.wasInBackground)
			{
			    myApplication.updatePreferencesFromPackages();
			}
			
			myApplication.stopActivityTransitionTimer();
			if (forceReload() || forceLoadChapter || forceNewFlingView) redisplay();
		}

	/**
	 * Same steps as the color toggle, without changing any preference.
	 */
	public void redisplay() {
		forceLoadChapter = false;
		setupLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.flingview_linearlayout);
		if (layout != null)
			layout.setBackgroundColor(backgroundColor);
		wv.setBackgroundColor(backgroundColor);
		if (! isWholeView) loadButtons(vpbTabBarType, false);
		loadChapter(tableIndex, true);
		
	}
	
	public boolean forceReload() {
		
		boolean changed;
		
		// The application-level flag is reset here, so one request causes one reload.
		if (((MyApplication)this.getApplication()).forceReload) {
			((MyApplication)this.getApplication()).forceReload = false;
			forceNewFlingView = true;
			changed = true;
		} 
		else
			 changed = (pref.getBoolean("NIGHT_MODE",  true) != isNightMode);
		return changed;
	}
 
	// Waits until the content height is stable, then scrolls to the saved offset
	class CheckWebViewDisplay extends Handler {
		/**
		 * Polls every 100 ms until two readings in a row give the same non-zero content height. It
		 * then scrolls, capped at the last full screen, e.g. 0.3 of 2000 at scale 2 is 1200 with a
		 * cap of 4000 minus the view height.
		 */
		@Override
		public void handleMessage(Message msg) {
			int myContentHeight = wv.getContentHeight();
			int viewHeight = wv.getHeight(); 
			if (myContentHeight > 0 && viewHeight > 0 && myContentHeight == contentHeight) {
					Log.v(TAG, "offsetFraction = " + offsetFraction);
					int myOffset = (int) (offsetFraction * contentHeight * scale);
					int maxOffset = (int)((contentHeight * scale) - viewHeight);
					Log.v(TAG, "myOffset = " + myOffset);
					if (myOffset > maxOffset) myOffset = maxOffset;
					wv.scrollTo(0, myOffset);
					// Second stage: reset the height so the real page is polled afresh, and move
					// the saved offset into offsetFraction for the next scroll.
					if (reloadOffsetFraction > 0) {
						contentHeight  = 0;
						offsetFraction = reloadOffsetFraction;
						reloadOffsetFraction = 0;
						loadMyWebData(reloadData);
					}
					else {
						// The final scroll is done, so the offset is not reused by later loads.
						offsetFraction = 0;
						reloadData = null;
					}
				
			}
			else {
				contentHeight = myContentHeight;
				// A new Message is sent because the one being handled is still in use by the
				// handler.
				msg = new Message();
				sendMessageDelayed(msg, 100);
			}
		}
	}

    public class MyWebViewClient extends WebViewClient {
    	 
		@Override
    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    		}

		/**
		 * Every finished load, placeholder or real page, starts a new polling chain 10 ms later.
		 */
		public void onPageFinished(WebView view,  String url) {
			Log.i(TAG, "pagefinished");
			super.onPageFinished(wv, url);
			Log.v(TAG, "MyWebViewClient : onPageFinished: offsetFraction = " + offsetFraction);
			{
				
				Handler myHandler = new CheckWebViewDisplay();
				Message msg = new Message();
				myHandler.sendMessageDelayed(msg, 10);
			}

			
		}
	
	}
}
