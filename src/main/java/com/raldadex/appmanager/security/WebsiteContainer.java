/*
 * Runs the website screen: a gallery of categories, a web view that loads a bundled HTML page for
 * link categories, and a grid of saved quick links for the "web_quick" category. onLoad loads the
 * categories and shows the gallery. It then either starts a one-time background import or opens a
 * start category, sending "web_quick" to showItems and any other key to showWebView. The trigger
 * image toggles a menu gallery between normal and edit state. In edit state, grid taps mark or
 * unmark items in the item adapter's mark list, and the menu's remove entry passes that list to
 * WebsiteItemManager. Long-pressing a category opens a floating action bar whose one action adds a
 * shortcut for that category.
 */
package com.raldadex.appmanager.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevex.analyze.engine.AnalyzeEngine;
import com.meldevex.analyze.engine.LocalAnalyze;
import com.meldevex.android.adapter.CategoryAdapter;
import com.meldevex.android.adapter.ItemAdapter;
import com.meldevex.android.adapter.MenuAdapter;
import com.meldevex.android.adapter.WebsiteItemAdapter;
import com.meldevex.android.data.Category;
import com.meldevex.android.data.MenuItem;
import com.meldevex.android.util.AppPreferenceManager;
import com.meldevex.android.util.Config;
import com.meldevex.android.util.ProgressableRunnable;
import com.meldevex.android.util.ProgressableTask;
import com.meldevex.android.util.Utils;
import com.meldevex.android.view.actionbar.ActionBar;
import com.meldevex.android.view.actionbar.ActionBarAdapter;
import com.meldevex.android.view.actionbar.ActionBarItem;
import com.meldevex.android.view.actionbar.CategoryActionBarAdapter;
import com.meldevex.android.view.gallery.AdapterView;
import com.meldevex.android.view.gallery.Gallery;
import com.raldadex.appmanager.security.database.Data;

import java.util.ArrayList;

