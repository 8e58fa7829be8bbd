/*
 * Robolectric tests for the catalogue list: its rows, the side strip of group labels, and where a
 * tap or a context-menu search leads. A row opens the contents screen with its indices as extras,
 * or opens a store page for another package. When the companion package shares the app's uid,
 * certain rows instead launch that package's list directly. The companion test builds the
 * catalogue itself instead of calling Screens.catalogue.
 */
package com.allemex.ipietav001a;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	@Test
	public void rowsSideIndexAndTaps() {
		IndexedTable t = Screens.catalogue();
		ListView lv = (ListView) t.findViewById(R.id.ListView01);
		assertEquals(10, lv.getAdapter().getCount());
		assertEquals("Essays on Water", lv.getAdapter().getItem(4));
		LinearLayout side = (LinearLayout) t.findViewById(R.id.sideIndex);
		assertEquals(7, side.getChildCount());
		assertEquals("Essays", ((TextView) side.getChildAt(3)).getText().toString());

		// touching the fourth label moves the list to the first row of group 3
		long now = SystemClock.uptimeMillis();
		// A touch at 3.5/7 of the strip's height falls in the middle of the fourth of seven
		// labels, so it must select row 3, the first row of that group.
		side.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, side.getHeight() * 3.5f / 7, 0));
		assertEquals(3, lv.getSelectedItemPosition());

		shadowOf(lv).performItemClick(4);
		Intent work = shadowOf(t).getNextStartedActivity();
		assertEquals(alleMexV001.class.getName(), work.getComponent().getClassName());
		assertEquals(1, work.getIntExtra("My_Index", -1));
		assertEquals(3, work.getIntExtra("MY_indexAlleMex", -1));

		shadowOf(lv).performItemClick(1);
		work = shadowOf(t).getNextStartedActivity();
		assertEquals(0, work.getIntExtra("My_Index", -1));
		assertEquals(1, work.getIntExtra("MY_indexAlleMex", -1));

		// Rows 7 and 0 lead to store pages for other packages while no sibling is listed under the
		// uid.
		shadowOf(lv).performItemClick(7);
		assertEquals("market://details?id=com.allemex.ipietav004a", shadowOf(t).getNextStartedActivity().getDataString());

		shadowOf(lv).performItemClick(0);
		assertEquals("market://details?id=com.allemex.allemex001", shadowOf(t).getNextStartedActivity().getDataString());

		// no market app: the tap does nothing
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(lv).performItemClick(0);
		Screens.context(t, 7).performIdentifierAction(R.id.menu_search_this, 0);
	}

	/** With the companion sharing the uid, rows of groups 0 and 2 open its list. Built directly, as the
	 *  launcher's and the reader's static flags would keep the companion for later tests. */
	@Test
	public void tapsOpenTheInstalledCompanion() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName(), "com.allemex.allemex001");
		Intent enter = new Intent(app, IndexedTable.class).putExtra("LIST_SUFFIX", app.getString(R.string.listVeritas));
		IndexedTable t = Robolectric.buildActivity(IndexedTable.class, enter).setup().get();
		ListView lv = (ListView) t.findViewById(R.id.ListView01);

		int[][] rows = {{0, 1, 0}, {2, 0, 2}}; // row, My_Index, MY_indexAlleMex
		for (int[] row : rows) {
			shadowOf(lv).performItemClick(row[0]);
			Intent i = shadowOf(t).getNextStartedActivity();
			assertEquals(Intent.ACTION_MAIN, i.getAction());
			assertTrue(i.hasCategory(Intent.CATEGORY_LAUNCHER));
			assertEquals("com.allemex.allemex001/.VeritasListView", i.getComponent().flattenToShortString());
			assertEquals(row[1], i.getIntExtra("My_Index", -1));
			assertEquals(row[2], i.getIntExtra("MY_indexAlleMex", -1));
		}

		// Both searches go to the companion's list: searching this work sends DO_SEARCH 1, and
		// searching all of a group sends -1 with that group's index.
		Screens.context(t, 0).performIdentifierAction(R.id.menu_search_this, 0);
		Intent search = shadowOf(t).getNextStartedActivity();
		assertEquals("com.allemex.allemex001/.VeritasListView", search.getComponent().flattenToShortString());
		assertEquals(1, search.getIntExtra("DO_SEARCH", 0));
		Screens.context(t, 2).performIdentifierAction(R.id.menu_search_all, 0);
		search = shadowOf(t).getNextStartedActivity();
		assertEquals(2, search.getIntExtra("MY_indexAlleMex", -1));
		assertEquals(-1, search.getIntExtra("DO_SEARCH", 0));
	}
}
