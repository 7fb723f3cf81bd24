/*
 * Drives the application screen: a category gallery, a grid of the selected category's apps, a
 * bottom menu gallery for batch actions, a popup menu per app and a floating action bar per
 * category. onLoad loads the categories, then either runs a background analysis on first run or
 * shows the start category through showItems, which feeds each new cursor to one shared item
 * adapter. The edit state, switched by the menu trigger through showMenu, decides whether grid
 * taps toggle entries in the adapter's mMarks set or open the app popup; move and uninstall act on
 * that set. Analysis progress arrives through the AnalyzeProgressListener callbacks, which update
 * the task's progress and the category thumbnails. Guide overlays are measured after layout by
 * posted runnables and write a preference when hidden.
 */
package com.raldadex.appmanager.security;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevex.analyze.engine.AnalyzeEngine;
import com.meldevex.analyze.engine.LocalAnalyze;
import com.meldevex.android.adapter.ApplicationItemAdapter;
import com.meldevex.android.adapter.CategoryAdapter;
import com.meldevex.android.adapter.ItemAdapter;
import com.meldevex.android.adapter.MenuAdapter;
import com.meldevex.android.data.Category;
import com.meldevex.android.data.MenuItem;
import com.meldevex.android.guide.GuideChildView;
import com.meldevex.android.guide.GuideWindowManager;
import com.meldevex.android.util.AppPreferenceManager;
import com.meldevex.android.util.Consts;
import com.meldevex.android.util.DataOperator;
import com.meldevex.android.util.ProgressableRunnable;
import com.meldevex.android.util.ProgressableTask;
import com.meldevex.android.util.ToastUtil;
import com.meldevex.android.util.Utils;
import com.meldevex.android.view.actionbar.ActionBar;
import com.meldevex.android.view.actionbar.ActionBarAdapter;
import com.meldevex.android.view.actionbar.ActionBarItem;
import com.meldevex.android.view.actionbar.CategoryActionBarAdapter;
import com.meldevex.android.view.gallery.AdapterView;
import com.meldevex.android.view.gallery.Gallery;
import com.meldevex.android.view.popmenu.AppItemPopMenuAdapter;
import com.meldevex.android.view.popmenu.PopMenu;
import com.meldevex.android.view.popmenu.PopMenuItem;
import com.meldevex.settings.PasswordDialog;
import com.meldevex.settings.SettingsActivity;
import com.raldadex.appmanager.security.database.Data;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * Two families of click listeners are implemented. The library's gallery AdapterView overloads
 * serve the category and menu galleries, and the android.widget overloads serve the app grid, so
 * Java picks the handler by the parent's declared type.
 */
