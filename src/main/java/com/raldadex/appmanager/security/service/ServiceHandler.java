/*
 * Base class for monitor plugins; each instance runs its do* callbacks on its own lazily created
 * background HandlerThread, so the caller only posts messages. The start intent, start id and
 * screen action are stored in fields and read when the message runs, so a newer call made before
 * the older message runs replaces the values that message sees. onInterval posts nothing while a
 * doInterval is running, so ticks do not pile up. onDestroy ends the thread and then calls
 * doDestroy.
 */
package com.raldadex.appmanager.security.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

public abstract class ServiceHandler {
    private static final int THREAD_PRIORITY = Process.THREAD_PRIORITY_BACKGROUND;
    
    private final static int MSG_EXEC_ON_TIMEOUT = 0;
    private final static int MSG_EXEC_ON_ONSTART = 1;
    private final static int MSG_EXEC_ON_SCREEN_TIMEOUT_REC = 2;
    
    protected Context mContext;
    /**
     * volatile because it is written on the worker thread and read by onInterval on the caller's
     * thread.
     */
    protected volatile boolean mProcessing;
    
    private Handler mHandler;
    private Intent mIntent;
    private int mStartId;
    private String mAction;
    
    public abstract void doStart(Intent intent, int startId);
    public abstract void doInterval();
    public abstract void doDestroy();
    public abstract void doScreenTimeoutReceiver(String action);
    
    public ServiceHandler(Context context) {
	this.mContext = context;
	mProcessing = false;
    }
    
    /**
     * Each instance gets its own thread, so a slow plugin does not delay the others.
     */
    private Handler getHandleInstance() {
        if (mHandler == null) {
            HandlerThread handlerThread = new HandlerThread(
                    "OnTimeoutExecutor", THREAD_PRIORITY);
            handlerThread.start();

            mHandler = new ExecHandler(handlerThread.getLooper());
        }
        return mHandler;
    }
    
    public void onStart(Intent intent, int startId) {
	this.mIntent = intent;
	this.mStartId = startId;
	getHandleInstance().sendEmptyMessage(MSG_EXEC_ON_ONSTART);
    }
    
    public void onScreenTimeoutReceiver(String action) {
	this.mAction = action;
	getHandleInstance().sendEmptyMessage(MSG_EXEC_ON_SCREEN_TIMEOUT_REC);
    }
    
    public void onInterval() {
	// A tick is dropped while work is running; e.g. with 200 ms ticks and a doInterval taking 500
	// ms starting at 0, the ticks at 200 and 400 ms are skipped.
	if (!mProcessing) {
	    getHandleInstance().sendEmptyMessage(MSG_EXEC_ON_TIMEOUT);
	}
    }
    
    public void onDestroy() {
	// Pending work is dropped and the thread ends, then the subclass releases what it holds on the
	// caller's thread. A later call would create a new thread.
	mHandler.removeMessages(MSG_EXEC_ON_TIMEOUT);
	mHandler.removeMessages(MSG_EXEC_ON_ONSTART);
	mHandler.removeMessages(MSG_EXEC_ON_SCREEN_TIMEOUT_REC);
	// Quitting the looper discards any message still queued and ends the thread. mHandler must
	// already exist here, created by an earlier onStart, onInterval or screen call.
	mHandler.getLooper().quit();
	mHandler = null;
	doDestroy();
    }
    
    private class ExecHandler extends Handler {
        public ExecHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only Exception is caught; an Error still ends the handler thread.
            try {
        	switch (msg.what) {
        	case MSG_EXEC_ON_TIMEOUT:
        	    mProcessing = true;
        	    doInterval();
        	    mProcessing = false;
        	    break;
        	case MSG_EXEC_ON_ONSTART:
        	    doStart(mIntent, mStartId);
        	    break;
        	case MSG_EXEC_ON_SCREEN_TIMEOUT_REC:
        	    doScreenTimeoutReceiver(mAction);
        	    break;
        	default:
        	    break;
        	}
            } catch (Exception e) {
        	// no doInterval runs now, so a failed one does not stop later ticks
        	mProcessing = false;
            }
        }
    }
}
