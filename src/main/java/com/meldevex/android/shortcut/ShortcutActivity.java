/*
 * Shows a category popup anchored to the home-screen shortcut that launched it. onCreate measures
 * the visible window, installs a ShortcutLayout, reads the category key, parent, label and icon
 * bounds from the intent, then picks the opening direction. ShortcutLayout reads these public
 * fields back when it lays itself out. Key presses close the popup by animation, and onPause
 * finishes it outright.
 */
package com.meldevex.android.shortcut;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.meldevex.android.util.Utils;
import com.raldadex.appmanager.security.R;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;

public class ShortcutActivity extends Activity {
    public String mCateKey;//分类Key
    
    public String mCateParent;
    public String mLabel;//分类标签
    
    public Rect mIconRect;//快捷键位置
    
    public Rect mWindowRect;//窗口大小
    
    public boolean mDown = false; //是否在下部
    private ShortcutLayout mShortcutView;//主视图
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 获得窗口大小
        mWindowRect = new Rect();
        // Captured first, because the fallback icon rectangle built in readIntent is centred on
        // this width.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(mWindowRect);

        mShortcutView = new ShortcutLayout(this);
        setContentView(mShortcutView);
        
        setParentBackground();
        
        // Must precede calcShowDirection, which reads mIconRect.
        readIntent();
        
        calcShowDirection();
        
        //启动监控服务
        Utils.startMonitorService(this);
        
        MobclickAgent.onEvent(this, "shortcut", mLabel);
        MobclickAgent.updateOnlineConfig(this);
    }
    
    /**
     * Opens down when the icon top is above two thirds of the window height. With integer math an
     * 800-pixel window gives 800/3*2 = 532, so an icon top of 400 opens down and 600 opens up.
     */
    private void calcShowDirection() {
        // 判断是否向下展示
        mDown = mIconRect.top < mWindowRect.height()/3*2;
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            mIconRect = intent.getSourceBounds();
            mCateKey = intent.getStringExtra("cate_key");
            mCateParent = intent.getStringExtra("cate_parent");
            mLabel = intent.getStringExtra("cate_label");
            
            // 非快捷图标
            if (mIconRect == null) {
                // 处理状态栏图标
                int dimen = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
                // Without source bounds, an icon-sized rectangle is centred 25 dp from the top. At
                // density 1.5 the top is (int)(37.5 + 0.5) = 38, and a 72-pixel icon in a
                // 480-pixel window spans 204 to 276.
                int topMargin = 25;
                float density = getResources().getDisplayMetrics().density;
                int top = (int)((topMargin * density) + 0.5);
                mIconRect = new Rect((mWindowRect.width()-dimen)/2, top, (mWindowRect.width()-dimen)/2+dimen, dimen+top);
            }
        }
    }
    
    /**
     * Above ECLAIR_MR1 this uses getSourceBounds; otherwise it reads the mSourceBounds field by
     * reflection, logging any failure and leaving mIconRect unchanged.
     */
    private void readIconRect(Intent intent) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) 
        {
            mIconRect = intent.getSourceBounds();
        }
        else
        {
            Class<Intent> klass = Intent.class;
            try {
                Field field = klass.getField("mSourceBounds");
                field.setAccessible(true);
                mIconRect = (Rect) field.get(intent);
            } catch (SecurityException e) {
                Log.e("error", e.toString());
            } catch (NoSuchFieldException e) {
                Log.e("error", e.toString());
            } catch (IllegalArgumentException e) {
                Log.e("error", e.toString());
            } catch (IllegalAccessException e) {
                Log.e("error", e.toString());
            }
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key-down, Back included, is consumed and starts the close animation instead of the
        // default handling; key-up events go to default handling.
        if(event.getAction()==KeyEvent.ACTION_DOWN) {
            mShortcutView.close(mDown);
            return true;
        }else{
            return super.dispatchKeyEvent(event);
        }
    }
    
    @Override
    protected void onPause() {
        //友盟统计数据
        super.onPause();
        MobclickAgent.onPause(this);
        
        //关闭本Activity
        finish();
    }
    
    @Override
    protected void onResume() {
        //友盟统计数据
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    private void setParentBackground () {
        View parent = this.findViewById(R.id.parent);
        
        Utils.setParentBackground(this, parent, R.drawable.shortcut_activity_bg);
    }
}
