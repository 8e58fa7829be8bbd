package com.allemex.ipietav001a;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Bookmark {

	private Bookmark() {
	}

	/**
	 * Bookmark table
	 */
	public static final class Bookmarks implements BaseColumns {
		// This class cannot be instantiated
		private Bookmarks() {
		}

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.allemex.bookmark";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.allemex.bookmark";
        /**
         * Used by BookmarkProvider.query when the caller passes a null sort order, so the most
         * recently modified bookmarks come first.
         */
        public static final String DEFAULT_SORT_ORDER = "modified DESC";
        /**
         * The authority must equal BookmarkProvider.AUTHORITY and the path must stay "bookmarks",
         * the only path its UriMatcher accepts.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.allemex.ipietav001a.bookmarkprovider/bookmarks");
		/**
		 * The title of the bookmark
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String TITLE = "title";

		public static final String BOOKMARK = "bookmark";
		/**
		 * Same column name as BaseColumns._ID, so either constant refers to the row id.
		 */
		public static final String BOOKMARK_ID = "_id";

		/**
		 * The timestamp for when the bookmark was created
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public static final String CREATED_DATE = "created";

		/**
		 * The timestamp for when the bookmark was last modified
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public static final String MODIFIED_DATE = "modified";
	}

}
