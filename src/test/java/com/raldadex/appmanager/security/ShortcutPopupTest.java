/*
 * Robolectric tests that check the home screen's category shortcuts from both sides.
 * shortcutOfAppCategory long-presses a category in the application gallery and picks the
 * "shortcut" action bar item. lastShortcutIntent then takes the intent carried by the
 * INSTALL_SHORTCUT broadcast that this produces, and startPopup starts ShortcutActivity with it,
 * as a launcher would on a tap. Each test then inspects the popup's grid and the intent recorded
 * when a tile or the arrow is clicked.
 */
package com.raldadex.appmanager.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.meldevex.android.data.Category;
import com.meldevex.android.shortcut.ShortcutActivity;
import com.meldevex.android.util.Utils;
import com.meldevex.android.view.gallery.Gallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutPopupTest {

	@Test
	public void appCategoryShortcutShowsItsAppsAndLaunchesTheTappedOne() {
		// Of the two installed apps, the test expects only Settings to land in the "system"
		// category, which is why the grid below must hold exactly one tile.
		ComponentName settings = AppTestSupport.installLauncherApp("com.android.settings", "Settings");
		AppTestSupport.installLauncherApp("org.example.unknown", "Unknown");
		HomeActivity home = AppTestSupport.startHome();
		ShortcutActivity popup = startPopup(shortcutOfAppCategory(home, "system"));

		GridView grid = (GridView) popup.findViewById(R.id.grid);
		assertEquals(1, grid.getAdapter().getCount());
		View panel = popup.findViewById(R.id.parent);
		assertNotNull(panel.getBackground());
		// The panel must take less than half the height of the popup's whole window.
		assertTrue("the panel leaves the home screen in sight",
				panel.getHeight() < popup.getWindow().getDecorView().getHeight() / 2);
		// getView with a null convertView builds a fresh tile from the adapter's current data, so
		// the title check does not depend on grid layout having run.
		View tile = grid.getAdapter().getView(0, null, grid);
		assertEquals("Settings", ((TextView) tile.findViewById(R.id.title)).getText().toString());
		grid.performItemClick(tile, 0, 0);

		// The shadow records activities started from the popup itself, so the launch of Settings
		// must come from the tile click.
		Intent launched = shadowOf(popup).getNextStartedActivity();
		assertEquals(settings, launched.getComponent());
	}

	@Test
	public void arrowOpensHomeOnTheShortcutsCategory() {
		AppTestSupport.installLauncherApp("com.android.settings", "Settings");
		HomeActivity home = AppTestSupport.startHome();
		ShortcutActivity popup = startPopup(shortcutOfAppCategory(home, "system"));

		popup.findViewById(R.id.down_launch).performClick();

		Intent opened = shadowOf(popup).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("application_child", opened.getStringExtra("PARENT"));
		assertEquals("system", opened.getStringExtra("CATEGORY"));
		AppTestSupport.forgetGuideWindows();
		// The home screen is rebuilt from the very intent the arrow sent, so its PARENT and
		// CATEGORY extras are read on create and must select the "system" category.
		HomeActivity reopened = Robolectric.buildActivity(HomeActivity.class, opened).setup().get();
		assertEquals("system", reopened.getApplicationContainer().mCurrentHandleCategory.mKey);
	}

	@Test
	public void quickLinkShortcutOpensTheTappedLinksAddress() {
		HomeActivity home = AppTestSupport.startHome();
		GridView navigates = (GridView) home.findViewById(R.id.grid);
		// Position 1 of the navigate grid is expected to flip the home screen to the websites
		// page, which the next line casts from the flipper's current view.
		navigates.performItemClick(navigates.getChildAt(1), 1, 1);
		WebsiteContainer websites = (WebsiteContainer) ((ViewFlipper) home.findViewById(R.id.flipper)).getCurrentView();
		// The current category is set after the page appears, so its gallery position cannot be
		// read before this wait ends.
		AppTestSupport.waitFor(() -> websites.mCurrentHandleCategory != null);
		Gallery gallery = (Gallery) websites.findViewById(R.id.gallery);
		int pos = websites.mCategories.indexOf(websites.mCurrentHandleCategory);
		websites.onItemLongClick(gallery, gallery.getAdapter().getView(pos, null, gallery), pos, pos);
		websites.onActionBarItemClick("shortcut");
		ShortcutActivity popup = startPopup(lastShortcutIntent());

		GridView grid = (GridView) popup.findViewById(R.id.grid);
		// The quick-link category the page opens on is expected to hold nine links, and the first
		// one opens its address with ACTION_VIEW.
		assertEquals(9, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);

		Intent opened = shadowOf(popup).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("http://3g.sina.cn"), opened.getData());
	}

	/**
	 * Returns the intent a launcher would fire for the shortcut of the category with the given
	 * key. The gallery position is taken as that category's index in getCategories(), so the
	 * gallery and the list must keep the same order.
	 */
	private static Intent shortcutOfAppCategory(HomeActivity home, String key) {
		ApplicationContainer apps = home.getApplicationContainer();
		Gallery gallery = (Gallery) apps.findViewById(R.id.gallery);
		Category cate = Utils.getCategoryByKey(apps.getCategories(), key);
		int pos = apps.getCategories().indexOf(cate);
		apps.onItemLongClick(gallery, gallery.getAdapter().getView(pos, null, gallery), pos, pos);
		apps.onActionBarItemClick("shortcut");
		return lastShortcutIntent();
	}

	/**
	 * Every matching broadcast overwrites the last one, so the newest INSTALL_SHORTCUT wins when a
	 * test creates several. assertNotNull fails the test when none was sent.
	 */
	private static Intent lastShortcutIntent() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent install = null;
		for (Intent i : sent) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
				install = i;
			}
		}
		assertNotNull(install);
		return install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
	}

	private static ShortcutActivity startPopup(Intent shortcut) {
		ShortcutActivity popup = Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup().get();
		GridView grid = (GridView) popup.findViewById(R.id.grid);
		// The grid's adapter is set only after the activity is up, so tests would otherwise find a
		// null adapter.
		AppTestSupport.waitFor(() -> grid.getAdapter() != null);
		return popup;
	}
}
