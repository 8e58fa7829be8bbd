/*
 * Robolectric tests for the bookmark list, the settings screen and the two content providers,
 * reached through the Screens helpers the way a user would reach them. The Renderer shadow gives
 * every page a content height of 1000, and the percentage titles and reload fractions asserted
 * here follow from it. Two nested provider classes play sibling packages under the app's uid.
 * Their static fields carry rows in from the test and deletions back out to it.
 */
package com.allemex.ipietav001a;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.Renderer.class)
public class BookmarksAndSettingsTest {

	/**
	 * Stores two bookmarks, one from a contents row and one from a scrolled reader. It then checks
	 * their order and titles, that a tap reopens the reader at the saved fraction and finishes the
	 * list, and that a long-press delete leaves only the other entry.
	 */
	@Test
	public void bookmarkListGroupsOpensAndDeletes() {
		alleMexV001 c = Screens.contents(6);
		Screens.context(c, 2).performIdentifierAction(R.id.addBookmark, 0);
		IPWebView r = Screens.tap(Screens.contents(1), 1);
		// With the Renderer's content height of 1000, a scroll of 300 is what gives the title its
		// 30% and the reopened reader its fraction of 0.3.
		r.wv.scrollTo(0, 300);
		Screens.options(r).performIdentifierAction(R.id.addBookmark, 0);

		r.findViewById(R.id.bookmark_button).performClick();
		BookmarkList list = Screens.next(r);
		assertEquals("Primer > Part One > The Lantern 30%", Screens.list(list).getAdapter().getItem(0));
		assertEquals("Time > Evening > Year", Screens.list(list).getAdapter().getItem(1));
		// The list keeps one type name per group in myTypes and the matching numbers in myNumbers;
		// only the first two number slots are compared.
		assertArrayEquals(new String[] { "Primer", "Essay 4" }, list.myTypes);
		assertArrayEquals(new int[] { 1, 2 }, java.util.Arrays.copyOf(list.myNumbers, 2));

		IPWebView opened = Screens.tap(list, 0);
		assertEquals("The Lantern", opened.tableNames[opened.tableIndex]);
		assertEquals(0.3, opened.reloadOffsetFraction, 0.001);
		assertTrue(list.isFinishing());

		opened.findViewById(R.id.bookmark_button).performClick();
		list = Screens.next(opened);
		Screens.context(list, 1).performIdentifierAction(BookmarkList.MENU_ITEM_DELETE, 0);
		// After the delete the list has started a fresh instance of itself, so that new one is
		// fetched before counting rows.
		list = Screens.next(list);
		assertEquals(1, Screens.list(list).getAdapter().getCount());
		assertEquals("Primer > Part One > The Lantern 30%", Screens.list(list).getAdapter().getItem(0));
	}

