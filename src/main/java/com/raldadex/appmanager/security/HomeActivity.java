/*
 * Hosts the main screen: a grid of top-level categories read from a content provider, and a
 * ViewFlipper holding three container views (application, website, system), of which one is shown
 * at a time. onCreate treats the launch as a first run when the category table is empty. On a
 * first run it seeds the table from the category.xml asset; on later runs it may apply a system
 * patch instead. It then builds the grid and picks the start container from the launching intent.
 * Grid taps, key events, activity results and lifecycle events are routed to the current
 * container, which is destroyed when another one is shown; the options menu adds settings,
 * sharing, feedback and an about dialog.
 */
package com.raldadex.appmanager.security;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.meldevex.android.adapter.CategoryAdapter;
import com.meldevex.android.adapter.ShareAppListAdapter;
import com.meldevex.android.data.Category;
import com.meldevex.android.data.DataItem;
import com.meldevex.android.data.ShareAppItem;
import com.meldevex.android.patch.SystemPatch;
import com.meldevex.android.util.AppPreferenceManager;
import com.meldevex.android.util.Config;
import com.meldevex.android.util.Consts;
import com.meldevex.android.util.Utils;
import com.meldevex.android.xmlparser.CategoryParser;
import com.meldevex.android.xmlparser.ParserPool;
import com.meldevex.android.xmlparser.XMLParser;
import com.meldevex.settings.SettingsActivity;
import com.raldadex.appmanager.security.database.CategoryProvider;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HomeActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Indexes of the three children that initFlipper adds to mFlipper, also stored in
	 * mStartContainer; the add order there must match these numbers.
	 */
	private static final int APPLICATION_CONTAINER = 0;
	private static final int WEBSITE_CONTAINER = 1;
	private static final int SYSTEM_CONTAINER = 2;
	
	private ArrayList<Category> mNavigateItems;
	public boolean mFirstRun = false;
	/**
	 * Screen density shared by the whole process; it is measured once, in the first onCreate that
	 * finds it still 0 (for example 1.5 on a high-density display), and reused by later instances.
	 */
	public static float PIXEL_DENSITY = 0;
	/**
	 * Points at the most recently created activity; onCreate sets it and nothing here clears it.
	 */
	public static HomeActivity INSTANCE;
	private ViewFlipper mFlipper;
	/**
	 * The container now on screen; showContainer compares against it so that picking the same
	 * container again does not reload it, and it receives key events and activity results.
	 */
	private Container mCurrentContainer;
	
	private ImageView mChangeBG;
	
	//start with what 
	private Category mStartNavigate;
	/**
	 * Start state filled by readIntent: mStartContainer is a flipper index, and mStartCategoryKey
	 * is the intent's CATEGORY extra that the container's onLoad receives; onItemClick clears the
	 * key so later taps load without it.
	 */
	private int mStartContainer;
	private String mStartCategoryKey;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		INSTANCE = this;
		// Only the first instance in a process measures the density; later ones keep the stored
		// value.
		if(PIXEL_DENSITY == 0){
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			PIXEL_DENSITY = metrics.density;
		}
		// Notifications are cancelled by ids equal to the layout resource ids R.layout.home and
		// R.layout.item_container, so whatever posts them must use the same ids.
		removeNewAppNotification();
		removeNewVersionNotification();
		if(AppPreferenceManager.isWallpaper(this)){
			setBackgroundWithWallPaper();
		} else {
			setParentBackground();
		}
		
		Utils.startMonitorService(this);
		initFlipper();
		
		// checkFirstRun must run before the branch, since both the branch and initCategoryDatabase
		// read mFirstRun.
		checkFirstRun();
		if(mFirstRun){
			// On a first run the country preference is forced to 1 before checkIsInChina reads it,
			// so Config.mIsInChina ends up true.
			AppPreferenceManager.writeProperty(this, 
					AppPreferenceManager.PREFERENCE_KEY_COUNTRY, 
					1);
			checkIsInChina();
			// The table has to be seeded before loadNavigate queries it; readIntent needs the
			// filled mNavigateItems, and showContainer needs the children that initFlipper added.
			initCategoryDatabase();
			loadNavigate();
			
			readIntent();
			showContainer(mStartNavigate, mStartContainer);
		} else {
			checkIsInChina();
			initCategoryDatabase();
			// The patch runs before loadNavigate, so a nav_system row the patch inserts already
			// appears in the grid.
			patchSystem();
			loadNavigate();
			
			readIntent();
			showContainer(mStartNavigate, mStartContainer);
			
			// Analytics error reporting and the online config refresh run only on launches that
			// are not first runs.
			MobclickAgent.onError(this);
			MobclickAgent.updateOnlineConfig(this);
		}
	}
	
	/**
	 * True when at least one category row has the key nav_system; a null cursor counts as false.
	 */
	private boolean checkPatchSysCategory(){
		boolean result = false;
		Uri uri = CategoryProvider.CategoryColumns.CONTENT_URI;
		String sel = "key=?";
		String[] sels = new String[]{"nav_system"};
		Cursor c = getContentResolver().query(uri, null, sel, sels, null);
		if(c != null){
			final int count = c.getCount();
			if(c != null)c.close();
			result = count > 0;
		}
		return result;
	}
	
	private void patchSystem(){
		// The patch is applied only while no nav_system row exists, and release is called right
		// after patch.
		if(!checkPatchSysCategory()){
			SystemPatch patch = new SystemPatch();
			patch.patch(this);
			patch.release();
		}
	}
	/**
	 * Get Navigate
	 * @param key the navigate key
	 * @return the matching navigate, or null
	 */
	public Category getNavigate(String key){
		// Returns the first category whose key matches, or null; mNavigateItems is null until
		// loadNavigate has run.
		for(Category c : mNavigateItems){
			if(c.mKey.equals(key)){
				return c;
			}
		}
		return null;
	}
	
	/**parse the intent and start with
	 * the parent category 's fragment
	 */
	private void readIntent(){
		// Defaults to the first grid category and the application container, so mNavigateItems
		// must hold at least one row.
		mStartNavigate = mNavigateItems.get(0);
		mStartContainer = APPLICATION_CONTAINER;
		mStartCategoryKey = null;
		Intent intent = getIntent();
		if(intent != null){
			// The PARENT extra is matched against each category's mChild, not its key; the
			// CATEGORY extra is handed on to the container's onLoad.
			String child = intent.getStringExtra("PARENT");
			mStartCategoryKey = intent.getStringExtra("CATEGORY");
			if(child != null){
				mStartNavigate = getNavigateByChild(child);
				parseContainerByNavigate(mStartNavigate.mKey);
			}
		}
	}
	
	private void parseContainerByNavigate(String navigate){
		// Keys not listed here, such as "file", leave mStartContainer unchanged, which readIntent
		// has already set to APPLICATION_CONTAINER.
		if(navigate.equals("application")){
			mStartContainer = APPLICATION_CONTAINER;
		} else if(navigate.equals("website")){
			mStartContainer = WEBSITE_CONTAINER;
		} else if(navigate.equals("nav_system")){
			mStartContainer = SYSTEM_CONTAINER;
		}
	}
	
	public Category getNavigateByChild(String child){
		for(Category c : mNavigateItems){
			// Returns the first category whose mChild equals the argument, or null when none does.
			if(c.mChild.equals(child)){
				return c;
			}
		}
		return null;
	}
	
	private void removeNewAppNotification(){
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(R.layout.home);
	}
	
	private void removeNewVersionNotification(){
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(R.layout.item_container);
	}
	
	public ApplicationContainer getApplicationContainer(){
		// Child 0 is the ApplicationContainer added by initFlipper; returns null while the flipper
		// has not been looked up.
		return mFlipper==null?null:((ApplicationContainer)mFlipper.getChildAt(0));
	}
	private void initFlipper(){
		// The guard keeps a second call from adding the three containers again.
		if(mFlipper == null){
			mFlipper = (ViewFlipper) findViewById(R.id.flipper);
			//add application container
			mFlipper.addView(new ApplicationContainer(this), APPLICATION_CONTAINER, generateLayoutParams());
			mFlipper.addView(new WebsiteContainer(this), WEBSITE_CONTAINER, generateLayoutParams());
			mFlipper.addView(new SystemContainer(this), SYSTEM_CONTAINER, generateLayoutParams());
		}
	}
	
	private ViewGroup.LayoutParams generateLayoutParams(){
		// Each container fills the flipper's width and wraps its height.
		return new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
	}
	
	/**show the container
	 * @param navigate the selected navigate category
	 * @param containerIndex which container to start with
	 */
	private void showContainer(Category navigate, int containerIndex){
		mFlipper.setDisplayedChild(containerIndex);
		Container container = (Container) mFlipper.getChildAt(containerIndex);
		//show the navigate's view and load it's data
		if(!container.equals(mCurrentContainer)){
			if(mCurrentContainer != null){
				mCurrentContainer.onDestroy();
			}
			container.onLoad(mStartCategoryKey);
			mCurrentContainer = container;
		}
	}
	
	
	
	private void loadNavigate(){
		// The list is cleared before it is refilled, so a repeated call does not duplicate grid
		// entries.
		if(mNavigateItems == null){
			mNavigateItems = new ArrayList<Category>();
		} else {
			mNavigateItems.clear();
		}
		
		
		Uri uri = CategoryProvider.CategoryColumns.CONTENT_URI;
		// Four keys are matched; with a null sort order, rows come back in the provider's default
		// order, and grid positions follow that order.
		String sel = "key=? OR key=? OR key=? OR key=?";
		String[] sels = new String[]{
				"application",
				"website",
				"file",
				"nav_system"};
		Cursor c = getContentResolver().
				query(uri, null, sel, sels, null);
		
		while(c.moveToNext()){
			// The projection is null, so these positional indexes (0 id, 2 key, 4 sort, 5 parent,
			// 6 child, 7 isparent) depend on the provider's column order.
			int id =  c.getInt(0);
			String key = c.getString(2);
			// Label and icon come from the Consts maps keyed by the row's key, not from the row's
			// stored label or thumbnail.
			String label = getString(
					Consts.mDefaultCategoryString.get(key));
			int sort = c.getInt(4);
			String parent = c.getString(5);
			String child = c.getString(6);
			String isparent = c.getString(7);
			
			Category cate = new Category();
			cate.mId = id;
			cate.mKey = key;
			cate.mLabel = label;
			cate.mSort = sort;
			cate.mChild = child;
			cate.mIsParent = isparent;
			cate.mParent = parent;
			cate.mIcon = getResources().getDrawable(Consts.mDefaultCategoryDrawable.get(key));
			
			mNavigateItems.add(cate);
		}
		if(c != null)c.close();
		GridView navigate = (GridView) findViewById(R.id.grid);
		// This activity is the grid's click listener; onItemClick uses the tapped position
		// directly.
		navigate.setAdapter(new CategoryAdapter(this, mNavigateItems));
		navigate.setOnItemClickListener(this);
	}
	
	
	private void initCategoryDatabase(){
		//first run install default categories
		if(mFirstRun){
			// The parser is registered in ParserPool under "category" before parseXML runs, and it
			// fills cates with Category items.
			XMLParser xml = new XMLParser();
			ArrayList<DataItem> cates = new ArrayList<DataItem>();
			CategoryParser parser = new CategoryParser("category", cates);
			ParserPool.put("category", parser);
			// An IOException stops the inserts and is ignored; rows already inserted stay, and if
			// none were inserted, the next launch again counts as a first run.
			try {
				xml.parseXML(getAssets().open("category.xml"));
		        
				Iterator ite = cates.iterator();
				Uri uri = CategoryProvider.CategoryColumns.CONTENT_URI;
				// One ContentValues object is reused, and every column is put on each pass, so no
				// value carries over from the previous row; thumbnail is always an empty string.
				ContentValues values = new ContentValues();
				Category cate;
				while(ite.hasNext()){
					cate = (Category) ite.next();
					values.put("sort", cate.mSort);
					values.put("label", cate.mLabel);
					values.put("key", cate.mKey);
					values.put("thumbnail", "");
					values.put("parent", cate.mParent);
					values.put("isparent", cate.mIsParent);
					values.put("type", cate.mType);
					values.put("child", cate.mChild);
					getContentResolver().insert(uri, values);
				}
			} catch (IOException e) {
			}
		}
	}
	
	
	private void checkFirstRun(){
		Uri uri = CategoryProvider.CategoryColumns.CONTENT_URI;
		// Both a null cursor and zero rows mean a first run; the cursor is closed once it has been
		// counted.
		Cursor c = getContentResolver().query(
				uri, null, null, null, null);
		if(c != null){
			if(c.getCount() > 0){
				mFirstRun = false;
			} else {
				mFirstRun = true;
			}
			c.close();
			c = null;
		} else {
			mFirstRun = true;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
		// The grid position doubles as the flipper index, so the grid order must match the
		// constants: position 0 application, 1 website, 2 system. The intent's category key is
		// cleared so it is not reapplied.
		Category navigate = (Category) adapter.getAdapter().getItem(pos);
		mStartCategoryKey = null;
		showContainer(navigate, pos);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session start, paired with onPause below.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	private void setParentBackground(){
		View parent = findViewById(R.id.parent);
		Utils.setParentBackground(this, parent, R.drawable.background);
	}
	
	private void setBackgroundWithWallPaper(){
		View parent = findViewById(R.id.parent);
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
		// The wallpaper drawable becomes the root view's background when the wallpaper preference
		// is set.
		Drawable wallpaperDrawable = wallpaperManager.getFastDrawable();
		parent.setBackgroundDrawable(wallpaperDrawable);
	}
	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The current container sees each key event first; if it returns true the event is
		// consumed, otherwise the activity handles it.
		if(mCurrentContainer == null || !mCurrentContainer.dispatchKeyEvent(event)){
			return super.dispatchKeyEvent(event);
		}
		return true;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(mCurrentContainer != null){
			// Results go only to the current container and are dropped when none is shown.
			mCurrentContainer.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	private int mCountrySelected = 0;
	private void showChooseCountryDialog(){
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_choose_country_title)
		.setSingleChoiceItems(R.array.country, 0, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				mCountrySelected = whichButton;
			}
		})
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
				switch (mCountrySelected) {
				case 0:
					//other
					AppPreferenceManager.writeProperty(HomeActivity.this, 
							AppPreferenceManager.PREFERENCE_KEY_COUNTRY, 
							0);
					break;
				case 1:
					//China
					AppPreferenceManager.writeProperty(HomeActivity.this, 
							AppPreferenceManager.PREFERENCE_KEY_COUNTRY, 
							1);
					break;

				default:
					break;
				}
				checkIsInChina();
				initCategoryDatabase();
				loadNavigate();
				
				readIntent();
				showContainer(mStartNavigate, mStartContainer);
				
			}
		})
		.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				int country = AppPreferenceManager.getChosenCountry(HomeActivity.this);
				if(country < 0){
					System.exit(0);
				}
			}
		});
		
		dialog.show();
	}
	
	private void checkIsInChina(){
		// Only the stored value 1 sets the flag; any other value gives false.
		int country = AppPreferenceManager.getChosenCountry(this);
		Config.mIsInChina = (country == 1);
	}
	///////////////////////////////////
	//
	//   Options menu
	//
	///////////////////////////////////
	private static final int MENU_ID_SHARE = 0;
	/**
	 * Item ids compared in onOptionsItemSelected.
	 */
	private static final int MENU_ID_ABOUT = 1;
	private static final int MENU_ID_SETTINGS = 2;
	private static final int MENU_ID_RATE = 3;
	private static final int MENU_ID_FEEDBACK = 4;
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// All four items are added with the same order value, 1.
		menu.add(0, MENU_ID_SETTINGS, 1, R.string.menu_settings)
		.setIcon(R.drawable.ic_menu_preferences);
		menu.add(0, MENU_ID_SHARE, 1, R.string.menu_share)
		.setIcon(R.drawable.ic_menu_share);
		menu.add(0, MENU_ID_FEEDBACK, 1, R.string.menu_feedback)
		.setIcon(R.drawable.ic_menu_feedback);
		menu.add(0, MENU_ID_ABOUT, 1, R.string.menu_about)
		.setIcon(R.drawable.ic_menu_info_details);		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// After handling an item, the method still returns the superclass result.
		switch (item.getItemId()) {
		case MENU_ID_SHARE:
			showShareDialog();
			break;

		case MENU_ID_ABOUT:
			showAboutDialog();
			break;
			
		case MENU_ID_SETTINGS:
			showSettingsActivity();
			break;
			
		case MENU_ID_FEEDBACK:
			Intent intent = new Intent(this, FeedbackActivity.class);
			startActivity(intent);
			break;
			
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	
	private void showSettingsActivity(){
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}
	
	private void showAboutDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.app_name);
		String msg;
		try {
			// about_info is formatted with the app name and the version name, followed by three
			// more lines joined by CRLF; if the package lookup fails, the message is just "1.0.0".
			msg = getString(R.string.about_info, 
					getString(R.string.app_name), 
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			msg += "\r\n" + getString(R.string.company);
			msg += "\r\n" + getString(R.string.company_web);
			msg += "\r\n" + getString(R.string.tech_email);
		} catch (PackageManager.NameNotFoundException e1) {
			msg = "1.0.0";
		}
		
		TextView tv = new TextView(this);
		tv.setTextSize(18f);
		// Web addresses in the message are turned into links.
		tv.setAutoLinkMask(Linkify.WEB_URLS);
		tv.setText(msg);
		tv.setClickable(false);
		tv.setPadding(15, 0, 0, 0);
		dialog.setView(tv);
		dialog.setPositiveButton(R.string.ok, null);
		dialog.show();
	}
	
	private void showShareDialog(){
		
		ArrayList<Uri> uris = new ArrayList<Uri>();
		String mimeType = "text/plain";
		// A country value of 1 selects one file name and any other value selects the other; the
		// name fills the %s in shareUrl.
		int country = AppPreferenceManager.getChosenCountry(this);
		String shareUrl = "http://203.0.113.10/superappmanager/res/%s";
		if(country == 1){
			uris.add(Uri.parse(String.format(shareUrl, "superappmanager_china.apk")));
		} else {
			uris.add(Uri.parse(String.format(shareUrl, "superappmanager_other.apk")));
		}
		
		if(uris.size() == 0) return;
		
		final Intent intent = new Intent();
		if(mimeType == null){
			mimeType = "image/jpeg";
		}
		
		// mimeType is "text/plain", so this branch runs: the URIs are joined with newlines into
		// EXTRA_TEXT, and a single URI gets no newline.
		if (mimeType.contains("text")) {
			intent.setAction(Intent.ACTION_SEND);
			intent.setType(mimeType);
			StringBuilder builder = new StringBuilder();
			final int size = uris.size();
			Uri uri;
			
			for(int i=0;i<size;i++){
				uri = uris.get(i);
				builder.append(uri);
				if(i != size - 1){
					builder.append('\n');
				}
			}
			
			intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
		} else {
			if (uris.size() == 1) {
				intent.setAction(Intent.ACTION_SEND);
				final Uri u = uris.get(0);
				intent.putExtra(Intent.EXTRA_STREAM, u);
			} else {
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putExtra(Intent.EXTRA_STREAM, uris);
			}
			intent.setType(mimeType);
		}

		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// Put up the chooser dialog
		final PackageManager pManager = getPackageManager();
		// Every activity that can handle the send intent is wrapped, with its label, icon, the
		// shared intent and its ResolveInfo, in the custom dialog's list.
		final List<ResolveInfo> appList = pManager
				.queryIntentActivities(intent, 0/* no flags */);
		final int count = appList.size();
		ResolveInfo info;
		String label;
		Drawable icon;
		ShareAppItem item;
		final ArrayList<ShareAppItem> shareAppItems = new ArrayList<ShareAppItem>();
		for (int j = 0; j != count; ++j) {
			info = appList.get(j);
			label = info.loadLabel(pManager).toString();
			icon = info.loadIcon(pManager);
			item = new ShareAppItem(icon, label, intent, info);
			shareAppItems.add(item);

		}
		final ShareAppListAdapter adapter = new ShareAppListAdapter(this,
				shareAppItems);

		final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setTitle(R.string.menu_share).setIcon(R.drawable.ic_menu_share);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the clicked row, and it indexes shareAppItems in the same order the
				// adapter shows.
				final ShareAppItem item = shareAppItems.get(which);
				startResolvedActivity(item.intent, item.info);
			}
		});
		// Called from the UI thread, runOnUiThread runs the Runnable at once.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				builder.show();
			}
		});
	}
	
	private void startResolvedActivity(Intent intent, ResolveInfo info) {
		// The intent is copied and given an explicit component, so only the activity chosen in the
		// dialog receives it.
		final Intent resolvedIntent = new Intent(intent);
		final ActivityInfo ai = info.activityInfo;
		resolvedIntent.setComponent(new ComponentName(
				ai.applicationInfo.packageName, ai.name));
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startActivity(resolvedIntent);
			}
		});
	}
	@Override
	protected void onStop() {
		super.onStop();
		// When no process of this package is in the foreground (for example after switching to
		// another app), the activity kills its own process.
		if(!isAppOnForeground()){
			 android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	
	public boolean isAppOnForeground() {
		boolean result = false;
		// Returns a list of application processes that are running on the
		// device
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses != null) {
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				// The name of the process that this object is associated with.
				if (appProcess.processName.equals(packageName)
						&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
}
