package com.allemex.ipietav001a;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Test helpers: the host's part (starting what the app asked for, menus, the renderer). */
final class Screens {

	/** Starts the activity that the given one asked for last, as Android would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		try {
			return (T) Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The catalogue, reached from the launcher's Enter. */
	static IndexedTable catalogue() {
		AlleMexV001L launch = Robolectric.buildActivity(AlleMexV001L.class).setup().get();
		launch.findViewById(R.id.enter_allemex_button).performClick();
		IndexedTable t = next(launch);
		t.onWindowFocusChanged(true);
		return t;
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.ListView01);
	}

	/** Taps a row of the activity's list and starts what it asked for. */
	static <T extends Activity> T tap(Activity a, int position) {
		shadowOf(list(a)).performItemClick(position);
		return next(a);
	}

	/** The contents of a work: catalogue row, as a user taps it. */
	static alleMexV001 contents(int catalogueRow) {
		return tap(catalogue(), catalogueRow);
	}

	/** The options menu as the action bar builds it; performIdentifierAction selects an item. */
	static MenuBuilder options(final Activity a) {
		MenuBuilder menu = new MenuBuilder(a);
		menu.setCallback(new MenuBuilder.Callback() {
			public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
				return a.onOptionsItemSelected(item);
			}

			public void onMenuModeChange(MenuBuilder m) {
			}
		});
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** The context menu of a list row, as a long press builds it. */
	static MenuBuilder context(final Activity a, int position) {
		ListView lv = list(a);
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(lv.getChildAt(position), position, position);
		menu.setCurrentMenuInfo(info);
		a.onCreateContextMenu(menu, lv, info);
		menu.setCallback(new MenuBuilder.Callback() {
			public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
				return a.onContextItemSelected(item);
			}

			public void onMenuModeChange(MenuBuilder m) {
			}
		});
		return menu;
	}

	/** Stands in for the renderer: the page's content height, which a real WebView measures. */
	@Implements(WebView.class)
	public static class Renderer extends ShadowWebView {
		static int contentHeight = 1000;

		@Implementation
		protected int getContentHeight() {
			return contentHeight;
		}
	}
}
