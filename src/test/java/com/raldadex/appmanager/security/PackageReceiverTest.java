/*
 * Tests of ApplicationReceiver's handling of package added and removed broadcasts. An added app is
 * sorted into a category, by default rule, by a category the user gave it before, or by a pushed
 * category, stored through CategoryProvider, made the category thumbnail and announced by a
 * notification. Removed apps lose their data rows, the thumbnail and their grid tile. broadcast
 * hands the intent straight to the receiver the manifest declares, and the tests wait for results
 * because the receiver finishes its work later.
 */
package com.raldadex.appmanager.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.GridView;

import com.meldevex.android.data.Category;
import com.meldevex.android.util.DataOperator;
import com.meldevex.android.util.Utils;
import com.raldadex.appmanager.security.database.CategoryProvider;
import com.raldadex.appmanager.security.database.Data;
import com.raldadex.appmanager.security.receiver.ApplicationReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PackageReceiverTest {
	private static final String GAME = "com.rovio.angrybirds";
	private static final String SETTINGS = "com.android.settings";
	private static final String UNKNOWN = "org.example.unknown";

	private Context mContext;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		// the receiver's queue is static; each test has a process of its own on a device
		ReflectionHelpers.setStaticField(ApplicationReceiver.class, "mHandler", null);
		ReflectionHelpers.setStaticField(ApplicationReceiver.class, "mUpdatePkgs", new ArrayList<String>());
		ReflectionHelpers.setStaticField(ApplicationReceiver.class, "mDeletePkgs", new ArrayList<String>());
	}

	@Test
	public void installedAppIsSortedIntoItsCategoryWithANotification() {
		HomeActivity home = AppTestSupport.startHome();
		AppTestSupport.installLauncherApp(GAME, "Angry Birds");
		// the system's default icon, an adaptive drawable on this SDK
		shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(GAME).applicationInfo.icon = 0;

		broadcast(Intent.ACTION_PACKAGE_ADDED, GAME);
		AppTestSupport.waitFor(() -> newAppNotification() != null);

		// GAME is sorted by its default rule into "games".
		assertEquals("games", AppTestSupport.categoryOf(GAME));
		Notification n = newAppNotification();
		assertEquals("Angry Birds installed", shadowOf(n).getContentTitle().toString());
		assertEquals("Angry Birds was added to Games.", shadowOf(n).getContentText().toString());
		Category games = Utils.getCategoryByKey(home.getApplicationContainer().getCategories(), "games");
		// Both the in-memory category of the running home screen and its stored thumbnail column
		// list the new app.
		assertTrue(games.mThumbnailPkgs.contains(GAME));
		assertEquals(GAME, thumbnailColumnOf("games"));
	}

	@Test
	public void reinstalledAppKeepsTheCategoryTheUserGaveIt() {
		AppTestSupport.installLauncherApp(GAME, "Angry Birds");
		AppTestSupport.startHome();
		// The stored row already places GAME in "tools" before the broadcast; the reinstall must
		// keep it there and add no second row.
		DataOperator.updateData(mContext, GAME, new Data("tools", "0", GAME, GAME + ".Main", "", 1));

		broadcast(Intent.ACTION_PACKAGE_ADDED, GAME);
		AppTestSupport.waitFor(() -> newAppNotification() != null);

		assertEquals("tools", AppTestSupport.categoryOf(GAME));
		assertEquals(1, rowsOf(GAME));
		assertEquals("Angry Birds was added to Tools.",
				shadowOf(newAppNotification()).getContentText().toString());
	}

	@Test
	public void installedPushedAppGoesToItsPushedCategory() {
		AppTestSupport.startHome();
		// A data row under a push key names UNKNOWN, so on install it goes to "social" instead of
		// "uncategory".
		DataOperator.insertNewData(mContext,
				new Data("meldevex.key.apppushsocial", "", UNKNOWN, "http://example.org/app", "Unknown", 9));
		AppTestSupport.installLauncherApp(UNKNOWN, "Unknown");

		broadcast(Intent.ACTION_PACKAGE_ADDED, UNKNOWN);
		AppTestSupport.waitFor(() -> newAppNotification() != null);

		assertEquals("social", AppTestSupport.categoryOf(UNKNOWN));
		assertEquals("Unknown was added to Social.",
				shadowOf(newAppNotification()).getContentText().toString());
	}

	@Test
	public void removedAppsLoseTheirRowsThumbnailAndGridTile() {
		AppTestSupport.installLauncherApp(SETTINGS, "Settings");
		AppTestSupport.installLauncherApp(UNKNOWN, "Unknown");
		HomeActivity home = AppTestSupport.startHome();
		assertEquals(SETTINGS, thumbnailColumnOf("system"));
		GridView grid = (GridView) home.getApplicationContainer().findViewById(R.id.grid);
		int tiles = grid.getAdapter().getCount();

		// The packages are removed from the package manager before the broadcasts, so the receiver
		// finds them gone.
		shadowOf(mContext.getPackageManager()).removePackage(SETTINGS);
		shadowOf(mContext.getPackageManager()).removePackage(UNKNOWN);
		broadcast(Intent.ACTION_PACKAGE_REMOVED, SETTINGS);
		broadcast(Intent.ACTION_PACKAGE_REMOVED, UNKNOWN);
		// Only UNKNOWN's tile was in the shown uncategorized grid, since SETTINGS sits in
		// "system", so the grid shrinks by one.
		AppTestSupport.waitFor(() -> rowsOf(SETTINGS) == 0 && rowsOf(UNKNOWN) == 0
				&& grid.getAdapter().getCount() == tiles - 1);

		// The system category's thumbnail column becomes an empty string once its only app is
		// gone.
		assertEquals("", thumbnailColumnOf("system"));
		Category system = Utils.getCategoryByKey(home.getApplicationContainer().getCategories(), "system");
		assertTrue(system.mThumbnailPkgs.isEmpty());
		// Removals post no new-app notification.
		assertNull(newAppNotification());
	}

	/**
	 * Delivers the broadcast to the receivers the manifest declares for it, as the system does;
	 * Robolectric's sendBroadcast reaches only receivers registered at run time.
	 */
	private void broadcast(String action, String pkg) {
		Intent intent = new Intent(action, Uri.parse("package:" + pkg));
		List<ResolveInfo> receivers = mContext.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one manifest receiver must match; it is built with its no-argument constructor
		// from the class name.
		assertEquals(1, receivers.size());
		BroadcastReceiver receiver = (BroadcastReceiver) ReflectionHelpers.callConstructor(
				ReflectionHelpers.loadClass(getClass().getClassLoader(), receivers.get(0).activityInfo.name));
		receiver.onReceive(mContext, intent);
	}

	private Notification newAppNotification() {
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// The new-app notification is looked up by the id R.layout.home; null when none was
		// posted.
		return shadowOf(nm).getNotification(R.layout.home);
	}

	private int rowsOf(String pkg) {
		// The data1 column holds the package name.
		Cursor c = query(CategoryProvider.DataColumns.CONTENT_URI, "data1=?", pkg);
		int count = c.getCount();
		c.close();
		return count;
	}

	private String thumbnailColumnOf(String key) {
		Cursor c = query(CategoryProvider.CategoryColumns.CONTENT_URI, "key=?", key);
		assertNotNull(c);
		// moveToFirst fails the test if no category row has the key.
		assertTrue(c.moveToFirst());
		String thumbnail = c.getString(c.getColumnIndex("thumbnail"));
		c.close();
		return thumbnail;
	}

	private Cursor query(Uri uri, String selection, String arg) {
		return mContext.getContentResolver().query(uri, null, selection, new String[] {arg}, null);
	}
}
