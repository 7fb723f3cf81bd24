/*
 * Holds what AppPushParser reads: the version and publish time text and one AppPushItem per app
 * element; release empties the item list.
 */
package com.meldevex.android.xmlparser;

import com.meldevex.android.data.DataItem;

import java.util.ArrayList;

public class AppPush extends DataItem {
	public String mVersionCode;
	public String mPublishTime;
	public ArrayList<AppPushItem> mItems = new ArrayList<AppPushItem>();
	
	@Override
	public void release() {
		if (mItems != null) {
			mItems.clear();
		}
	}
}
