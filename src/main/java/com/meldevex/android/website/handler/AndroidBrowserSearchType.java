/*
 * Queries the platform browser's bookmark table for either saved bookmarks or history rows, chosen
 * by the flag given at construction, and turns each returned row into a BookmarkResultItem.
 * startQuery sends the asynchronous query through the handler, tagging it with this type's mime;
 * onCursorExtractor later reads the resulting cursor by the column positions fixed in PROJECTION.
 */
package com.meldevex.android.website.handler;

import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.Browser;
import android.text.TextUtils;

import com.meldevex.android.search.GenericResultItem;
import com.meldevex.android.search.GenericSearchType;

import java.util.ArrayList;
import java.util.List;

public class AndroidBrowserSearchType extends GenericSearchType {
	private static final String[] PROJECTION = new String[] {
		Browser.BookmarkColumns._ID,Browser.BookmarkColumns.TITLE,Browser.BookmarkColumns.URL,
		Browser.BookmarkColumns.FAVICON
	};
	/**
	 * These positions follow the order of PROJECTION, so reordering one requires reordering the
	 * other.
	 */
	private static final int IDX_ID = 0,IDX_NAME = 1,IDX_URL = 2,IDX_FAVICON = 3;
	/**
	 * True selects rows with BOOKMARK=1 and false selects BOOKMARK=0 (history) rows; the
	 * one-argument constructor leaves it false.
	 */
	private boolean mBookmark;

	public AndroidBrowserSearchType(String mime, String label, boolean bookmark) {
		super(mime, label);
		mBookmark = bookmark;
	}

	public AndroidBrowserSearchType(String mime) {
		super(mime);
	}

	@Override
	public List<GenericResultItem> onCursorExtractor(Cursor c) {
		List<GenericResultItem> items = new ArrayList<GenericResultItem>(c.getCount());
		BookmarkResultItem item;
		byte[] bytes;

		while (c.moveToNext()) {
			item = new BookmarkResultItem();

			item.mTitle = c.getString(IDX_NAME);
			item.mId = c.getString(IDX_ID);
			item.mMime = getMime();
			item.mUrl = c.getString(IDX_URL);
			item.mBookmark = mBookmark;

			bytes = c.getBlob(IDX_FAVICON);

			// Rows without a favicon blob keep a null mFavicon, which lets the item view fall back
			// to a drawable.
			if (bytes != null) {
				item.mFavicon = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
			}

			items.add(item);
		}

		return items;
	}

	@Override
	public void startQuery(int taskId, AsyncQueryHandler taskHandler, String condition) {
		String sel = Browser.BookmarkColumns.BOOKMARK + "=" + (mBookmark ? "1" : "0");
		// Highest _ID first, so the most recently inserted rows lead the list.
		String order = Browser.BookmarkColumns._ID + " DESC";
		String[] args = null;

		// For condition "news" the selection becomes BOOKMARK=1 AND TITLE LIKE ? with the argument
		// %news%, matching any title containing news; a % or _ typed in the condition still acts
		// as a LIKE wildcard.
		if (!TextUtils.isEmpty(condition)) {
			sel = sel + " AND " + Browser.BookmarkColumns.TITLE + " LIKE ?";
			args = new String[] {
				"%" + condition + "%"
			};
		}

		taskHandler.startQuery(taskId, getMime(), Browser.BOOKMARKS_URI, PROJECTION, sel, args, order);
	}
}