public class ApplicationContainer extends Container implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		ActionBar.OnActionBarItemClickListener, PopMenu.OnPopMenuItemClickListener,
		android.widget.AdapterView.OnItemClickListener,
		AnalyzeEngine.AnalyzeProgressListener, android.widget.AdapterView.OnItemLongClickListener {
	
	protected static final int EDIT_STATE_EDIT = 0;
	protected static final int EDIT_STATE_NORMAL = 1;
	/**
	 * Starts as normal. showMenu(true) switches to edit and showMenu(false) switches back. In edit
	 * state grid taps toggle marks, and long clicks and the popup menu are only offered in normal
	 * state.
	 */
	protected int mEditState = EDIT_STATE_NORMAL;
	boolean can_unlock = false;
	
	protected CategoryAdapter mCategoryAdapter;
	protected ItemAdapter mItemAdapter;
	
	protected MenuAdapter mMenuAdapter;
	protected ArrayList<MenuItem> mMenuItems;
	/**
	 * Holds the value handed to showMenu on the next trigger click, and is flipped after each
	 * click. It starts true because the constructor has already hidden the menu, so the first
	 * click shows it.
	 */
	protected boolean mMenuShowing = true;
	
	protected PopMenu mItemPopMenu;
	protected AppItemPopMenuAdapter mItemPopMenuAdapter;
	protected ArrayList<PopMenuItem> mPopMenuItems;
	
	protected Gallery mMenuGallery;
	protected Gallery mCategoryGallery;
	protected ImageView mMenuTrigger;
	protected TextView mCategoryTitle;
	
	protected ArrayList<Category> mCategories;
	/**
	 * Set by showItems. It is the category that add and move act on.
	 */
	public Category mCurrentHandleCategory;

	protected ActionBar mCategoryActionBar;
	private ActionBarAdapter mCategoryActionBarAdapter;
	/**
	 * Set only for long-pressed categories other than uncategory. onActionBarItemClick reads it
	 * after the action bar is dismissed.
	 */
	protected Category mCurrentLongClickHandleCategory;
	protected ArrayList<ActionBarItem> mActionbarItems;
	
	private GridView mItemsGrid;
	private LocalAnalyze mLocalAnalyze;
	private ProgressableTask mAnalyzeTask;
	
	private ImageView mAddButton;
	
	private void initAddButton() {
		mAddButton = (ImageView) findViewById(R.id.category_add);
		mAddButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// null is passed where the rename path passes the category being edited.
				CategoryManager.addAndEditCategory(mContext, mCategoryGallery, mCategories, mCategoryAdapter, null);
			}
		});
	}
	
	/**
	 * inflate must run before the init methods, because they look their views up with
	 * findViewById. initMenuTrigger must precede showMenu, which sets the trigger's image.
	 * showMenu(false, null) hides the menu gallery and gives it an empty item list, since no
	 * category is known yet.
	 */
	public ApplicationContainer(HomeActivity home) {
		super(home);
		inflate(R.layout.application_container);
		
		initAddButton();
		initActionBar();
		initMenuTrigger();
		initCategoryTitle();
		showMenu(false, null);
	}
	
	protected void initCategoryTitle() {
		mCategoryTitle = (TextView) findViewById(R.id.title);
	}
	
	protected void initMenuTrigger() {
		mMenuTrigger = (ImageView) findViewById(R.id.menu_trigger);
		mMenuTrigger.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The current flag is passed and then inverted. Example: true shows the menu and
				// leaves false, so the next click hides it.
				showMenu(mMenuShowing, mCurrentHandleCategory);
				mMenuShowing = !mMenuShowing;
			}
		});
	}
	
	/**
	 * Binds the menu gallery lazily on first call. Showing the menu enters edit state and puts the
	 * item adapter in check mode. Hiding it returns to normal state and drops the marks, so a
	 * selection never survives leaving edit mode. The menu entries are rebuilt for the given
	 * category each time.
	 */
	protected void showMenu(boolean show, Category cate) {
		if (mMenuGallery == null) {
			mMenuGallery = (Gallery) findViewById(R.id.menu_gallery);
			mMenuGallery.setOnItemClickListener(this);
		}
		
		if (show) {
			mMenuTrigger.setImageResource(R.drawable.menu_trigger_down);
			mMenuGallery.setVisibility(View.VISIBLE);
			mEditState = EDIT_STATE_EDIT;
		} else {
			mMenuTrigger.setImageResource(R.drawable.menu_trigger_up);
			mMenuGallery.setVisibility(View.GONE);
			if (mItemAdapter != null) {
				mItemAdapter.mMarks.clear();
			}
			mEditState = EDIT_STATE_NORMAL;
		}
		
		if (mItemAdapter != null) {
			mItemAdapter.setCheckState(show);
		}
		
		if (mMenuAdapter == null) {
			mMenuAdapter = new MenuAdapter(mContext, getMenuItems(cate));
		} else {
			// getMenuItems returns the same list instance every call, so the adapter receives its
			// own list refilled in place.
			mMenuAdapter.changeDataSource(getMenuItems(cate));
		}
		
		mMenuGallery.setAdapter(mMenuAdapter);
	}
	
	/**
	 * Needs mCategories to be loaded first; onLoad and the analysis callback call loadCategories
	 * or rely on it having run. The gallery's listeners are attached once and the adapter is
	 * created once, then given the current list on later calls.
	 */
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
	
	/**
	 * Requires a non-null category and a category adapter already built by showCategory. It
	 * records the category as current, highlights it in the gallery, loads its items into the grid
	 * and updates the title with the item count.
	 */
	public void showItems(Category cate) {
		mCurrentHandleCategory = cate;
		mCategoryAdapter.setSelected(cate);
		mCategoryAdapter.notifyDataSetChanged();
		
		if (mItemsGrid == null) {
			mItemsGrid = (GridView) findViewById(R.id.grid);
			mItemsGrid.setOnItemClickListener(this);
			mItemsGrid.setOnItemLongClickListener(this);
		}
		
		// The third argument is true for every category except uncategory.
		Cursor c = ItemManager.loadItems(mContext, cate, !cate.mKey.equals("uncategory"));
		if (c != null) {
			// There is only one item adapter. The cursor reaches it through the constructor on
			// first use and through changeCursor afterwards. The casts below require any override
			// of getItemAdapter to return an ApplicationItemAdapter, or they throw
			// ClassCastException.
			ItemAdapter adapter = getItemAdapter(c);
			
			((ApplicationItemAdapter) adapter).cleanDataCache();
			((ApplicationItemAdapter) adapter).setLockOn(AppPreferenceManager.isAppLockOn(mContext));
			
			// The grid gets the adapter on first use, or after onDestroy nulled it and
			// getItemAdapter built a new one holding the cursor already. Otherwise the same
			// adapter is reused and only its cursor is swapped.
			if (mItemsGrid.getAdapter() == adapter) {
				adapter.changeCursor(c);
			} else {
				mItemsGrid.setAdapter(adapter);
			}
			
			// Named categories show one fewer than the adapter's row count. Example: six rows show
			// 5 under a named category but 6 under uncategory.
			String text = mContext.getString(R.string.applciation_container_title_format, cate.mLabel, cate.mKey.equals("uncategory") ? adapter.getCount() : adapter.getCount() - 1);
			mCategoryTitle.setText(text);
		}
	}

	/**
	 * Only the category gallery registers this overload. Uncategory gets no action bar, but the
	 * long press is still consumed by returning true.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Category cate = (Category) parent.getAdapter().getItem(position);
		if (!cate.mKey.equals("uncategory")) {
			mCurrentLongClickHandleCategory = cate;
			showCategoryActionBar(cate, view);
		}
		return true;
	}
	
	/**
	 * The bar spans the gallery's on-screen width from its left edge. y is the pressed item's
	 * vertical centre in screen coordinates, its in-gallery top plus the gallery's screen top, and
	 * arrowX is the item's horizontal centre within the gallery. Example: gallery at
	 * (0,100)-(480,200) and an item at left 120, top 10, 80 by 80 give y = 10+40+100 = 150 and
	 * arrowX = 160.
	 */
	private void showCategoryActionBar(Category cate, View view) {
		mCategoryActionBarAdapter.setActionPool(getActionbarItems(cate));
		mCategoryActionBar.setActionAdapter(mCategoryActionBarAdapter);
		Rect rect = new Rect();
		mCategoryGallery.getGlobalVisibleRect(rect);
		int x = rect.left;
		int y = view.getTop() + view.getHeight() / 2 + rect.top;
		int width = rect.width();
		int arrowX = view.getLeft() + view.getWidth() / 2;
		mCategoryActionBar.show(width, x, y, arrowX);
		
		if (!AppPreferenceManager.isAppShortcutGuideShown(mContext)) {
			showShortcutGuide();
		}
	}
	
	/**
	 * Creates the bar and its adapter only once. The adapter's actions are replaced on every show.
	 */
	private void initActionBar() {
		if (mCategoryActionBar == null) {
			mCategoryActionBar = new ActionBar(mContext);
			mCategoryActionBar.setOnActionBarItemClickListener(this);
			mCategoryActionBarAdapter = new CategoryActionBarAdapter(mContext);
		}
	}
	
	/**
	 * Built lazily on the first item click or long click, and reused afterwards.
	 */
	private void initItemPopMenu() {
		if (mItemPopMenu == null) {
			mItemPopMenu = new PopMenu(mContext);
			mItemPopMenu.setOnPopMenuItemClickListener(this);
			mItemPopMenuAdapter = new AppItemPopMenuAdapter(mContext);
		}
	}
	
	/**
	 * The popup measures 120 by 180 density-independent units scaled by PIXEL_DENSITY. Example:
	 * density 1.5 gives 180 by 270 pixels.
	 */
	private void showItemPopMenu(Data data, View view) {
		mItemPopMenuAdapter.setActionPool(getPopMenuItems(data));
		mItemPopMenu.setActionAdapter(mItemPopMenuAdapter);
		Rect rect = new Rect();
		Rect gridRect = new Rect();
		view.getGlobalVisibleRect(rect);
		mItemsGrid.getGlobalVisibleRect(gridRect);
		int width = (int) (120 * HomeActivity.PIXEL_DENSITY);
		int height = (int) (180 * HomeActivity.PIXEL_DENSITY);
		// Keep the menu inside the grid horizontally; show it below the item if there is room, otherwise above
		int x = gridRect.right - rect.left >= width ? rect.left : gridRect.right - width;
		int arrowX = gridRect.right - rect.left >= width ? rect.width() / 2 : width - rect.width() / 2;
		// Space below runs from 15 pixels above the item's bottom to the grid's bottom plus the
		// trigger's height. Example: grid bottom 700, trigger 50, item bottom 515 gives 750 - 500
		// = 250, which is less than 270 at density 1.5, so the popup opens above at rect.top -
		// 270.
		boolean arrowUp = gridRect.bottom + mMenuTrigger.getHeight() - (rect.bottom - 15) >= height;
		int y = arrowUp ? rect.bottom - 15 : rect.top - height;
		mItemPopMenu.show(width, height, x, y, arrowX, arrowUp);
		
		if (!AppPreferenceManager.isAppLockGuideShown(mContext)) {
			showAppLockGuide();
		}
	}

	/**
	 * Loads only while the list is null. onDestroy resets it to null, so the next load after a
	 * destroy reads the categories again.
	 */
	public void loadCategories() {
		if (mCategories == null) {
			Category app = HomeActivity.INSTANCE.getNavigate("application");
			mCategories = new ArrayList<Category>();
			CategoryManager.loadCategory(mContext, mCategories, app);
		}
	}
	
	public ArrayList<Category> getCategories() {
		return mCategories;
	}

	/**
	 * Grid tap. Cursor columns 1 to 6 become the category key, type and the three data fields plus
	 * sync. The add entry always starts an add, in either state. In normal state an app-push entry
	 * opens its web address and logs an event, and any other app opens the popup menu.
	 */
	@Override
	public void onItemClick(android.widget.AdapterView<?> parent, View view,
			int position, long id) {
		
		Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
		if (cursor != null) {
			String cate = cursor.getString(1);
			String type = cursor.getString(2);
			String data1 = cursor.getString(3);
			String data2 = cursor.getString(4);
			String data3 = cursor.getString(5);
			String sync = cursor.getString(6);
			Data data = new Data(cate, type, data1, data2, data3, sync);
			
			if (mEditState == EDIT_STATE_EDIT) {
				// The add and app-push entries can never be marked.
				if (!cate.equals("meldevex.key.add") && !cate.startsWith("meldevex.key.apppush")) {
					// A second tap on the same app removes it, so each tap toggles its selection.
					if (mItemAdapter.mMarks.contains(data)) {
						mItemAdapter.mMarks.remove(data);
					} else {
						mItemAdapter.mMarks.add(data);
					}
					mItemAdapter.notifyDataSetChanged();
				}
			}
			
			if (cate.equals("meldevex.key.add")) {
				ItemManager.add(mContext, this, mCurrentHandleCategory);
			} else {
				if (mEditState != EDIT_STATE_EDIT) {
					if (cate.startsWith("meldevex.key.apppush")) {
						Utils.launchWebsite(mContext, data2);
						
						// The event label is data3 followed by data1 in parentheses.
						MobclickAgent.onEvent(mContext, "apppush", data3 + "(" + data1 + ")");
					} else {
						Cursor _cursor = (Cursor) parent.getAdapter().getItem(position);
						if (_cursor != null) {
							String _cate = cursor.getString(1);
							String _type = cursor.getString(2);
							String _data1 = cursor.getString(3);
							String _data2 = cursor.getString(4);
							String _data3 = cursor.getString(5);
							String _sync = cursor.getString(6);
							Data _data = new Data(_cate, _type, _data1, _data2, _data3, _sync);
							
							if (mEditState != EDIT_STATE_EDIT && !cate.equals("meldevex.key.add") && !cate.startsWith("meldevex.key.apppush")) {
								initItemPopMenu();
								showItemPopMenu(_data, view);
								// The popup is tagged with the tapped app's Data, because
								// onPopMenuItemClick reads the target from this tag.
								mItemPopMenu.setTag(_data);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Back on key-down first closes an open guide. If none is open, it leaves edit mode by
	 * clicking the trigger, which at that point passes false to showMenu. Returning false in every
	 * other case leaves the key to the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keycode = event.getKeyCode();
		int action = event.getAction();
		if (action == KeyEvent.ACTION_DOWN) {
			switch (keycode) {
			case KeyEvent.KEYCODE_BACK:
				if (GuideWindowManager.mIsShowing) {
					GuideWindowManager.cleanChildView();
					return true;
				}
				
				if (mEditState == EDIT_STATE_EDIT) {
					mMenuTrigger.performClick();
					return true;
				}
				break;
			}
		}
		return false;
	}
	
	/**
	 * Requires mCategories to have been loaded. Hiding the menu clears the marks. Nulling the list
	 * and the adapter makes the next onLoad reload the categories and build a fresh grid adapter.
	 */
	@Override
	public void onDestroy() {
		showMenu(false, null);
		mCategories.clear();
		mCategories = null;
		mItemAdapter = null;
	}

	/**
	 * The first-run flag is consumed here so analysis runs once; its completion callback then
	 * shows uncategory. Later loads show startCateKey, or uncategory when it is null.
	 */
	@Override
	public void onLoad(String startCateKey) {
		loadCategories();
		showCategory();
		HomeActivity home = HomeActivity.INSTANCE;
		if (home.mFirstRun) {
			home.mFirstRun = false;
			analyzeApplications();
		} else {
			String s = startCateKey == null ? "uncategory" : startCateKey;
			Category startCate = Utils.getCategoryByKey(mCategories, s);
			mCategoryGallery.setSelection(mCategories.indexOf(startCate));
			showItems(startCate);
			
			if (!AppPreferenceManager.isLongClickItemGuideShown(mContext)) {
				showLongClickItemGuide();
			}
		}
	}

	/**
	 * For the category gallery, the refresh entry asks for confirmation and re-runs the analysis
	 * only on the positive button. Other categories show their items. Any category tap also leaves
	 * edit mode. For the menu gallery, move and uninstall do nothing while no app is marked, and
	 * add ignores the marks.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == mCategoryGallery) {
			Category cate = (Category) parent.getAdapter().getItem(position);
			if (cate.mKey.equals("option_refresh")) {
				ToastUtil.showConfirmDialog(mContext, mContext.getString(R.string.option_refresh_alert), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							analyzeApplications();
						}
					}
				});
			} else {
				showItems(cate);
			}
			
			if (mEditState == EDIT_STATE_EDIT) {
				mMenuTrigger.performClick();
			}
		} else if (parent == mMenuGallery) {
			MenuItem item = (MenuItem) parent.getAdapter().getItem(position);
			if (item.mMime.equals("move")) {
				if (mItemAdapter.mMarks.size() > 0) {
					ItemManager.move(mContext, this, mCurrentHandleCategory, null, mItemAdapter.mMarks);
				}
			} else if (item.mMime.equals("add")) {
				ItemManager.add(mContext, this, mCurrentHandleCategory);
			} else if (item.mMime.equals("uninstall")) {
				if (mItemAdapter.mMarks.size() > 0) {
					ItemManager.uninstallApp(mContext, mItemAdapter.mMarks);
				}
			}
		}
	}

	@Override
	public void onActionBarItemClick(String mime) {
		// The bar is dismissed before the chosen action runs.
		mCategoryActionBar.dismiss();
		if (mime.equals("shortcut")) {
			Utils.addShortcut(mContext, mCurrentLongClickHandleCategory);
		} else if (mime.equals("remove")) {
			// Remove and rename are checked against the protected list.
			if (Consts.mNoRenameAndRemoveActionCategory.contains(mCurrentLongClickHandleCategory.mKey)) {
				ToastUtil.showInfoDialog(HomeActivity.INSTANCE, R.string.category_action_no_remove);
			} else {
				CategoryManager.removeCategory(mContext, this, mCurrentLongClickHandleCategory, mCategories, mCategoryAdapter);
			}
		} else if (mime.equals("rename")) {
			if (Consts.mNoRenameAndRemoveActionCategory.contains(mCurrentLongClickHandleCategory.mKey)) {
				ToastUtil.showInfoDialog(HomeActivity.INSTANCE, R.string.category_action_no_rename);
			} else {
				CategoryManager.addAndEditCategory(mContext, mCategoryGallery, mCategories, mCategoryAdapter, mCurrentLongClickHandleCategory);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Creates the adapter once, from the first cursor. Later calls return it and ignore c, so
	 * showItems hands new cursors over through changeCursor.
	 */
	protected ItemAdapter getItemAdapter(Cursor c) {
		if (mItemAdapter == null) {
			mItemAdapter = new ApplicationItemAdapter(mContext, R.layout.grid_item, c, true);
		}
		return mItemAdapter;
	}

	/**
	 * Refills one reused list. A null category yields an empty list, as in the constructor.
	 * Uncategory gets only move and uninstall, and other categories also get add first.
	 */
	protected ArrayList<MenuItem> getMenuItems(Category cate) {
		if (mMenuItems == null) {
			mMenuItems = new ArrayList<MenuItem>();
		}
		mMenuItems.clear();
		if (cate != null) {
			if (!cate.mKey.equals("uncategory")) {
				mMenuItems.add(new MenuItem(mContext, "add", mContext.getString(R.string.menu_item_add), R.drawable.pop_menu_add));
			}
			mMenuItems.add(new MenuItem(mContext, "move", mContext.getString(R.string.menu_item_move), R.drawable.pop_menu_move));
			mMenuItems.add(new MenuItem(mContext, "uninstall", mContext.getString(R.string.menu_item_uninstall), R.drawable.pop_menu_uninstall));
		}
		
		return mMenuItems;
	}
	
	/**
	 * Any non-null category gets all three actions. Whether rename or remove is allowed is checked
	 * only when the action is clicked.
	 */
	protected ArrayList<ActionBarItem> getActionbarItems(Category cate) {
		if (mActionbarItems == null) {
			mActionbarItems = new ArrayList<ActionBarItem>();
		}
		
		mActionbarItems.clear();
		if (cate != null) {
			mActionbarItems.add(new ActionBarItem(mContext, "shortcut", mContext.getString(R.string.actionbar_item_shortcut), R.drawable.actionbar_icon_shortcut));
			mActionbarItems.add(new ActionBarItem(mContext, "rename", mContext.getString(R.string.actionbar_item_rename), R.drawable.actionbar_icon_rename));
			mActionbarItems.add(new ActionBarItem(mContext, "remove", mContext.getString(R.string.actionbar_item_remove), R.drawable.actionbar_icon_remove));
		}
		
		return mActionbarItems;
	}
	
	/**
	 * The second entry depends on item.type. Example: a row whose type is "lock" gets mime
	 * "unlock" with the unlock icon and label, and any other type gets "lock".
	 */
	protected ArrayList<PopMenuItem> getPopMenuItems(Data item) {
		if (mPopMenuItems == null) {
			mPopMenuItems = new ArrayList<PopMenuItem>();
		}
		
		mPopMenuItems.clear();
		if (item != null) {
			mPopMenuItems.add(new PopMenuItem(mContext, "launch", mContext.getString(R.string.app_item_popmenu_launch), R.drawable.app_launch_icon));
			
			int res = R.drawable.app_lock_icon;
			String key = "lock";
			String label = mContext.getString(R.string.app_item_popmenu_lock);
			if (item.type.equals("lock")) {
				key = "unlock";
				res = R.drawable.app_unlock_icon;
				label = mContext.getString(R.string.app_item_popmenu_unlock);
			}
			mPopMenuItems.add(new PopMenuItem(mContext, key, label, res));
			
			mPopMenuItems.add(new PopMenuItem(mContext, "move", mContext.getString(R.string.menu_item_move), R.drawable.pop_menu_move));
			mPopMenuItems.add(new PopMenuItem(mContext, "uninstall", mContext.getString(R.string.menu_item_uninstall), R.drawable.pop_menu_uninstall));
		}
		
		return mPopMenuItems;
	}

	@Override
	public boolean onItemLongClick(android.widget.AdapterView<?> parent,
			View view, int position, long id) {
		Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
		if (cursor != null) {
			String cate = cursor.getString(1);
			String type = cursor.getString(2);
			String data1 = cursor.getString(3);
			String data2 = cursor.getString(4);
			String data3 = cursor.getString(5);
			String sync = cursor.getString(6);
			Data data = new Data(cate, type, data1, data2, data3, sync);
			// Mirrors the tap rules. No popup appears in edit state or for the add and app-push
			// entries, and those cases return false.
			if (mEditState != EDIT_STATE_EDIT && !cate.equals("meldevex.key.add") && !cate.startsWith("meldevex.key.apppush")) {
				initItemPopMenu();
				showItemPopMenu(data, view);
				mItemPopMenu.setTag(data);
				return true;
			}
		}
		return false;
	}

	/**
	 * Launch, move and uninstall act on the app stored in the popup's tag. Any other mime is lock
	 * or unlock, which need an app-lock password and app lock switched on. Without them the user
	 * is sent to settings and the method returns early, before the final dismiss.
	 */
	@Override
	public void onPopMenuItemClick(final String mime) {
		if (mime.equals("launch")) {
			Data data = (Data) mItemPopMenu.getTag();
			Utils.launchApp(mContext, data.data1, data.data2);
		} else if (mime.equals("move")) {
			Data data = (Data) mItemPopMenu.getTag();
			// In normal state the marks were cleared when the menu was hidden, so the set holds
			// only this app unless marks were left from elsewhere.
			mItemAdapter.mMarks.add(data);
			ItemManager.move(mContext, this, mCurrentHandleCategory, null, mItemAdapter.mMarks);
		} else if (mime.equals("uninstall")) {
			Data data = (Data) mItemPopMenu.getTag();
			mItemAdapter.mMarks.add(data);
			ItemManager.uninstallApp(mContext, mItemAdapter.mMarks);
		} else {
			// A stored value of 0 sends the user to settings with the first-use flag set.
			if (AppPreferenceManager.getAppLockPWD(mContext) == 0) {
				mItemPopMenu.dismiss();
				Intent i = new Intent(mContext, SettingsActivity.class);
				i.putExtra("first_use_app_lock", true);
				mContext.startActivity(i);
				return;
			}
			
			if (!AppPreferenceManager.isAppLockOn(mContext)) {
				// Returns at once and leaves the popup open. It is dismissed only when a dialog
				// button is pressed, with either button leading to settings.
				ToastUtil.showConfirmDialog(mContext, mContext.getString(R.string.make_app_lock_on_info), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mItemPopMenu.dismiss();
						Intent i = new Intent(mContext, SettingsActivity.class);
						mContext.startActivity(i);
					}
				});
				return;
			}
			
			final Data data = (Data) mItemPopMenu.getTag();
			if (mime.equals("lock")) {
				if (data != null) {
					// The type is saved under data1, and the grid is reloaded so the popup's next
					// label reflects the change. The protected-apps service is then told to
					// refresh.
					data.type = "lock";
					DataOperator.updateData(mContext, data.data1, data);
					showItems(mCurrentHandleCategory);
					Utils.updateProtectedAppsService(mContext, true, null, false);
				}
			} else if (mime.equals("unlock")) {
				PasswordDialog.showDialog(mContext, PasswordDialog.TYPE_ENTER_PWD);
				PasswordDialog.setOnPasswordConfirmListener(new PasswordDialog.OnPasswordConfirmListener() {
					
					@Override
					public void onPasswordConfirm(int type, boolean res) {
						switch (type) {
						case PasswordDialog.TYPE_ENTER_PWD:
							if (!res) {
								// A failed password reopens the same dialog. Cancelling does
								// nothing, so the app stays locked.
								PasswordDialog.showDialog(mContext, PasswordDialog.TYPE_ENTER_PWD);
							} else {
								if (data != null) {
									data.type = "";
									DataOperator.updateData(mContext, data.data1, data);
									showItems(mCurrentHandleCategory);
									Utils.updateProtectedAppsService(mContext, true, null, false);
								}
							}
							break;
						}
					}
					
					@Override
					public void onPasswordCancel(int type) {
					}
				});
			}
		}
		mItemPopMenu.dismiss();
	}
	
	/**
	 * Builds a drawable from the category's thumbnail, with the default icon as fallback.
	 * setTargetDensity matches it to the display's density before the gallery is told to redraw.
	 */
	public void updateAPPCategoryThumbnail(Context context, Category cate) {
		BitmapDrawable newBmp = new BitmapDrawable(Utils.getThumbnail(context, cate.mKey, R.drawable.default_icon));
		newBmp.setTargetDensity(context.getResources().getDisplayMetrics());
		cate.mIcon = newBmp;
		if (mCategoryAdapter != null) {
			mCategoryAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Creates the analyzer once and registers this container for its progress callbacks. The
	 * runnable analyses the application set, then posts a refresh that rebuilds the gallery and
	 * shows uncategory. The first-use guide is shown only after that refresh.
	 */
	public void analyzeApplications() {
		if (mLocalAnalyze == null) {
			mLocalAnalyze = new LocalAnalyze(mContext);
			mLocalAnalyze.setAnalyzeProgressListener(this);
		}
		
		ProgressableRunnable runnable = new ProgressableRunnable() {

			@Override
			public void run(ProgressableTask task) {
				mLocalAnalyze.analyze("application");
				
				ApplicationContainer.this.post(new Runnable() {
					
					@Override
					public void run() {
						showCategory();
						Category uncategory = Utils.getCategoryByKey(mCategories, "uncategory");
						showItems(uncategory);
						
						if (!AppPreferenceManager.isAppFirstGuideShown(mContext)) {
							showFirstGuide();
						}
					}
				});
			}

			@Override
			public void onCancel() {
				mLocalAnalyze.cancel();
				mAnalyzeTask = null;
			}
		};
		
		// An existing task is restarted. A new one, wrapping this call's runnable, is built only
		// after completed or onCancel cleared the field.
		if (mAnalyzeTask == null) {
			mAnalyzeTask = new ProgressableTask(mContext, runnable, -1, R.string.progress_dialog_analyzing, -1);
		}
		
		mAnalyzeTask.start();
	}

	/**
	 * Requires a running task, because it is called back by the analyzer started from
	 * analyzeApplications.
	 */
	@Override
	public void maxValue(int max) {
		mAnalyzeTask.setProgressMax(max);
	}
	
	@Override
	public void completed(String category) {
		// Clearing the field makes the next analyzeApplications build a fresh task.
		mAnalyzeTask = null;
	}
	
	/**
	 * Called for each analysed app. When the app's category needs its icon updated for this
	 * package, the package is added to the category's thumbnail list and the thumbnail is
	 * regenerated. The category is stored only if that succeeds, and the drawable swap is posted.
	 */
	@Override
	public void currentProgress(int value, String key, String pkg, String title) {
		mAnalyzeTask.setProgress(value);
		final Category cate = Utils.getCategoryByKey(mCategories, key);
		boolean update = Utils.isNeedUpdateAPPCategoryIcon(cate, pkg);
		if (update) {
			cate.mThumbnailPkgs.add(pkg);
			boolean success = Utils.updateThumbnail(mContext, cate);
			if (success) {
				DataOperator.updateCategory(mContext, cate.mKey, cate);
			}
			
			post(new Runnable() {
				
				@Override
				public void run() {
					updateAPPCategoryThumbnail(mContext, cate);
				}
			});
		}
	}
	
	/**
	 * Posted so that the grid's on-screen bounds are read after the current layout pass.
	 */
	private void showAppLockGuide() {
		mMenuGallery.post(new Runnable() {
			
			@Override
			public void run() {
				initAppLockGuide();
			}
		});
	}
	
	private void initAppLockGuide() {
		Rect rect = new Rect();
		mItemsGrid.getGlobalVisibleRect(rect);
		// The arrow points 10 pixels inside the grid's left edge, halfway down. Example: a grid at
		// (0,200)-(480,800) gives (10, 500).
		int x = rect.left + 10;
		int y = rect.top + rect.height() / 2;
		GuideChildView appLock = new GuideChildView(mContext, x, y, this, R.string.guide_app_lock, -1);
		GuideWindowManager.addChildView(appLock);
		GuideWindowManager.setOnGuideHideListener(new GuideWindowManager.OnGuideHideListener() {
			
			@Override
			public void onGuideHide(int token) {
				// Writes the app-lock-guide key once the guide is hidden.
				AppPreferenceManager.writeProperty(mContext, AppPreferenceManager.PREFERENCE_KEY_APP_LOCK_GUIDE_SHOWN, true);
			}
		});
		GuideWindowManager.show(mContext, 0);
	}
	
	private void showLongClickItemGuide() {
		mMenuGallery.post(new Runnable() {
			
			@Override
			public void run() {
				initLongClickAppItemGuide();
			}
		});
	}
	
	private void initLongClickAppItemGuide() {
		Rect rect = new Rect();
		mItemsGrid.getGlobalVisibleRect(rect);
		int x = rect.left + 10;
		int y = rect.top + rect.height() / 2;
		GuideChildView longclickitem = new GuideChildView(mContext, x, y, this, R.string.guide_long_click_item, -1);
		GuideWindowManager.addChildView(longclickitem);
		GuideWindowManager.setOnGuideHideListener(new GuideWindowManager.OnGuideHideListener() {
			
			@Override
			public void onGuideHide(int token) {
				AppPreferenceManager.writeProperty(mContext, AppPreferenceManager.PREFERENCE_KEY_APP_LONG_CLICK_ITEM_GUIDE_SHOWN, true);
			}
		});
		GuideWindowManager.show(mContext, 0);
	}
	
	private void showShortcutGuide() {
		mCategoryActionBar.post(new Runnable() {
			
			@Override
			public void run() {
				initShortcutGuide();
			}
		});
	}
	
	private void initShortcutGuide() {
		int x = mCategoryActionBar.mX + 30;
		// Uses the action bar's stored position. The point is 30 pixels right of its x and at half
		// its height below its y.
		int y = mCategoryActionBar.mY + mCategoryActionBar.getHeight() / 2;
		GuideChildView shortcutGuide = new GuideChildView(mContext, x, y, this, R.string.guide_shortcut, GuideChildView.ARROW_DIRECT_RIGHT_TOP);
		GuideWindowManager.addChildView(shortcutGuide);
		GuideWindowManager.setOnGuideHideListener(new GuideWindowManager.OnGuideHideListener() {
			
			@Override
			public void onGuideHide(int token) {
				AppPreferenceManager.writeProperty(mContext, AppPreferenceManager.PREFERENCE_KEY_APP_SHORTCUT_GUIDE_SHOWN, true);
			}
		});
		GuideWindowManager.show(mContext, 0);
	}
	
	private void showFirstGuide() {
		mMenuGallery.post(new Runnable() {
			
			@Override
			public void run() {
				initFirstGuide();
			}
		});
	}
	
	/**
	 * Four guide children are placed in one window: category swipe, menu trigger, item long-click
	 * and category long-click. One Rect is reused for every measurement, so the swipe guide's
	 * target gets a copy that later measurements cannot overwrite.
	 */
	private void initFirstGuide() {
		Rect rect = new Rect();
		mCategoryGallery.getGlobalVisibleRect(rect);
		int x = rect.left;
		int y = rect.bottom;
		GuideChildView changeCateGuide = new GuideChildView(mContext, x, y, this, R.string.guide_slide_category, GuideChildView.ARROW_DIRECT_RIGHT_TOP);
		changeCateGuide.setTargetView(mContext, new Rect(rect));
		GuideWindowManager.addChildView(changeCateGuide);
		
		mMenuTrigger.getGlobalVisibleRect(rect);
		x = rect.left + 10;
		// Sets y one trigger height above the trigger's top.
		y = rect.top - rect.height();
		GuideChildView menuGuide = new GuideChildView(mContext, x, y, this, R.string.guide_click_menu, GuideChildView.ARROW_DIRECT_RIGHT_BOTTOM);
		GuideWindowManager.addChildView(menuGuide);
		
		mItemsGrid.getGlobalVisibleRect(rect);
		x = rect.left + 10;
		y = rect.top + rect.height() / 2;
		GuideChildView longclickitem = new GuideChildView(mContext, x, y, this, R.string.guide_long_click_item, -1);
		GuideWindowManager.addChildView(longclickitem);
		
		// Uses the gallery's second visible child.
		mCategoryGallery.getChildAt(1).getGlobalVisibleRect(rect);
		x = rect.left;
		y = rect.bottom - rect.height() / 2 - 20;
		GuideChildView longClickGuide = new GuideChildView(mContext, x, y, this, R.string.guide_long_click_category, GuideChildView.ARROW_DIRECT_LEFT_TOP);
		GuideWindowManager.addChildView(longClickGuide);
		
		GuideWindowManager.setOnGuideHideListener(new GuideWindowManager.OnGuideHideListener() {
			
			@Override
			public void onGuideHide(int token) {
				// Also writes the long-click-item key, because this window already covered that
				// hint. Hiding then leads to app-lock setup: settings in first-use mode when the
				// stored password is 0, or a prompt when app lock is off.
				AppPreferenceManager.writeProperty(mContext, AppPreferenceManager.PREFERENCE_KEY_APP_FIRST_GUIDE_SHOWN, true);
				AppPreferenceManager.writeProperty(mContext, AppPreferenceManager.PREFERENCE_KEY_APP_LONG_CLICK_ITEM_GUIDE_SHOWN, true);
				
				if (AppPreferenceManager.getAppLockPWD(mContext) == 0) {
					Intent i = new Intent(mContext, SettingsActivity.class);
					i.putExtra("first_use_app_lock", true);
					mContext.startActivity(i);
				} else if (!AppPreferenceManager.isAppLockOn(mContext)) {
					ToastUtil.showConfirmDialog(mContext, mContext.getString(R.string.make_app_lock_on_info), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(mContext, SettingsActivity.class);
							mContext.startActivity(i);
						}
					});
				}
			}
		});
		GuideWindowManager.show(mContext, 0);
	}
}
