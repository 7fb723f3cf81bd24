/*
 * Bundles a share target's icon and title for display, the Intent to launch, and its ResolveInfo.
 */
package com.meldevex.android.data;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

public class ShareAppItem {
    public ShareAppItem(Drawable icon, String title, Intent intent,
			ResolveInfo info) {
        this.icon = icon;
        this.title = title;
        this.intent = intent;
        this.info = info;
    }

    public Drawable icon;
    public String title;
    public Intent intent;
    public ResolveInfo info;
}
