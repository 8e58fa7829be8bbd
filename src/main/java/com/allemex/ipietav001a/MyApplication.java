/*
 * Keeps display and language settings consistent across every package that shares this app's user
 * ID. updatePreferencesFromPackages queries each such package's settings provider, processSetting
 * keeps the newest dated record per title in working fields, and updateLocalPreferences writes the
 * values that differ into the default SharedPreferences and raises forceReload.
 * updateSettingToPackages goes the other way: it reads one local preference and replaces its
 * record in the provider at IPSetting.IPSettings.CONTENT_URI with a fresh timestamp. A timer sets
 * wasInBackground if stopActivityTransitionTimer does not follow startActivityTransitionTimer
 * within two seconds, and a true "noSharedPreferences" preference turns off all three sync entry
 * points.
 */
package com.allemex.ipietav001a;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class MyApplication extends Application {
    private static final String TAG = "iPeita001:MyApp";
    /**
     * Column order matters: processCursor reads title, setting and date by position 0, 1 and 2, so
     * reordering this array changes which value lands where.
     */
    public static final String[] PROJECTION = new String[]{"title", "setting", "date"};
    public static final String SELECTION = "setting>=?";
    public static final String ORDER_SETTING_ASC = "setting ASC";

    /**
     * Used by updateSettingToPackages to delete every row with a given title before inserting its
     * replacement.
     */
    public static final String SELECTION_TITLE = "title==?";
    public static final String WHERE_SETTING_EQUALS = "setting==?";
    /**
     * Working values collected from the packages: switches are held as 1 or 0, colors as ARGB
     * ints, and font size and language as plain numbers.
     */
    private int isNightMode;
    private int isWholeView;
    private int isSideBySide;
    private int isDefaultColors;
    private int myFontSize;
    private int languageMode;
    private int color1Night;
    private int color2Night;
    private int colorBackNight;
    private int color1;
    private int color2;
    private int colorBack;

    /**
     * Timestamp of the newest record seen for each title. A value of 0 means no package supplied
     * that title, and updateLocalPreferences then leaves the local preference alone.
     */
    private long dateIsNightMode;
    private long dateIsWholeView;
    private long dateIsSideBySide;
    private long dateIsDefaultColors;
    private long dateMyFontSize;
    private long dateLanguageMode;
    private long dateColor1Night;
    private long dateColor2Night;
    private long dateColorBackNight;
    private long dateColor1;
    private long dateColor2;
    private long dateColorBack;

    /**
     * Set to true on the Timer's own thread when the transition timer fires, and cleared by
     * stopActivityTransitionTimer.
     */
    public boolean wasInBackground;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    /**
     * True after a pull from the packages has changed at least one local preference. It is reset
     * at the start of each pull.
     */
    public boolean forceReload = false;


    /**
     * A new Timer is built on each call because a cancelled Timer cannot schedule again. If
     * stopActivityTransitionTimer is not called within MAX_ACTIVITY_TRANSITION_TIME_MS (2000 ms),
     * the task marks the app as having gone to the background.
     */
    public void startActivityTransitionTimer() {
        mActivityTransitionTimer = new Timer();
        mActivityTransitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                MyApplication.this.wasInBackground = true;
            }
        };
        mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * The null checks let this run before the first start. Cancelling the Timer also ends its
     * thread, and clearing the flag makes the next start count from false.
     */
    public void stopActivityTransitionTimer() {
        if (mActivityTransitionTimerTask != null) {
            mActivityTransitionTimerTask.cancel();
        }

        if (mActivityTransitionTimer != null) {
            mActivityTransitionTimer.cancel();
        }

        this.wasInBackground = false;
    }

    public void updatePreferencesFromPackages() {
        Log.i(TAG, "updatePreferencesFromPackages: should be coming in from background");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean noUse = pref.getBoolean("noSharedPreferences", false);
        if (noUse) {
            return;
        }
        // Dates are zeroed so that only records found in this pass can win the newest-date
        // comparison, and values from an earlier pull are not reused.
        this.dateIsNightMode = 0;
        this.dateIsWholeView = 0;
        this.dateIsSideBySide = 0;
        this.dateIsDefaultColors = 0;
        this.dateMyFontSize = 0;
        this.dateLanguageMode = 0;
        this.dateColor1Night = 0;
        this.dateColor2Night = 0;
        this.dateColorBackNight = 0;
        this.dateColor1 = 0;
        this.dateColor2 = 0;
        this.dateColorBack = 0;
        this.forceReload = false;
        //Involves query on all my packages
        String[] myPackages = this.getPackageManager().getPackagesForUid(this.getApplicationInfo().uid);
        ContentResolver cR = this.getContentResolver();

        for (String myPackage : myPackages) {
            Uri myContentUri = Uri.parse("content://" + myPackage + ".settingprovider/settings");
            Log.i(TAG, "query: " + myPackage);
            // No selection or sort order is passed, so all rows come back. Their order does not
            // matter because processSetting compares dates.
            Cursor c = cR.query(
                    myContentUri,  // The content URI of the settings table
                    PROJECTION,                       // The columns to return for each row
                    null,                    // Selection criteria
                    null,                     // Selection arguments
                    null);                         // The sort order for the returned rows

            //Process the records into temporary working variables
            if (c != null) {
                // A null cursor, as when a package has no such provider, is skipped. Each cursor
                // is closed once its rows have been folded into the working fields.
                processCursor(c);
                c.close();
            }
        }

        //Then use the working variables to update the local preferences
        updateLocalPreferences();
    }

    /**
     * Walks each row and passes its title, setting and date to processSetting. An empty cursor is
     * never positioned.
     */
    private void processCursor(Cursor c) {
        int settingCount = c.getCount();
        Log.i(TAG, "Settings Count: " + settingCount);

        String title;
        int setting;
        long date;

        if (settingCount > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                title = c.getString(0);
                Log.i(TAG, "Title: " + title);
                setting = c.getInt(1);
                date = c.getLong(2);
                Log.i(TAG, "Setting: " + setting);
                Log.i(TAG, "Time: " + date);
                processSetting(title, setting, date);
                c.moveToNext();
            }
        }
    }

    /**
     * A record replaces the current value only if its date is strictly newer. For example,
     * NIGHT_MODE rows (1000, setting 1) and (2000, setting 0) give isNightMode 0 whichever is read
     * first. On equal dates the first one seen stays. Unknown titles and records dated 0 or
     * earlier are ignored.
     */
    private void processSetting(String title, int setting, long date) {
        Log.i(TAG, "processSetting: title: " + title);
        Log.i(TAG, "processSetting: setting: " + setting);
        Log.i(TAG, "processSetting: date: " + date);
        //keep only the latest record for each title
        if (title.compareTo("NIGHT_MODE") == 0) {
            if (date > this.dateIsNightMode) {
                this.dateIsNightMode = date;
                this.isNightMode = setting;
            }
        } else if (title.compareTo("IS_WHOLE_VIEW") == 0) {
            if (date > this.dateIsWholeView) {
                this.dateIsWholeView = date;
                this.isWholeView = setting;
            }
        } else if (title.compareTo("SIDE_BY_SIDE_MODE") == 0) {
            if (date > this.dateIsSideBySide) {
                this.dateIsSideBySide = date;
                this.isSideBySide = setting;
            }
        } else if (title.compareTo("USE_DEFAULT_COLORS") == 0) {
            if (date > this.dateIsDefaultColors) {
                this.dateIsDefaultColors = date;
                this.isDefaultColors = setting;
            }
        } else if (title.compareTo("FONT_SIZE") == 0) {
            if (date > this.dateMyFontSize) {
                this.dateMyFontSize = date;
                this.myFontSize = setting;
            }
        } else if (title.compareTo("LANGUAGE_MODE") == 0) {
            if (date > this.dateLanguageMode) {
                this.dateLanguageMode = date;
                this.languageMode = setting;
            }
        } else if (title.compareTo("COLOR_NIGHT_1") == 0) {
            if (date > this.dateColor1Night) {
                this.dateColor1Night = date;
                this.color1Night = setting;
            }
        } else if (title.compareTo("COLOR_NIGHT_2") == 0) {
            if (date > this.dateColor2Night) {
                this.dateColor2Night = date;
                this.color2Night = setting;
            }
        } else if (title.compareTo("COLOR_NIGHT_BACK") == 0) {
            if (date > this.dateColorBackNight) {
                this.dateColorBackNight = date;
                this.colorBackNight = setting;
            }
        } else if (title.compareTo("COLOR_DAY_1") == 0) {
            if (date > this.dateColor1) {
                this.dateColor1 = date;
                this.color1 = setting;
            }
        } else if (title.compareTo("COLOR_DAY_2") == 0) {
            if (date > this.dateColor2) {
                this.dateColor2 = date;
                this.color2 = setting;
            }
        } else if (title.compareTo("COLOR_DAY_BACK") == 0) {
            if (date > this.dateColorBack) {
                this.dateColorBack = date;
                this.colorBack = setting;
            }
        }
    }

    /**
     * Each comparison uses the same default as updateSettingToPackages, so a missing local key
     * counts as its default. For example, with no local FONT_SIZE the value "14" is read, and a
     * package value of 16 writes "16" and sets forceReload.
     */
    private void updateLocalPreferences() {
        //Only settings found in the packages (date > 0) that differ from the local ones are written
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editPref = pref.edit();
        Log.i(TAG, "updateLocalPreferences");
        if (this.dateIsNightMode > 0 && pref.getBoolean("NIGHT_MODE", true) != (this.isNightMode == 1)) {
            editPref.putBoolean("NIGHT_MODE", this.isNightMode == 1);
            // This logs the value still in pref, which is the old one because the editor has not
            // been committed yet.
            Log.i(TAG, "Is Night Mode in Pref from packages: " + pref.getBoolean("NIGHT_MODE", true));
            forceReload = true;
        }

        if (this.dateIsWholeView > 0 && pref.getBoolean("IS_WHOLE_VIEW", false) != (this.isWholeView == 1)) {
            editPref.putBoolean("IS_WHOLE_VIEW", this.isWholeView == 1);
            forceReload = true;
        }

        if (this.dateIsSideBySide > 0 && pref.getBoolean("SIDE_BY_SIDE_MODE", true) != (this.isSideBySide == 1)) {
            editPref.putBoolean("SIDE_BY_SIDE_MODE", this.isSideBySide == 1);
            forceReload = true;
        }

        if (this.dateIsDefaultColors > 0 && pref.getBoolean("USE_DEFAULT_COLORS", true) != (this.isDefaultColors == 1)) {
            editPref.putBoolean("USE_DEFAULT_COLORS", this.isDefaultColors == 1);
            forceReload = true;
        }

        // Integer.valueOf unboxes here, so the check compares numbers. A stored string that is not
        // a number throws NumberFormatException.
        if (this.dateLanguageMode > 0 && Integer.valueOf(pref.getString("LANGUAGE_MODE", "0")) != this.languageMode) {
            editPref.putString("LANGUAGE_MODE", "" + this.languageMode);
            forceReload = true;
        }

        if (this.dateMyFontSize > 0 && Integer.valueOf(pref.getString("FONT_SIZE", "14")) != this.myFontSize) {
            editPref.putString("FONT_SIZE", "" + this.myFontSize);
            forceReload = true;
        }

        if (this.dateColor1 > 0 && pref.getInt("COLOR_DAY_1", Color.BLACK) != this.color1) {
            editPref.putInt("COLOR_DAY_1", this.color1);
            forceReload = true;
        }

        if (this.dateColor2 > 0 && pref.getInt("COLOR_DAY_2", 0xFF800000) != this.color2) {
            editPref.putInt("COLOR_DAY_2", this.color2);
            forceReload = true;
        }
        if (this.dateColorBack > 0 && pref.getInt("COLOR_DAY_BACK", 0xFFFAFAEE) != this.colorBack) {
            editPref.putInt("COLOR_DAY_BACK", this.colorBack);
            forceReload = true;
        }

        if (this.dateColor1Night > 0 && pref.getInt("COLOR_NIGHT_1", Color.WHITE) != this.color1Night) {
            editPref.putInt("COLOR_NIGHT_1", this.color1Night);
            forceReload = true;
        }

        if (this.dateColor2Night > 0 && pref.getInt("COLOR_NIGHT_2", Color.YELLOW) != this.color2Night) {
            editPref.putInt("COLOR_NIGHT_2", this.color2Night);
            forceReload = true;
        }
        if (this.dateColorBackNight > 0 && pref.getInt("COLOR_NIGHT_BACK", Color.BLACK) != this.colorBackNight) {
            editPref.putInt("COLOR_NIGHT_BACK", this.colorBackNight);
            forceReload = true;
        }

        // The write happens only when something changed. commit writes synchronously on the
        // calling thread.
        if (forceReload) {
            editPref.commit();
        }
    }

    /**
     * Maps one title to an int in the provider's form: booleans become 1 or 0, colors stay as
     * ints, and font size and language are parsed from strings. A title not listed here returns
     * before the provider is touched.
     */
    public void updateSettingToPackages(String title) {
        //Call setting provider and update title/setting/date for this setting record

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean noUse = pref.getBoolean("noSharedPreferences", false);
        if (noUse) {
            return;
        }

        int setting;
        //Process setting base on title
        if (title.compareTo("NIGHT_MODE") == 0) {
            // These defaults must match the ones in updateLocalPreferences. Otherwise an unset
            // preference would be pushed with one value and compared against another.
            setting = pref.getBoolean(title, true) ? 1 : 0;  //NIGHT_MODE by default is true
        } else if (title.compareTo("IS_WHOLE_VIEW") == 0) {
            setting = pref.getBoolean(title, false) ? 1 : 0;
        } else if (title.compareTo("SIDE_BY_SIDE_MODE") == 0) {
            setting = pref.getBoolean(title, true) ? 1 : 0;
        } else if (title.compareTo("USE_DEFAULT_COLORS") == 0) {
            setting = pref.getBoolean(title, true) ? 1 : 0; //USE_DEFAULT_COLORS by default is true
        } else if (title.compareTo("COLOR_NIGHT_1") == 0) {
            setting = pref.getInt(title, Color.WHITE);
        } else if (title.compareTo("COLOR_NIGHT_2") == 0) {
            setting = pref.getInt(title, Color.YELLOW);
        } else if (title.compareTo("COLOR_NIGHT_BACK") == 0) {
            setting = pref.getInt(title, Color.BLACK);
        } else if (title.compareTo("COLOR_DAY_1") == 0) {
            setting = pref.getInt(title, Color.BLACK);
        } else if (title.compareTo("COLOR_DAY_2") == 0) {
            setting = pref.getInt(title, 0xFF800000);
        } else if (title.compareTo("COLOR_DAY_BACK") == 0) {
            setting = pref.getInt(title, 0xFFFAFAEE);
        } else if (title.compareTo("FONT_SIZE") == 0) {
            // The preference is stored as a string, so a value that is not a number throws
            // NumberFormatException here.
            setting = Integer.valueOf(pref.getString(title, "14"));
        } else if (title.compareTo("LANGUAGE_MODE") == 0) {
            setting = Integer.valueOf(pref.getString(title, "0"));
        } else {
            return;
        }

        // Deleting before inserting leaves one record per title in this provider. The new record
        // carries the current time, so on the next pull it beats older records from the other
        // packages.
        ContentResolver cR = this.getContentResolver();
        //delete existing title record
        cR.delete(IPSetting.IPSettings.CONTENT_URI, SELECTION_TITLE, new String[]{title});

        //then add new title record
        ContentValues cV = new ContentValues();
        cV.put("title", title);
        cV.put("setting", setting);
        // Wall-clock milliseconds, the same unit as the dates processSetting compares.
        long date = Calendar.getInstance().getTimeInMillis();
        cV.put("date", date);
        Log.i(TAG, "Updating to packages: title: " + title);
        Log.i(TAG, "Updating to packages: setting: " + setting);
        Log.i(TAG, "Updating to packages: date: " + date);
        cR.insert(IPSetting.IPSettings.CONTENT_URI, cV);
    }

    /**
     * Pushes a fixed list of eight titles. NIGHT_MODE, IS_WHOLE_VIEW, SIDE_BY_SIDE_MODE and
     * LANGUAGE_MODE are not in it and reach the packages only through separate
     * updateSettingToPackages calls.
     */
    public void updateSettingsToPackages() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean noUse = pref.getBoolean("noSharedPreferences", false);
        if (noUse) {
            return;
        }

        String[] settings = {"USE_DEFAULT_COLORS", "FONT_SIZE",
                "COLOR_DAY_1", "COLOR_DAY_2", "COLOR_DAY_BACK", "COLOR_NIGHT_1", "COLOR_NIGHT_2", "COLOR_NIGHT_BACK"
        };
        // Each call repeats the noSharedPreferences check and performs its own delete and insert.
        for (String setting : settings) {
            updateSettingToPackages(setting);
        }
    }
}
