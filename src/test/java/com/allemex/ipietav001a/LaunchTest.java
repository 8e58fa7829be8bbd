/*
 * On the first start, the launcher screen shows the intro page and an enabled Enter button that
 * opens the catalogue with the Veritas suffix. A second start goes straight to the catalogue
 * without a tap.
 */
package com.allemex.ipietav001a;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void firstStartShowsIntroThenEnterOpensCatalogue() {
		AlleMexV001L launch = Robolectric.buildActivity(AlleMexV001L.class).setup().get();
		WebView intro = launch.findViewById(R.id.intro_webview);
		assertEquals("file:///android_asset/about_allemex.html", shadowOf(intro).getLastLoadedUrl());
		Button enter = launch.findViewById(R.id.enter_allemex_button);
		assertTrue(enter.isEnabled());
		enter.performClick();
		Intent next = shadowOf(launch).getNextStartedActivity();
		assertEquals(IndexedTable.class.getName(), next.getComponent().getClassName());
		assertEquals("Veritas", next.getStringExtra("LIST_SUFFIX"));

		// Nothing is reset between the two builds, so whatever the first start stored makes this
		// one skip the intro.
		AlleMexV001L second = Robolectric.buildActivity(AlleMexV001L.class).setup().get();
		assertEquals(IndexedTable.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
	}
}
