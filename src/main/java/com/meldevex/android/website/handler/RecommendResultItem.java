/*
 * Draws one recommended-site entry into the website_list_item layout, showing its favicon or a
 * recommend drawable, its title and its URL, and frees the favicon bitmap on release.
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

public class RecommendResultItem extends GenericResultItem {
	public boolean mIsLabel = false;
	public String mUrl;
	public Bitmap mFavicon;

	@Override
	public View onResultExtractor(Context cxt, GenericResultItem item,
			View convertView, ViewGroup parent) {
		// A new row is inflated only when there is no recycled view to reuse.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.website_list_item,parent,false);
		}

		ImageView favicon = (ImageView) convertView.findViewById(R.id.icon);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView url = (TextView) convertView.findViewById(R.id.address);
		RecommendResultItem rri = (RecommendResultItem) item;


		// The fallback drawable replaces any icon left in a recycled row by an earlier item.
		if (rri.mFavicon != null) {
			favicon.setImageBitmap(rri.mFavicon);
		}
		else {
			favicon.setImageResource(R.drawable.add_quick_link_recommend);
		}

		title.setText(rri.mTitle);

		if (rri.mUrl != null) {
			url.setText(rri.mUrl);
		}

		return convertView;
	}

	@Override
	public void release() {
		// After recycle the bitmap cannot be drawn, so call this only when no view still displays
		// it; the null makes repeat calls harmless.
		if (mFavicon != null) {
			mFavicon.recycle();
			mFavicon = null;
		}
	}
}
