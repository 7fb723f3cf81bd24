/*
 * Holds a key and the package names listed for it; release empties the package list and then sets
 * it to null.
 */
package com.meldevex.android.xmlparser;

import com.meldevex.android.data.DataItem;

import java.util.ArrayList;

public class ApplicationItem extends DataItem {
	public String mKey;
	public ArrayList<String> mPackage;

	public ApplicationItem() {
		mPackage = new ArrayList<String>();
	}

	@Override
	public void release() {
		mPackage.clear();
		mPackage = null;
	}
}
