package com.meldevex.android.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The generic search item class.
 * <p>
 * More generic search item could extends this class. And rewrite the onResultExtractor method
 * to display the inherited item information.
 * 
 *
 */
public abstract class GenericResultItem {
	
	public String mId;			//数据库中的信息在list中的ID
	public String mTitle;		//列表显示的标题
	public String mType;		//类型，与SearchType中的type一致
	public String mMime;		//搜索验证码，数据库表中需要的列
	
	/**
	 * The item to show is passed in as it, so an implementation should build the view from that
	 * argument.
	 */
	public abstract View onResultExtractor(Context cx, GenericResultItem it, View cv, ViewGroup vg);
	
	/**
	 * Each subclass frees whatever data it holds.
	 */
	public abstract void release();
}
