/*
 * Holds one bookmark or history row and draws it into a website_list_item row showing favicon,
 * title and URL. The cursor extractor fills the public fields, and release recycles the favicon
 * bitmap once the item is no longer shown.
 */
package com.meldevex.android.website.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevex.android.search.GenericResultItem;
import com.raldadex.appmanager.security.R;

public class BookmarkResultItem extends GenericResultItem {
	public String mUrl;
	public Bitmap mFavicon;
	public boolean mBookmark;
	/**
	 * When true and no favicon is set, the icon view is left as it is instead of receiving a
	 * fallback drawable.
	 */
	public boolean mIsLabel = false;

	@Override
	public View onResultExtractor(Context cxt, GenericResultItem item,
			View convertView, ViewGroup parent) {
		// A new row is inflated only when the list has no view to recycle; otherwise the old
		// view's widgets are overwritten.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.website_list_item,parent,false);
		}

		ImageView favicon = (ImageView) convertView.findViewById(R.id.icon);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView url = (TextView) convertView.findViewById(R.id.address);
		BookmarkResultItem bri = (BookmarkResultItem) item;

		// Favicon, title and URL are read from item, while mIsLabel and mBookmark are read from
		// this object; with no favicon and no label flag, the bookmark or history drawable is
		// chosen.
		if (bri.mFavicon != null) {
			favicon.setImageBitmap(bri.mFavicon);
		}
		else if (!mIsLabel) {
			if (mBookmark) {
				favicon.setImageResource(R.drawable.add_quick_link_bookmark);
			} else {
				favicon.setImageResource(R.drawable.add_quick_link_history);
			}
		}

		title.setText(bri.mTitle);

		if (bri.mUrl != null) {
			url.setText(bri.mUrl);
		} else {
			// The address is cleared explicitly so that a recycled row does not keep the previous
			// item's URL.
			url.setText(null);
		}

		return convertView;
	}

	@Override
	public void release() {
		// A recycled bitmap can no longer be drawn, so call this only when no view still shows it;
		// nulling the field makes a second call do nothing.
		if (mFavicon != null) {
			mFavicon.recycle();
			mFavicon = null;
		}
	}
}
