/*
 * Checks the foreground app on each interval tick and, when it is in the locked list, opens
 * EnterPasswordActivity with the package and its stored class name. mPackages and mClasses are
 * parallel lists filled by Utils.queryLockApp, and a package's index gives its class. Checks run
 * only while the lock setting is on and the handler is not suspended. Launching the prompt sets
 * mSuspend; doStart then reads the suspend flag and the just-unlocked package from the start
 * intent.
 */
package com.raldadex.appmanager.security.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.meldevex.android.util.AppPreferenceManager;
import com.meldevex.android.util.Utils;
import com.meldevex.app.protect.EnterPasswordActivity;

import java.util.ArrayList;
import java.util.List;

public class AppProtectServiceHandler extends ServiceHandler {
    public static ActivityManager mActivityManager;
    /**
     * Parallel to mClasses: the class for mPackages.get(i) is mClasses.get(i).
     */
    public ArrayList<String> mPackages = new ArrayList<String>();
    public ArrayList<String> mClasses = new ArrayList<String>();

    private boolean mSuspend;
    private boolean mLockON;
    private boolean mIsProtectedAppTask;
    private String mProtectPackageName;
    private Bundle mLockAppLaunchBundle;
    private int mIntGetTaskCounter = 15;
    private List<ActivityManager.RunningTaskInfo> mRunningTasks;

    public AppProtectServiceHandler(Context context) {
	super(context);
	updateLockApps();
	mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	mLockAppLaunchBundle = new Bundle();
	mProtectPackageName = "";
    }

    private void updateLockApps() {
	mPackages.clear();
	mClasses.clear();
	Utils.queryLockApp(mContext, mPackages, mClasses);
    }

    @Override
    public void doInterval() {
	if (mLockON && !mSuspend) {
	    monitorProtectedApp();
	}
    }

    private void monitorProtectedApp() {
	// Only the first entry, the task currently on top, is checked.
	mRunningTasks = mActivityManager.getRunningTasks(mIntGetTaskCounter);
	final String packageName = mRunningTasks.get(0).topActivity.getPackageName();
	if (!TextUtils.isEmpty(packageName)) {
	    // mProtectPackageName is the package just unlocked; it stays exempt while it is on top and
	    // is cleared once a package that is not locked comes to the front.
	    if (mPackages.contains(packageName) && !mProtectPackageName.equals(packageName)) {
		mIsProtectedAppTask = true;
	    } else if (mProtectPackageName.equals(packageName)) {
		mIsProtectedAppTask = false;
	    } else {
		mProtectPackageName = "";
		mIsProtectedAppTask = false;
	    }
	    if (mIsProtectedAppTask) {
		// Suspending stops further checks until a later doStart clears the flag, so one lock event
		// opens one prompt.
		mSuspend = true;
		Intent i = new Intent(mContext, EnterPasswordActivity.class);
		mLockAppLaunchBundle.putString("package_name", packageName);

		// The class lookup depends on both lists having been filled in the same order.
		final int id = mPackages.indexOf(packageName);
		final String className = mClasses.get(id);
		mLockAppLaunchBundle.putString("class_name", className);

		i.putExtras(mLockAppLaunchBundle);
		// NEW_TASK is needed because the activity is started from a non-activity context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	    }
	}
    }

    @Override
    public void doDestroy() {
	mPackages.clear();
	mClasses.clear();
    }

    @Override
    public void doScreenTimeoutReceiver(final String action) {
    }

    @Override
    public void doStart(Intent intent, int startId) {
	// The "update" extra asks for the locked lists to be reloaded from Utils.queryLockApp.
	final boolean update = intent.getBooleanExtra("update", false);
	mProtectPackageName = intent.getStringExtra("lock_app_pkg");
	mSuspend = intent.getBooleanExtra("app_lock_suspend", false);
	if (mProtectPackageName == null) {
	    mProtectPackageName = "";
	}
	mLockON = AppPreferenceManager.isAppLockOn(mContext);
	if (update) {
	    updateLockApps();
	}
    }
}
