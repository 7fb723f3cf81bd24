/*
 * Builds the category popup: a clickable icon plus a panel with a pointing arrow, label, launch
 * button and a grid of the category's entries. Nothing is shown until onSizeChanged posts show
 * with the activity's icon rectangle and direction. show reorders the icon and panel, centres the
 * arrow on the icon, loads CategoryProvider rows for the category into the grid and starts the
 * slide-in animation. Item and button clicks launch their target and then call close, whose
 * slide-out ends by finishing ShortcutActivity; all category state comes from the activity's
 * public fields.
 */
package com.meldevex.android.shortcut;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldevex.android.adapter.ApplicationItemAdapter;
import com.meldevex.android.adapter.ItemAdapter;
import com.meldevex.android.adapter.WebsiteItemAdapter;
import com.meldevex.android.util.AppPreferenceManager;
import com.meldevex.android.util.Utils;
import com.raldadex.appmanager.security.HomeActivity;
import com.raldadex.appmanager.security.R;
import com.raldadex.appmanager.security.database.CategoryProvider;
import com.umeng.analytics.MobclickAgent;

public class ShortcutLayout extends LinearLayout implements Animation.AnimationListener,
        AdapterView.OnItemClickListener, View.OnClickListener {

    private Animation mAnimationDownExpand;
    private Animation mAnimationDownClose;
    private Animation mAnimationUpExpand;
    private Animation mAnimationUpClose;

    private LinearLayout mParent;//主父布局
    private LinearLayout mAnimationBody;//动画主体
    private LinearLayout  mBody; //箭头、标签、下边阴影部分
    private ImageView mIcon;//快捷键图标
    private ImageView mArrowDown;//箭头朝下
    private ImageView mArrowUp;//箭头朝上
    private TextView mLabelDownLabel;//下面标签
    private TextView mLabelUpLabel;//上面标签
    private View mLabelDown;//箭头在下时校准区域
    private View mLabelUp;//箭头在上时校准区域
    private View mMain;//快捷键内容
    private ImageView mDownLaunchButton;//箭头朝下时启动按钮
    private ImageView mUpLaunchButton;//箭头朝上时启动按钮
    private GridView mGrid;//快捷键项目列表
    
    private int mArrowWidth;//箭头图标宽度
    private int mArrowHeight;//箭头图标高度
    /**
     * Height of this view at its last size change, used to turn the icon's window coordinates into
     * offsets inside this view.
     */
    private int mActualHeight;//实际可视高度
    private int mIconSize;//图标大小
    
    protected LayoutInflater mInflater;
    
    private ShortcutActivity mActivity;
    private ItemAdapter mAdapter;

    public ShortcutLayout(ShortcutActivity activity) {
        this(activity, null);
    }

    public ShortcutLayout(ShortcutActivity activity, AttributeSet attrs) {
        super(activity, attrs);
        
        mActivity = activity;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        initAnimation();
        
        mParent = (LinearLayout)mInflater.inflate(R.layout.shortcut_layout, this, false);
        
        this.addView(mParent);
        
        mIcon = (ImageView)mParent.findViewById(R.id.icon);
        //快捷按钮点击事件
        mIcon.setOnClickListener(new OnClickListener() {
           public void onClick(View v) {
               // Simulates a Back key press, so tapping the icon closes the popup through the same
               // dispatchKeyEvent path as a real key.
               ShortcutLayout.this.mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));   
           } 
        });
        
        mArrowDown = (ImageView)mParent.findViewById(R.id.arrow_down);
        mArrowUp = (ImageView)mParent.findViewById(R.id.arrow_up);
        mLabelDown = mParent.findViewById(R.id.label_down);
        mLabelUp = mParent.findViewById(R.id.label_up);
        mLabelDownLabel = (TextView)mParent.findViewById(R.id.label_down_label);
        mLabelUpLabel = (TextView)mParent.findViewById(R.id.label_up_label);
        
        mDownLaunchButton = (ImageView)mParent.findViewById(R.id.down_launch);
        mDownLaunchButton.setOnClickListener(this);
        mUpLaunchButton = (ImageView)mParent.findViewById(R.id.up_launch);
        mUpLaunchButton.setOnClickListener(this);
        
        // The up-arrow drawable is decoded only to read its size, which sets the body padding and
        // centres both arrows; the bitmap is recycled right after.
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),R.drawable.quickcontact_arrow_up);
        
        mArrowWidth = bitmap.getWidth();
        mArrowHeight = bitmap.getHeight();
        
        bitmap.recycle();
        
        mIconSize = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        
        mBody = (LinearLayout)mParent.findViewById(R.id.body);
        mMain = mParent.findViewById(R.id.main);
        mAnimationBody = (LinearLayout)mParent.findViewById(R.id.animation);
        
        initGridView();
    }
    
    /**
     * item点击事件监听
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // By index, column 1 is the category, 3 the package or URL, 4 the class or URL, and 5 the
        // display name.
        Cursor c = (Cursor) parent.getAdapter().getItem(position);
        
        if(c != null) {
            String cateKey = c.getString(1);
            String packageName = c.getString(3); // package
            String className = c.getString(4); // class
            String appName = c.getString(5);
            
            // There are three kinds of row. web_quick entries keep their URL in the package
            // column, and pushed entries (category prefixed with meldevex.key.apppush) keep it in
            // the class column and are also logged as an analytics event. Every other row launches
            // the app by package and class.
            if (cateKey.equals("web_quick")) {
                String url = packageName;
                
                if(url.startsWith("meldevex.key.recommend")) {
                    // Strips the marker prefix, so "meldevex.key.recommendabc" opens "abc".
                    url = url.substring("meldevex.key.recommend".length());
                }
                
                Utils.launchWebsite(mActivity, url);
            }else if (!cateKey.startsWith("meldevex.key.apppush")) {
                Utils.launchApp(mActivity, packageName, className);
            }else{
                Utils.launchWebsite(mActivity, className);
                
                MobclickAgent.onEvent(mActivity, "apppush", appName + "(" + packageName + ")");
            }
        }
        
        // Runs even when the row is null, so any tap on the grid closes the popup.
        close(mActivity.mDown);
    }
    
    /**
     * 单击事件监听
     * @param v
     */
    public void onClick(View v) {
        // Both launch buttons open HomeActivity at this category, passing the parent and key as
        // PARENT and CATEGORY extras, then close the popup.
        if(v == mDownLaunchButton || v == mUpLaunchButton) {
            Intent i = new Intent(mActivity, HomeActivity.class);
            
            i.putExtra("PARENT", mActivity.mCateParent);
            i.putExtra("CATEGORY", mActivity.mCateKey);
            
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(i);
            
            close(mActivity.mDown);
        }
    }
    
    private void initGridView() {
        // Guarded so the grid and its listener are looked up and attached once.
        if(mGrid == null) {
            mGrid = (GridView)mParent.findViewById(R.id.grid);
            mGrid.setOnItemClickListener(this);
        }
    }
    
    private void initAnimation() {
        // Offsets are fractions of the animated view's own height. The down pair moves between -1
        // (one full height above) and 0, the up pair between +1 (one height below) and 0, each
        // over 500 ms.
        mAnimationDownExpand = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        mAnimationDownExpand.setDuration(500);
        
        mAnimationDownClose = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f
        );
        mAnimationDownClose.setDuration(500);
        mAnimationDownClose.setAnimationListener(this);
        
        mAnimationUpExpand = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        mAnimationUpExpand.setDuration(500);
        
        mAnimationUpClose = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f
        );
        mAnimationUpClose.setDuration(500);
        mAnimationUpClose.setAnimationListener(this);
    }
    
    /**
     * 展示
     * @param cate  分类Key
     * @param rect  快捷图标位置
     * @param down  是否向下展开
     */
    public void show(String cate, Rect rect, boolean down) {
        inflateChildView(rect, down);
        // Anchors the arrow at the icon's horizontal centre; a rect with left 204 and width 72
        // gives x = 240.
        this.show(cate, rect.left + rect.width()/2, rect.top, down);
    }
    
    private void show(String cateKey, int x, int y, boolean down) {
        if (down) {
            showDownExpand(cateKey, x, y);
        } else {
            showUpExpand(cateKey, x, y);
        }
    }
    
    private void inflateChildView(Rect rect, boolean down) {
        // reset child views.
        mParent.removeAllViews();

        ViewGroup.MarginLayoutParams lpIcon = (ViewGroup.MarginLayoutParams) mIcon.getLayoutParams();
        lpIcon.width = rect.width();
        lpIcon.height = mIconSize;
        lpIcon.leftMargin = rect.left;
        
        if (down) {
            // Opening down, the window coordinate is shifted by the part of the window this view
            // does not cover: an 800-pixel window, an actual height of 760 and an icon top of 100
            // give a margin of 60. Opening up, the icon is instead held by its distance from the
            // window bottom.
            lpIcon.topMargin = rect.top - (mActivity.mWindowRect.height() - mActualHeight);
        }else{
            lpIcon.bottomMargin = mActivity.mWindowRect.height() - rect.bottom;
        }
        
        // Removing and re-adding the children on each show puts the icon above the panel when
        // opening down and below it when opening up. Gravity then pushes the pair to the matching
        // edge.
        if (down) {
            mParent.addView(mIcon);
            mParent.addView(mMain);
        }else{
            mParent.addView(mMain);
            mParent.addView(mIcon);
        }

        mIcon.setVisibility(VISIBLE);
        mMain.setVisibility(VISIBLE);

        // Opening down shows the up-pointing arrow and the lower label row; opening up shows the
        // reverse.
        mArrowDown.setVisibility(down ? GONE : VISIBLE);
        mArrowUp.setVisibility(down ? VISIBLE : GONE);
        mLabelUp.setVisibility(down ? GONE : VISIBLE);
        mLabelDown.setVisibility(down ? VISIBLE : GONE);
        
        mParent.setGravity(down ? Gravity.TOP : Gravity.BOTTOM);
    }
    
    private void showDownExpand(String cateKey, int x, int y) {
        // Top padding leaves room for the arrow, 3 pixels short so the arrow overlaps the body
        // edge. The arrow's left padding of x minus half its width centres it on x, e.g. 240 -
        // 30/2 = 225 for a 30-pixel arrow.
        mBody.setPadding(0, mArrowHeight - 3, 0, 0);
        mArrowUp.setPadding(x - mArrowWidth / 2, 0, 0, 0);
        mLabelDownLabel.setText(mActivity.mLabel);

        showItems(cateKey);
        
        mAnimationBody.startAnimation(mAnimationDownExpand);
    }

    private void showUpExpand(String cateKey, int x, int y) {
        mBody.setPadding(0, 0, 0, mArrowHeight - 3);
        mArrowDown.setPadding(x - mArrowWidth / 2, 0 , 0, 0);
        mLabelUpLabel.setText(mActivity.mLabel);

        showItems(cateKey);

        mAnimationBody.startAnimation(mAnimationUpExpand);
    }
    
    public void close(boolean down) {
        if (down) {
            mAnimationBody.startAnimation(mAnimationDownClose);
        } else {
            mAnimationBody.startAnimation(mAnimationUpClose);
        }
    }
    
    private void showItems(String cateKey) {
        if (cateKey != null) {
            // A null key shows nothing, and a parent other than these two values leaves the grid
            // as it was.
            if (mActivity.mCateParent.equals("application_child")) {
                //应用快捷
                showAppItems(cateKey);
            }else if (mActivity.mCateParent.equals("website_child")) {
                //网络快捷
                showQuickLink(cateKey);
            }
        }
    }
    
    private void showQuickLink(String cateKey) {
        // change icon with category icon
        mIcon.setImageBitmap(Utils.getThumbnail(mActivity, cateKey, R.drawable.default_icon));
        
        // Selects provider rows whose category column equals the key; managedQuery hands the
        // cursor's lifecycle to the activity.
        Uri baseUri = CategoryProvider.DataColumns.CONTENT_URI;
        String selection = "category=?";
        String[] selectionArgs = new String[]{ cateKey };
        
        Cursor c = mActivity.managedQuery(baseUri, null, selection, selectionArgs, null);
        if (c != null) {
            // create new adapter and bind to grid view.
            if (mAdapter == null) {
                // The adapter is built once with the first cursor, so its type is fixed by
                // whichever parent is shown first.
                mAdapter = new WebsiteItemAdapter(mActivity, R.layout.grid_item, c, true);
            }
            
            // The first call finds no adapter on the grid and binds it; later calls only swap in
            // the new cursor through changeCursor.
            if (mGrid.getAdapter() == mAdapter) {
                mAdapter.changeCursor(c);
            } else {
                mGrid.setAdapter(mAdapter);
            }
        }
    }
    
    private void showAppItems(String cateKey) {
        // change icon with category icon
        mIcon.setImageBitmap(Utils.getThumbnail(mActivity, cateKey, R.drawable.default_icon));
        
        Uri baseUri = CategoryProvider.DataColumns.CONTENT_URI;
        String selection = "category=? OR category=?";
        // Also matches pushed entries stored as prefix plus key, such as "meldevex.key.apppushgames"
        // for "games". These rows take the push branch in onItemClick.
        String[] selectionArgs = new String[]{ cateKey, "meldevex.key.apppush" + cateKey };
        
        Cursor c = mActivity.managedQuery(baseUri, null, selection, selectionArgs, null);
        if (c != null) {
            // create new adapter and bind to grid view.
            if (mAdapter == null) {
                // The app-lock state is read only when the adapter is first created.
                mAdapter = new ApplicationItemAdapter(mActivity, R.layout.grid_item, c, true);
                ((ApplicationItemAdapter)mAdapter).setLockOn(AppPreferenceManager.isAppLockOn(mActivity));
            }
            
            if (mGrid.getAdapter() == mAdapter) {
                mAdapter.changeCursor(c);
            } else {
                mGrid.setAdapter(mAdapter);
            }
        }
    }
    
    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        // Deferred with post so show runs after this layout pass, once mActualHeight holds the new
        // height. Each size change re-runs show, re-querying the rows and restarting the expand
        // animation.
        post(new Runnable() {
            public void run() {
                mActualHeight = h;
                show(mActivity.mCateKey, mActivity.mIconRect, mActivity.mDown);
            }
        });
    }
    
    /**
     * Only the two close animations register this listener, so reaching here means the popup has
     * slid away and the activity can finish.
     */
    public void onAnimationEnd(Animation animation) {
        mActivity.finish();
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
}
