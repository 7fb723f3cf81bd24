/*
 * Searches the app's category provider for rows whose category is web_recommend, optionally
 * narrowed by a title substring, and turns each row into a RecommendResultItem. startQuery issues
 * the asynchronous query tagged with this type's mime. onCursorExtractor later reads the cursor
 * and decodes one bitmap per row from the stored Context's resources, picking the drawable by the
 * row's URL.
 */
package com.meldevex.android.website.handler;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.meldevex.android.search.GenericResultItem;
import com.meldevex.android.search.GenericSearchType;
import com.meldevex.android.util.Consts;
import com.raldadex.appmanager.security.database.CategoryProvider;

import java.util.ArrayList;
import java.util.List;

public class RecommendSearchType extends GenericSearchType {
	/**
	 * Used to reach resources when decoding icons; only the three-argument constructor sets it.
	 */
	private Context mContext;

	public RecommendSearchType(Context cxt, String mime, String label) {
		super(mime, label);
		mContext = cxt;
	}

	public RecommendSearchType(String mime) {
		super(mime);
	}

	@Override
	public List<GenericResultItem> onCursorExtractor(Cursor c) {
		List<GenericResultItem> items = new ArrayList<GenericResultItem>(c.getCount());
		RecommendResultItem item;

		// The query passes a null projection, so every provider column comes back and the fixed
		// positions 0, 3 and 4 depend on the provider's column order.
		while (c.moveToNext()) {
			item = new RecommendResultItem();

			item.mTitle = c.getString(4);
			item.mId = c.getString(0);
			item.mMime = getMime();
			item.mUrl = c.getString(3);
			
			// The URL text is the lookup key into Consts.mDefaultCategoryDrawable, and the value
			// found is decoded below as a resource id.
			int d = Consts.mDefaultCategoryDrawable.get(item.mUrl);
			item.mFavicon = BitmapFactory.decodeResource(mContext.getResources(),d);
			items.add(item);
		}

		return items;
	}

	@Override
	public void startQuery(int taskId, AsyncQueryHandler taskHandler, String condition) {
		String sel = "category=?";
		String[] args;
		
		// For condition "mail" the selection is category=? AND title LIKE ? with args
		// web_recommend and %mail%; without a condition only the category argument is bound, so
		// the argument count always matches the placeholders.
		if (!TextUtils.isEmpty(condition)) {
			sel = sel + " AND title LIKE ?";
			args = new String[] {
				"web_recommend", "%" + condition + "%"
			};
		} else {
			args = new String[] {
				"web_recommend"
			};
		}

		taskHandler.startQuery(taskId, getMime(), CategoryProvider.DataColumns.CONTENT_URI, null, sel, args, null);
	}
}
