/*
 * A floating bar shown in its own window through a WindowManager, which the user can drag and tap
 * to end running apps and then see the usable memory again. Dragging moves the window by the gap
 * between successive raw touch points, keeps it from going above mTop and saves the position when
 * the finger lifts. setWindowManagerAndLayoutParams must be called before the first touch, because
 * onTouchEvent and updateViewPosition read mWM and mWMParams. A tap starts the ending work on a
 * worker thread, and mEnding blocks further taps until the UI thread has refreshed the views.
 */
package com.meldevex.system;

import android.content.Context;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldevex.android.util.AppPreferenceManager;
import com.meldevex.android.util.SystemAppInfoUtils;
import com.raldadex.appmanager.security.R;
import com.umeng.analytics.MobclickAgent;

public class SystemFloatbar extends LinearLayout implements View.OnClickListener {
	protected LayoutInflater mInflater;
	protected View mView;
	protected Context mContext;
	
	private WindowManager mWM;
	private WindowManager.LayoutParams mWMParams;
	private ImageView mTaskCleanerButton;
	private TextView mInformation;
	private Vibrator mVibrator;
	private ProgressBar mEndingProgress;
	
	private float mTouchStartX;
	private float mTouchStartY;
	private float mLastMoveX;
	private float mLastMoveY;

	public int mWidth;
	public int mTop;
	public boolean mEnding = false;
	
	
	
	/**
	 * Width of the bar in dp; the constructor turns it into pixels for the current screen density.
	 */
	private static final int WIDTH = 130;
	private final static long VIBRATE_SHORT = 30L;
	
	
	public SystemFloatbar(final Context context) {
		super(context);		
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without attaching so that addView can give it the fixed pixel width instead of
		// the layout's own width.
		mView = mInflater.inflate(R.layout.system_floatbar, this, false);
		// Adding 0.5 before the cast rounds to the nearest pixel, e.g. density 2.0 gives 130 * 2 +
		// 0.5 = 260.5, stored as 260.
		mWidth = (int)(WIDTH * context.getResources().getDisplayMetrics().density + 0.5f);
		// Smallest window y allowed while dragging, 25 dp in pixels, e.g. density 1.5 gives 37.5 +
		// 0.5 = 38.
		mTop = (int)(25 * getResources().getDisplayMetrics().density + 0.5f);
		
		LayoutParams viewParams = new LayoutParams(mWidth, LayoutParams.WRAP_CONTENT);
		
		addView(mView, viewParams);
		
		initViews();
	}
	
	
	public void setWindowManagerAndLayoutParams(WindowManager wm,
			WindowManager.LayoutParams wmParams) {
		mWMParams = wmParams;
		mWM = wm;
	}
	
	private void initViews(){
		mTaskCleanerButton = (ImageView)mView.findViewById(R.id.sys_floatbar_task_cleaner_button);
		mTaskCleanerButton.setOnClickListener(this);
		mInformation = (TextView)mView.findViewById(R.id.sys_floatbar_information);
		mEndingProgress = (ProgressBar)mView.findViewById(R.id.progress_end_app);
	}
	
	/**
	 * Returning true for every action keeps the rest of the gesture (move and up) coming to this
	 * view.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		float touchX, touchY;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchStartX = event.getRawX();
			mTouchStartY = event.getRawY();
			
			mLastMoveX = mTouchStartX;
			mLastMoveY = mTouchStartY;
			vibrate(VIBRATE_SHORT);
			break;
		case MotionEvent.ACTION_MOVE:
			touchX = event.getRawX();
			touchY = event.getRawY();
			// Moves by the delta since the previous event, not since the press, e.g. raw x 100,
			// then 104, then 110 shifts the window by 4 and then 6.
			updateViewPosition(touchX - mLastMoveX, touchY - mLastMoveY);
			mLastMoveX = touchX;
			mLastMoveY = touchY;
			break;
		case MotionEvent.ACTION_UP:
			AppPreferenceManager.saveSystemFloatbarPosition(mContext, mWMParams.x, mWMParams.y);
			mTouchStartX = mTouchStartY = 0;
			break;
		}
		return true;
	}
	
	private void updateViewPosition(float offsetX, float offsetY) {
		// The window coordinates are ints, so the compound add truncates each float step, e.g. x
		// 10 plus 3.7 becomes 13.
		mWMParams.x += offsetX;
		mWMParams.y += offsetY;
		// Only the top edge is clamped; the other edges are left to the window manager.
		if(mWMParams.y < mTop){
			mWMParams.y = mTop;
		}
		mWM.updateViewLayout(this, mWMParams);
	}
	
	public void updateMemoryInfo(){
		
		String memory = mContext.getString(R.string.floatbar_meomory_information,SystemAppInfoUtils.getUsableMemoryInfo(mContext));
		
		mInformation.setText(memory);
	}
	
	public void onClick(View v){
		
		// While a run is in flight mEnding is true and further taps are ignored.
		if(!mEnding){			
			mEnding = true;
			mEndingProgress.setVisibility(View.VISIBLE);
			mInformation.setText(R.string.floatbar_meomory_information_ending);
			// Apps are ended on a worker thread; the views are updated on the UI thread afterwards.
			new Thread(new Runnable()
	        {
				public void run()
		        {
		        	SystemAppInfoUtils.killAllApps(mContext);
		        	try {
		        		Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
		        	// post runs the refresh on this view's UI thread, where the views may be
		        	// changed, after the one-second pause.
		        	post(new Runnable()
		        	{
		        		public void run()
		        		{
		        			updateMemoryInfo();
		        			
		        			mEndingProgress.setVisibility(View.GONE);
		        			MobclickAgent.onEvent(mContext, "taskcleaner");
		        			
		        			// Cleared only after the views are refreshed, so the next tap can
		        			// start a new run.
		        			mEnding =false;
		        		}
		        	});
		        }
	        }).start();
		}
	}
	
	/**
	 * The vibrator service is looked up on first use and kept for later calls.
	 */
	private synchronized void vibrate(long milliseconds) {
		if (mVibrator == null) {
			mVibrator = (Vibrator) getContext().getSystemService(
					Context.VIBRATOR_SERVICE);
		}
		mVibrator.vibrate(milliseconds);
	}
	
}
