package com.meldevex.android.view.popmenu;

import android.content.Context;

/**
 * One menu entry. The mime string serves as its ID for click callbacks, while title and icon are
 * only displayed.
 */
public class PopMenuItem {
    
    private Context mContext;
    /** The icon drawable resource id shown in getView */
    public int mDrawableId;
    /** The pre-named mime string, used as an ID. */
    public String mMime;
    /** The local title */
    public String mTitle;
    
    public PopMenuItem(Context con, String mime, String title, int iconId) {
        mContext = con;
        mDrawableId = iconId;
        mMime = mime;
        mTitle = title;
    }
}
