/*
 * Lists app records from ItemManager with each one's memory use, and lets the user end an app,
 * mark or unmark it for auto end, or uninstall it. onLoad loads the categories, shows them and
 * starts a ProgressableTask that reads the memory map into mAppsMemory and opens mAppsCursor. From
 * there mHandler runs a loop: each MSG_READ_SINGLE_APP_INFO turns one cursor row into a
 * SystemAppInfo in mSystemApps. After the last row, MSG_READ_MEMO fills in RAM and pid from the
 * map and sorts the list. A tap on a list row opens a pop menu for that app. The menu gallery
 * offers refresh, which releases all read state and starts over, and end all.
 */
package com.raldadex.appmanager.security;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldevex.android.adapter.CategoryAdapter;
import com.meldevex.android.adapter.MenuAdapter;
import com.meldevex.android.adapter.SystemAppItemAdapter;
import com.meldevex.android.data.AppMemory;
import com.meldevex.android.data.Category;
import com.meldevex.android.data.MenuItem;
import com.meldevex.android.data.SystemAppInfo;
import com.meldevex.android.guide.GuideWindowManager;
import com.meldevex.android.util.DataOperator;
import com.meldevex.android.util.ProgressableRunnable;
import com.meldevex.android.util.ProgressableTask;
import com.meldevex.android.util.SystemAppInfoUtils;
import com.meldevex.android.util.ToastUtil;
import com.meldevex.android.util.Utils;
import com.meldevex.android.view.gallery.AdapterView;
import com.meldevex.android.view.gallery.Gallery;
import com.meldevex.android.view.popmenu.AppItemPopMenuAdapter;
import com.meldevex.android.view.popmenu.PopMenu;
import com.meldevex.android.view.popmenu.PopMenuItem;
import com.raldadex.appmanager.security.database.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/*=========================================================================================

This class shows the installed apps with their memory use and lets the user end,
mark for auto end or uninstall them

=========================================================================================*/
public class SystemContainer extends Container implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, PopMenu.OnPopMenuItemClickListener,android.widget.AdapterView.OnItemClickListener {
	/**
	 * What mHandler can be asked to do: read one more cursor row, or apply the memory figures once
	 * every row has been read.
	 */
	private static final int MSG_READ_SINGLE_APP_INFO = 0;
	private static final int MSG_READ_MEMO= 1;
	
	/**
	 * EDIT_STATE_EDIT holds while the menu gallery is visible. dispatchKeyEvent checks it to
	 * decide whether back closes the menu.
	 */
	protected static final int EDIT_STATE_EDIT = 0;
	protected static final int EDIT_STATE_NORMAL = 1;
	protected int mEditState = EDIT_STATE_NORMAL;

	protected Gallery mMenuGallery;
	protected MenuAdapter mMenuAdapter;
	protected ArrayList<MenuItem> mMenuItems;
	protected ImageView mMenuTrigger;
	/**
	 * Holds the value the next trigger click passes to showMenu, not the current visibility. It
	 * starts true while the constructor hides the menu, so the first click shows the menu and then
	 * flips the flag to false.
	 */
	protected boolean mMenuShowing = true;

	protected Gallery mCategoryGallery;
	protected TextView mCategoryTitle;
	protected CategoryAdapter mCategoryAdapter;
	protected ArrayList<Category> mCategories;
	/**
	 * Set to the first category by loadAppCursor. getMenuItems returns items only for a non-null
	 * category, so the menu is empty until the first read has run.
	 */
	public Category mCurrentHandleCategory;
	
	private ListView mList;
	private SystemAppItemAdapter mSystemAppItemAdapter;
	private ArrayList<SystemAppInfo> mSystemApps;
	
	/**
	 * Maps a package name to its AppMemory. readAppMemory looks it up by SystemAppInfo.pkg, and a
	 * missing key means the app is not running.
	 */
	private HashMap<String, AppMemory> mAppsMemory;
	/**
	 * readAppInfo advances this cursor by one row per handler message. It is closed and set to
	 * null when the rows run out or on release.
	 */
	private Cursor mAppsCursor;
	private ProgressableTask mReadTask;
	private ProgressableTask mEndTask;
	/**
	 * The app endSingleApp acts on. onPopMenuItemClick sets it just before the call, and the task
	 * reads it when it runs.
	 */
	private SystemAppInfo mEndApp;
	
	protected PopMenu mItemPopMenu;
	protected AppItemPopMenuAdapter mItemPopMenuAdapter;
	protected ArrayList<PopMenuItem> mPopMenuItems;
	
