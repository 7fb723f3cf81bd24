/*
 * Robolectric tests of the task cleaner page of the home screen. openTaskCleaner taps the third
 * navigate and waits until the list holds a row for every stored app. The tests then tap rows and
 * pop-menu items, found by tag, and check the result in three places: the data3 column of the
 * app's row in CategoryProvider, the row's auto-end tag, and the latest toast. One test starts
 * MonitorService and checks that a screen-off broadcast ends the marked package.
 */
package com.raldadex.appmanager.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.meldevex.android.data.Category;
import com.meldevex.android.data.SystemAppInfo;
import com.meldevex.android.view.gallery.Gallery;
import com.raldadex.appmanager.security.database.CategoryProvider;
import com.raldadex.appmanager.security.service.MonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskCleanerTest {
	/**
	 * Serves both as the installed app's package and as the data1 value that data3Of looks up.
	 */
	private static final String READER = "org.example.reader";

	@Test
	public void listShowsInstalledAppsAndPopMenuMarksAndUnmarksAutoEnd() {
		AppTestSupport.installLauncherApp(READER, "Reader");
		AppTestSupport.installLauncherApp("com.android.settings", "Settings");
		HomeActivity home = AppTestSupport.startHome();
		SystemContainer cleaner = openTaskCleaner(home);
		ListView list = (ListView) cleaner.findViewById(R.id.list);

		// rows() sorts its entries, so the comparison does not depend on list order. The app's own
		// entry is expected among them under its app_name.
		assertEquals("[" + home.getString(R.string.app_name) + " Computing…, Reader Computing…, "
				+ "Settings Computing…]", rows(list).toString());
		assertEquals("Free memory 0 MB - Task cleaner",
				((TextView) cleaner.findViewById(R.id.title)).getText().toString());

		clickRow(list, "Reader");
		clickPopMenu(cleaner, "mark_auto_end");
		// Marking stores "auto_end" in data3, and unmarking stores an empty string rather than
		// null.
		assertEquals("auto_end", data3Of(home, READER));
		// rowView builds a fresh view, so the tag's visibility reflects the adapter's data right
		// after the click.
		assertEquals(View.VISIBLE, rowView(list, "Reader").findViewById(R.id.auto_kill_tag).getVisibility());

		clickRow(list, "Reader");
		clickPopMenu(cleaner, "unmark_auto_end");
		assertEquals("", data3Of(home, READER));
		assertEquals(View.GONE, rowView(list, "Reader").findViewById(R.id.auto_kill_tag).getVisibility());
	}

	@Test
	public void appMarkedAutoEndIsEndedWhenTheScreenGoesOff() {
		AppTestSupport.installLauncherApp(READER, "Reader");
		HomeActivity home = AppTestSupport.startHome();
		SystemContainer cleaner = openTaskCleaner(home);
		clickRow((ListView) cleaner.findViewById(R.id.list), "Reader");
		clickPopMenu(cleaner, "mark_auto_end");

		// The service is created and started (flags 0, startId 1) before the broadcast, and the
		// test relies on it to react to ACTION_SCREEN_OFF.
		Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
		home.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ActivityManager am = (ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE);
		// Robolectric's ActivityManager shadow keeps the package last passed to
		// killBackgroundProcesses, so the wait ends once Reader has been ended.
		AppTestSupport.waitFor(() -> READER.equals(shadowOf(am).getBackgroundPackage()));
	}

	@Test
	public void ownAppCannotBeMarkedAndOtherSystemCategoriesAreComingSoon() {
		HomeActivity home = AppTestSupport.startHome();
		SystemContainer cleaner = openTaskCleaner(home);
		ListView list = (ListView) cleaner.findViewById(R.id.list);

		clickRow(list, home.getString(R.string.app_name));
		clickPopMenu(cleaner, "mark_auto_end");
		assertEquals("This app cannot be marked for auto end.", latestToastText());
		// The app's own row must exist and keep an empty data3 after the refused mark.
		assertEquals("", data3Of(home, home.getPackageName()));

		Gallery categories = (Gallery) cleaner.findViewById(R.id.gallery);
		// Only the position matters here, so a null view is passed. The expected result is a
		// toast, with the task cleaner staying selected.
		categories.performItemClick(null, positionOf(categories, "sys_cache_cleaner"), 0);
		assertEquals("Coming soon", latestToastText());
		assertEquals("sys_task_cleaner", cleaner.mCurrentHandleCategory.mKey);
	}

	@Test
	public void openingTheTaskCleanerKeepsTheRecommendedSites() {
		HomeActivity home = AppTestSupport.startHome();
		AddQuickLinkTest.openWebsites(home);
		assertEquals(19, recommendedSites(home));

		openTaskCleaner(home);
		// Runs any work the opening posted, so the second count sees its effects.
		ShadowLooper.idleMainLooper();

		assertEquals(19, recommendedSites(home));
	}

	private static int recommendedSites(HomeActivity home) {
		Cursor c = home.getContentResolver().query(CategoryProvider.DataColumns.CONTENT_URI, null,
				"category=?", new String[] {"web_recommend"}, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/** Taps the third navigate and waits until every stored app has its row. */
	private static SystemContainer openTaskCleaner(HomeActivity home) {
		GridView navigates = (GridView) home.findViewById(R.id.grid);
		navigates.performItemClick(navigates.getChildAt(2), 2, 2);
		ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.flipper);
		SystemContainer cleaner = (SystemContainer) flipper.getCurrentView();
		ListView list = (ListView) cleaner.findViewById(R.id.list);
		int apps = storedApps(home);
		// The list's count includes the instruction header, hence apps + 1. For example, three
		// stored app rows end the wait at an adapter count of 4.
		AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == apps + 1
				&& cleaner.mCurrentHandleCategory != null);
		return cleaner;
	}

	private static int storedApps(HomeActivity home) {
		// Counts every provider row outside the add, quick-link and recommended-site categories,
		// which the test takes to be one row per app.
		Cursor c = home.getContentResolver().query(CategoryProvider.DataColumns.CONTENT_URI, null,
				"category!=? AND category!=? AND category!=?",
				new String[] {"meldevex.key.add", "web_quick", "web_recommend"}, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/** Each row below the instruction header as "title summary", by title. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		// A ListView with headers hands out a wrapping adapter whose positions count the headers,
		// so items start at getHeaderViewsCount().
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			SystemAppInfo app = (SystemAppInfo) list.getAdapter().getItem(i);
			rows.add(app.title + " " + app.summary);
		}
		Collections.sort(rows);
		return rows;
	}

	private static int rowPosition(ListView list, String title) {
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			if (((SystemAppInfo) list.getAdapter().getItem(i)).title.equals(title)) {
				return i;
			}
		}
		// Fails the test, naming the missing title.
		throw new AssertionError("no row " + title);
	}

	private static void clickRow(ListView list, String title) {
		int position = rowPosition(list, title);
		// Passes the position as the item id as well.
		list.performItemClick(rowView(list, title), position, position);
	}

	private static View rowView(ListView list, String title) {
		return list.getAdapter().getView(rowPosition(list, title), null, list);
	}

	private static void clickPopMenu(SystemContainer cleaner, String mime) {
		// Menu items are found by a tag equal to the given string.
		View item = cleaner.mItemPopMenu.findViewWithTag(mime);
		if (item == null) {
			throw new AssertionError("no pop menu item " + mime);
		}
		item.performClick();
		// Requires the item to be gone from the menu after the click.
		assertNull(cleaner.mItemPopMenu.findViewWithTag(mime));
	}

	private static int positionOf(Gallery gallery, String key) {
		for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
			if (((Category) gallery.getAdapter().getItem(i)).mKey.equals(key)) {
				return i;
			}
		}
		throw new AssertionError("no category " + key);
	}

	/**
	 * Reads the first row whose data1 equals the package. The package must have a row, and the
	 * column index 5 ties this to the provider's column order.
	 */
	private static String data3Of(HomeActivity home, String pkg) {
		Cursor c = home.getContentResolver().query(CategoryProvider.DataColumns.CONTENT_URI, null,
				"data1=?", new String[] {pkg}, null);
		c.moveToFirst();
		String data3 = c.getString(5);
		c.close();
		return data3;
	}

	private static String latestToastText() {
		// Expects the latest toast's view to be the TextView itself.
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}
}
