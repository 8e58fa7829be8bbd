package com.allemex.ipietav001a;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the settings table served at the authority com.allemex.ipietav001a.settingprovider.
 * It holds constants only.
 */
public final class IPSetting {

	public IPSetting() {
	}

	/**
	 * IPSettings table
	 */
	public static final class IPSettings implements BaseColumns {

		// get the content provider URI for the table 
		public static final Uri CONTENT_URI = Uri
				.parse("content://com.allemex.ipietav001a.settingprovider/settings");

		// The MIME type of CONTENT_URI providing a directory of settings.
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.allemex.setting";

		// The MIME type of a single setting.
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.allemex.setting";

		/**
		 * Same column name as BaseColumns._ID, so either constant refers to the row id.
		 */
		public static final String MY_ID = "_id";

		public static final String DEFAULT_SORT_ORDER = "modified DESC";

		/**
		 * The title of the setting. <P>
		 * Type: TEXT </P>
		 */
		public static final String TITLE = "title";

		/**
		 * The setting itself <P>
		 * Type: STRING </P>
		 */
		public static final String SETTING = "setting";

		/**
		 * The timestamp for when the setting was last modified
		 */
		public static final String DATE = "date";
	}

}
