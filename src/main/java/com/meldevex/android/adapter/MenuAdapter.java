/*
 * Shows MenuItem objects in menu_item rows through IconLabelAdapter. The whole item list can be
 * swapped at run time, and items without an icon are allowed.
 */
package com.meldevex.android.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevex.android.data.MenuItem;
import com.raldadex.appmanager.security.R;

import java.util.ArrayList;

/**
 * Adapter for the containers' edit menus. Each row shows a menu item's title and icon.
 */
public class MenuAdapter extends IconLabelAdapter<MenuItem> {

	public MenuAdapter(Context context, ArrayList<MenuItem> items) {
		super(context, R.layout.menu_item, items);
	}

	/**
	 * Keeps the caller's list reference and redraws.
	 */
	public void changeDataSource(ArrayList<MenuItem> items) {
		mItems = items;
		notifyDataSetChanged();
	}

	@Override
	protected void bind(MenuItem item, ImageView icon, TextView label) {
		label.setText(item.mTitle);
		// An icon id of 0 means the item has no icon, so the icon view is hidden.
		if (item.mDrawableId != 0) {
			icon.setImageResource(item.mDrawableId);
			icon.setVisibility(View.VISIBLE);
		} else {
			// On a recycled row, hiding the view is not enough: clearing the drawable also drops
			// the icon of the item that row showed before.
			icon.setImageDrawable(null);
			icon.setVisibility(View.GONE);
		}
	}
}
