package com.allemex.ipietav001a;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): does the host's part under Robolectric. It starts the manifest's
 * MAIN/LAUNCHER activity as the phone's launcher does, taps Enter as a new user would, starts the
 * activity the app asked for and prints both screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		Activity first = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		System.out.println("Screen: " + first.getClass().getSimpleName() + ", page loaded: "
				+ shadowOf((android.webkit.WebView) first.findViewById(R.id.intro_webview)).getLastLoadedUrl());

		first.findViewById(R.id.enter_allemex_button).performClick();
		Intent asked = shadowOf(first).getNextStartedActivity();
		Activity next = Robolectric.buildActivity(Class.forName(asked.getComponent().getClassName()).asSubclass(Activity.class), asked).setup().get();
		System.out.println("Screen: " + next.getClass().getSimpleName() + ", title: " + next.getTitle());
		ListAdapter rows = ((ListView) next.findViewById(R.id.ListView01)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++) System.out.println("  " + rows.getItem(i));
	}
}
