/*
 * Shows a list of item views as a floating window at a given screen position and size, optionally
 * with an up or down arrow pointing at an anchor. The caller sets a PopMenuAdapter and calls one
 * of the show overloads, which refills the track from the adapter's pool and adds this view to the
 * WindowManager; the five-argument form hides both arrows. A second show, a touch outside, BACK or
 * a key-up end in dismiss, which empties the track and removes the window. Item clicks are
 * reported by mime string through OnPopMenuItemClickListener.
 */
package com.meldevex.android.view.popmenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meldevex.android.guide.GuideWindowManager;
import com.raldadex.appmanager.security.R;

import java.util.ArrayList;

public class PopMenu extends LinearLayout implements View.OnClickListener{

    /** Border area around the edges of the contents */
    private final Rect mRect = new Rect();
    /** Assorted layout inflater for render the pop-up layout. */
    private LayoutInflater mInflater;
    /** The arrow images pointing at the anchor */
    private ImageView mArrowUp;
    /**
     * Exactly one of the two arrows is visible after the six-argument show, and neither after the
     * other overload.
     */
    private ImageView mArrowDown;
    /**
     * Both arrows are centered using the up arrow bitmap's size, measured once in the constructor.
     */
    private int mArrowWidth;
    private int mArrowHeight;     
    
    private ViewGroup mTrack;
    
    private OnPopMenuItemClickListener mOnItemClickListener;
    
    private PopMenuAdapter mPopMenuAdapter;
    
    /**
     * True while this view is added to the window manager; show uses it to choose between opening
     * and closing.
     */
    private boolean mShowing;
    
    Context mContext;
    
    /** For addView. */
    WindowManager mWindowManager;
    
    WindowManager.LayoutParams mWindowParams;
    
    /** Public X and Y. */
    public int mX; 
    public int mY;
    
    public PopMenu(Context context) {
        this(context, null);
    }
    
    /**
     * @param context
     */
    public PopMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // Taking focus, also in touch mode, lets the window receive key events such as BACK.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);      
        
        mShowing = false;
        
        mWindowParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        
        mInflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        
        View layout = mInflater.inflate(R.layout.popmenu, this, false); 
        
