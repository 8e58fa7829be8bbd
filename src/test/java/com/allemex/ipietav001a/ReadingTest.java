/*
 * Robolectric tests for the contents screen and the reader, with the Renderer shadow supplying
 * page height and load callbacks. Helpers read the last HTML handed to the reader's WebView, drive
 * a fling with three touch events, read bookmarks and settings from the providers, and compare a
 * button's image with a drawable. The tests cover chapter lists, flinging between chapters, and
 * adding, replacing and deleting bookmarks from both screens. They also cover tab-bar buttons, day
 * and night colours, and the help page.
 */
package com.allemex.ipietav001a;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.Renderer.class)
public class ReadingTest {

	/**
	 * Returns the data of the last loadDataWithBaseURL call, which holds the chapter HTML the
	 * reader built.
	 */
	static String page(IPWebView r) {
		return shadowOf(r.wv).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Sends down, move and up events along one row at y 100, so velocityX outweighs velocityY and
	 * FlingView turns the chapter. A toX below fromX moves left, to the next chapter.
	 */
	static void fling(FlingView v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void contentsShowsChaptersAndOpensReader() {
		alleMexV001 c = Screens.contents(4);
		assertEquals("Water", c.getSupportActionBar().getTitle());
		assertEquals(3, Screens.list(c).getAdapter().getCount());
		assertEquals("River", Screens.list(c).getAdapter().getItem(1));
		// The focus change is made by hand before the side index's labels are counted, as
		// Screens.catalogue does for the catalogue.
		c.onWindowFocusChanged(true);
		assertEquals(2, ((LinearLayout) c.findViewById(R.id.sideIndex)).getChildCount());

		IPWebView r = Screens.tap(c, 2);
		assertTrue(page(r).contains("<b>Sea</b>"));
		assertTrue(page(r).contains("Part 2, chapter 1 of the river book"));

		shadowOf(c).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(c).getNextStartedActivity();
		assertEquals(IndexedTable.class.getName(), up.getComponent().getClassName());
		assertEquals("Veritas", up.getStringExtra("LIST_SUFFIX"));
	}

	@Test
	public void readerFlingsAndBookmarks() {
		IPWebView r = Screens.tap(Screens.contents(1), 0);
		assertTrue(page(r).contains("<b>First Words</b>"));
		assertTrue(page(r).contains("color:#ffffff"));
		fling(r.wv, 300, 20);
		assertTrue(page(r).contains("<b>The Lantern</b>"));
		fling(r.wv, 20, 300);
		fling(r.wv, 20, 300);
		assertTrue(page(r).contains("<b>First Words</b>"));

		// With the Renderer's content height of 1000, this scroll of 300 gives the 30% in the
		// stored title.
		r.wv.scrollTo(0, 300);
		Screens.options(r).performIdentifierAction(R.id.addBookmark, 0);
		Cursor c = r.getContentResolver().query(Bookmark.Bookmarks.CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Primer > Part One > First Words 30%", c.getString(c.getColumnIndex("title")));
		assertEquals(1000000000300L, c.getLong(c.getColumnIndex("bookmark")));
	}

	/**
	 * Sorting by the bookmark key makes the row order fixed for the checks that read the first
	 * row.
	 */
	static Cursor bookmarks(Activity a) {
		return a.getContentResolver().query(Bookmark.Bookmarks.CONTENT_URI, null, null, null, "bookmark ASC");
	}

	@Test
	public void contentsMenuAddsReplacesAndDeletesBookmarks() {
		alleMexV001 c = Screens.contents(3);
		// With no bookmark yet, the context menu has no Replace item, and the search-all title
		// names the range of works.
		MenuBuilder menu = Screens.context(c, 2);
		assertNull(menu.findItem(R.id.replaceBookmark));
		assertEquals("Search all: essays 1 to 3", menu.findItem(R.id.menu_search_all).getTitle());
		Screens.context(c, 0).performIdentifierAction(R.id.addBookmark, 0);
		Cursor b = bookmarks(c);
		assertTrue(b.moveToFirst());
		assertEquals("Light > Morning > Dawn", b.getString(b.getColumnIndex("title")));
		assertEquals(3000000000000L, b.getLong(b.getColumnIndex("bookmark")));

		// Once a bookmark exists, Replace is titled with chapter, section and work joined by "<".
		// Choosing it keeps a single row but changes its key.
		menu = Screens.context(c, 2);
		assertEquals("Replace: Dawn<Morning<Light", menu.findItem(R.id.replaceBookmark).getTitle());
		menu.performIdentifierAction(R.id.replaceBookmark, 0);
		b = bookmarks(c);
		assertEquals(1, b.getCount());
		b.moveToFirst();
		assertEquals(3000000002000L, b.getLong(b.getColumnIndex("bookmark")));

		menu = Screens.context(c, 2);
		// On a row that already holds the bookmark, the menu offers delete instead of add.
		assertNull(menu.findItem(R.id.addBookmark));
		menu.performIdentifierAction(R.id.menu_delete_bookmark, 0);
		assertEquals(0, bookmarks(c).getCount());
	}

	@Test
	public void readerMenuReplacesBookmarkHidesButtonsAndGoesUp() {
		// The bookmark is added on The Lantern, and a left fling then moves to The House. Replace
		// must still name the old chapter, then rewrite the stored title to the new one.
		IPWebView r = Screens.tap(Screens.contents(1), 1);
		Screens.options(r).performIdentifierAction(R.id.addBookmark, 0);
		ReadingTest.fling(r.wv, 300, 20);
		MenuBuilder menu = Screens.options(r);
		assertEquals("Replace: The Lantern<Part One<Primer", menu.findItem(R.id.replaceBookmark).getTitle());
		menu.performIdentifierAction(R.id.replaceBookmark, 0);
		Cursor b = bookmarks(r);
		assertEquals(1, b.getCount());
		b.moveToFirst();
		assertEquals("Primer > Part One > The House", b.getString(b.getColumnIndex("title")));

		assertEquals("Hide buttons", Screens.options(r).findItem(R.id.toggleButtons).getTitle());
		// Hiding the buttons swaps in the layout whose WebView id is flingview and reloads the
		// chapter into it; showing them again brings back flingview_buttons.
		Screens.options(r).performIdentifierAction(R.id.toggleButtons, 0);
		assertNull(r.findViewById(R.id.flingview_linearlayout));
		assertEquals(R.id.flingview, r.wv.getId());
		assertTrue(page(r).contains("<b>The House</b>"));
		Screens.options(r).performIdentifierAction(R.id.toggleButtons, 0);
		assertEquals(R.id.flingview_buttons, r.wv.getId());

		shadowOf(r).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(r).getNextStartedActivity();
		assertEquals(alleMexV001.class.getName(), up.getComponent().getClassName());
		assertEquals(1, up.getIntExtra("MY_indexAlleMex", -1));
	}

	/**
	 * The drawable is decoded with inScaled off, so the pixels compared are the resource's own,
	 * without density scaling.
	 */
	static boolean shows(Activity a, int button, String drawable) {
		ImageButton b = (ImageButton) a.findViewById(button);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inScaled = false;
		int id = a.getResources().getIdentifier(drawable, "drawable", a.getPackageName());
		return ((BitmapDrawable) b.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(a.getResources(), id, o));
	}

	@Test
	public void tabBarImagesAndHandOffs() {
		alleMexV001 c = Screens.contents(1);
		assertTrue(shows(c, R.id.image_button5, "android_veritas_red"));
		assertTrue(shows(c, R.id.bookmark_button, "android_bookmarks_night"));
		assertTrue(shows(c, R.id.calendar_button, "android_novus_night"));
		c.findViewById(R.id.image_button1).performClick();
		assertEquals("market://details?id=com.allemex.allemex001", shadowOf(c).getNextStartedActivity().getDataString());
		c.findViewById(R.id.image_button5).performClick();
		assertEquals(IndexedTable.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());

		// With IS_TRAD on and night mode off, the reader's calendar button shows the trad image
		// and leads to a store page.
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("IS_TRAD", true).putBoolean("NIGHT_MODE", false).commit();
		IPWebView r = Screens.tap(c, 0);
		assertTrue(shows(r, R.id.image_button5, "android_veritas_red"));
		assertTrue(shows(r, R.id.calendar_button, "android_trad"));
		r.findViewById(R.id.calendar_button).performClick();
		assertEquals("market://details?id=com.allemex.allemex001", shadowOf(r).getNextStartedActivity().getDataString());
		r.findViewById(R.id.bookmark_button).performClick();
		assertEquals(BookmarkList.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());

		// no market app: the tap does nothing
		shadowOf(r.getApplication()).checkActivities(true);
		r.findViewById(R.id.image_button1).performClick();
		c.findViewById(R.id.image_button2).performClick();
	}

	/**
	 * Reads one setting's stored value as a string, or null when no row has that title.
	 */
	static String setting(Activity a, String title) {
		Cursor c = a.getContentResolver().query(IPSetting.IPSettings.CONTENT_URI, null, "title==?", new String[] { title }, null);
		return c.moveToFirst() ? c.getString(c.getColumnIndex("setting")) : null;
	}

	@Test
	public void lightDarkBackgroundInListsAndReader() {
		IndexedTable t = Screens.catalogue();
		// Toggling colours on the catalogue turns NIGHT_MODE off, stores "0" in the provider and
		// restarts the catalogue, whose rows then use black text.
		Screens.options(t).performIdentifierAction(R.id.toggleColors, 0);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(t).getBoolean("NIGHT_MODE", true));
		assertEquals("0", setting(t, "NIGHT_MODE"));
		IndexedTable day = Screens.next(t);
		TextView row = (TextView) Screens.list(day).getChildAt(0);
		assertEquals(0xFF000000, row.getCurrentTextColor());
		assertEquals("Dark background", Screens.options(day).findItem(R.id.toggleColors).getTitle());

		// A reader opened from the day catalogue uses the light background; toggling there
		// switches it to black and stores "1".
		IPWebView r = Screens.tap(Screens.tap(day, 1), 0);
		assertTrue(page(r).contains("background-color:#fafaee"));
		Screens.options(r).performIdentifierAction(R.id.toggleColors, 0);
		assertTrue(page(r).contains("background-color:#000000"));
		assertEquals("1", setting(r, "NIGHT_MODE"));
	}

	@Test
	public void helpShowsTheAboutPage() {
		IPWebView r = Screens.tap(Screens.contents(1), 0);
		Screens.options(r).performIdentifierAction(R.id.menu_help, 0);
		HelpPage h = Screens.next(r);
		assertEquals("file:///android_asset/about_allemex.html", shadowOf((android.webkit.WebView) h.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
