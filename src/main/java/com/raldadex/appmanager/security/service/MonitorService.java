/*
 * Hosts three ServiceHandlers (push update, app lock and float window) and drives them with one
 * message loop on the main thread. Each MONITOR message calls onInterval on every handler, then
 * reposts itself after 200 ms, or after 30 minutes while the screen is off. Start commands and
 * screen on/off broadcasts are forwarded to every handler, which queue the real work on their own
 * threads. onDestroy stops the loop, unregisters the receiver and destroys each handler.
 */
package com.raldadex.appmanager.security.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.raldadex.appmanager.security.main.EngineSDK;

import java.util.ArrayList;

public class MonitorService extends Service {
    public static final long SECOND_IN_MILLIS = 1000;
    public static final long MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60;
    
    /**
     * Tick period in milliseconds while the screen is on.
     */
    private static final long INTERVAL = 200;
    public static final int MONITOR = 0;
    
    private ArrayList<ServiceHandler> mService;
    /**
     * The no-argument Handler binds to the looper of the thread creating the service, the main
     * thread, so the loop and the receiver run on the same thread.
     */
    protected Handler mHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    super.handleMessage(msg);
	    switch (msg.what) {
	    case MONITOR:
		// Locking on the list matches onStart, onDestroy and the screen receiver, which all walk
		// the same list.
		synchronized (mService) {
		    for (ServiceHandler service : mService) {
			service.onInterval();
		    }
		}
		if (!mScreenTimeout) {
		    mHandler.sendEmptyMessageDelayed(MONITOR, INTERVAL);
		} else {
		    // With the screen off, ticks drop to one every 30 minutes.
		    mHandler.sendEmptyMessageDelayed(MONITOR, 30 * MINUTE_IN_MILLIS);
		}
		break;
	    default:
		break;
	    }
	    
	}
    };
    
    private boolean mScreenTimeout;

    @Override
    public IBinder onBind(Intent intent) {
	return null;
    }

    @Override
    public void onCreate() {
	EngineSDK.init(this, "05020400", 300);
	init();
    }

    private void init() {
	mService = new ArrayList<ServiceHandler>();
	
	mService.add(new AppPushServiceHandler(this));
	mService.add(new AppProtectServiceHandler(this));
	mService.add(new FloatWindowServiceHandler(this));
	
	registerScreenActionReceiver();
	mScreenTimeout = false;
    }

    @Override
    public void onStart(Intent intent, int startId) {
	synchronized (mService) {
	    for (ServiceHandler service : mService) {
		service.onStart(intent, startId);
	    }
	}
	// keep a single self-rescheduling monitor loop
	mHandler.removeMessages(MONITOR);
	mHandler.sendEmptyMessage(MONITOR);
    }
    
    @Override
    public void onDestroy() {
	super.onDestroy();
	unRegisterScreenActionReceiver();
	// The loop is stopped before the handlers are destroyed and the list set to null, so no later
	// tick reaches a torn-down handler or a null list.
	mHandler.removeMessages(MONITOR);
	synchronized (mService) {
	    for (ServiceHandler service : mService) {
		service.onDestroy();
	    }
	    mService.clear();
	    mService = null;
	}
    }

    private void registerScreenActionReceiver() {
	IntentFilter filter = new IntentFilter();
	filter.addAction(Intent.ACTION_SCREEN_OFF);
	filter.addAction(Intent.ACTION_SCREEN_ON);
	registerReceiver(mScreenAction, filter);
    }

    private void unRegisterScreenActionReceiver() {
	unregisterReceiver(mScreenAction);
    }

    private final BroadcastReceiver mScreenAction = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
	    synchronized (mService) {
		for (ServiceHandler service : mService) {
		    service.onScreenTimeoutReceiver(intent.getAction());
		}
	    }
	    String action = intent.getAction();
	    if (action.equals(Intent.ACTION_SCREEN_OFF)) {
		// Screen off still schedules one tick 200 ms later; from that tick on, the 30-minute delay
		// applies.
		mScreenTimeout = true;
		mHandler.removeMessages(MONITOR);
		mHandler.sendEmptyMessageDelayed(MONITOR, INTERVAL);
	    } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
		// Screen on restarts the 200 ms loop at once instead of waiting out a pending 30-minute
		// delay.
		mScreenTimeout = false;
		mHandler.removeMessages(MONITOR);
		mHandler.sendEmptyMessageDelayed(MONITOR, INTERVAL);
	    }
	}
    };
}
