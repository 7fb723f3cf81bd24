/*
 * Shows a guide overlay through WindowManager using static state, so only one guide exists at a
 * time. Callers register GuideChildViews with addChildView and then call show, which adds a
 * full-screen tinted background, each child's bubble at its x and y, any target highlight at its
 * rect, and finally a close button in the bottom-right corner. Clicking the close button runs
 * cleanChildView, which removes every window, empties the child list and passes the token from
 * show to the listener. cleanChildView relies on the WindowManager saved by show.
 */
package com.meldevex.android.guide;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.raldadex.appmanager.security.R;

import java.util.ArrayList;

public class GuideWindowManager {
	/**
	 * Filled by addChildView and emptied by cleanChildView, so each guide must register its
	 * children again.
	 */
	private static ArrayList<GuideChildView> mChildViews = new ArrayList<GuideChildView>();
    private static WindowManager mWindowManager;
    private static View mParent;
    private static ImageView mCloseButton;
    private static OnGuideHideListener mListener;
    public static boolean mIsShowing;
    /**
     * Token from the last show, passed back through onGuideHide.
     */
    private static int mToken;
    
    public interface OnGuideHideListener {
    	public abstract void onGuideHide(int token);
    }
    
	public static void show(Context context, int token) {
		mToken = token;
		mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// The background is added first so the bubbles, highlights and close button added after it
		// sit above it.
		setParentBackground(context);
		for(GuideChildView view : mChildViews) {
			// A view already attached is removed first, because WindowManager throws when asked to
			// add a view it already holds.
			if(view.mChildView.getParent() != null) {
				mWindowManager.removeViewImmediate(view.mChildView);
			}
			
			mWindowManager.addView(view.mChildView, getChildViewLayoutParams(view.mX, view.mY));
			
			if(view.mTargetView != null) {			
				if(view.mTargetView.getParent() != null) {
					mWindowManager.removeViewImmediate(view.mTargetView);
				}
				
				mWindowManager.addView(view.mTargetView, getTargetChildViewLayoutParams(view.mTargetRect));
			}
		}
		
		addCloseButton(context);
		
		mIsShowing = true;
	}
	
	private static void addCloseButton(Context context) {
		// Created once per guide; its click tears the whole guide down.
		if(mCloseButton == null) {
			mCloseButton = new ImageView(context);
			mCloseButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					cleanChildView();
				}
			});
			mCloseButton.setImageResource(R.drawable.close);
		}
		
		LayoutParams lp = new LayoutParams();
		lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        // With right and bottom gravity, these are offsets of 20 pixels in from the right and
        // bottom edges.
        lp.x = 20;
        lp.y = 20;
        lp.height = LayoutParams.WRAP_CONTENT;
        lp.width = LayoutParams.WRAP_CONTENT;
        lp.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        lp.format = PixelFormat.TRANSLUCENT;
		
        if(mCloseButton.getParent() != null) {
        	mWindowManager.removeViewImmediate(mCloseButton);
        }
        
        mWindowManager.addView(mCloseButton, lp);
	}
	
	/**
	 * The window covers the rect but sits 5 pixels higher: Rect(10,100,110,150) gives x 10, y 95,
	 * width 100 and height 50. FLAG_NOT_TOUCHABLE lets touches pass through to what lies below.
	 */
	public static LayoutParams getTargetChildViewLayoutParams(Rect r) {
		LayoutParams lp = new LayoutParams();
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		int x = r.left;
		int y = r.top - 5;
		int w = r.width();
		int h = r.height();
        lp.x = x;
        lp.y = y;
        lp.height = h;
        lp.width = w;
        lp.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.windowAnimations = 0;
        
        return lp;
	}
	
	/**
	 * Bubble windows are sized to their content and placed from the top-left at x and y; they
	 * ignore touches as well.
	 */
	public static LayoutParams getChildViewLayoutParams(int x, int y) {
		LayoutParams lp = new LayoutParams();
		lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.x = x;
        lp.y = y;
        lp.height = LayoutParams.WRAP_CONTENT;
        lp.width = LayoutParams.WRAP_CONTENT;
        lp.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.windowAnimations = 0;
        
        return lp;
	}
	
	public static void addChildView(GuideChildView view) {
		mChildViews.add(view);
	}
	
	public static void cleanChildView() {
		for(GuideChildView view : mChildViews) {
			mWindowManager.removeViewImmediate(view.mChildView);
			if(view.mTargetView != null) {
				mWindowManager.removeViewImmediate(view.mTargetView);
			}
		}
		mChildViews.clear();
		
		// mParent and mCloseButton are set to null so the next show builds new ones with its own
		// context.
		mWindowManager.removeViewImmediate(mParent);
		mParent = null;
		
		mWindowManager.removeViewImmediate(mCloseButton);
		mCloseButton = null;
		
		mIsShowing = false;
		
		if(mListener != null) {
			mListener.onGuideHide(mToken);
		}
	}
	
	/**
	 * Unlike the bubble and target windows, this full-screen window has no FLAG_NOT_TOUCHABLE, so
	 * touches on the tinted area go to it and not to the app below.
	 */
	private static void setParentBackground(Context context) {
		if(mParent == null) {
			mParent = new View(context);
			mParent.setBackgroundColor(context.getResources().getColor(R.color.guide_bg));  
		}
		
		LayoutParams lp = new LayoutParams();
		lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.x = 0;
        lp.y = 0;
        lp.height = LayoutParams.MATCH_PARENT;
        lp.width = LayoutParams.MATCH_PARENT;
        lp.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        lp.format = PixelFormat.TRANSLUCENT;
		
        if(mParent.getParent() != null) {
        	mWindowManager.removeViewImmediate(mParent);
        }
        
        mWindowManager.addView(mParent, lp);
	}
	
	/**
	 * Only one listener is kept; a later call replaces it, and null turns notification off.
	 */
	public static void setOnGuideHideListener(OnGuideHideListener listener) {
		mListener = listener;
	}
}
