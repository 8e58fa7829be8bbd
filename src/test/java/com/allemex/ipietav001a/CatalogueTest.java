package com.allemex.ipietav001a;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	/** Opens the catalogue as the launcher's Enter asks for it. */
	static IndexedTable openCatalogue() {
		AlleMexV001L launch = Robolectric.buildActivity(AlleMexV001L.class).setup().get();
		launch.findViewById(R.id.enter_allemex_button).performClick();
		Intent i = shadowOf(launch).getNextStartedActivity();
		IndexedTable t = Robolectric.buildActivity(IndexedTable.class, i).setup().get();
		t.onWindowFocusChanged(true);
		return t;
	}

	@Test
	public void rowsSideIndexAndTaps() {
		IndexedTable t = openCatalogue();
		ListView lv = (ListView) t.findViewById(R.id.ListView01);
		assertEquals(10, lv.getAdapter().getCount());
		assertEquals("Essays on Water", lv.getAdapter().getItem(4));
		LinearLayout side = (LinearLayout) t.findViewById(R.id.sideIndex);
		assertEquals(7, side.getChildCount());
		assertEquals("Essays", ((TextView) side.getChildAt(3)).getText().toString());

		// touching the fourth label moves the list to the first row of group 3
		long now = SystemClock.uptimeMillis();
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

		shadowOf(lv).performItemClick(7);
		assertEquals("market://details?id=com.allemex.ipietav004a", shadowOf(t).getNextStartedActivity().getDataString());
	}
}
