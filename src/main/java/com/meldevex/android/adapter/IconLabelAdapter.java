/*
 * getView inflates the given row layout only when no view is offered for reuse. It finds R.id.icon
 * and R.id.label in that view and passes both to the subclass's bind together with the item at
 * that position. Subclasses therefore hold no view code beyond bind.
 */
package com.meldevex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldadex.appmanager.security.R;

import java.util.ArrayList;

/**
 * Base of the list adapters whose rows show an icon (R.id.icon) and a label (R.id.label) from a
 * row layout; subclasses fill both from their item.
 */
public abstract class IconLabelAdapter<T> extends BaseAdapter {
	private LayoutInflater mInflater;
	private int mLayout;
	protected ArrayList<T> mItems;

	public IconLabelAdapter(Context context, int layout, ArrayList<T> items) {
		mLayout = layout;
		// The caller's list reference is kept as is, so later changes to that list show after
		// notifyDataSetChanged.
		mItems = items;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	protected abstract void bind(T item, ImageView icon, TextView label);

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
			// attachToRoot is false because the list view adds the returned row to itself.
			v = mInflater.inflate(mLayout, parent, false);
		}

		bind(mItems.get(position), (ImageView) v.findViewById(R.id.icon),
				(TextView) v.findViewById(R.id.label));

		return v;
	}
}
