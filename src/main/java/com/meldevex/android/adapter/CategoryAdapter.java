/*
 * Shows a list of Category items with their label and icon. A selection marker is visible on the
 * entry that equals the selected category. Views are recycled through convertView, and the ids are
 * the list positions.
 */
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

public class CategoryAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<Category> mCates;
    private Category mSelected;

    /**
     * The list is kept by reference, so changes made to it elsewhere show up on the next redraw.
     */
    public CategoryAdapter(Context context, ArrayList<Category> cates) {
        mContext = context;
        mCates = cates;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the list reference and redraws; getItems then returns this new list.
     */
    public void changeDataSource(ArrayList<Category> cates) {
        mCates = cates;
        notifyDataSetChanged();
    }

    public ArrayList<Category> getItems() {
        return mCates;
    }

    /**
     * Does not notify, so the marker moves only when the list is next redrawn.
     */
    public void setSelected(Category cate) {
        mSelected = cate;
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
            v = mInflater.inflate(R.layout.category_item, parent, false);
        }

        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        TextView title = (TextView) v.findViewById(R.id.label);
        ImageView selected = (ImageView) v.findViewById(R.id.selected);

        Category cate = mCates.get(position);
        title.setText(cate.mLabel);
        icon.setImageDrawable(cate.mIcon);
        // Matching uses Category.equals, and a null selection leaves every marker hidden.
        if (cate.equals(mSelected)) {
            selected.setVisibility(View.VISIBLE);
        } else {
            selected.setVisibility(View.GONE);
        }

        return v;
    }
}
