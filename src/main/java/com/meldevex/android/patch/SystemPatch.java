/*
 * Holds four fixed Category records built in the constructor and writes each of them, in insertion
 * order, through DataOperator.addCategory when patch runs.
 */
package com.meldevex.android.patch;

import android.content.Context;

import com.meldevex.android.data.Category;
import com.meldevex.android.util.DataOperator;

import java.util.ArrayList;

public class SystemPatch {
	
	ArrayList<Category> mSysCates = null;
	
	public SystemPatch(){
		mSysCates = new ArrayList<Category>();
		mSysCates.add(new Category("nav_system", "", null, "1", "", "system_child", 2, ""));
		mSysCates.add(new Category("sys_task_cleaner", "", null, "0", "system_child", "", 1, ""));
		mSysCates.add(new Category("sys_cache_cleaner", "", null, "0", "system_child", "", 1, ""));
		mSysCates.add(new Category("sys_history_cleaner", "", null, "0", "system_child", "", 1, ""));
	}
	
	public void patch(Context cx){
		for(Category cate : mSysCates){
			DataOperator.addCategory(cx, cate);
		}
	}
	
	/**
	 * Clears the list and sets it to null, so a later call to patch or a second release throws
	 * NullPointerException.
	 */
	public void release(){
		mSysCates.clear();
		mSysCates = null;
	}

}
