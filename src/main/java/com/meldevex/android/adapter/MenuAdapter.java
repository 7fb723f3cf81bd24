package com.meldevex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevex.android.data.MenuItem;
import com.raldadex.appmanager.security.R;

import java.util.ArrayList;

/**
 * Adapter for the containers' edit menus. Each row shows a menu item's title and icon.
 */
public class MenuAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<MenuItem> mItems;

	public MenuAdapter(Context context, ArrayList<MenuItem> items) {
		mItems = items;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Keeps the caller's list reference and redraws.
	 */
	public void changeDataSource(ArrayList<MenuItem> items) {
		mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			v = mInflater.inflate(R.layout.menu_item, parent, false);
		}

		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		TextView label = (TextView) v.findViewById(R.id.label);

		MenuItem item = mItems.get(position);
		label.setText(item.mTitle);
		// An icon id of 0 means the item has no icon, so the icon view is hidden.
		if (item.mDrawableId != 0) {
			icon.setImageResource(item.mDrawableId);
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setImageDrawable(null);
			icon.setVisibility(View.GONE);
		}

		return v;
	}
}
