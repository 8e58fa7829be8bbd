/*
 * Serves as the base screen for the indexed lists: onCreate checks whether the
 * com.allemex.allemex001 package shares this app's user ID, reads the IS_TRAD and NIGHT_MODE
 * preferences and picks a night or day layout. loadButtons draws the five tab buttons and wires
 * them to open activities in that package, or local ones, or its market page. Once myTypes is set,
 * onWindowFocusChanged builds the side index, and touches or scrolls there map a Y coordinate to a
 * label and, through myNumbers, to a ListView position. The menu and onResume keep isNightMode in
 * step with the stored preference and call reload.
 */
package com.allemex.ipietav001a;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class IPTable extends ActionBarActivity {
	
	
	/**
	 * Labels for the side index, one TextView each; while this stays null no side index is built.
	 */
	public String[] myTypes = null;
	/**
	 * Ascending list positions where displayListItem reads myNumbers[k-1] as the first row of
	 * label k, so each entry is the exclusive end of one group and the start of the next; it must
	 * have at least one entry when the index is touched.
	 */
	public int[] myNumbers = null;
	/**
	 * Every package that runs under this app's user ID, filled in onCreate;
	 * myPackagesContainsPackage needs it, so it cannot be called before onCreate.
	 */
	public String[] myPackages = null;
	
    
    public SharedPreferences pref;
    public Context prefContext = null;
    /**
     * Selects the trad or novus calendar icon in loadButtons; read only once, in onCreate.
     */
    public boolean isTrad = false;	
    /**
     * When true the prayer, bible, calendar and veritas buttons open activities in
     * com.allemex.allemex001; otherwise prayer, bible and calendar send the user to its market
     * page.
     */
    public boolean allemex001IsLoaded = false;
    /**
     * Defaults to true when the preference is missing; the layout and menu title both depend on
     * it.
     */
    public boolean isNightMode = true;
    
    // For responding to finger swipe on layout linear layout side index
	public GestureDetector mGestureDetector;
	/**
	 * Last point in the side index, set by a touch and then moved by scroll distances.
	 */
	public float sideIndexX;
	public float sideIndexY;
	/**
	 * Equals myTypes.length once the side index is built; displayListItem divides the index height
	 * by it.
	 */
	public int indexListSize;
	public int sideIndexHeight;
	
	/**
	 * Set true before opening settings and recomputed by onResume from forceReload.
	 */
	public boolean forceLoad = false;

	private static final String TAG = "alleMexV001:IPTable";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		myPackages = getPackageManager().getPackagesForUid(getApplicationInfo().uid);
		 for(int j=0; j < myPackages.length; j++){
				Log.i(TAG,myPackages[j]);
				if (myPackages[j].equals("com.allemex.allemex001"))
					{allemex001IsLoaded = true;}
			}
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		isTrad = pref.getBoolean("IS_TRAD",false);
		isNightMode = pref.getBoolean("NIGHT_MODE", true);		

		// The layout is fixed here, so a night mode change shows only after reload or a new
		// instance.
		if (isNightMode) {
			setContentView(R.layout.indexed_table);
		}
		else {
			setContentView(R.layout.indexed_table_day);
		}
	
		Log.i(TAG,"finishing onCreate");
		
	
	
	}
	
	public boolean myPackagesContainsPackage(String packageIn) {
		boolean result = false;
		for(int j=0; j < myPackages.length; j++){

			if (packageIn.equals(myPackages[j]))
				{result = true;
				break;}
		}
		
		return result;
	}
	
		// Responds to finger swipe on layout Linear Layout Side Index
	class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			sideIndexX = sideIndexX - distanceX;
			sideIndexY = sideIndexY - distanceY;

			if (sideIndexX >= 0 && sideIndexY >= 0) {
				displayListItem();
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// With no detector set the touch is reported as not handled.
		return mGestureDetector != null && mGestureDetector.onTouchEvent(me);
	}

	
	/**
	 * For each button the icon is the red one when currentTab names that tab, else the night or
	 * day one; a click listener is attached unless the tab is both current and on top. For
	 * example, currentTab VPBTabBible with currentTabIsTop false gives a red bible icon that still
	 * opens the bible list.
	 */
	public void loadButtons(int currentTab,boolean currentTabIsTop) {
		
		Resources resources = getResources();
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inScaled = false;  // Android not try to scale these images upto fill the screen
		String iconName = "";

		
		
		ImageButton button = (ImageButton) findViewById(R.id.image_button1);
			
		// currentTab is compared with the R.integer resource IDs themselves, not with the integers
		// they hold.
		if (currentTab == R.integer.VPBTabPrayers) iconName = "android_prayer_red";
		else {
			if (isNightMode) iconName = "android_prayer_night";
			else iconName = "android_prayer";
		}	
			int rID = resources.getIdentifier(iconName, "drawable", getPackageName());
			Bitmap bitmap = BitmapFactory.decodeResource(resources,rID,bitmapOptions);
			button.setImageBitmap(bitmap);
			
			if (!(currentTab == R.integer.VPBTabPrayers && currentTabIsTop)) {
			
				  button.setOnClickListener(new View.OnClickListener() {
				   public void onClick(View v) {
					   
					   if (allemex001IsLoaded) {
						   
					   
						   Intent modIntent =new Intent().setComponent(new 
								   ComponentName("com.allemex.allemex001",
									    "com.allemex.allemex001.PrayersTable"))
									    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION)
									    .putExtra("LIST_SUFFIX",getResources().getString(R.string.g_Prayers));
						   
						   // finish follows so this screen leaves the back stack; the overridden
						   // finish also suppresses the exit animation.
						   startActivity(modIntent);
						   finish();
					   }
					   
					   else {
	     				 // does not contain alleMex001 module
						   // load alleMex001 module from Google Play
						   checkMarketForModule1(); 
					   }
				   }
				  });	
			}
		
		button = (ImageButton) findViewById(R.id.image_button2);
		
		if (currentTab == R.integer.VPBTabBible) iconName = "android_bible_red";
		else {
			if (isNightMode) iconName = "android_bible_night";
			else iconName = "android_bible";
		}	
		
		rID = resources.getIdentifier(iconName, "drawable", getPackageName());  
		bitmap = BitmapFactory.decodeResource(resources,rID,bitmapOptions);
		button.setImageBitmap(bitmap);
		
		if (!(currentTab == R.integer.VPBTabBible && currentTabIsTop)) {
			
		  button.setOnClickListener(new View.OnClickListener() {
		   public void onClick(View v) {
			   
			   if (allemex001IsLoaded) {

				   Intent modIntent =new Intent().setComponent(new 
						   ComponentName("com.allemex.allemex001",
							    "com.allemex.allemex001.IndexedTable"))
							    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION)
							    .putExtra("LIST_SUFFIX",getResources().getString(R.string.listBible));
				   
				   startActivity(modIntent);
				   finish();
			   }
			   else {
 				 // does not contain alleMex001 module
				   // load alleMex001 module from Google Play
				   checkMarketForModule1(); 
			   }

		   }
		  });	
		}
 
	button = (ImageButton) findViewById(R.id.calendar_button);
		
		if (isTrad){
			if (currentTab == R.integer.VPBTabCalendar) iconName = "android_trad_red";
			else {
				if (isNightMode) iconName = "android_trad_night";
				else iconName = "android_trad";
			}
		}
		else {//novus
			if (currentTab == R.integer.VPBTabCalendar) iconName = "android_novus_red";
			else {
				if (isNightMode) iconName = "android_novus_night";
				else iconName = "android_novus";
			}
		}
	
	rID = resources.getIdentifier(iconName, "drawable", getPackageName());  
	bitmap = BitmapFactory.decodeResource(resources,rID,bitmapOptions);
	button.setImageBitmap(bitmap);
	
	if (!(currentTab == R.integer.VPBTabCalendar && currentTabIsTop)) {
	
		  button.setOnClickListener(new View.OnClickListener() {
		   public void onClick(View v) {
			   
			   if (allemex001IsLoaded) {
				   
				   Intent modIntent =new Intent().setComponent(new 
						   ComponentName("com.allemex.allemex001",
							    "com.allemex.allemex001.IPCalendarListView"))
							    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION)
							    .putExtra("Cal_Year",-1);
				   startActivity(modIntent);
				   finish();
			   }
			   else {
 				 // does not contain alleMex001 module
				   // load alleMex001 module from Google Play
				   checkMarketForModule1(); 
			   }
		   }
		  });	
	}
	
	button = (ImageButton) findViewById(R.id.image_button5);
	
	if (currentTab == R.integer.VPBTabVeritas) iconName = "android_veritas_red";
	else {
		if (isNightMode) iconName = "android_veritas_night";
		else iconName = "android_veritas";
	}
	
	
	rID = resources.getIdentifier(iconName, "drawable", getPackageName());  
	bitmap = BitmapFactory.decodeResource(resources,rID,bitmapOptions);
	button.setImageBitmap(bitmap);
	
	if (!(currentTab == R.integer.VPBTabVeritas && currentTabIsTop)) {
		
		  button.setOnClickListener(new View.OnClickListener() {
		   public void onClick(View v) {
			   Intent modIntent;
			   
			   if (allemex001IsLoaded) {

				    modIntent =new Intent().setComponent(new 
						   ComponentName("com.allemex.allemex001",
							    "com.allemex.allemex001.IndexedTable"))
							    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION)
							    .putExtra("LIST_SUFFIX",getResources().getString(R.string.listVeritas));
		 
			   }											
			   else {
					// Veritas never goes to the market: without the module it opens the local
					// IndexedTable with the same extra.
					modIntent = new Intent(IPTable.this, IndexedTable.class)
					  .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION)
				      .putExtra("LIST_SUFFIX",getResources().getString(R.string.listVeritas));
		
			   }
			   
			   startActivity(modIntent);
			   finish();

		   }
		  });	
	}
	
	button = (ImageButton) findViewById(R.id.bookmark_button);
	
	if (currentTab == R.integer.VPBTabBookmarks) iconName = "android_bookmarks_red";
	else {
		if (isNightMode) iconName = "android_bookmarks_night";
		else iconName = "android_bookmarks";
	}
	
	rID = resources.getIdentifier(iconName, "drawable", getPackageName());  
	bitmap = BitmapFactory.decodeResource(resources,rID,bitmapOptions);
	button.setImageBitmap(bitmap);
	
	if (!(currentTab == R.integer.VPBTabBookmarks && currentTabIsTop)) {
	
	
		  button.setOnClickListener(new View.OnClickListener() {
		   public void onClick(View v) {
			   // Bookmarks always open the local BookmarkList, whichever modules are present.
			   Intent modIntent = new Intent(IPTable.this, BookmarkList.class)
			   .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
			           | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	

			   startActivity(modIntent);
			   finish();

		   } // end onClick
		  }); // end new View.OnClickListener(), end button.setOnClickListener(
	}
}

	/**
	 * Returns the first index whose bound is greater than iIn, treating arr as ascending exclusive
	 * upper bounds. For arr {3,7,10}, iIn 5 gives 1 and iIn 2 gives 0; iIn 10 or more, or an empty
	 * arr, gives -1.
	 */
	public static int groupIndexForNumbersArray(int iIn, int[] arr){
		
		int len = arr.length;
		int result = -1;
		
		for (int i = 0; i < len; i++) {
			if (iIn < arr[i]) {
				result = i;
				break;
			}
		}

		return result;
	
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus){		
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus change, including after rotation, which is why the old labels are
		// removed before new ones are added.
		if (myTypes != null) {
    
			LinearLayout sideIndex = (LinearLayout) findViewById(R.id.sideIndex);

			// The height is valid only after layout, which is why this runs here and not in
			// onCreate.
			sideIndexHeight = sideIndex.getHeight();
			
			// remove all previous items on the side index (on rotation)
			sideIndex.removeAllViews();
	
			indexListSize = myTypes.length;
			for (int i = 0; i < indexListSize; i++) {
				TextView tmpTV = new TextView(this);
				tmpTV.setText(myTypes[i]);
				tmpTV.setTextColor(isNightMode ? Color.WHITE : Color.BLACK);
				tmpTV.setGravity(Gravity.CENTER);
				tmpTV.setTextSize(12);
				// Weight 1.0 gives every label an equal share of the height, which displayListItem
				// relies on when it divides the height evenly.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
				tmpTV.setLayoutParams(params);
				sideIndex.addView(tmpTV);
			}
			
			sideIndex.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) { 
						sideIndexX = event.getX();
						sideIndexY = event.getY();
						displayListItem();
					// The event is returned unconsumed after the list has been moved.
					return false;
				}
			});
		}
	}

	/**
	 * Turns sideIndexY into a label slot and scrolls the list to that group's first row. With
	 * height 520 and 26 labels each slot is 20 px; Y 130 gives slot 6 and selects myNumbers[5],
	 * while slot 0 always selects row 0.
	 */
	public void displayListItem() {
		LinearLayout sideIndex = (LinearLayout) findViewById(R.id.sideIndex);
		sideIndexHeight = sideIndex.getHeight();
		// compute number of pixels for every side index item
		double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;

		// compute the item & index # first where user has swiped the finger
		int itemPosition = (int) (sideIndexY / pixelPerIndexItem);

		// A touch below the last label, or myNumbers shorter than myTypes, is clamped to the last
		// group.
		if (itemPosition >= myNumbers.length) { itemPosition = myNumbers.length-1; }
		
		int selection = 0;
		if (itemPosition > 0) {
			selection = myNumbers[itemPosition - 1];
		}

		ListView listView = (ListView) findViewById(R.id.ListView01);
		listView.setSelection(selection);
		

	}

	public void checkMarketForModule1() {
	       Intent i = new Intent(Intent.ACTION_VIEW); 
	       // The market scheme needs an app that handles it; without one startActivity throws
	       // ActivityNotFoundException, which is logged and the tap does nothing.
	       i.setData(Uri.parse("market://details?id=com.allemex.allemex001")); 
	       try {
	    	   startActivity(i);
	       } catch (ActivityNotFoundException e) {
	    	   Log.e(TAG, "no market app", e);
	       }
	}

   @Override
	public void finish(){
	  super.finish();
	  // Removes the exit animation, matching the NO_ANIMATION flags on the intents that open other
	  // screens.
	  overridePendingTransition(0, 0);
	}
   
   
