/*
 * Holds a menu entry's drawable resource id, mime string and title, all set by the constructor.
 */
package com.meldevex.android.data;

import android.content.Context;

public class MenuItem {
    public int mDrawableId;
    public String mMime;
    public String mTitle;

    public MenuItem(Context context, String mime, String title,
            int iconId) {
        mDrawableId = iconId;
        mMime = mime;
        mTitle = title;
    }
}
