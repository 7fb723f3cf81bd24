/*
 * Shows Category objects through IconLabelAdapter using the category_list_item row layout. bind
 * copies each category's mIcon into the row's icon view and its mLabel into the label view.
 */
package com.meldevex.android.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevex.android.data.Category;
import com.raldadex.appmanager.security.R;

import java.util.ArrayList;

/**
 * Adapter for the category list dialog. Each row shows a category's icon and label.
 */
public class CategoryListAdapter extends IconLabelAdapter<Category> {

	public CategoryListAdapter(Context context, ArrayList<Category> cates) {
		super(context, R.layout.category_list_item, cates);
	}

	@Override
	protected void bind(Category cate, ImageView icon, TextView label) {
		icon.setImageDrawable(cate.mIcon);
		label.setText(cate.mLabel);
	}
}
