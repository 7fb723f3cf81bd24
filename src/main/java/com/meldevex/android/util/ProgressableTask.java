/*
 * Runs a ProgressableRunnable on a background thread and can show a ProgressWindow with its
 * progress while it runs. The constructors set the title, message, cancel label and style. start()
 * builds and shows the window, but only when a message resource was given, then hands this object
 * to the task so it can report progress and poll isCancelled(). Showing and dismissing the window
 * are posted to the UI thread through HomeActivity.INSTANCE, because dismissal happens on the
 * worker thread when the task ends. cancel() sets the shared flag, closes the window, interrupts
 * the worker and notifies the task.
 */
package com.meldevex.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import com.raldadex.appmanager.security.HomeActivity;

public class ProgressableTask implements ProgressWindow.OnBackPressedListener {
	private int						mStyle;
	private Drawable				mIndeterminateDrawable;

	public ProgressableTask(Context context, ProgressableRunnable task) {
		// A value of -1 for title, message and cancel label means none of them is used, so no
		// window is shown at all.
		this(context, task, -1, -1, -1);
	}

	public ProgressableTask(Context context, ProgressableRunnable task, int title, int message) {
		this(context, task, title, message, -1);
	}

	public ProgressableTask(Context context, ProgressableRunnable task, int title, int message, int cancelLabel) {
		this(context, task, title, message, cancelLabel, ProgressDialog.STYLE_HORIZONTAL);
	}

	public ProgressableTask(Context context, ProgressableRunnable task, int title, int message, int cancelLabel, Drawable d) {
		// Uses the horizontal style. The drawable is kept and later applied to the window in
		// showProgressWindow.
		this(context, task, title, message, cancelLabel, ProgressDialog.STYLE_HORIZONTAL);
		mIndeterminateDrawable = d;
	}

	public ProgressableTask(Context context, ProgressableRunnable task, int title, int message, int cancelLabel, int style) {
		this(context, task, title, message, cancelLabel, style, new Object[] {});
	}

	public ProgressableTask(Context context, ProgressableRunnable task, int title, int message, int cancelLabel, Object... messageParams) {
		this(context, task, title, message, cancelLabel, ProgressDialog.STYLE_HORIZONTAL, messageParams);
	}

	public ProgressableTask(Context context, ProgressableRunnable task, int title, int message, int cancelLabel, int style, Object... messageParams) {
		mContext = context;
		mStyle = style;
		mTask = task;
		mTitleID = title;
		// The message is formatted once, here. A message id of -1 is what turns the window off,
		// and then setProgress and setProgressMax have no window to act on.
		if (message != -1) {
			mMessage = context.getString(message, messageParams);
			mShowDialog = true;
		} else mShowDialog = false;
		mCancelID = cancelLabel;
	}

	/**
	 * Holds a max that was set before the window exists. showProgressWindow applies it unless it
	 * is 0, and cancel and dismiss reset it to 0.
	 */
	private int								mMax							= 0;

	private final Context					mContext;
	private ProgressWindow					mProgressDialog;
	private final ProgressableRunnable		mTask;

	/**
	 * Written by cancel() and read by the worker through isCancelled(). Being volatile keeps the
	 * write visible across threads.
	 */
	private volatile boolean				mIsCancelled;

	private boolean							mShowDialog;
	private int								mTitleID, mCancelID;
	private CharSequence					mMessage;

	private Thread							mTaskThread;

	public void setProgressMax(int max) {
		if (mProgressDialog != null) mProgressDialog.setMax(max);
		else mMax = max;
	}

	public void setProgress(int progress) {
		if (mProgressDialog != null) mProgressDialog.setProgress(progress);
	}

	public void setMessage(CharSequence message) {
		mProgressDialog.setMessage(message);
	}

	public void start() {

		if(mShowDialog) showProgressWindow();

		// The finally block asks for the window to be dismissed even when the task throws.
		mTaskThread = new Thread("ProgressableTask") {
			@Override
			public void run() {
				try {
					mTask.run(ProgressableTask.this);
				} finally {
					dismiss();
				}
			}
		};

		mTaskThread.start();
	}

	/**
	 * False before start(). True once the worker has finished or cancel() has run, even if the
	 * interrupted thread is still alive.
	 */
	public boolean isDone() {
		return mTaskThread != null && (!mTaskThread.isAlive() || isCancelled());
	}

	public boolean isCancelled() {
		return mIsCancelled;
	}

	private void showProgressWindow() {
		mProgressDialog = new ProgressWindow(mContext, this);
		if (mTitleID != -1) mProgressDialog.setTitle(mTitleID);
		mProgressDialog.setMessage(mMessage);
		if (mMax != 0) mProgressDialog.setMax(mMax);
		// The cancel button and the dialog-cancel listener are added only for a positive label id,
		// so the default of -1 adds neither of them.
		if (mCancelID > 0) {
			mProgressDialog.setButton(mContext.getText(mCancelID), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					cancel();
				}
			});
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					cancel();
				}
			});
		}
		mProgressDialog.setProgressStyle(mStyle);
		if (mIndeterminateDrawable != null) mProgressDialog.setIndeterminateDrawable(mIndeterminateDrawable);
		// show() is posted to the activity's UI thread. A failure here is only printed, which
		// leaves mProgressDialog set but never shown.
		try {
			HomeActivity.INSTANCE.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBack() {
	}

	public void cancel() {
		mMax = 0;
		// The flag is set before the interrupt, so a task woken by the interrupt already sees
		// isCancelled() as true. onCancel runs last, on the thread that called cancel().
		mIsCancelled = true;
		dismiss();
		mTaskThread.interrupt();
		mTask.onCancel();
	}

	private void dismiss() {
		// Reached from both cancel() and the worker's finally block. The dismiss itself is posted
		// to the UI thread, and any failure is dropped.
		if (mShowDialog && mProgressDialog.isShowing()){
			try{
				mMax = 0;
				HomeActivity.INSTANCE.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mProgressDialog.dismiss();
					}
				});
			}catch(Exception e){
			}
		}
	}
	
	public boolean isProgressDialogShown(){
		return mProgressDialog != null ? mProgressDialog.isShowing() : false;
	}
}