        mArrowUp = (ImageView)layout.findViewById(R.id.arrow_up);
        mArrowDown = (ImageView)layout.findViewById(R.id.arrow_down);
        // Decoded only for its size, then recycled at once.
        Bitmap tmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.quickcontact_arrow_up);
        mArrowWidth = tmp.getWidth();
        mArrowHeight = tmp.getHeight();
        tmp.recycle();
        
        LinearLayout slot = (LinearLayout)layout.findViewById(R.id.slot);
        // Top padding is one pixel less than the arrow height, e.g. 19 px for a 20 px arrow.
        slot.setPadding(0, mArrowHeight - 1, 0, 0);        
        
        mTrack = (ViewGroup)layout.findViewById(R.id.pool);
        
        addView(layout);
    }
    
    /**
     * Shows the up or down arrow horizontally centered on the given x
     * position and hides the other one.
     */
    private void showArrow(int centerX, boolean arrowUp) {
        if (arrowUp) {        
            // e.g. centerX 100 with a 30 px wide arrow gives left padding 85, so the arrow spans
            // 85 to 115.
            mArrowUp.setPadding(centerX - mArrowWidth/2, 0, 0, 0);
            mArrowUp.setVisibility(View.VISIBLE);
            mArrowDown.setVisibility(View.GONE);
        } else {
            mArrowDown.setPadding(centerX - mArrowWidth/2, 8, 0, 0);
            mArrowDown.setVisibility(View.VISIBLE);
            mArrowUp.setVisibility(View.GONE);
        }
    }
 
    /**
     * Toggles the window: if already showing it only dismisses; otherwise it opens at (x, y) with
     * the given size and no arrow.
     */
    public synchronized void show(int width, int height, int x, int y) {
        mX = x;
        mY = y;
        
        // With LEFT|TOP gravity, x and y are offsets from the screen's top-left; the flags let the
        // window extend past the screen edges, and height is fixed rather than wrap-content.
        mWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
        mWindowParams.x = mX;
        mWindowParams.y = mY;
        mWindowParams.height = height;
        mWindowParams.width = width;
        mWindowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
              WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        mWindowParams.format = PixelFormat.TRANSPARENT;
        mWindowParams.windowAnimations = R.style.QuickPopMenuAnimation;
        
        if (mShowing) {
            dismiss();
        }else {
            //show the window
            resetTrack();
            inflateAction();
            mArrowDown.setVisibility(View.GONE);
            mArrowUp.setVisibility(View.GONE);
            mWindowManager.addView(this, mWindowParams);
            
            mShowing = true;
        }        
    }
    
    /**
     * Same as the five-argument show, but the opened window points the up arrow (arrowUp true) or
     * the down arrow at centerX.
     */
    public synchronized void show(int width, int height, int x, int y, int centerX, boolean arrowUp) {
        mX = x;
        mY = y;
        
        mWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
        mWindowParams.x = mX;
        mWindowParams.y = mY;
        mWindowParams.height = height;
        mWindowParams.width = width;
        mWindowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
              WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        mWindowParams.format = PixelFormat.TRANSPARENT;
        mWindowParams.windowAnimations = R.style.QuickPopMenuAnimation;
        
        if (mShowing) {
            dismiss();
        }else {
            //show the window
            resetTrack();
            inflateAction();
            showArrow(centerX, arrowUp);
            mWindowManager.addView(this, mWindowParams);
            
            mShowing = true;
        }        
    }

    public void setActionAdapter(PopMenuAdapter adapter) {
        mPopMenuAdapter = adapter;
    }

    /**
     * Needs an adapter with a non-null pool, else NullPointerException; an empty pool leaves the
     * track empty. Each view is built fresh (convertView null), tagged with its mime for onClick
     * and appended in pool order.
     */
    private void inflateAction () {
        int index = 0; 
        ArrayList <PopMenuItem> actionPool = mPopMenuAdapter.getActionPool();
        
        for (PopMenuItem action : actionPool) {
            View view = mPopMenuAdapter.getView(action, null, mTrack);
            view.setTag(action.mMime);
            view.setOnClickListener(this);
            mTrack.addView(view, index++);
        }
    }

    private void resetTrack () {
        //TODO: view holder pattern
        while (mTrack.getChildCount() > 0) {
          mTrack.removeViewAt(0);
        }
    }
    
    /**
     * removeView throws if this view is not attached, so call only while showing; clearing
     * mShowing makes the next show open again.
     */
    public synchronized void dismiss() {
        resetTrack();
        mWindowManager.removeView(this);
        mArrowUp.setVisibility(View.GONE);        
        mShowing = false;
    }
    
    private void onBackPressed() {
       dismiss();
    }
    
    public boolean isShow() {
        return mShowing;
    }
    
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        boolean result = true;
        // BACK is always consumed, so it never reaches children or onKeyUp; it calls
        // cleanChildView instead of dismissing while GuideWindowManager.mIsShowing is set.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if(GuideWindowManager.mIsShowing) {
                GuideWindowManager.cleanChildView();
            } else {
                onBackPressed();
            }
        }else {
            result = super.dispatchKeyEventPreIme(event);
        }
        return result;
    }
    /**
     * Detect if the given {@link MotionEvent} has happened outside of the 
     * popmenu bounds. Will only work for {@link MotionEvent#ACTION_DOWN} events.
     * 
     * @param event the event to check bounds against
     */
    protected void detectEventOutside(MotionEvent event) {
        // mRect holds this view's bounds in its parent's coordinates; the point is truncated to
        // whole pixels, and a down outside is relabeled ACTION_OUTSIDE in place.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            getHitRect(mRect);
            final int x = (int)event.getX();
            final int y = (int)event.getY();
            if (!mRect.contains(x, y)) {
                event.setAction(MotionEvent.ACTION_OUTSIDE);
            }
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = true;
    
        detectEventOutside(event);
    
        // An ACTION_OUTSIDE event, such as a relabeled down, closes the window and is consumed;
        // other events dispatch normally.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            dismiss();
        } else {
            result = super.dispatchTouchEvent(event);
        }
        return result;
    }    
    
    @Override 
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key-up that reaches this view closes the window.
        dismiss();
        return true;
    }
    
    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            // The tag is the mime string set in inflateAction; with no listener a click is
            // ignored.
            mOnItemClickListener.onPopMenuItemClick(v.getTag().toString());
        }
    }
 
    public static interface OnPopMenuItemClickListener {
        public void onPopMenuItemClick(String mime);
    }
    
    public void setOnPopMenuItemClickListener(OnPopMenuItemClickListener listener) {
        mOnItemClickListener = listener;
    }
}
