/*
 * An abstract LinearLayout base for screens hosted in an activity. It keeps the context and a
 * layout inflater, adds a helper that inflates a layout into itself, and leaves key handling,
 * loading, teardown and activity results to subclasses.
 */
package com.raldadex.appmanager.security;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public abstract class Container extends LinearLayout {
	protected LayoutInflater mInflater;
	protected Context mContext;
	public Container(Context context) {
		super(context);		
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * A resId of 0 or less skips inflation and adds nothing. Otherwise the view is inflated with
	 * this container as parent, so it gets matching layout params, and is then added.
	 */
	protected void inflate(int resId){
		View view = null;
		if(resId > 0){
			view = mInflater.inflate(resId, this, false);
		}
		if(view != null){
			addView(view);
		}
	}
	
	public abstract boolean dispatchKeyEvent(KeyEvent event);
	public abstract void onLoad(String from);
	public abstract void onDestroy();
	public abstract void onActivityResult (int requestCode, int resultCode, Intent data);
}
