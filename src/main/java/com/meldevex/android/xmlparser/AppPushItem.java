/*
 * Plain holder for the cate, pkg, title and url text of one app element.
 */
package com.meldevex.android.xmlparser;

public class AppPushItem {
	public String mCate;
	public String mPkg;
	public String mTitle;
	public String mUrl;
}
