package com.allemex.ipietav001a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class AlleMexV001L extends Activity {

	public String  pkg;
	public String[] myPackages = null;
	private static boolean allemex001IsLoaded = false;

	public void startApp () {
		Intent myI;
		if (allemex001IsLoaded)
			myI = new Intent().setComponent(new ComponentName(pkg, pkg + ".IndexedTable"))
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
			.putExtra("LIST_SUFFIX", getResources().getString(R.string.listVeritas));
			else  myI = new Intent(this, IndexedTable.class) 
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
			.putExtra("LIST_SUFFIX", getResources().getString(R.string.listVeritas));
			startActivity(myI);
	}

	
		@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		pkg = "com.allemex.allemex001";
		myPackages = getPackageManager().getPackagesForUid(getApplicationInfo().uid);
		// note whether the companion package is installed alongside this one
		for (String mP : myPackages)
			if (mP.equals(pkg)) allemex001IsLoaded = true;
		boolean hasAccess = true;
		Log.i(TAG, "onCreate: hasAccess: " + hasAccess);
	if (hasAccess) {
			setContentView(R.layout.main2);
			WebView mWebView;
			mWebView = (WebView) findViewById(R.id.intro_webview);
	 		mWebView.loadUrl("file:///android_asset/about_allemex.html");
			enterIPButton = (Button) findViewById(R.id.enter_allemex_button);
			enterIPButton.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
					startApp ();
	    	        }});
			enterIPButton.setEnabled(true);
			//get an indication of whether user has skipped this description screen in past
			skipDescription = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SKIP_DESCRIPTION", false);
			if (skipDescription) {	startApp (); }
			else {
				SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(this).edit();
				prefEdit.putBoolean("SKIP_DESCRIPTION", true);
				prefEdit.commit();
			}
		}
		else {	//note this section from licensing
			
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

			setContentView(R.layout.main);

			WebView mWebView;
			mWebView = (WebView) findViewById(R.id.intro_webview);
			mWebView.loadUrl("file:///android_asset/about_allemex.html");

			enterIPButton = (Button) findViewById(R.id.enter_allemex_button);
			enterIPButton.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
					startApp ();
	    	        }});
			enterIPButton.setEnabled(false);

			// Try to use more data here. ANDROID_ID is a single point of attack.
			String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			Log.i("Device Id", deviceId);
		
			// Construct the LicenseCheckerCallback. The library calls this when done.
			mHandler = new Handler();
			mLicenseCheckerCallback = new MyLicenseCheckerCallback();

			// Construct the LicenseChecker with a Policy.
			mChecker = new LicenseChecker(
				getApplicationContext(), new ServerManagedPolicy(this,
					new AESObfuscator(SALT, getPackageName(), deviceId)),
					BASE64_PUBLIC_KEY);  // Your public licensing key.

			mStatusText = (TextView) findViewById(R.id.status_text);

   			mCheckLicenseButton = (Button) findViewById(R.id.check_license_button);
    		mCheckLicenseButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    				doCheck();
    	        }});
        	doCheck();
			}  // end of licensing check.  
		}
	// Generate 20 random bytes, and put them here.
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private boolean skipDescription = false;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker = null;
	private Button enterIPButton;
	private Button mCheckLicenseButton;
	private static final String TAG = "AlleMexV001L";
	private TextView mStatusText;
	private Handler mHandler;
	private static	final String BASE64_PUBLIC_KEY = 
		"YOUR_BASE64_PUBLIC_KEY";


		private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		public void allow(int reason) {
			SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(AlleMexV001L.this).edit();
			prefEdit.putBoolean("IS_ND_WORTHY", true);   
			prefEdit.commit();
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			displayResult(getString(R.string.allow));
            // Should allow user access.
            Runnable changeControls = new Runnable() {
            	public void run() {
            		mCheckLicenseButton.setEnabled(false);	
            		enterIPButton.setEnabled(true); //this is the Enter AlleMex	
            	}   
            };
            runOnUiThread(changeControls);
        }
		public void dontAllow(int reason) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
            Log.i("License", "Denied!");
            Log.i("License", "Reason for denial: "+reason);
			displayResult(getString(R.string.dont_allow));
			showMyDialog (0);
            // Should not allow access. The user is told that the license
            // is invalid and offered to buy or quit.
		}
		public void applicationError(int errorCode) {
            Log.i("License", "Error: "+errorCode);
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			// This is a polite way of saying the developer made a mistake
			// while setting up or calling the license checker library.
			// Please examine the error code and fix the error.
			String result = String.format(getString(R.string.application_error),
				errorCode);
			displayResult(result);
		}
	}

	private void showMyDialog(int n) {
		Log.i(TAG, "showMyDialog: " + n);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.unlicensed_dialog_title);   //this is the title
		builder.setMessage(R.string.unlicensed_dialog_body);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton(R.string.buy_button,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://market.android.com/details?id=" + getPackageName()));
				startActivity(marketIntent);
			}});
		builder.setNegativeButton(R.string.quit_button,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}});
		AlertDialog alert = builder.create();
		Log.i(TAG, "showMyDialog: show");
		alert.show();	
	}

	private void doCheck() {
        setProgressBarIndeterminateVisibility(true);		
        mCheckLicenseButton.setEnabled(false);
        mStatusText.setText(R.string.checking_license);
        mChecker.checkAccess(mLicenseCheckerCallback);
	}

	/** Callback that accepts a string and puts it into the UI, then re-enables the
	* button so users can re-check an application's licensing status.
	* @param result the resouce string to display
	*/
	private void displayResult(final String result) {
		mHandler.post(new Runnable() {
			public void run() {
				mStatusText.setText(result);
				setProgressBarIndeterminateVisibility(false);
				mCheckLicenseButton.setEnabled(true);
			}   
		});
	}

	@Override
	public void onPause() {
	    super.onPause();
	    ((MyApplication) getApplication()).startActivityTransitionTimer();
	}
   
	@Override
	protected void onResume() {
	    super.onResume();
	    MyApplication mMyApp = ((MyApplication) getApplication());
	    if (mMyApp.wasInBackground) {
	    	mMyApp.updatePreferencesFromPackages();
	    }
	    mMyApp.stopActivityTransitionTimer();
	}  
   
	@Override
    protected void onDestroy() {
        super.onDestroy();
        if ( mChecker != null ) {
            mChecker.onDestroy();
        }
    }

}
