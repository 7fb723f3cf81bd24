package com.meldevex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevex.android.data.ShareAppItem;
import com.raldadex.appmanager.security.R;

import java.util.ArrayList;

/**
 * Adapter for the share dialog. Each row shows a share target's icon and label.
 */
public class ShareAppListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<ShareAppItem> mItems;

	public ShareAppListAdapter(Context context, ArrayList<ShareAppItem> items) {
		mItems = items;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			v = mInflater.inflate(R.layout.share_app_list_item, parent, false);
		}

		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		TextView label = (TextView) v.findViewById(R.id.label);

		ShareAppItem item = mItems.get(position);
		icon.setImageDrawable(item.icon);
		label.setText(item.title);

		return v;
	}
}
