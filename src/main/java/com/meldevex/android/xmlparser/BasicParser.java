/*
 * Base for the tag-driven parsers: keeps the tag name each parser handles and the caller's list
 * that finished items are appended to.
 */
package com.meldevex.android.xmlparser;

import com.meldevex.android.data.DataItem;

import java.util.ArrayList;

public abstract class BasicParser implements XMLParser.ParseListener {
	public String mMime;
	protected ArrayList<DataItem> mItems;
	
	public BasicParser(String mime, ArrayList<DataItem> items) {
		mMime = mime;
		mItems = items;
	}
}
