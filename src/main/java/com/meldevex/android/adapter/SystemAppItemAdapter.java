/*
 * Shows SystemAppInfo entries with an icon, a title, a summary and an auto-kill tag. The tag is
 * visible only when autoEnd is true. Views are recycled through convertView.
 */
package com.meldevex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevex.android.data.SystemAppInfo;
import com.raldadex.appmanager.security.R;

import java.util.ArrayList;

public class SystemAppItemAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Kept by reference, so the count follows the caller's list.
     */
    private ArrayList<SystemAppInfo> mSystemApps;

    public SystemAppItemAdapter(Context context,
            ArrayList<SystemAppInfo> systemApps) {
        mSystemApps = systemApps;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mSystemApps.size();
    }

    @Override
    public Object getItem(int position) {
        return mSystemApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            v = mInflater.inflate(R.layout.sys_task_cleaner_list_item, parent,
                    false);
        }

        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        TextView title = (TextView) v.findViewById(R.id.title);
        TextView summary = (TextView) v.findViewById(R.id.summary);
        ImageView autoKill = (ImageView) v.findViewById(R.id.auto_kill_tag);

        SystemAppInfo si = mSystemApps.get(position);

        icon.setImageDrawable(si.icon);
        title.setText(si.title);
        summary.setText(si.summary);
        // The auto-kill tag is hidden for apps that are not set to end automatically.
        autoKill.setVisibility((!si.autoEnd) ? View.GONE : View.VISIBLE);

        return v;
    }
}
