/*
 * Shows ShareAppItem objects through IconLabelAdapter using the share_app_list_item row layout.
 * bind copies each item's icon drawable and title into the row, reading from the list passed to
 * the constructor.
 */
package com.meldevex.android.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevex.android.data.ShareAppItem;
import com.raldadex.appmanager.security.R;

import java.util.ArrayList;

/**
 * Adapter for the share dialog. Each row shows a share target's icon and label.
 */
public class ShareAppListAdapter extends IconLabelAdapter<ShareAppItem> {

	public ShareAppListAdapter(Context context, ArrayList<ShareAppItem> items) {
		super(context, R.layout.share_app_list_item, items);
	}

	@Override
	protected void bind(ShareAppItem item, ImageView icon, TextView label) {
		icon.setImageDrawable(item.icon);
		label.setText(item.title);
	}
}
