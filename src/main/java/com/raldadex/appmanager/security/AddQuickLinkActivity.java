/*
 * An activity for choosing a website to keep as a quick link, using three tabs: bookmarks, history
 * and recommended sites. One SearchEngine fills the list, with the list adapter as its query
 * listener. Each tab switch empties the adapter and the engine, registers that tab's single search
 * type and sends a query with no text. Tapping a result stores it through WebsiteItemManager and
 * closes the activity with RESULT_OK; the add button hands only the activity to
 * WebsiteItemManager.add.
 */
package com.raldadex.appmanager.security;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.meldevex.android.adapter.AddQuickLinkListAdapter;
import com.meldevex.android.search.GenericResultItem;
import com.meldevex.android.search.SearchEngine;
import com.meldevex.android.util.Utils;
import com.meldevex.android.website.handler.AndroidBrowserSearchType;
import com.meldevex.android.website.handler.BookmarkResultItem;
import com.meldevex.android.website.handler.RecommendResultItem;
import com.meldevex.android.website.handler.RecommendSearchType;
import com.umeng.analytics.MobclickAgent;

public class AddQuickLinkActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
	private static final int TAB_BOOKMARK = 0;
	private static final int TAB_HISTORY = 1;
	private static final int TAB_RECOMMEND = 2;
	
	
	private ListView mList;
	private AddQuickLinkListAdapter mAdapter;
	private SearchEngine mEngine;
	private View mTabBookmark;
	private View mTabHistory;
	private View mTabRecommend;
	private ImageView mAdd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_quick_link_activity);
		setParentBackground();
		initAddButton();
		initList();
		initTab();		
		// Must run after initList, because the engine takes mAdapter as its query listener, and
		// before changeTab, which uses the engine.
		initEngine();
		// Opens on the recommend tab.
		changeTab(TAB_RECOMMEND);
	}
	/**
	 * This button neither sets a result nor finishes the activity; only a tapped list row does.
	 */
	private void initAddButton(){
		mAdd = (ImageView)findViewById(R.id.add);
		mAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				WebsiteItemManager.add(AddQuickLinkActivity.this);
			}
		});
	}
	private void initTab() {
		mTabBookmark = findViewById(R.id.bookmark);
		mTabBookmark.setOnClickListener(this);
		mTabHistory = findViewById(R.id.history);
		mTabHistory.setOnClickListener(this);
		mTabRecommend = findViewById(R.id.recommend);
		mTabRecommend.setOnClickListener(this);
	}
	

	private void initList() {

		mList = (ListView) findViewById(R.id.list);
		mList.setOnItemClickListener(this);
		// The null checks keep one adapter and one engine for the life of the activity, even if
		// the init methods run again.
		if (mAdapter == null) {
			mAdapter = new AddQuickLinkListAdapter(this);
		}
		
		mList.setAdapter(mAdapter);

	}
	private void initEngine(){
		if (mEngine == null) {
			mEngine = new SearchEngine(this);
			mEngine.setOnQueryListener(mAdapter);
		}
	}
	/**
	 * 注册book查询类型
	 */
	private void registerBookmarkSearchType() {
		// The bookmark and history tabs use the same search type class, key and label, and differ
		// only in this flag: true for bookmarks, false for history.
		AndroidBrowserSearchType android = new AndroidBrowserSearchType(
				"android", getString(R.string.browser_type),
				true);
		mEngine.registerSearchType(android);
	}

	private void registerHistorySearchType() {
		AndroidBrowserSearchType android = new AndroidBrowserSearchType(
				"android", getString(R.string.browser_type),
				false);
		mEngine.registerSearchType(android);
	}

	/**
	 * The recommend type takes the activity and the tab's own label as its title.
	 */
	private void registerRecommendSearchType() {
		RecommendSearchType recommend = new RecommendSearchType(this,
				"recommend",
				getString(R.string.quick_link_tab_recommend));
		mEngine.registerSearchType(recommend);
	}

	public void onClick(View v) {
		if (v == mTabBookmark) {
			changeTab(TAB_BOOKMARK);
		} else if (v == mTabHistory) {
			changeTab(TAB_HISTORY);
		} else if (v == mTabRecommend) {
			changeTab(TAB_RECOMMEND);
		}
	}

	/**
	 * Cancels any running query and clears the adapter and engine before registering the new tab's
	 * type, so results from the old tab do not mix with the new ones. Background level 1 marks the
	 * selected tab and level 0 the other two.
	 */
	private void changeTab(int tab) {
		mAdapter.cleanAdapter();
		mEngine.cancelQuery();
		mEngine.clearAllData();
		switch (tab) {
		case TAB_BOOKMARK:
			mTabHistory.getBackground().setLevel(0);
			mTabRecommend.getBackground().setLevel(0);
			mTabBookmark.getBackground().setLevel(1);
			registerBookmarkSearchType();
			break;
		case TAB_HISTORY:
			mTabHistory.getBackground().setLevel(1);
			mTabRecommend.getBackground().setLevel(0);
			mTabBookmark.getBackground().setLevel(0);
			registerHistorySearchType();
			break;
		case TAB_RECOMMEND:
			mTabHistory.getBackground().setLevel(0);
			mTabRecommend.getBackground().setLevel(1);
			mTabBookmark.getBackground().setLevel(0);
			registerRecommendSearchType();
			break;
		}
		// A null query asks the registered type for all of its entries, with no filter text.
		mEngine.sendQueryMsg(null);
	}

	/**
	 * Rows that are neither bookmark nor recommended items are not stored, but the activity still
	 * ends with RESULT_OK.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GenericResultItem item = (GenericResultItem) parent
				.getAdapter().getItem(position);
		if (item instanceof BookmarkResultItem) {
			BookmarkResultItem bookmark = (BookmarkResultItem) item;
			// An untitled entry, whose row shows no title, is named by its address.
			WebsiteItemManager.add(this, bookmark.mUrl,
					TextUtils.isEmpty(bookmark.mTitle) ? bookmark.mUrl : bookmark.mTitle, bookmark.mFavicon);
		} else if (item instanceof RecommendResultItem) {
			RecommendResultItem recommend = (RecommendResultItem) item;
			// Recommended entries are stored under the prefix "meldevex.key.recommend" followed by
			// their URL, which keeps them apart from browser entries stored under the bare URL.
			WebsiteItemManager.add(this,
					"meldevex.key.recommend" + recommend.mUrl,
					recommend.mTitle, recommend.mFavicon);
		}
		setResult(RESULT_OK);
		finish();

	}



	private void setParentBackground() {
		View parent = findViewById(R.id.parent);
		Utils.setParentBackground(this, parent, R.drawable.add_quick_link_activity_bg);
	}
	
	/**
	 * The analytics onPause and onResume calls are kept in pairs with the activity lifecycle.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}	

}