// Menu ============================================
   
   	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		      // Inflate the menu; this adds items to the action bar if it is present.
		      getMenuInflater().inflate(R.menu.list_menu, menu);
		     	     
		      return true;
	}		 
	
	@Override	
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // the action is the id in the XML file
	    
	    MenuItem mItem = menu.findItem(R.id.toggleColors);

	    // The item is titled with the mode it will switch to, not the current one.
	    if (isNightMode) {
	    	mItem.setTitle(R.string.g_Light_Background);
	    }
	    else {
	    	mItem.setTitle(R.string.g_Dark_Background);
	    }

	    super.onPrepareOptionsMenu(menu);
	    
	    return true;
	}
	
    /**
     * Event Handling for Individual menu item selected Identify single menu
     * item by it's id
     * */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId())
		{
		case R.id.menu_search_this:
			// search routine that runs for both searchable list activities
			return onSearchRequested();

		case R.id.toggleColors:

			// The new value is written with commit, so it is stored before updateSettingToPackages
			// is called and the screen is reloaded.
			isNightMode = !isNightMode;
			SharedPreferences.Editor prefEdit = pref.edit();
			prefEdit.putBoolean("NIGHT_MODE", isNightMode);
			prefEdit.commit();
			((MyApplication) this.getApplication()).updateSettingToPackages("NIGHT_MODE");
			reload();

			return true;
		case R.id.settings:
			// Only the intent is attached here; super returns false for this item, and the menu
			// framework then starts that intent.
			forceLoad = true;
			item.setIntent(new Intent(this, MyPreferenceActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NO_ANIMATION));
			return super.onOptionsItemSelected(item);

		case R.id.menu_help:
			item.setIntent(new Intent(this, HelpPage.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NO_ANIMATION));

			return super.onOptionsItemSelected(item);

		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		((MyApplication) this.getApplication()).startActivityTransitionTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication myApplication = ((MyApplication) this.getApplication());
		// Preferences are pulled back from the packages only after the app was in the background;
		// the timer stopped next was started in onPause.
		if (myApplication.wasInBackground) {
			myApplication.updatePreferencesFromPackages();
		}
		myApplication.stopActivityTransitionTimer();
			
		forceLoad = forceReload();
	}
	
	/**
	 * Returns true when the application flag is set, clearing it and re-reading NIGHT_MODE, or
	 * when the stored NIGHT_MODE differs from this screen's isNightMode; in that second case
	 * isNightMode is left unchanged.
	 */
	public boolean forceReload () {
		boolean result;
		
		if (((MyApplication) this.getApplication()).forceReload) {
			((MyApplication) this.getApplication()).forceReload = false;
			isNightMode = pref.getBoolean("NIGHT_MODE",true); // true for night mode
			result = true;
		}
		else {
			boolean nightModeCurrent = pref.getBoolean("NIGHT_MODE",true);
			result = nightModeCurrent != isNightMode;
		}
		return result;
	}

	/**
	 * Does nothing in this class, so the night mode toggle changes no visible part of a bare
	 * IPTable until it is recreated.
	 */
	public void reload () {
		// this is overridden by the inherited classes
		
	}


}
