/*
 * Static helpers shared by the app's Robolectric tests. useTemporaryAppFolders moves the app's
 * static folder settings under the application's files dir. installLauncherApp registers a package
 * with a launcher activity in the shadow package manager. startHome resets folders and the static
 * guide state, then builds HomeActivity and waits for its first category to be handled. waitFor
 * drives the main looper while the app's background threads work. The readers below fetch a stored
 * data row's column or a tile's grid position.
 */
package com.raldadex.appmanager.security;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.widget.GridView;

import com.meldevex.android.guide.GuideWindowManager;
import com.meldevex.android.util.Consts;
import com.raldadex.appmanager.security.database.CategoryProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Shared steps of the app's tests: installed launcher apps, a started HomeActivity, waiting. */
final class AppTestSupport {

	private AppTestSupport() {
	}

	/** Keeps the app's files (thumbnails, push icons) in a folder of the test's own. */
	static void useTemporaryAppFolders() {
		// Every folder hangs off one root; the Consts fields are static, so they stay changed for
		// all later code in the process until set again.
		File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "app");
		Consts.ROOT_DIR = root.getPath();
		Consts.CONFIG_DIR = root + "/config";
		Consts.THUMBNAIL_DIR = root + "/thumbnail";
		Consts.APP_PUSH_ICON_DIR = root + "/app_push_icons";
	}

	/** Installs a package with one launcher activity, <pkg>.Main, labelled label. */
	static ComponentName installLauncherApp(String pkg, String label) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// the app draws icons as bitmaps, as the devices of its time gave them
		info.applicationInfo.icon = android.R.drawable.star_big_on;
		pm.installPackage(info);
		ComponentName component = new ComponentName(pkg, pkg + ".Main");
		// The activity gets the label as well, since launcher queries read the activity's info,
		// not only the application's.
		ActivityInfo activity = pm.addActivityIfNotPresent(component);
		activity.nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// Only an activity with the MAIN action and LAUNCHER category comes back from launcher
		// queries, so this filter is what makes the app visible.
		pm.addIntentFilterForActivity(component, filter);
		return component;
	}

	/** Starts HomeActivity as the launcher does and waits until the first analysis has shown its items. */
	static HomeActivity startHome() {
		// Both resets must happen before the activity is built, because its creation already reads
		// folders and shows guides.
		useTemporaryAppFolders();
		forgetGuideWindows();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		waitFor(() -> home.getApplicationContainer().mCurrentHandleCategory != null);
		return home;
	}

	/** The guide windows are static; those of an earlier test's window manager are gone. */
	static void forgetGuideWindows() {
		// These fields are not public, so they are cleared by reflection; an empty list is set
		// rather than null, so the list is there for later use.
		ReflectionHelpers.setStaticField(GuideWindowManager.class, "mParent", null);
		ReflectionHelpers.setStaticField(GuideWindowManager.class, "mCloseButton", null);
		ReflectionHelpers.setStaticField(GuideWindowManager.class, "mChildViews", new ArrayList<>());
		GuideWindowManager.mIsShowing = false;
	}

	/**
	 * Runs the main looper, letting its clock move so delayed work comes due, until condition
	 * holds while the app's own threads work; fails after 10 s.
	 */
	static void waitFor(BooleanSupplier condition) {
		// The 10 s limit is wall-clock time, not the looper's clock, so background threads get
		// real time to finish.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each round moves the main looper's clock 100 ms ahead and runs whatever became due,
			// such as posted or delayed UI work.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			try {
				// A short real pause lets background threads progress between looper rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static String categoryOf(String pkg) {
		// Column index 1 of the full data row is taken as the category.
		return storedColumn(pkg, 1);
	}

	static String typeOf(String pkg) {
		// Column index 2 of the full data row is taken as the type.
		return storedColumn(pkg, 2);
	}

	/** A column of the app's stored row for pkg in CategoryProvider's data table. */
	private static String storedColumn(String pkg, int column) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				CategoryProvider.DataColumns.CONTENT_URI, null, "data1=?", new String[] {pkg}, null)) {
			// Fails the test when pkg has no stored row.
			assertTrue(c.moveToFirst());
			return c.getString(column);
		}
	}

	/** The position of pkg's tile in an item grid. */
	static int positionOf(GridView grid, String pkg) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each adapter item is a cursor placed on that tile's row, and column 3 is compared
			// with the package.
			if (pkg.equals(((Cursor) grid.getAdapter().getItem(i)).getString(3))) {
				return i;
			}
		}
		throw new AssertionError(pkg + " not in the grid");
	}
}
