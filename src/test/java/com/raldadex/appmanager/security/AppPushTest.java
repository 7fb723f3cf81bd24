/*
 * Tests how AppPushUpdate fetches a push list and its icons from an AppPushServer stub. The stub
 * is given the temporary folder's root, where servePushList writes apppush.xml and serveIcon
 * writes res/<pkg>.png. Each test writes a list, calls runUpdate, and then reads back what the app
 * kept: the provider rows whose category starts with meldevex.key.apppush (via pushRows), the icon
 * files under Consts.APP_PUSH_ICON_DIR, and the new-version notification. setUp sets the app's
 * folders and a Wi-Fi network before the server starts, and tearDown stops the server so the next
 * test can build a new one.
 */
package com.raldadex.appmanager.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.meldevex.android.apppush.AppPushUpdate;
import com.meldevex.android.util.Consts;
import com.meldevex.android.util.DataOperator;
import com.meldevex.android.util.Utils;
import com.meldevex.stubs.AppPushServer;
import com.raldadex.appmanager.security.database.CategoryProvider;
import com.raldadex.appmanager.security.database.Data;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppPushTest {
	private static final String NEWS = "org.example.news";
	private static final String CHESS = "org.example.chess";

	/**
	 * A fresh folder for each test; it is both the server's root and the parent of the file used
	 * to block the icon folder.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private Context mContext;
	private AppPushServer mServer;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		// The icon folder must be set before any update runs, because storedIcon reads
		// Consts.APP_PUSH_ICON_DIR at call time.
		AppTestSupport.useTemporaryAppFolders();
		useWifi();
		mServer = new AppPushServer(mFolder.getRoot(), 18765);
		// Files.write does not create missing parents, so res must exist before serveIcon writes
		// into it.
		mFolder.newFolder("res");
		serveIcon(NEWS);
		serveIcon(CHESS);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void pushListIsStoredWithItsIconsAndANewVersionIsNotified() throws Exception {
		assertTrue(Utils.hasNetwork(mContext));
		// The list's version "2" is the number that appears in the notification's apk link below;
		// the lists with version "1" in the next test bring no notification.
		servePushList("2", "20240101", app("1", NEWS, "News"), app("2", CHESS, "Chess"));

		runUpdate(new AppPushUpdate(mContext));

		// Each row reads "key package url title type", sorted by key: cate "1" becomes
		// meldevex.key.apppush1, and the type is empty when the icon was stored (compare no_icon
		// in the failure test).
		assertEquals("[meldevex.key.apppush1 " + NEWS + " http://example.org/" + NEWS + " News , "
				+ "meldevex.key.apppush2 " + CHESS + " http://example.org/" + CHESS + " Chess ]",
				pushRows().toString());
		assertArrayEquals(iconBytes(NEWS), Files.readAllBytes(storedIcon(NEWS).toPath()));
		assertArrayEquals(iconBytes(CHESS), Files.readAllBytes(storedIcon(CHESS).toPath()));
		// The notification is posted after the update's own work, so the test waits for it instead
		// of checking at once.
		AppTestSupport.waitFor(() -> newVersionNotification() != null);
		Notification n = newVersionNotification();
		assertEquals("New version of " + mContext.getString(R.string.app_name),
				shadowOf(n).getContentTitle().toString());
		assertEquals(Consts.SERVER + "/superappmanager/res/superappmanager_2_other.apk",
				shadowOf(n.contentIntent).getSavedIntent().getDataString());
	}

	@Test
	public void publishTimeDecidesWhetherTheListIsReplaced() throws Exception {
		// One instance runs every round, so the result of each run depends on the lists it has
		// already taken.
		AppPushUpdate update = new AppPushUpdate(mContext);
		servePushList("1", "20240101", app("1", NEWS, "News"));
		runUpdate(update);
		assertNull(newVersionNotification());

		// Same publish time as before, so the added CHESS entry is ignored and one row remains.
		servePushList("1", "20240101", app("1", NEWS, "News"), app("2", CHESS, "Chess"));
		runUpdate(update);
		assertEquals(1, pushRows().size());

		// A newer publish time replaces the whole list: NEWS loses both its row and its icon file.
		servePushList("1", "20240202", app("2", CHESS, "Chess"));
		runUpdate(update);
		assertEquals("[meldevex.key.apppush2 " + CHESS + " http://example.org/" + CHESS + " Chess ]",
				pushRows().toString());
		assertFalse(storedIcon(NEWS).exists());
		assertTrue(storedIcon(CHESS).exists());
	}

	@Test
	public void installedAppsAndNamesWithPathsAreNotPushed() throws Exception {
		// A data row for CHESS makes it count as an installed app, so it is left out of the push
		// rows.
		DataOperator.insertNewData(mContext, new Data("tools", "", CHESS, CHESS + ".Main", "", 1));
		// "../evil" would give storedIcon the file name "../evil.png", which points outside the
		// icon folder; the test expects that entry to be dropped.
		servePushList("1", "20240101", app("1", NEWS, "News"), app("2", CHESS, "Chess"),
				app("3", "../evil", "Evil"));

		runUpdate(new AppPushUpdate(mContext));

		assertEquals(1, pushRows().size());
		// Index 1 of the space-split row is data1, the package.
		assertEquals(NEWS, pushRows().get(0).split(" ")[1]);
	}

	@Test
	public void iconOrNetworkFailureEndsTheUpdateSoALaterOneRuns() throws Exception {
		// With its icon file gone, the icon request fails, but the row is still stored with type
		// no_icon.
		new File(mFolder.getRoot(), "res/" + NEWS + ".png").delete();
		servePushList("1", "20240101", app("1", NEWS, "News"));
		AppPushUpdate update = new AppPushUpdate(mContext);
		runUpdate(update);
		assertEquals("[meldevex.key.apppush1 " + NEWS + " http://example.org/" + NEWS + " News no_icon]",
				pushRows().toString());
		// more failed icon requests than the client's twenty pooled connections
		for (int i = 0; i < 21; i++) {
			// Each round has a new publish time, so the list is taken again and the icon fails
			// again; if any round never ended, runUpdate's waitFor would fail after 10 s.
			servePushList("1", "round" + i, app("1", NEWS, "News"));
			runUpdate(update);
		}

		// an icon that cannot be stored ends the update too
		serveIcon(NEWS);
		// "blocked" is a plain file, so a folder path under it can never be created and storing
		// the icon fails.
		Consts.APP_PUSH_ICON_DIR = mFolder.newFile("blocked").getPath() + "/app_push_icons";
		servePushList("1", "blocked", app("1", NEWS, "News"));
		runUpdate(update);
		assertEquals("no_icon", pushRows().get(0).split(" ")[4]);
		// Puts the icon folder back so the later steps and storedIcon use the usual place.
		AppTestSupport.useTemporaryAppFolders();

		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the newer list is not taken, and the NEWS row from before stays.
		shadowOf(cm).setActiveNetworkInfo(null);
		servePushList("1", "20240202", app("2", CHESS, "Chess"));
		runUpdate(update);
		assertEquals(NEWS, pushRows().get(0).split(" ")[1]);

		shadowOf(cm).setActiveNetworkInfo(network);
		// The same served list and the same update instance now replace the rows, so the run
		// without a network did not block later runs.
		runUpdate(update);
		assertEquals("[meldevex.key.apppush2 " + CHESS + " http://example.org/" + CHESS + " Chess ]",
				pushRows().toString());
	}

	/** Robolectric's default network has no type name, which a device's always has and the app reads. */
	private void useWifi() {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// mTypeName is private and the shadow factory leaves it unset, so it is written by
		// reflection.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	private static void runUpdate(AppPushUpdate update) {
		// update() returns before its work is done; the test waits until mUpdating goes false.
		update.update();
		AppTestSupport.waitFor(() -> !update.mUpdating);
	}

	private void servePushList(String version, String publishTime, String... apps) throws Exception {
		// Root element apppush holds version and publish_time, followed by one app element per
		// entry.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<apppush>\n");
		xml.append("\t<version>").append(version).append("</version>\n");
		xml.append("\t<publish_time>").append(publishTime).append("</publish_time>\n");
		for (String a : apps) {
			xml.append(a);
		}
		xml.append("</apppush>\n");
		Files.write(new File(mFolder.getRoot(), "apppush.xml").toPath(),
				xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String app(String cate, String pkg, String title) {
		return "\t<app><cate>" + cate + "</cate><pkg>" + pkg + "</pkg><title>" + title
				+ "</title><url>http://example.org/" + pkg + "</url></app>\n";
	}

	private void serveIcon(String pkg) throws Exception {
		Files.write(new File(mFolder.getRoot(), "res/" + pkg + ".png").toPath(), iconBytes(pkg));
	}

	private static byte[] iconBytes(String pkg) {
		// Each package gets different bytes, so a byte comparison tells which icon was stored
		// where.
		return ("icon of " + pkg).getBytes(StandardCharsets.UTF_8);
	}

	private static File storedIcon(String pkg) {
		return new File(Consts.APP_PUSH_ICON_DIR, pkg + ".png");
	}

	/** Each pushed item as "category data1 data2 data3 type". */
	private List<String> pushRows() {
		List<String> rows = new ArrayList<>();
		// The LIKE filter keeps only push rows, and sorting by category keeps the order stable for
		// the toString comparisons.
		Cursor c = mContext.getContentResolver().query(CategoryProvider.DataColumns.CONTENT_URI,
				new String[] {"category", "data1", "data2", "data3", "type"},
				"category LIKE 'meldevex.key.apppush%'", null, "category");
		while (c.moveToNext()) {
			rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " "
					+ c.getString(3) + " " + c.getString(4));
		}
		c.close();
		return rows;
	}

	private Notification newVersionNotification() {
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks up the notification posted under the id R.layout.item_container; this is null when
		// none has been posted.
		return shadowOf(nm).getNotification(R.layout.item_container);
	}
}
