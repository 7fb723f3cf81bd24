package com.meldevex.android.search;

import android.content.AsyncQueryHandler;
import android.database.Cursor;

import java.util.List;

/**
 * The generic search type class.
 * <p>
 * You may need to implements your search type which extends this class.
 * Pass your search type into search engine, and then the search engine gets
 * data from DB with SearchType information. 
 * 
 *
 */
public abstract class GenericSearchType {
	
	public String mTitle;
	protected String mMime;	//搜索验证码，数据库表中需要的列
	
	
	/**
	 * The cookie becomes mMime, the key SearchEngine registers this type under. A second type with
	 * an equal cookie replaces the first.
	 */
	public GenericSearchType(String cookie) {
		mMime = cookie;
		mTitle = "";
	}
	
	public GenericSearchType(String cookie, String title) {
		mMime = cookie;
		mTitle = title;
	}
	
	public String getMime() {
		return mMime;
	}

	/**
	 * Completions are matched by token and by cookie. Pass aQueryID as the token and getMime() as
	 * the cookie, or results are dropped.
	 */
	public abstract void startQuery(int aQueryID, AsyncQueryHandler aqh, String aKeyword);
	
	public abstract List<GenericResultItem> onCursorExtractor(Cursor aCursor);
}
