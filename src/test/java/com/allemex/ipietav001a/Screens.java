package com.allemex.ipietav001a;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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

	/** The catalogue, reached from the launcher (Enter on the first start). */
	static IndexedTable catalogue() {
		AlleMexV001L launch = Robolectric.buildActivity(AlleMexV001L.class).setup().get();
		if (shadowOf(launch).peekNextStartedActivity() == null) launch.findViewById(R.id.enter_allemex_button).performClick();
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
		static final int CONTENT_HEIGHT = 1000;

		@RealObject
		private WebView page;

		/** Takes the frame that its parent lays it out in, as the renderer's view does. */
		@Implementation
		protected boolean setFrame(int left, int top, int right, int bottom) {
			return Shadow.directlyOn(page, View.class, "setFrame", ClassParameter.from(int.class, left),
					ClassParameter.from(int.class, top), ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
		}

		@Implementation
		protected int getContentHeight() {
			return CONTENT_HEIGHT;
		}

		/** Each page that loads is reported finished to the client, as a renderer does. */
		@Implementation
		protected void setWebViewClient(WebViewClient client) {
			super.setWebViewClient(client);
			performSuccessfulPageLoadClientCallbacks();
		}
	}

	/** Stands in for Android's search host: keeps what startSearch handed it. */
	@Implements(SearchManager.class)
	public static class SearchHost extends ShadowSearchManager {
		static Bundle appData;

		@Implementation
		protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity,
				Bundle appSearchData, boolean globalSearch) {
			appData = appSearchData;
		}
	}

	/** The host's part of a search: the query and the app_data bundle go to the app's default searchable. */
	static SearchableActivity search(Activity from, String query) {
		try {
			Bundle meta = from.getPackageManager().getApplicationInfo(from.getPackageName(), PackageManager.GET_META_DATA).metaData;
			Intent i = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
					.putExtra(SearchManager.APP_DATA, SearchHost.appData)
					.setClassName(from, from.getPackageName() + meta.getString("android.app.default_searchable"));
			SearchHost.appData = null;
			return Robolectric.buildActivity(SearchableActivity.class, i).setup().get();
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