	/**
	 * inflate must come first because every init method below uses findViewById. The closing
	 * showMenu(false, null) hides the gallery and gives it an empty item list.
	 */
	public SystemContainer(HomeActivity context) {
		super(context);
		inflate(R.layout.system_container);
		initListView();
		initCategoryTitle();
		initMenuTrigger();
		initItemPopMenu();
		showMenu(false, null);
	}
	
	protected void initMenuTrigger() {
		mMenuTrigger = (ImageView) findViewById(R.id.menu_trigger);
		mMenuTrigger.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the flag before flipping it, so successive clicks alternate between show
				// and hide.
				showMenu(mMenuShowing, mCurrentHandleCategory);
				mMenuShowing = !mMenuShowing;
			}
		});
	}

	/**
	 * mEditState follows the menu's visibility. The back key relies on it to close the menu.
	 */
	protected void showMenu(boolean show, Category cate) {
		// The gallery is looked up and its listener registered only once, on the first call.
		if(mMenuGallery == null) {
			mMenuGallery = (Gallery) findViewById(R.id.menu_gallery);
			mMenuGallery.setOnItemClickListener(this);
		}
		if(show) {
			mMenuGallery.setVisibility(View.VISIBLE);
			mEditState = EDIT_STATE_EDIT;
		} else {
			mMenuGallery.setVisibility(View.GONE);
			mEditState = EDIT_STATE_NORMAL;
		}
		if (mMenuAdapter == null) {
			mMenuAdapter = new MenuAdapter(mContext, getMenuItems(cate));
		} else {
			mMenuAdapter.changeDataSource(getMenuItems(cate));
		}
		mMenuGallery.setAdapter(mMenuAdapter);
	}
	
	protected ArrayList<MenuItem> getMenuItems(Category cate) {
		if(mMenuItems == null) {
			mMenuItems = new ArrayList<MenuItem>();
		}
		// The same list object is cleared and refilled each time, so changeDataSource receives the
		// same list on every call.
		mMenuItems.clear();
		
		// With a null category, as from the constructor and onDestroy, the menu has no items.
		if(cate != null) {
			mMenuItems.add(new MenuItem(mContext, "refresh", mContext.getString(R.string.sys_task_cleaner_menu_refresh), 0));
			mMenuItems.add(new MenuItem(mContext, "end_all_app", mContext.getString(R.string.sys_task_cleaner_menu_end_all_app), 0));
		}
		return mMenuItems;
	}
	
	private void initItemPopMenu() {
		if(mItemPopMenu == null) {
			mItemPopMenu = new PopMenu(mContext);
			mItemPopMenu.setOnPopMenuItemClickListener(this);
			mItemPopMenuAdapter = new AppItemPopMenuAdapter(mContext);
		}
	}
	
	private void showItemPopMenu(SystemAppInfo item) {
		mItemPopMenuAdapter.setActionPool(getPopMenuItems(item));
		mItemPopMenu.setActionAdapter(mItemPopMenuAdapter);
		Rect rect = new Rect();
		mList.getGlobalVisibleRect(rect);
		// Centers a 180 by 250 dp menu over the list. With a density of 2.0 it is 360 by 500 px.
		// For a list rect with left 0, top 100, width 720 and height 1000, barX = (720 - 360) / 2
		// = 180 and barY = 100 + (1000 - 500) / 2 = 350.
		int width = (int) (180 * HomeActivity.PIXEL_DENSITY);
		int height = (int) (250 * HomeActivity.PIXEL_DENSITY);
		int barX = rect.left + (rect.width() - width) / 2;
		int barY = rect.top + (rect.height() - height) / 2;
		mItemPopMenu.show(width, height, barX, barY);
	}

	protected ArrayList<PopMenuItem> getPopMenuItems(SystemAppInfo item) {
		if(mPopMenuItems == null) {
			mPopMenuItems = new ArrayList<PopMenuItem>();
		}
		mPopMenuItems.clear();
		
		if(item != null) {
			// Defaults to the mark action. Items already marked get the unmark key, icon and label
			// instead.
			int res = R.drawable.sys_auto_end_mark;
			String key = "mark_auto_end";
			String label = mContext.getString(R.string.sys_task_cleaner_pop_menu_mark_auto_end);
			if(item.autoEnd) {
				key = "unmark_auto_end";
				res = R.drawable.sys_auto_end_unmark;
				label = mContext.getString(R.string.sys_task_cleaner_pop_menu_unmark_auto_end);
			}
			// A pid of "-1" means not running, as set by readAppInfo and readAppMemory. End app is
			// offered only for running apps.
			if(!item.pid.equals("-1")) {
				mPopMenuItems.add(new PopMenuItem(mContext, "end_app", mContext.getString(R.string.sys_task_cleaner_pop_menu_end_app), R.drawable.sys_task_cleaner_pop_menu_end_app));
			}
			mPopMenuItems.add(new PopMenuItem(mContext, key, label, res));
			mPopMenuItems.add(new PopMenuItem(mContext, "uninstall", mContext.getString(R.string.sys_task_cleaner_pop_menu_uninstall), R.drawable.sys_task_cleaner_pop_menu_uninstall));
		}
		return mPopMenuItems;
	}

	private void readAppsUsedMemory() {
		mAppsMemory = SystemAppInfoUtils.getAllTaskMemoryInfo();
	}
	
	private void readAppMemory() {
		// With no rows there is nothing to update or sort, and the adapter is not notified.
		if(mSystemApps == null || mSystemApps.size() <= 0) {
			return;
		}
		Iterator<SystemAppInfo> it = mSystemApps.iterator();
		while(it.hasNext()) {
			SystemAppInfo info = it.next();
			// If the map is missing, this returns before sorting and notifying, so rows keep their
			// "computing" summary.
			if(mAppsMemory == null) {
				return;
			}
			AppMemory memo = mAppsMemory.get(info.pkg);
			if(memo != null) {
				if(info.pkg.equals(mContext.getPackageName())) {
					// this app's own usage is shown 5 lower once it is above 9
					info.ram = Utils.string2Float(memo.memory);
					// Example: a reading of 15.257 becomes 10.257 and is rounded to two decimals,
					// giving 10.26. A reading of 9 or less is shown unchanged.
					if(info.ram > 9) {
						info.ram -= 5;
						info.ram = (float) Math.round(info.ram * 100) / 100;
					}
				} else {
					info.ram = Utils.string2Float(memo.memory);
				}
				info.summary = mContext.getString(R.string.sys_task_cleaner_summary_ram, String.valueOf(info.ram));
				info.pid = memo.pid;
			} else {
				// A package absent from the map is treated as not running: RAM 0 and pid "-1",
				// which later hides end app for it.
				info.summary = mContext.getString(R.string.sys_task_cleaner_summary_not_running);
				info.ram = 0;
				info.pid = "-1";
			}
		}
		// sorted once every app has its figures; sorting inside the loop would break the iterator
		Collections.sort(mSystemApps);
		// The adapter wraps mSystemApps itself, so one notify shows both the new figures and the
		// new order.
		mSystemAppItemAdapter.notifyDataSetChanged();
	}
	
	/**
	 * With sleep set to true, the read starts one second later. A task is reused while mReadTask
	 * is set. onCancel and releaseReadAppMemory clear it so the next call builds a new task.
	 */
	public void readAllAppsInfo(final boolean sleep) {
		// Reading the memory map before loading the cursor means the map is ready by the time
		// MSG_READ_MEMO runs at the end of the row loop.
		ProgressableRunnable run = new ProgressableRunnable() {
			@Override
			public void run(ProgressableTask pTask) {
				if(sleep) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
				readAppsUsedMemory();
				loadAppCursor();
			}
			@Override
			public void onCancel() {
				mReadTask = null;
			}
		};
		// When a task is reused, the runnable built in this call is discarded. The sleep argument
		// of this call then has no effect.
		if(mReadTask == null) {
			mReadTask = new ProgressableTask(mContext, run, -1, R.string.progress_dialog_reading_app_info, -1, ProgressDialog.STYLE_SPINNER);
		}
		mReadTask.start();
	}	
	
	private void loadAppCursor() {
		// Always uses the first category. mCategories must already hold at least one entry, as
		// onLoad ensures by calling loadCategories first; an empty list would throw
		// IndexOutOfBoundsException.
		final Category cate = mCategories.get(0);
		mCurrentHandleCategory = cate;
		mCategoryAdapter.setSelected(cate);
		// The gallery and title changes are posted to the view's thread instead of being made
		// here.
		mCategoryGallery.post(new Runnable() {
			public void run() {
				mCategoryAdapter.notifyDataSetChanged();
				String t = mContext.getString(R.string.sys_task_cleaner_title, SystemAppInfoUtils.getUsableMemoryInfo(mContext), cate.mLabel);
				mCategoryTitle.setText(t);
			}
		});
		
		// If the cursor is null, no message is sent and the list keeps its previous contents.
		mAppsCursor = ItemManager.loadAllAppItems(mContext);
		if(mAppsCursor != null) {
			if(mSystemApps == null) {
				mSystemApps = new ArrayList<SystemAppInfo>();
			} else {
				mSystemApps.clear();
			}
			// The adapter is built only once around mSystemApps. Later reads clear that same list,
			// so the adapter sees the new rows without being replaced.
			if(mSystemAppItemAdapter == null) {
				mSystemAppItemAdapter = new SystemAppItemAdapter(mContext, mSystemApps);
				mList.post(new Runnable() {
					@Override
					public void run() {
						mList.setAdapter(mSystemAppItemAdapter);
					}
				});
			}
			// Starts the row loop. Each readAppInfo call sends the next message itself.
			mHandler.sendEmptyMessage(MSG_READ_SINGLE_APP_INFO);
		}
	}
	
	
	private void readAppInfo() {
		// Each message consumes one row. A closed cursor, or a moveToNext that returns false, ends
		// the loop.
		if(mAppsCursor != null && !mAppsCursor.isClosed() && mAppsCursor.moveToNext()) {
			SystemAppInfo systemInfo = new SystemAppInfo();
			// Columns 1 to 7 are passed to the Data constructor in this order. Column 0 is not
			// read.
			String cate = mAppsCursor.getString(1);
			String type = mAppsCursor.getString(2);
			String pkg = mAppsCursor.getString(3);
			String data2 = mAppsCursor.getString(4);
			String data3 = mAppsCursor.getString(5);
			String sync = mAppsCursor.getString(6);
			int sort = mAppsCursor.getInt(7);
			systemInfo.pkg = pkg;
			ApplicationInfo info = null;
			try {
				info = mContext.getPackageManager().getApplicationInfo(pkg, 0);
			} catch (PackageManager.NameNotFoundException e) {
				// A package the PackageManager cannot find has its record deleted. info stays
				// null, so no row is added, but the loop still continues.
				DataOperator.deleteData(mContext, pkg);
			}
			if(info != null) {
				systemInfo.icon = info.loadIcon(mContext.getPackageManager());
				String t = info.loadLabel(mContext.getPackageManager()).toString();
				// Falls back to ApplicationInfo.name when the label is empty.
				if(TextUtils.isEmpty(t)) {
					t = info.name;
				}
				systemInfo.service = SystemAppInfoUtils.getComponentName(mContext, pkg);
				systemInfo.pid = "-1"; // default is not running
				// Only the exact value "auto_end", the string the mark action writes, counts as
				// marked.
				systemInfo.autoEnd = !TextUtils.isEmpty(data3) && data3.equals("auto_end");
				systemInfo.title = t;
				systemInfo.ram = 0;
				systemInfo.summary = mContext.getString(R.string.sys_task_cleaner_summary_computing);
				systemInfo.data = new Data(cate, type, pkg, data2, data3, sync, sort);
				mSystemApps.add(systemInfo);
				mSystemAppItemAdapter.notifyDataSetChanged();
			}
			// Sent whether or not a row was added, so every cursor row is handled in its own
			// message and other messages can run in between.
			mHandler.sendEmptyMessage(MSG_READ_SINGLE_APP_INFO);
		} else if(mAppsCursor != null){
			mAppsCursor.close();
			mAppsCursor = null;
			mHandler.sendEmptyMessage(MSG_READ_MEMO);
		}
	}
	
	/**
	 * Created without a Looper argument, this Handler binds to the Looper of the thread that
	 * constructs the container. Both message types are handled on that thread.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case MSG_READ_SINGLE_APP_INFO:
				readAppInfo();
				break;
			case MSG_READ_MEMO:
				readAppMemory();
				break;
			}
		}
	};
	
	public void loadCategories() {
		// The categories are loaded only once. Later calls keep the existing list.
		if(mCategories == null) {
			Category sys = HomeActivity.INSTANCE.getNavigate("nav_system");
			mCategories = new ArrayList<Category>();
			CategoryManager.loadCategory(mContext, mCategories, sys);
		}
	}
	
	protected void initCategoryTitle() {
		mCategoryTitle = (TextView) findViewById(R.id.title);
	}
	
	private void initListView() {
		if(mList == null) {
			mList = (ListView) findViewById(R.id.list);
			mList.setOnItemClickListener(this);
			TextView header = new TextView(mContext);
			header.setTextColor(Color.BLACK);
			header.setText(R.string.sys_task_cleaner_instruction);
			// Passing false makes the header not selectable. The adapter returns null data for its
			// position, and onItemClick skips null items.
			mList.addHeaderView(header, null, false);
		}
	}
	
	protected void showCategory() {
		if (mCategoryGallery == null) {
			mCategoryGallery = (Gallery) findViewById(R.id.gallery);
			mCategoryGallery.setOnItemClickListener(this);
			mCategoryGallery.setOnItemLongClickListener(this);
		}
		if (mCategoryAdapter == null) {
			mCategoryAdapter = new CategoryAdapter(mContext, mCategories);
		} else {
			mCategoryAdapter.changeDataSource(mCategories);
		}
		mCategoryGallery.setAdapter(mCategoryAdapter);
	}
	
	@Override
	public void onLoad(String startCateKey) {
		loadCategories();
		showCategory();
		// The first read starts without the one-second delay.
		readAllAppsInfo(false);
	}
	
	@Override
	public void onDestroy() {
		// Hides and empties the menu, then stops any row loop still in progress.
		showMenu(false, null);
		releaseReadAppMemory();
		mEndTask = null;
	}
	
	private void releaseReadAppMemory() {
		// Clearing mReadTask makes the next readAllAppsInfo build a fresh task. Removing both
		// messages stops a pending row read or memory pass.
		mReadTask = null;
		mHandler.removeMessages(MSG_READ_SINGLE_APP_INFO);
		mHandler.removeMessages(MSG_READ_MEMO);
		if(mAppsCursor != null) {
			mAppsCursor.close();
			mAppsCursor = null;
		}
		if(mSystemApps != null) {
			// The list is cleared rather than dropped, so the adapter keeps its reference to it.
			mSystemApps.clear();
		}
		if(mAppsMemory != null) {
			mAppsMemory.clear();
			mAppsMemory = null;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Long clicks are not consumed.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == mCategoryGallery) {
			// Only the first category, position 0, is active. Any other position just shows a
			// toast.
			if(position > 0) {
				ToastUtil.alertLong(mContext, R.string.coming_soon);
			}
		} else if(parent == mMenuGallery) {
			MenuItem item = (MenuItem) parent.getAdapter().getItem(position);
			if(item.mMime.equals("refresh")) {
				// Releasing first closes the old cursor and clears mReadTask, so the reread starts
				// from a new task and a new cursor.
				releaseReadAppMemory();
				readAllAppsInfo(false);
			} else if(item.mMime.equals("end_all_app")) {
				endAllApps();
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keycode = event.getKeyCode();
		int action = event.getAction();
		boolean isDown = (action == KeyEvent.ACTION_DOWN);

		// Only the ACTION_DOWN of the back key is handled. Every other event returns false and is
		// left to the caller.
		if (isDown) {
			switch (keycode) {
			case KeyEvent.KEYCODE_BACK:
				// Back first closes the guide, then the menu. performClick goes through the
				// trigger so mMenuShowing and mEditState stay in step.
				if (GuideWindowManager.mIsShowing) {
					GuideWindowManager.cleanChildView();
					return true;
				}
				
				if (mEditState == EDIT_STATE_EDIT) {
					// Clicking the trigger at this point hides the menu and also flips
					// mMenuShowing, which a direct showMenu call would not do.
					mMenuTrigger.performClick();
					return true;
				}
				break;
			}
		}
		return false;
	}

	@Override
	public void onPopMenuItemClick(String mime) {
		// The list row click stores the item as the tag before showing the menu.
		SystemAppInfo item = (SystemAppInfo) mItemPopMenu.getTag();
		if(mime.equals("end_app")) { 
			if(item.pkg.equals(mContext.getPackageName())) {
				// we can not end current app
				ToastUtil.alertLong(mContext, R.string.sys_task_cleaner_info1);
			} else {
				// Only running apps are ended. A pid of "-1" does nothing here apart from
				// dismissing the menu.
				if(!item.pid.equals("-1")) {
					mEndApp = item;
					endSingleApp();
				}
			}
		} else if(mime.equals("mark_auto_end")) {
			if(item.pkg.equals(mContext.getPackageName())) {
				// we can not end current app
				ToastUtil.alertLong(mContext, R.string.sys_task_cleaner_info2);
			} else {
				Data data = item.data;
				// Marks the item and saves the change through DataOperator, keyed by data.data1.
				// The "auto_end" value is what readAppInfo checks on the next read.
				data.data3 = "auto_end";
				item.autoEnd = true;
				DataOperator.updateData(mContext, data.data1, data);
				mSystemAppItemAdapter.notifyDataSetChanged();
			}
		} else if(mime.equals("unmark_auto_end")) {
			Data data = item.data;
			// An empty data3 reads back as not marked. Unlike marking, unmarking is also allowed
			// for this app's own package.
			data.data3 = "";
			item.autoEnd = false;
			DataOperator.updateData(mContext, data.data1, data);
			mSystemAppItemAdapter.notifyDataSetChanged();
		} else if(mime.equals("uninstall")) {
			// uninstallApp takes a list of records, so the single record is wrapped in one.
			ArrayList<Data> marks = new ArrayList<Data>();
			marks.add(item.data);
			ItemManager.uninstallApp(mContext, marks);
		}
		// Dismissed after every action, including the refusal toasts and unknown keys.
		mItemPopMenu.dismiss();
	}

	private void refreshAllAppsMemory() {
		// Waits 800 ms, then re-sorts the list and refreshes the free-memory title. Called after
		// the task's one-second sleep, so the list updates about 1.8 s after the kill.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				Collections.sort(mSystemApps);
				mSystemAppItemAdapter.notifyDataSetChanged();
				// The title always uses the first category, the same one loadAppCursor selects.
				Category cate = mCategories.get(0);
				String t = mContext.getString(R.string.sys_task_cleaner_title, SystemAppInfoUtils.getUsableMemoryInfo(mContext), cate.mLabel);
				mCategoryTitle.setText(t);
			}
		}, 800);
	}
	
	private void endSingleApp() {
		if(mEndApp != null) {
			// Setting mEndTask to null here means the null check below always passes, so every
			// call builds a new task around the current runnable.
			mEndTask = null;
			ProgressableRunnable run = new ProgressableRunnable() {
				@Override
				public void run(ProgressableTask pTask) {
					SystemAppInfo item = mEndApp;
					if(item.service != null) {
						// this app is a service
						SystemAppInfoUtils.stopService(mContext, item.service);
					}
					// A service is stopped before the process is killed. The row is then updated
					// directly and the memory map is not read again.
					SystemAppInfoUtils.killProcess(mContext, item.pkg);
					item.pid = "-1";
					item.ram = 0;
					item.summary = mContext.getString(R.string.sys_task_cleaner_summary_not_running);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					refreshAllAppsMemory();
				}
				@Override
				public void onCancel() {
					mEndTask = null;
				}
			};
			if(mEndTask == null) {
				mEndTask = new ProgressableTask(mContext, run, -1, R.string.progress_dialog_ending_app_info, -1, ProgressDialog.STYLE_SPINNER);
			}
			mEndTask.start();
		}
	}
	
	private void endAllApps() {
		// As in endSingleApp, clearing mEndTask first forces a new task on each call.
		mEndTask = null;
		ProgressableRunnable run = new ProgressableRunnable() {
			@Override
			public void run(ProgressableTask pTask) {
				// killAllService runs first, then each running app except this one has its service
				// stopped and its process killed.
				SystemAppInfoUtils.killAllService(mContext);
				Iterator<SystemAppInfo> it = mSystemApps.iterator();
				while(it.hasNext()) {
					SystemAppInfo item = it.next();
					// Skips rows that are not running and this app's own package.
					if(!item.pid.equals("-1") && !item.pkg.equals(mContext.getPackageName())) {
						if(item.service != null) {
							// this app is a service
							SystemAppInfoUtils.stopService(mContext, item.service);
						}
						SystemAppInfoUtils.killProcess(mContext, item.pkg);
						item.pid = "-1";
						item.ram = 0;
						item.summary = mContext.getString(R.string.sys_task_cleaner_summary_not_running);
					}
				}
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				refreshAllAppsMemory();
			}
			@Override
			public void onCancel() {
				mEndTask = null;
			}
		};
		if(mEndTask == null) {
			mEndTask = new ProgressableTask(mContext, run, -1, R.string.progress_dialog_ending_app_info, -1, ProgressDialog.STYLE_SPINNER);
		}
		mEndTask.start();
	}
	
	@Override
	public void onItemClick(android.widget.AdapterView<?> parent, View view,
			int position, long id) {
		// The header position returns a null item, so tapping the header does not open the pop
		// menu.
		SystemAppInfo item = (SystemAppInfo) parent.getAdapter().getItem(position);
		if(item != null) {
			mItemPopMenu.setTag(item);
			showItemPopMenu(item);
		}
	}
}
