/*
 * Describes one category: key, label, icon, parent and child links, sort order and type. The
 * no-argument constructor leaves everything at its default except mType, which it sets to the
 * empty string. release empties only mThumbnailPkgs and leaves the other fields as they are.
 */
package com.meldevex.android.data;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class Category extends DataItem {
    public String mKey;
    public String mLabel;
    public String mIsParent;
    public String mParent;
    public String mChild;
    public int mSort;

    public Category(String key, String label, Drawable icon, String isParent, String parent, String child, int sort,
    		String type) {
        mKey = key;
        mLabel = label;
        mIcon = icon;
        mIsParent = isParent;
        mParent = parent;
        mChild = child;
        mSort = sort;
    	mType = type;
    }
    
    public Category() {
    	mType = "";
    }

    @Override
    public String toString() {
        return "id:" + mId + "key:" + mKey + "label:" + mLabel;
    }

    public int mId;
    public String mType;
    public Drawable mIcon;
    public ArrayList<String> mThumbnailPkgs = new ArrayList<String>();
    
	@Override
	public void release() {
		mThumbnailPkgs.clear();
	}
}