public class WebsiteContainer extends Container implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AnalyzeEngine.AnalyzeProgressListener, android.widget.AdapterView.OnItemClickListener,
        ActionBar.OnActionBarItemClickListener {
    private WebView mWebView;
    protected Gallery mMenuGallery;
    protected ArrayList<MenuItem> mMenuItems;
    protected Gallery mCategoryGallery;
    protected CategoryAdapter mCategoryAdapter;
    protected MenuAdapter mMenuAdapter;
    protected ArrayList<Category> mCategories;
    /**
     * Values for mEditState: showMenu sets EDIT_STATE_EDIT each time it shows the menu gallery and
     * EDIT_STATE_NORMAL each time it hides it.
     */
    protected static final int EDIT_STATE_EDIT = 0;
    protected static final int EDIT_STATE_NORMAL = 1;
    protected int mEditState = EDIT_STATE_NORMAL;
    protected ImageView mMenuTrigger;
    /**
     * Holds the argument the next trigger click passes to showMenu, not the current visibility. It
     * starts true while the constructor hides the menu, so the first click shows the menu and
     * flips this to false.
     */
    protected boolean mMenuShowing = true;
    protected TextView mCategoryTitle;
    /**
     * Category currently on screen, set by showWebView and showItems; the trigger passes it to
     * showMenu so the menu entries match it.
     */
    protected Category mCurrentHandleCategory;

    private GridView mItemsGrid;
    protected ItemAdapter mItemAdapter;

    private LocalAnalyze mLocalAnalyze;
    private ProgressableTask mAnalyzeTask;

    protected ActionBar mCategoryActionBar;
    private ActionBarAdapter mCategoryActionBarAdapter;
    protected ArrayList<ActionBarItem> mActionbarItems;
    private View mQuickLinkView;
    /**
     * Set by onItemLongClick and read by onActionBarItemClick, because the action bar callback
     * receives only the action's mime.
     */
    protected Category mCurrentLongClickHandleCategory;

    /**
     * inflate must run before the init calls, since each of them looks up views from the inflated
     * layout; the final showMenu call hides the menu and sets normal state.
     */
    public WebsiteContainer(Context context) {
        super(context);
        inflate(R.layout.website_container);
        initCategoryTitle();
        initWebView();
        initActionBar();
        initMenuTrigger();
        showMenu(false, null);
    }

    private void initWebView() {
        mWebView = (WebView) findViewById(R.id.web);
        mWebView.setFocusableInTouchMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Pages are always fetched fresh instead of from the web view's cache.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    private void initActionBar() {
        // The guard keeps one action bar and adapter for the life of the container, even if this
        // is called again.
        if (mCategoryActionBar == null) {
            mCategoryActionBar = new ActionBar(mContext);
            mCategoryActionBar.setOnActionBarItemClickListener(this);
            mCategoryActionBarAdapter = new CategoryActionBarAdapter(mContext);
        }
    }

    protected void initCategoryTitle() {
        mCategoryTitle = (TextView) findViewById(R.id.title);
    }

    protected void initMenuTrigger() {
        mMenuTrigger = (ImageView) findViewById(R.id.menu_trigger);
        mMenuTrigger.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passing the flag first and then inverting it alternates show and hide calls:
                // true, false, true, and so on.
                showMenu(mMenuShowing, mCurrentHandleCategory);
                mMenuShowing = !mMenuShowing;
            }
        });
    }

    /**
     * Looks up the menu gallery lazily on the first call. The adapter is rebuilt from
     * getMenuItems(cate) every time, so a null or non-quick category gives an empty menu even
     * while it is visible.
     */
    protected void showMenu(boolean show, Category cate) {
        if (mMenuGallery == null) {
            mMenuGallery = (Gallery) findViewById(R.id.menu_gallery);
            mMenuGallery.setOnItemClickListener(this);
        }
        if (show) {
            mMenuGallery.setVisibility(View.VISIBLE);
            mEditState = EDIT_STATE_EDIT;
        } else {
            mMenuGallery.setVisibility(View.GONE);
            if (mItemAdapter != null) {
                // Hiding the menu drops all marks, so the next edit session starts with nothing
                // selected.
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
            mMenuAdapter.changeDataSource(getMenuItems(cate));
        }
        mMenuGallery.setAdapter(mMenuAdapter);
    }

    /**
     * Reuses and clears one list on each call, so any adapter still holding it sees the new
     * contents; only "web_quick" gets the add and remove entries.
     */
    protected ArrayList<MenuItem> getMenuItems(Category cate) {
        if (mMenuItems == null) {
            mMenuItems = new ArrayList<MenuItem>();
        }
        mMenuItems.clear();
        if (cate != null && cate.mKey.equals("web_quick")) {
            mMenuItems.add(new MenuItem(mContext, "add", mContext.getString(R.string.menu_item_add), 0));
            mMenuItems.add(new MenuItem(mContext, "remove", mContext.getString(R.string.menu_item_remove), 0));
        }

        return mMenuItems;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keycode = event.getKeyCode();
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keycode) {
                case KeyEvent.KEYCODE_BACK:
                    if (mEditState == EDIT_STATE_EDIT) {
                        mMenuTrigger.performClick();
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        showMenu(false, null);
        mWebView.freeMemory();
        mCategories.clear();
        mCategories = null;
        mItemAdapter = null;
    }

    /**
     * Builds the list only when it is null, so repeated onLoad calls reuse it; after onDestroy
     * nulls it, the next call rebuilds it.
     */
    public void loadCategories() {
        if (mCategories == null) {
            Category web = HomeActivity.INSTANCE.getNavigate("website");
            mCategories = new ArrayList<Category>();
            CategoryManager.loadWebCategory(mContext, mCategories, web, Config.mIsInChina);
        }
    }

    /**
     * Views and listeners are bound on the first call only; afterwards the existing adapter is
     * pointed at mCategories, which may be a new list after a reload.
     */
    protected void showCategory() {
        if (mQuickLinkView == null) {
            mQuickLinkView = findViewById(R.id.quick_link_view);
        }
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
     * Marks cate as selected and titled, then maps its key to one of four bundled asset pages.
     */
    public void showWebView(Category cate) {
        mWebView.setVisibility(View.VISIBLE);
        mQuickLinkView.setVisibility(View.GONE);
        mCurrentHandleCategory = cate;
        mCategoryAdapter.setSelected(cate);
        mCategoryAdapter.notifyDataSetChanged();
        mCategoryTitle.setText(cate.mLabel);
        String key = cate.mKey;
        String data = "";
        if (key.equals("web_utility_link")) {
            data = "file:///android_asset/website/utility.html";
        } else if (key.equals("web_mobi_link")) {
            data = "file:///android_asset/website/mobi.html";
        } else if (key.equals("web_pc_link")) {
            data = "file:///android_asset/website/pc.html";
        } else if (key.equals("web_en_link")) {
            data = "file:///android_asset/website/en.html";
        }
        // Releases the previous page's memory before the new load.
        mWebView.freeMemory();
        mWebView.loadUrl(data);
    }

    /**
     * Shows the quick-link grid in place of the web view and fills it from ItemManager. When the
     * cursor is null, the grid keeps whatever it showed before.
     */
    public void showItems(Category cate) {
        mWebView.setVisibility(View.GONE);
        mQuickLinkView.setVisibility(View.VISIBLE);
        mCurrentHandleCategory = cate;
        mCategoryAdapter.setSelected(cate);
        mCategoryAdapter.notifyDataSetChanged();
        mCategoryTitle.setText(cate.mLabel);
        if (mItemsGrid == null) {
            mItemsGrid = (GridView) findViewById(R.id.grid);
            mItemsGrid.setOnItemClickListener(this);
        }
        Cursor c = ItemManager.loadItems(mContext, cate, true);
        if (c != null) {
            ItemAdapter adapter = getItemAdapter(c);
            // The first call creates the adapter already holding c, so it only needs attaching;
            // later calls get the same adapter back and swap in the new cursor.
            if (mItemsGrid.getAdapter() == adapter) {
                adapter.changeCursor(c);
            } else {
                mItemsGrid.setAdapter(adapter);
            }
        }
    }

    /**
     * Creates the adapter once from the first cursor it is given; later cursors reach it only
     * through changeCursor in showItems.
     */
    protected ItemAdapter getItemAdapter(Cursor c) {
        if (mItemAdapter == null) {
            mItemAdapter = new WebsiteItemAdapter(mContext, R.layout.grid_item, c, true);
        }
        return mItemAdapter;
    }

    /**
     * Runs analyze("website") on the progress task. maxValue and currentProgress feed that task's
     * progress, and completed or onCancel set it back to null. The task is created only when none
     * is held, so a held task is started again.
     */
    private void importWebsites() {
        if (mLocalAnalyze == null) {
            mLocalAnalyze = new LocalAnalyze(mContext);
            mLocalAnalyze.setAnalyzeProgressListener(this);

        }
        ProgressableRunnable runnable = new ProgressableRunnable() {

            @Override
            public void run(ProgressableTask task) {
                mLocalAnalyze.analyze("website");

                // The follow-up touches views, so it is posted to the UI thread once analysis
                // returns.
                post(new Runnable() {

                    @Override
                    public void run() {
                        // Setting this flag makes later onLoad calls skip the import and open a
                        // category directly.
                        AppPreferenceManager.writeProperty(mContext, AppPreferenceManager.PREFERENCE_KEY_IMPORT_WEBSITE,
                                true);
                        showCategory();
                        Category quick = Utils.getCategoryByKey(mCategories, "web_quick");
                        showItems(quick);
                    }
                });
            }

            @Override
            public void onCancel() {
                mLocalAnalyze.cancel();
                mAnalyzeTask = null;
            }

        };
        if (mAnalyzeTask == null) {
            mAnalyzeTask = new ProgressableTask(mContext, runnable, -1, R.string.progress_dialog_importing_web, -1);
        }
        mAnalyzeTask.start();

    }

    @Override
    public void onLoad(String startCateKey) {
        loadCategories();
        showCategory();
        if (!AppPreferenceManager.isImportWebsiteDone(mContext)) {
            importWebsites();
        } else {
            if (startCateKey == null) {
                startCateKey = "web_quick";
            }
            Category quick = Utils.getCategoryByKey(mCategories, startCateKey);
            mCategoryGallery.setSelection(mCategories.indexOf(quick));
            if (quick.mKey.equals("web_quick")) {
                showItems(quick);
            } else {
                showWebView(quick);
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mCategoryGallery) {
            Category cate = (Category) parent.getAdapter().getItem(position);
            if (cate.mKey.equals("web_quick")) {
                showItems(cate);
            } else {
                showWebView(cate);
            }
            if (mEditState == EDIT_STATE_EDIT) {
                mMenuTrigger.performClick();
            }
        } else if (parent == mMenuGallery) {
            MenuItem item = (MenuItem) parent.getAdapter().getItem(position);
            if (item.mMime.equals("add")) {
                addQuickLink();
            } else if (item.mMime.equals("remove")) {
                if (mItemAdapter.mMarks.size() > 0) {
                    WebsiteItemManager.delete(mContext, this, mItemAdapter.mMarks);
                }

            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Category cate = (Category) parent.getAdapter().getItem(position);
        mCurrentLongClickHandleCategory = cate;
        showCategoryActionBar(cate, view);
        return true;
    }

    /**
     * Positions the bar across the gallery's full visible width, vertically at the pressed item's
     * centre. Example: gallery rect left 0, top 100, width 480; item top 10, height 60, left 120,
     * width 80 gives barX 0, barY 10+30+100 = 140, and arrowX 120+40 = 160.
     */
    private void showCategoryActionBar(Category cate, View view) {
        mCategoryActionBarAdapter.setActionPool(getActionbarItems(cate));
        mCategoryActionBar.setActionAdapter(mCategoryActionBarAdapter);
        Rect rect = new Rect();
        mCategoryGallery.getGlobalVisibleRect(rect);
        int barX = rect.left;
        int barY = view.getTop() + view.getHeight() / 2 + rect.top;
        int width = rect.width();
        int arrowX = view.getLeft() + view.getWidth() / 2;
        mCategoryActionBar.show(width, barX, barY, arrowX);
    }

    /**
     * Reuses one list; a non-null category gets the single "shortcut" action, and a null one gets
     * an empty list.
     */
    protected ArrayList<ActionBarItem> getActionbarItems(Category cate) {
        if (mActionbarItems == null) {
            mActionbarItems = new ArrayList<ActionBarItem>();
        }
        mActionbarItems.clear();
        if (cate != null) {
            mActionbarItems.add(new ActionBarItem(mContext, "shortcut",
                    mContext.getString(R.string.actionbar_item_shortcut), R.drawable.actionbar_icon_shortcut));
        }
        return mActionbarItems;
    }

    @Override
    public void maxValue(int max) {
        mAnalyzeTask.setProgressMax(max);
    }

    @Override
    public void completed(String category) {
        // Dropping the task lets the next importWebsites call create a fresh one.
        mAnalyzeTask = null;

    }

    @Override
    public void currentProgress(int value, String key, String pkg, String title) {
        mAnalyzeTask.setProgress(value);
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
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
                if (!cate.equals("meldevex.key.add") && !type.equals("0")) {
                    if (mItemAdapter.mMarks.contains(data)) {
                        mItemAdapter.mMarks.remove(data);
                    } else {
                        mItemAdapter.mMarks.add(data);
                    }
                    mItemAdapter.notifyDataSetChanged();
                }

            }
            if (cate.equals("meldevex.key.add")) {
                addQuickLink();
            } else {
                if (mEditState != EDIT_STATE_EDIT) {
                    // Recommended links carry a marker prefix in front of the real URL
                    if (data1.startsWith("meldevex.key.recommend")) {
                        // Removes exactly the marker's length from the front, leaving the URL that
                        // follows it.
                        data1 = data1.substring("meldevex.key.recommend".length());
                    }
                    Utils.launchWebsite(mContext, data1);
                }
            }
        }
    }
    
    private void addQuickLink() {
        // Starts the add screen with request code 0 through the home activity; onActivityResult
        // does not check the request code.
        HomeActivity.INSTANCE.startActivityForResult(new Intent(mContext, AddQuickLinkActivity.class), 0);
    }

    /**
     * Called by WebsiteItemManager after deletion to reload the quick-link grid.
     */
    public void updateQuickLink() {
        Category quick = Utils.getCategoryByKey(mCategories, "web_quick");
        showItems(quick);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Category quick = Utils.getCategoryByKey(mCategories, "web_quick");
            showItems(quick);
        }
    }

    @Override
    public void onActionBarItemClick(String mime) {
        // The bar is dismissed before the shortcut is added; the category comes from the last long
        // press.
        mCategoryActionBar.dismiss();
        if (mime.equals("shortcut")) {
            // Quick links use addShortcut; every other category uses addHomeActivityShortcut.
            if (mCurrentLongClickHandleCategory.mKey.equals("web_quick")) {
                Utils.addShortcut(mContext, mCurrentLongClickHandleCategory);
            } else {
                Utils.addHomeActivityShortcut(mContext, mCurrentLongClickHandleCategory);
            }

        }

    }

}
