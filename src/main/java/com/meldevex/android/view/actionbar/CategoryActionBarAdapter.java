/*
 * Builds action bar item views from the actionbar_item layout, filling an icon and a title from
 * each ActionBarItem.
 */
package com.meldevex.android.view.actionbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldadex.appmanager.security.R;

import java.util.ArrayList;

public class CategoryActionBarAdapter extends ActionBarAdapter {

    private LayoutInflater mInflater;

    public CategoryActionBarAdapter(Context context) {
        this(context, null);
    }
    
    /**
     * The one-argument form passes a null pool, which setActionPool must replace before the bar
     * shows.
     */
    public CategoryActionBarAdapter(Context context, ArrayList<ActionBarItem> actPool) {
        super(actPool);
        mInflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(ActionBarItem action, View currView, ViewGroup parent) {
        // currView is reused when given; otherwise a new view is inflated, with parent used only
        // for layout params. ActionBar always passes null, so each show inflates fresh views.
        View view = currView;

        /** Inflate a new item view when none is given */
        if (view == null) {
            
            view = mInflater.inflate(R.layout.actionbar_item, parent, false);
        }
        
        ImageView actIcon = (ImageView)view.findViewById(R.id.actionbar_icon);
        TextView actTitle = (TextView)view.findViewById(R.id.actionbar_title);
        actTitle.setText(action.mTitle);
        actIcon.setImageResource(action.mDrawableId);
        return view;
    }


}
