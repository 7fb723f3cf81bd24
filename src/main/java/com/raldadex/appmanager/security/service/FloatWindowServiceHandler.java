/*
 * Adds SystemFloatbar as an overlay window when constructed. On each tick it shows the bar only
 * while a home or launcher package is on top and mShow is set, and hides it otherwise. While the
 * bar is attached, its memory figures are refreshed at most every 5 s. Visibility and memory
 * changes are posted to the bar with View.post because ticks arrive on the ServiceHandler worker
 * thread. mShow comes from the start intent's show_float_window extra or the saved preference, and
 * any screen on or off event kills auto-start apps.
 */
package com.raldadex.appmanager.security.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.meldevex.android.util.AppPreferenceManager;
import com.meldevex.android.util.SystemAppInfoUtils;
import com.meldevex.system.SystemFloatbar;

import java.util.List;

public class FloatWindowServiceHandler extends ServiceHandler {
    /**
     * Minimum time in milliseconds between two memory-info refreshes of the bar.
     */
    private static final long UPDATE_MEMORY_INFO_INTERVAL = 5000;
    public static ActivityManager mActivityManager;
    
    private WindowManager mWM;
    private WindowManager.LayoutParams mWMParams;
    private SystemFloatbar mSystemFloatbar;
    
    private boolean mUpdatingMemoryInfo;
    private long mLastMemoryInfoUpdateTime;
    
    private boolean mShow;
    private int mIntGetTaskCounter = 15;
    private List<ActivityManager.RunningTaskInfo> mRunningTasks;
    
    public FloatWindowServiceHandler(Context context) {
	super(context);
	init();
    }
    
    private Point getFloatbarPosition() {
	Point p = AppPreferenceManager.getSystemFloatbarPosition(mContext);
	// A y of -1 means no position was saved, so the default is the right edge. For example, on a
	// 1080 px wide screen a 200 px bar gets x = 880 at the bar's mTop, and this position is saved
	// for later calls.
	if (p.y == -1) {
	    int x = mContext.getResources().getDisplayMetrics().widthPixels - mSystemFloatbar.mWidth;
	    int y = mSystemFloatbar.mTop;
	    AppPreferenceManager.saveSystemFloatbarPosition(mContext, x, y);
	    p.x = x;
	    p.y = y;
	}
	return p;
    }
    
    private void initFloatbar() {
	if (mSystemFloatbar == null) {
	    mSystemFloatbar = new SystemFloatbar(mContext);
	}
    }

    private void initWM() {
	if (mWM == null) {
	    mWM = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	}
    }
    
    private void initWMLP() {
	if (mWMParams == null) {
	    mWMParams = new WindowManager.LayoutParams();
	    // The later assignments of gravity and format replace these, so the window uses TOP|LEFT
	    // and x, y count from the top-left corner.
	    mWMParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
	    Point p = getFloatbarPosition();
	    mWMParams.x = p.x;
	    mWMParams.y = p.y;
	    mWMParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    mWMParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
	    // NOT_FOCUSABLE leaves key input with the app underneath the bar.
	    mWMParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	    // 背景透明
	    mWMParams.format = PixelFormat.TRANSLUCENT;
	    // A system alert window draws above other apps and needs the overlay permission.
	    mWMParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
	    mWMParams.format = PixelFormat.RGBA_8888;
	    mWMParams.gravity = Gravity.TOP | Gravity.LEFT;
	}
    }

    /**
     * initFloatbar must come before initWMLP because getFloatbarPosition reads the bar's width and
     * top. Both must exist before the bar receives the params and is added.
     */
    public void init() {
	initFloatbar();
	initWM();
	initWMLP();
	mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	
	mSystemFloatbar.setWindowManagerAndLayoutParams(mWM, mWMParams);
	// Zero makes the first tick that finds the bar attached refresh memory at once.
	mLastMemoryInfoUpdateTime = 0;
	addFloatView();
    }
    
    private boolean isHomePackage(final String packageName) {
	// simply check launcher or home
	String s = packageName.toLowerCase();
	// This is a substring match, so e.g. "com.android.launcher3" and "com.example.homescreen" both
	// count as home.
	return s.indexOf("launcher") >= 0 || s.indexOf("home") >= 0;
    }
    
    private void monitorLauncher() {
	mRunningTasks = mActivityManager.getRunningTasks(mIntGetTaskCounter);
	final String packageName = mRunningTasks.get(0).topActivity.getPackageName();
	if (!TextUtils.isEmpty(packageName)) {
	    // Showing needs mShow. Hiding happens on any non-home package, and anywhere while mShow
	    // is off (the bar is added visible).
	    if (!isFloatViewShowing() && isHomePackage(packageName) && mShow) {
		showFloatView();
	    } else if (!isHomePackage(packageName) || !mShow){
		hideFloatView();
	    }
	    
	    // A refresh needs the bar still attached (non-null parent), not ending, and more than 5000
	    // ms since the last completed refresh.
	    if (!mUpdatingMemoryInfo 
		    && mSystemFloatbar.getParent() != null
		    && !mSystemFloatbar.mEnding
		    && System.currentTimeMillis() - mLastMemoryInfoUpdateTime > UPDATE_MEMORY_INFO_INTERVAL) {
		final SystemFloatbar bar = mSystemFloatbar;
		bar.post(new Runnable() {
		    @Override
		    public void run() {
			mUpdatingMemoryInfo = true;
			bar.updateMemoryInfo();
			mUpdatingMemoryInfo = false;
			mLastMemoryInfoUpdateTime = System.currentTimeMillis();
		    }
		});
	    }
	}
    }
    
    private void showFloatView() {
	final SystemFloatbar bar = mSystemFloatbar;
	if (bar != null) {
	    bar.post(new Runnable() {
		@Override
		public void run() {
		    bar.setVisibility(View.VISIBLE);
		}
	    });
	}
    }
    
    private boolean isFloatViewShowing() {
	boolean showing = false;
	if (mSystemFloatbar != null) {
	    // INVISIBLE counts as not showing, the same as GONE.
	    if (mSystemFloatbar.getVisibility() == View.VISIBLE) {
		showing = true;
	    } else {
		showing = false;
	    }
	}
	return showing;
    }
    
    private void hideFloatView() {
	final SystemFloatbar bar = mSystemFloatbar;
	if (bar != null) {
	    bar.post(new Runnable() {
		@Override
		public void run() {
		    bar.setVisibility(View.GONE);
		}
	    });
	}
    }
    
    private void addFloatView() {
	// Removing first avoids adding the same view twice, which the window manager rejects.
	removeFloatView();
	mWM.addView(mSystemFloatbar, mWMParams);
    }
    
    private void removeFloatView() {
	if (mSystemFloatbar.getParent() != null) {
	    mWM.removeViewImmediate(mSystemFloatbar);
	}
    }

    @Override
    public void doInterval() {
	monitorLauncher();
    }

    @Override
    public void doDestroy() {
	removeFloatView();
	mSystemFloatbar = null;
    }

    @Override
    public void doScreenTimeoutReceiver(String action) {
	// The action is ignored, so this runs on both screen off and screen on.
	SystemAppInfoUtils.killAutoApps(mContext);
    }

    @Override
    public void doStart(Intent intent, int startId) {
	String show = intent.getStringExtra("show_float_window");
	if (show == null) {
	    mShow = AppPreferenceManager.isMemoInfoFloatWindowOn(mContext);
	} else {
	    // Any value other than "true" turns the bar off.
	    if (show.equals("true")) {
		mShow = true;
	    } else {
		mShow = false;
	    }
	}
    }
    
}
