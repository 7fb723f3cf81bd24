/*
 * Base for data items: a mime string plus a required release method.
 */
package com.meldevex.android.data;

public abstract class DataItem {
	public String mMime;
	public abstract void release();
}
