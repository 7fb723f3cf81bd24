/*
 * On each interval tick, starts an AppPushUpdate run when more than mInterval hours (here 1) have
 * passed since the last saved update time. The run is skipped while one is already in progress,
 * and the current time is saved after it starts.
 */
package com.raldadex.appmanager.security.service;

import android.content.Context;
import android.content.Intent;

import com.meldevex.android.apppush.AppPushUpdate;
import com.meldevex.android.util.AppPreferenceManager;

public class AppPushServiceHandler extends ServiceHandler {
    public static final long SECOND_IN_MILLIS = 1000;
    public static final long MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60;
    public static final long HOUR_IN_MILLIS = MINUTE_IN_MILLIS * 60;

    private int mInterval = 1;
    private AppPushUpdate mUpdate;
    private int mCountry = -1;

    public AppPushServiceHandler(Context context) {
	super(context);
	if (mUpdate == null) {
	    mUpdate = new AppPushUpdate(mContext);
	}
    }

    @Override
    public void doInterval() {
	update();
    }

    @Override
    public void doStart(Intent intent, int startId) {
    }

    @Override
    public void doDestroy() {
	mUpdate.release();
	mUpdate = null;
    }

    @Override
    public void doScreenTimeoutReceiver(String action) {
    }

    private boolean needUpdate() {
	boolean update = false;
	// The first call only loads the chosen country and reports no update, so nothing runs before
	// the second tick.
	if (mCountry == -1) {
	    mCountry = AppPreferenceManager.getChosenCountry(mContext);
	} else {
	    long ms = AppPreferenceManager.getLastUpdateTime(mContext);
	    // A stored time of zero means none was saved yet, so an update runs now and the current
	    // time becomes the base.
	    if (ms == 0) {
		update = true;
		ms = System.currentTimeMillis();
		AppPreferenceManager.saveLastUpdateTime(mContext, ms);
	    } else {
		update = needUpdate(ms, mInterval);
	    }
	}
	return update;
    }

    private boolean needUpdate(long baseMs, int interval) {
	long delta = System.currentTimeMillis() - baseMs;
	// With interval 1, delta must exceed 3,600,000 ms; the int interval is widened to long before
	// multiplying.
	return delta > interval * HOUR_IN_MILLIS;
    }

    private void update() {
	// The saved time moves forward only when an update is actually started.
	if (needUpdate() && !mUpdate.mUpdating) {
	    mUpdate.update();
	    AppPreferenceManager.saveLastUpdateTime(mContext, System.currentTimeMillis());
	}
    }

}
