/*
 * Shows a lock screen over a protected app and opens that app once the stored app-lock password is
 * typed. onCreate first fills up to three recommendation slots from content provider rows, then
 * draws the wallpaper behind the form, wires the password field and OK button, and reads the
 * target package and class from the launching intent. The text watcher and the button both check
 * input with PasswordDialog.verifyPWD. On success they launch the target and call
 * Utils.updateProtectedAppsService with its package name. Success, a pause or a back press all
 * finish the activity, so it never stays behind the target.
 */
package com.meldevex.app.protect;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldevex.android.util.Utils;
import com.meldevex.settings.PasswordDialog;
import com.raldadex.appmanager.security.R;
import com.raldadex.appmanager.security.database.CategoryProvider;
import com.raldadex.appmanager.security.database.Data;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class EnterPasswordActivity extends Activity {
	private ActivityManager mActivityManager;

	private EditText mPwdInput;
	private TextView mOkBtn;
	/**
	 * Both stay null until readIntent runs at the end of onCreate, after the listeners are
	 * attached; the listeners read them only on later user input, so they are set by then.
	 */
	private String mPackageName;
	private String mClassName;
	
	/**
	 * apps keeps provider rows in cursor order and app_views keeps the three slot layouts; index i
	 * in both lists means the same recommendation, and onAppClick relies on that pairing.
	 */
	private ArrayList<Data> apps = new ArrayList<Data>();
	private ArrayList<LinearLayout> app_views = new ArrayList<LinearLayout>();
	LinearLayout adview;
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// A system alert window type lets this screen draw above the app it protects.
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		setContentView(R.layout.enter_password_activity);
		mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		
		// Must follow setContentView, because readPushApps looks up the slot views with
		// findViewById.
		readPushApps();
		
		setBackgroundWithWallPaper();
		
		initPwdInput();
		
		readIntent();
		MobclickAgent.onEvent(this, "lockapp", mPackageName);
	}

	private void readPushApps() {
		Uri uri = CategoryProvider.DataColumns.CONTENT_URI;
		// The LIKE pattern matches every category that starts with the given prefix, since % is
		// the SQL wildcard.
		String selection="category LIKE 'meldevex.key.apppush%'";
		Cursor c = getContentResolver()
				.query(uri, null, selection, null, null);
		if (c == null)
			return;
		while (c.moveToNext()) {
			
			// Columns are read by position from 1 to 7 and column 0 is skipped, so this order must
			// match the provider's column order; a null projection returns all columns.
			String cate = c.getString(1);
			String type = c.getString(2);
			String data1 = c.getString(3);
			String data2 = c.getString(4);
			String data3 = c.getString(5);
			String sync = c.getString(6);
			int sort = c.getInt(7);
			Data data = new Data(cate, type, data1, data2, data3, sync,sort);
			apps.add(data);
		}
		c.close();
		
		View apps_view = findViewById(R.id.recommend_view);
		// The recommendation area is made visible only when at least one row was read.
		if(apps.size()!=0){
			apps_view.setVisibility(View.VISIBLE);
			app_views.add((LinearLayout)findViewById(R.id.app1));
			app_views.add((LinearLayout)findViewById(R.id.app2));
			app_views.add((LinearLayout)findViewById(R.id.app3));
			
			// only as many apps as there are slots in the layout
			for(int i=0;i<apps.size() && i<app_views.size();i++){
				LinearLayout appView = app_views.get(i);
				Data appData = apps.get(i);
				
				// Each slot must keep the icon as child 0 and the title as child 1, or these casts
				// fail. data3 is the title and data1 is the icon key; onAppClick opens data2.
				TextView title = (TextView)appView.getChildAt(1);
				title.setText(appData.data3);
				
				ImageView icon = (ImageView)appView.getChildAt(0);
				icon.setImageBitmap(Utils.getAppPushIcon(this,appData.data1));
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	private void initPwdInput() {
		mPwdInput = (EditText) findViewById(R.id.pwd);
		mPwdInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every keystroke, so the app unlocks as soon as the text matches without
				// pressing OK: with password "1234", the fourth digit unlocks. A non-matching
				// entry is cleared only when it reaches 6 characters.
				boolean verify = PasswordDialog.verifyPWD(EnterPasswordActivity.this,
						s.toString());
				if(verify){
					Utils.launchApp(EnterPasswordActivity.this,mPackageName,mClassName);
					Utils.updateProtectedAppsService(EnterPasswordActivity.this,false,mPackageName,false);
					finish();
				}else if(s.length() == 6){
					wrongPWD();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		mOkBtn = (TextView) findViewById(R.id.ok);
		mOkBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button checks whatever has been typed; empty text always fails verifyPWD and
				// shakes the field.
				String pwd = mPwdInput.getText().toString();
				boolean verify = PasswordDialog.verifyPWD(EnterPasswordActivity.this,pwd);
				if(verify){
					Utils.launchApp(EnterPasswordActivity.this,mPackageName,mClassName);
					Utils.updateProtectedAppsService(EnterPasswordActivity.this,false,mPackageName,false);
					finish();
				}else{
					wrongPWD();
				}
			}
		});
	}

	public void wrongPWD() {
		// Clearing calls onTextChanged again with empty text, which neither verifies nor has
		// length 6, so the watcher does not loop.
		mPwdInput.setText("");
		Animation shake = AnimationUtils.loadAnimation(
				EnterPasswordActivity.this, R.anim.shake);
		mPwdInput.startAnimation(shake);
	}

	private void setBackgroundWithWallPaper() {
		View parent = findViewById(R.id.parent);
		WallpaperManager wallpaperManager = WallpaperManager
				.getInstance(this);
		Drawable wallpaperDrawable = wallpaperManager.getFastDrawable();
		parent.setBackgroundDrawable(wallpaperDrawable);
	}
	
	private void readIntent(){
		Intent intent = getIntent();
		Bundle bundle = null;
		if(intent !=null ){
			bundle = intent.getExtras();
			// These keys must be supplied by whatever starts this activity.
			mPackageName = bundle.getString("package_name");
			mClassName = bundle.getString("class_name");
		} 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Any loss of foreground finishes the lock screen, including starting the target after a
		// successful unlock, so each protected launch needs a fresh instance.
		Utils.updateProtectedAppsService(this,false,mPackageName,false);
		MobclickAgent.onPause(this);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// backHome stops the target package and brings up the home screen, so the protected
			// app is not left showing; the key then still goes on to the superclass.
			backHome();
			Utils.updateProtectedAppsService(this,false,mPackageName,false);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void backHome(){
		if(!TextUtils.isEmpty(mPackageName)){
			mActivityManager.restartPackage(mPackageName);
		}
		
		Intent backhome = new Intent(Intent.ACTION_MAIN);
		backhome.addCategory(Intent.CATEGORY_HOME);
		backhome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(backhome);
	}

	/**
	 * Slot ids map to apps indexes 0 to 2. data2 is opened as a website, and the analytics label
	 * is title(data1). Slots 2 and 3 act only when at least that many rows were read.
	 */
	public void onAppClick(View v) {
		switch (v.getId()) {
		case R.id.app1:
			Utils.launchWebsite(this,apps.get(0).data2);
			MobclickAgent.onEvent(this, "hotapp",apps.get(0).data3+"("+apps.get(0).data1+")");
			break;
		case R.id.app2:
			if(apps.size()>=2){
				Utils.launchWebsite(this,apps.get(1).data2);
				MobclickAgent.onEvent(this, "hotapp",apps.get(1).data3+"("+apps.get(1).data1+")");
			}
			break;
		case R.id.app3:
			if(apps.size()>=3){
				Utils.launchWebsite(this,apps.get(2).data2);
				MobclickAgent.onEvent(this, "hotapp",apps.get(2).data3+"("+apps.get(2).data1+")");
			}
			break;
		}
	}
}
