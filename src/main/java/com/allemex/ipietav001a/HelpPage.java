/*
 * Shows the bundled about page from the app's assets in a WebView.
 */
package com.allemex.ipietav001a;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class HelpPage extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.vpb_help);

		WebView webView = (WebView) findViewById(R.id.webview);

		webView.loadUrl("file:///android_asset/about_allemex.html");
	}

	/**
	 * Starts the application's transition timer on leaving. onResume stops it, and if the app was
	 * flagged as in the background, it first reloads preferences from the packages.
	 */
	@Override
	public void onPause() {
		super.onPause();
		((MyApplication) getApplication()).startActivityTransitionTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication myApplication = ((MyApplication) getApplication());
		if (myApplication.wasInBackground) {
			myApplication.updatePreferencesFromPackages();
		}
		myApplication.stopActivityTransitionTimer();
	}

}