	/**
	 * With nothing stored, the list shows a titled dialog, and its positive button must finish the
	 * list.
	 */
	@Test
	public void noBookmarksDialogClosesTheList() {
		IndexedTable t = Screens.catalogue();
		t.findViewById(R.id.bookmark_button).performClick();
		BookmarkList list = Screens.next(t);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("No bookmarks", shadowOf(d).getTitle());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click left on the main looper, which the finishing check depends on.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isFinishing());
	}

	/**
	 * Settings chosen on the settings screen reach the app's own settings provider with a nonzero
	 * date when that screen pauses. The reader applies the new font size and night background when
	 * it resumes.
	 */
	@Test
	public void settingsArePushedOnLeavingAndTheReaderRedraws() {
		IndexedTable t = Screens.catalogue();
		Screens.options(t).performIdentifierAction(R.id.settings, 0);
		assertEquals(MyPreferenceActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());

		IPWebView r = Screens.tap(Screens.contents(1), 0);
		assertEquals(14, r.wv.getSettings().getDefaultFontSize());
		Screens.options(r).performIdentifierAction(R.id.settings, 0);
		ActivityController<MyPreferenceActivity> p = Robolectric.buildActivity(MyPreferenceActivity.class,
				shadowOf(r).getNextStartedActivity()).setup();
		// The reader is paused first, as it would be behind the settings screen, so the resume
		// below is a return to it.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(r);
		((ListPreference) p.get().findPreference("FONT_SIZE")).setValue("22");
		((CheckBoxPreference) p.get().findPreference("USE_DEFAULT_COLORS")).setChecked(false);
		// A custom night background goes straight into the preferences; 0xFF102030 must appear in
		// the page's CSS as #102030, with the alpha byte dropped.
		PreferenceManager.getDefaultSharedPreferences(r).edit().putInt("COLOR_NIGHT_BACK", 0xFF102030).commit();
		// Pausing the settings screen is the step that calls updateSettingsToPackages; the
		// provider queries below only see its result.
		p.pause();
		Cursor s = r.getContentResolver().query(IPSetting.IPSettings.CONTENT_URI, null, "title==?", new String[] { "FONT_SIZE" }, null);
		assertTrue(s.moveToFirst());
		assertEquals(22, s.getInt(s.getColumnIndex("setting")));
		assertTrue(s.getLong(s.getColumnIndex("date")) > 0);
		// Checkbox values reach the provider as 0 or 1, so an unchecked USE_DEFAULT_COLORS reads
		// back as "0".
		assertEquals("0", ReadingTest.setting(r, "USE_DEFAULT_COLORS"));

		ShadowInstrumentation.getInstrumentation().callActivityOnResume(r);
		assertEquals(22, r.wv.getSettings().getDefaultFontSize());
		assertTrue(ReadingTest.page(r).contains("background-color:#102030"));
	}

	/** A sibling package's settings provider, as that package would serve it. */
	public static class SiblingSettings extends ContentProvider {
		/**
		 * Tests add rows to this one static cursor before registering the provider, and each query
		 * rewinds it to before the first row so the same cursor can be read again from the start.
		 */
		static final MatrixCursor rows = new MatrixCursor(MyApplication.PROJECTION);

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			rows.moveToPosition(-1);
			return rows;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * A sibling package offers an older NIGHT_MODE and a newer FONT_SIZE. After a pause longer
	 * than two seconds, the resume takes only the newer value and restarts the catalogue. Once
	 * noSharedPreferences is set, neither a later sync nor a colour toggle changes the shared
	 * values.
	 */
	@Test
	public void afterTwoSecondsAwayTheNewestSettingsOfThePackagesAreTaken() throws Exception {
		IndexedTable t = Screens.catalogue();
		Screens.options(t).performIdentifierAction(R.id.toggleColors, 0);
		IndexedTable day = Screens.next(t);
		long now = System.currentTimeMillis();
		// Dated a minute back, this NIGHT_MODE row is older than the toggle just made, so the
		// local false must stay.
		SiblingSettings.rows.addRow(new Object[] { "NIGHT_MODE", 1, now - 60000 });
		// Dated one second ahead, this FONT_SIZE row is newer than any local value and must win.
		SiblingSettings.rows.addRow(new Object[] { "FONT_SIZE", 18, now + 1000 });
		Robolectric.setupContentProvider(SiblingSettings.class, "com.allemex.ipietav004a.settingprovider");
		shadowOf(day.getPackageManager()).setPackagesForUid(day.getApplicationInfo().uid, day.getPackageName(), "com.allemex.ipietav004a");

		ShadowInstrumentation.getInstrumentation().callActivityOnPause(day);
		// The pause outlasts the two seconds in the test's name, so the resume counts as a return
		// from the background.
		Thread.sleep(2300);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(day);
		android.content.SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(day);
		assertEquals("18", pref.getString("FONT_SIZE", null));
		assertFalse(pref.getBoolean("NIGHT_MODE", true));
		assertEquals(IndexedTable.class.getName(), shadowOf(day).getNextStartedActivity().getComponent().getClassName());

		// With noSharedPreferences on, the sibling's even newer FONT_SIZE of 12 must be ignored.
		// Toggling colours must also leave the provider's NIGHT_MODE at "0".
		pref.edit().putBoolean("noSharedPreferences", true).commit();
		SiblingSettings.rows.addRow(new Object[] { "FONT_SIZE", 12, now + 2000 });
		((MyApplication) day.getApplication()).updatePreferencesFromPackages();
		Screens.options(day).performIdentifierAction(R.id.toggleColors, 0);
		assertEquals("18", pref.getString("FONT_SIZE", null));
		assertEquals("0", ReadingTest.setting(day, "NIGHT_MODE"));
	}

	/** Sibling packages' bookmark providers: the companion's and the first German one. */
	public static class SiblingBookmarks extends SiblingSettings {
		static final java.util.List<String> deleted = new java.util.ArrayList<String>();

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(BookmarkList.PROJECTION);
			// The authority prefix tells which sibling is being asked; the companion answers one
			// key and any other authority answers another.
			if (uri.getAuthority().startsWith("com.allemex.allemex001")) c.addRow(new Object[] { "Companion", 2004003021250L });
			else c.addRow(new Object[] { "Deutsch", 21000000005000L });
			return c;
		}

		public int delete(Uri uri, String selection, String[] args) {
			deleted.add(uri.getAuthority() + " " + args[0]);
			return 1;
		}
	}

	/**
	 * Each sibling bookmark provider answers one row. Tapping the companion's row launches that
	 * package's reader with part and table indices, and deleting the other row reaches only the
	 * provider it came from.
	 */
	@Test
	public void siblingBookmarksOpenWithTheirPartAndAreDeletedWhereTheyAre() {
		android.content.Context app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(SiblingBookmarks.class, "com.allemex.allemex001.bookmarkprovider");
		Robolectric.setupContentProvider(SiblingBookmarks.class, "com.allemex.ipietadeutsch.bookmarkprovider");
		shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName(),
				"com.allemex.allemex001", "com.allemex.ipietadeutsch");
		BookmarkList list = Robolectric.buildActivity(BookmarkList.class).setup().get();

		shadowOf(Screens.list(list)).performItemClick(0);
		android.content.Intent i = shadowOf(list).getNextStartedActivity();
		assertEquals("com.allemex.allemex001/.IPWebView2", i.getComponent().flattenToShortString());
		assertEquals(3, i.getIntExtra("Part_Index", -1));
		assertEquals(21, i.getIntExtra("Table_Index", -1));

		Screens.context(list, 1).performIdentifierAction(BookmarkList.MENU_ITEM_DELETE, 0);
		// The delete goes to the German sibling's provider with the row's key as its single
		// selection argument.
		assertEquals(java.util.Arrays.asList("com.allemex.ipietadeutsch.bookmarkprovider 21000000005000"), SiblingBookmarks.deleted);
	}

	/**
	 * An older version-1 bookmarks file exists before the provider first opens, so the provider
	 * must work over it. Each provider's collection URI then serves insert, query and delete,
	 * while any row URI makes all three throw IllegalArgumentException.
	 */
	@Test
	public void providersAnswerTheirCollectionAndRefuseOtherUris() {
		// a bookmarks database of the version before
		java.io.File file = RuntimeEnvironment.getApplication().getDatabasePath("bookmarks.sql");
		file.getParentFile().mkdirs();
		android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY, title TEXT, bookmark INTEGER)");
		old.setVersion(1);
		old.close();
		android.content.ContentResolver cr = Screens.catalogue().getContentResolver();
		ContentValues v = new ContentValues();
		v.put("title", "T");
		v.put("bookmark", 1000000001000L);
		Uri row = cr.insert(Bookmark.Bookmarks.CONTENT_URI, v);
		// The first row in the table gets id 1, which is appended to the collection URI.
		assertEquals(Bookmark.Bookmarks.CONTENT_URI + "/1", row.toString());
		assertEquals(1, cr.query(Bookmark.Bookmarks.CONTENT_URI, null, "bookmark==?", new String[] { "1000000001000" }, null).getCount());
		assertEquals(1, cr.delete(Bookmark.Bookmarks.CONTENT_URI, "bookmark==?", new String[] { "1000000001000" }));
		v = new ContentValues();
		v.put("title", "FONT_SIZE");
		v.put("setting", 18);
		v.put("date", 5L);
		assertEquals(IPSetting.IPSettings.CONTENT_URI + "/1", cr.insert(IPSetting.IPSettings.CONTENT_URI, v).toString());
		assertEquals(1, cr.query(IPSetting.IPSettings.CONTENT_URI, null, null, null, null).getCount());
		assertEquals(1, cr.delete(IPSetting.IPSettings.CONTENT_URI, "title==?", new String[] { "FONT_SIZE" }));
		// Both the row URI returned by insert and a hand-made settings row URI must be refused;
		// only bare collection URIs are served.
		for (Uri other : new Uri[] { row, Uri.withAppendedPath(IPSetting.IPSettings.CONTENT_URI, "1") }) {
			try {
				cr.query(other, null, null, null, null);
				fail(other.toString());
			} catch (IllegalArgumentException expected) {
			}
			try {
				cr.insert(other, v);
				fail(other.toString());
			} catch (IllegalArgumentException expected) {
			}
			try {
				cr.delete(other, null, null);
				fail(other.toString());
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
