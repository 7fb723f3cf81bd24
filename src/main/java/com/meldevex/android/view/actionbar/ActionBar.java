/*
 * Shows a row of item views as a floating window at a given screen position, with an arrow
 * pointing at an anchor. The caller sets an ActionBarAdapter and calls show, which refills the
 * track from the adapter's item pool, places the arrow, adds this view to the WindowManager and
 * plays the track animation. A second show, a touch outside, BACK or a key-up all end in dismiss,
 * which empties the track and removes the window. Item clicks are reported by mime string through
 * OnActionBarItemClickListener.
 */
package com.meldevex.android.view.actionbar;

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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meldevex.android.guide.GuideWindowManager;
import com.raldadex.appmanager.security.R;

import java.util.ArrayList;

public class ActionBar extends LinearLayout implements View.OnClickListener{

    /** Border area around the edges of the contents */
    private final Rect mRect = new Rect();
    /** Assorted layout inflater for render the pop-up layout. */
    private LayoutInflater mInflater;
    /** The arrow image pointing at the anchor */
    private ImageView mArrow;
    private int mArrowWidth;
    private int mArrowHeight;     
    
    private ViewGroup mTrack;
    
    private OnActionBarItemClickListener mOnItemClickListener;
    
    private Animation mTrackAnim;    
    
    private ActionBarAdapter mActionAdapter;
    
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
    
    public ActionBar(Context context) {
        this(context, null);
    }
    
    /**
     * @param context
     */
    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // Taking focus, also in touch mode, lets the window receive key events such as BACK; a
        // child may take focus first.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);      
        
        mShowing = false;
        
        mWindowParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        
        mInflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        
        View layout = mInflater.inflate(R.layout.actionbar, this, false); 
        
        mArrow = (ImageView)layout.findViewById(R.id.arrow);
        // Decoded only to read the arrow's size, then recycled at once.
        Bitmap tmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.quickcontact_arrow_up);
        mArrowWidth = tmp.getWidth();
        mArrowHeight = tmp.getHeight();
        tmp.recycle();
        
        LinearLayout slot = (LinearLayout)layout.findViewById(R.id.slot);
        // Top padding is one pixel less than the arrow height, e.g. 19 px for a 20 px arrow.
        slot.setPadding(0, mArrowHeight - 1, 0, 0);        
        
        mTrack = (ViewGroup)layout.findViewById(R.id.pool);
        
        mTrackAnim = AnimationUtils.loadAnimation(mContext, R.anim.quickcontact);
        mTrackAnim.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float t) {
                // Pushes past the target area, then snaps back into place.
                // Equation for graphing: 1.2-((x*1.55)-1.1)^2
                final float inner = (t * 1.55f) - 1.1f;
                // Worked values: t=0 gives -0.01, the peak 1.2 comes at t≈0.71 (1.1/1.55), and t=1
                // gives 0.9975.
                return 1.2f - inner * inner;
            }
        });

        addView(layout);
    }
    
    /**
     * Shows the arrow horizontally centered on the given x position.
     */
    private void showArrow(int centerX) {
        // e.g. centerX 100 with a 30 px wide arrow gives left padding 85, so the arrow spans 85 to
        // 115.
        mArrow.setPadding(centerX - mArrowWidth/2, 0, 0, 0);
        mArrow.setVisibility(View.VISIBLE);

    }
    
    /**
     * Toggles the window: if already showing it only dismisses; otherwise it opens at (x, y) with
     * the given width and wrap-content height, arrow at centerX.
     */
    public synchronized void show(int width, int x, int y, int centerX) {
        mX = x;
        mY = y;
        
        // With LEFT|TOP gravity, x and y are offsets from the screen's top-left; the flags let the
        // window extend past the screen edges.
        mWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
        mWindowParams.x = mX;
        mWindowParams.y = mY;
        mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowParams.width = width;
        mWindowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
              WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        mWindowParams.format = PixelFormat.TRANSPARENT;
        mWindowParams.windowAnimations = R.style.QuickContactBelowAnimation;
        
        if (mShowing) {
            dismiss();
        }else {
            //show the window
            resetTrack();
            inflateAction();
            showArrow(centerX);
            mWindowManager.addView(this, mWindowParams);
            mTrack.startAnimation(mTrackAnim);
            
            mShowing = true;
        }        
    }

    public void setActionAdapter(ActionBarAdapter adapter) {
        mActionAdapter = adapter;
    }

    /**
     * Needs an adapter with a non-null pool, else NullPointerException; an empty pool leaves the
     * track empty. Each view is built fresh (convertView null), tagged with its mime for onClick
     * and appended in pool order.
     */
    private void inflateAction () {
        int index = 0; 
        ArrayList <ActionBarItem> actionPool = mActionAdapter.getActionPool();
        
        for (ActionBarItem action : actionPool) {
            View view = mActionAdapter.getView(action, null, mTrack);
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
        mArrow.setVisibility(View.GONE);        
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
        // BACK is always consumed, so it never reaches children or onKeyUp; a down calls
        // cleanChildView instead of dismissing while GuideWindowManager.mIsShowing is set.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // one press acts once: on its key down; the key up is only consumed
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
            } else if(GuideWindowManager.mIsShowing) {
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
     * actionbar bounds. Will only work for {@link MotionEvent#ACTION_DOWN} events.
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
            mOnItemClickListener.onActionBarItemClick(v.getTag().toString());
        }
    }
    
    public static interface OnActionBarItemClickListener {
        public void onActionBarItemClick(String mime);
    }
    
    public void setOnActionBarItemClickListener(OnActionBarItemClickListener listener) {
        mOnItemClickListener = listener;
    }
}
