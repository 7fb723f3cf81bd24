/*
 * Builds one guide bubble: it inflates guide_child_view, sets its text and picks an up or down
 * arrow image, or hides both. mX and mY give its screen position, which GuideWindowManager uses as
 * top-left window coordinates. setTargetView optionally adds a highlight image along with the rect
 * it should cover.
 */
package com.meldevex.android.guide;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldadex.appmanager.security.R;

public class GuideChildView {
	public ImageView mTargetView;
	public Rect mTargetRect;
	
	public LinearLayout mChildView;
	private TextView mText;
	private ImageView mArrowUp;
	private ImageView mArrowDown;
	private LayoutInflater mInflater;
	private Context mContext;
	
	public int mX;
	public int mY;
	
	/**
	 * Directions 0 and 1 show the up arrow and 2 and 3 the down arrow; any other value hides both.
	 */
	public static final int ARROW_DIRECT_LEFT_TOP = 0;
	public static final int ARROW_DIRECT_RIGHT_TOP = 1;
	public static final int ARROW_DIRECT_LEFT_BOTTOM = 2;
	public static final int ARROW_DIRECT_RIGHT_BOTTOM = 3;
	
	
	public GuideChildView(Context context, int x, int y, ViewGroup root, int resId, int arrowDirect) {
		mContext = context;
		mX = x;
		mY = y;
		
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing root with attachToRoot false only supplies layout params, so the view stays
		// unattached and can be added as its own window.
		mChildView = (LinearLayout)mInflater.inflate(R.layout.guide_child_view, root, false);
		
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int screenW = dm.widthPixels;
		
		// The text width runs from x to the right edge; on a 1080-pixel-wide screen with x 200 it
		// is 880.
		setContents(resId, arrowDirect, screenW - x);
	}
	
	/**
	 * Looks the views up again on every call and writes the width into the existing LayoutParams
	 * object.
	 */
	public void setContents(int resId, int arrowDirect, int textViewWidth) {
		mText = (TextView)mChildView.findViewById(R.id.text);
		LayoutParams lp = mText.getLayoutParams();
		lp.width = textViewWidth;
		mArrowUp = (ImageView)mChildView.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView)mChildView.findViewById(R.id.arrow_down);
		
		mText.setText(resId);
		
		switch(arrowDirect) {
			case ARROW_DIRECT_LEFT_TOP:
				mArrowDown.setVisibility(View.GONE);
				mArrowUp.setImageResource(R.drawable.guide_arrow_left_up);
				break;
			case ARROW_DIRECT_RIGHT_TOP:
				mArrowDown.setVisibility(View.GONE);
				mArrowUp.setImageResource(R.drawable.guide_arrow_right_up);
				break;
			case ARROW_DIRECT_LEFT_BOTTOM:
				mArrowUp.setVisibility(View.GONE);
				mArrowDown.setImageResource(R.drawable.guide_arrow_left_down);
				break;
			case ARROW_DIRECT_RIGHT_BOTTOM:
				mArrowUp.setVisibility(View.GONE);
				mArrowDown.setImageResource(R.drawable.guide_arrow_right_down);
				break;
			default:
				mArrowUp.setVisibility(View.GONE);
				mArrowDown.setVisibility(View.GONE);
				break;
		}
	}
	
	public void setTargetView(Context context, Rect r) {
		// The image is created once, with the first call's context; later calls only replace the
		// rect.
		if(mTargetView == null) {
			mTargetView = new ImageView(context);
			mTargetView.setBackgroundResource(R.drawable.guide_target_bg);
		}
		
		mTargetRect = r;
	}
}
