package com.meldevex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevex.android.data.Category;
import com.raldadex.appmanager.security.R;

import java.util.ArrayList;

/**
 * Adapter for the category list dialog. Each row shows a category's icon and label.
 */
public class CategoryListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<Category> mCates;

	public CategoryListAdapter(Context context, ArrayList<Category> cates) {
		mCates = cates;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mCates.size();
	}

	@Override
	public Object getItem(int position) {
		return mCates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			v = mInflater.inflate(R.layout.category_list_item, parent, false);
		}

		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		TextView label = (TextView) v.findViewById(R.id.label);

		Category cate = mCates.get(position);
		icon.setImageDrawable(cate.mIcon);
		label.setText(cate.mLabel);

		return v;
	}
}
