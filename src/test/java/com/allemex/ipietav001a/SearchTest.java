/*
 * Robolectric tests that drive the app's search from end to end through the Screens helpers. They
 * start searches from the catalogue, contents and reader menus, and check the scope each menu
 * records in the Screens.SearchHost appData bundle. Then they check result counts and side index
 * entries, open the reader from a result row, and check the highlighted page. They also cover the
 * whole-word and starts-with toggles and the no-results dialog. The dialog checks call
 * ShadowDialog.reset so that a later check sees only its own dialog.
 */
package com.allemex.ipietav001a;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Screens.Renderer.class, Screens.SearchHost.class })
public class SearchTest {

	// appData holds only the last search request, so each call must come right after the menu
	// action it checks.
	static void assertScope(int suffixIndex, int indexAlleMex) {
		Bundle b = Screens.SearchHost.appData;
		assertEquals(suffixIndex, b.getInt("Suffix_Index"));
		assertEquals(indexAlleMex, b.getInt("MY_indexAlleMex"));
	}

	@Test
	public void searchStartsFromCatalogueContentsAndReader() {
		IndexedTable t = Screens.catalogue();
		Screens.context(t, 1).performIdentifierAction(R.id.menu_search_this, 0);
		assertScope(0, 1);
		// In these expectations, menu_search_all gives a negative suffix index: -200 from
		// catalogue row 6 and -100 from the contents screen. menu_search_this gives the work's own
		// index, as with 2 from row 5.
		Screens.context(t, 6).performIdentifierAction(R.id.menu_search_all, 0);
		assertScope(-200, 3);
		Screens.context(t, 5).performIdentifierAction(R.id.menu_search_this, 0);
		assertScope(2, 3);

		alleMexV001 c = Screens.tap(t, 4);
		Screens.context(c, 0).performIdentifierAction(R.id.menu_search_all, 0);
		assertScope(-100, 3);
		// In the contents screen and the reader, both the context and options menus keep the scope
		// at suffix 1 of group 3.
		Screens.context(c, 0).performIdentifierAction(R.id.menu_search_this, 0);
		assertScope(1, 3);
		Screens.options(c).performIdentifierAction(R.id.menu_search_this, 0);
		assertScope(1, 3);

		IPWebView r = Screens.tap(c, 2);
		Screens.options(r).performIdentifierAction(R.id.menu_search_this, 0);
		assertScope(1, 3);
	}

	@Test
	public void searchOneWorkWithPrefixesThenWholeWordsAndOpenTheReader() {
		Screens.context(Screens.catalogue(), 1).performIdentifierAction(R.id.menu_search_this, 0);
		// Each space-separated word matches as a prefix here, so "lant" and "pati" together give 5
		// rows.
		SearchableActivity s = Screens.search(Screens.catalogue(), "lant pati");
		ListAdapter rows = Screens.list(s).getAdapter();
		assertEquals(5, rows.getCount());
		assertTrue(((String) rows.getItem(0)).contains("lantern is patient"));
		s.onWindowFocusChanged(true);
		LinearLayout side = (LinearLayout) s.findViewById(R.id.sideIndex);
		assertEquals(2, side.getChildCount());

		IPWebView r = Screens.tap(s, 3);
		assertEquals("The Road", r.tableNames[r.tableIndex]);
		// Idling one second lets delayed loading and scrolling finish before the page text and
		// scroll offset are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String page = ReadingTest.page(r);
		assertTrue(page.contains("<b>The Road</b>"));
		assertTrue(page.contains("<span style=\"background-color:#7F7F00\">lant</span>ern"));
		assertTrue(r.wv.getScrollY() > 0);

		Screens.options(s).performIdentifierAction(R.id.menu_whole_word, 0);
		s = Screens.search(s, SearchableActivity.myQuery);
		// With whole words on, "lant pati" matches nothing, so the no-results dialog shows.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.reset();
		Screens.options(s).performIdentifierAction(R.id.menu_starts_with, 0);
		s = Screens.search(s, "lantern");
		// Starts-with mode on the full word "lantern" gives 15 rows.
		assertEquals(15, Screens.list(s).getAdapter().getCount());

		// a word that is markup or not a pattern, and a snippet with no " > " before it
		r = Screens.tap(Screens.search(s, "lant p ["), 2);
		assertEquals("<p>Every path returns to the garden gate; the evening is long and the lanter", r.getIntent().getStringExtra("Snippet_String"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String mark = "<span style=\"background-color:#7F7F00\">";
		// The prefix "p" highlights the P of "Part" but not the "p" of the <p> tag, so markup is
		// skipped when marking.
		assertTrue(ReadingTest.page(r).contains("<p>" + mark + "P</span>art 1"));
		assertTrue(ReadingTest.page(r).contains(mark + "lant</span>ern"));
	}

	@Test
	public void searchAllOfGroupThreeByRange() {
		IndexedTable t = Screens.catalogue();
		Screens.context(t, 3).performIdentifierAction(R.id.menu_search_all, 0);
		SearchableActivity s = Screens.search(t, "patient");
		ListAdapter rows = Screens.list(s).getAdapter();
		assertEquals(9, rows.getCount());
		// Search-all rows carry a "Work: Chapter > " prefix, so row 3 belongs to Water.
		assertTrue(((String) rows.getItem(3)).startsWith("Water: Morning > "));
		s.onWindowFocusChanged(true);
		assertEquals(3, ((LinearLayout) s.findViewById(R.id.sideIndex)).getChildCount());
		IPWebView r = Screens.tap(s, 7);
		// Row 7 opens Granite, and the reader keeps group 3.
		assertEquals("Granite", r.tableNames[r.tableIndex]);
		assertEquals(3, r.indexAlleMex);

		Screens.context(t, 6).performIdentifierAction(R.id.menu_search_all, 0);
		s = Screens.search(t, "clock");
		assertEquals(9, Screens.list(s).getAdapter().getCount());
		assertTrue(((String) Screens.list(s).getAdapter().getItem(0)).startsWith("Time: "));
		Screens.context(t, 6).performIdentifierAction(R.id.menu_search_all, 0);
		Screens.search(t, "river");
		// "river" has no hit in this range, so the dialog appears instead of a list.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void noHitOrNoQueryShowsNoResultsAndOkCloses() {
		IndexedTable t = Screens.catalogue();
		Screens.context(t, 1).performIdentifierAction(R.id.menu_search_this, 0);
		SearchableActivity s = Screens.search(t, "zebra");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("No results", shadowOf(d).getTitle());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the posted click so that finishing has happened before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(s.isFinishing());

		Screens.context(t, 1).performIdentifierAction(R.id.menu_search_this, 0);
		ShadowDialog.reset();
		// A null query is treated like a query with no hit and also shows the dialog.
		Screens.search(t, null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

}
