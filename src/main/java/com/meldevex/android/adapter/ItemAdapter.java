/*
 * Cursor adapter base shared by the app and website lists. It holds the check-mode flag, the list
 * of marked rows and the position field that subclasses use while binding.
 */
package com.meldevex.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.ResourceCursorAdapter;

import com.raldadex.appmanager.security.database.Data;

import java.util.ArrayList;

public abstract class ItemAdapter extends ResourceCursorAdapter {
    protected Context mContext;
    protected boolean mCheckState;
    /**
     * Public and replaceable, so the list read in bindView can be one the caller owns. Rows are
     * matched against it with contains.
     */
    public ArrayList<Data> mMarks;
    protected int mPosition;

    public ItemAdapter(Context context, int layout, Cursor c, boolean autoRequery) {
        super(context, layout, c, autoRequery);
        mMarks = new ArrayList<Data>();
        mContext = context;
        mCheckState = false;
    }

    public void setCheckState(boolean isShown) {
        mCheckState = isShown;
        notifyDataSetChanged();
    }

    /**
     * Replaces the reference without redrawing, so the check levels change only on the next bind.
     */
    public void setMarkArray(ArrayList<Data> arr) {
        mMarks = arr;
    }
}
