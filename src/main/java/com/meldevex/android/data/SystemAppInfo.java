/*
 * Holds one app's package, title, icon, stored Data row, service, pid, ram, summary and autoEnd
 * flag.
 */
package com.meldevex.android.data;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

import com.raldadex.appmanager.security.database.Data;

public class SystemAppInfo implements Comparable<SystemAppInfo>{
	public String pkg;
	public String title;
	public Drawable icon;
	public Data data;
	public ComponentName service;
	public String pid;
	public float ram;
	
	public String summary;
	
	public boolean autoEnd;

	/**
	 * Orders by ram, largest first: 50 against 20 gives -1. Equal values, and NaN, give 0.
	 */
	@Override
	public int compareTo(SystemAppInfo another) {
		return (ram > another.ram) ? -1 : ((ram < another.ram) ? 1 : 0);
	}
}
