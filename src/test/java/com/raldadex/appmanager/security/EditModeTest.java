/*
 * Robolectric tests of the application section's edit mode, where the menu trigger shows a gallery
 * of actions, taps on grid tiles mark apps, and a chosen action then works on the marked apps
 * through a dialog. Each test starts from three unknown launcher apps installed before the home
 * screen starts. The tests drive the screen only through clicks, and tapApp, tapMenu and menuMimes
 * find tiles by package and menu entries by mime rather than by fixed position. Results are
 * checked both in the visible grid and in the category stored for each package, read through
 * AppTestSupport.
 */
package com.raldadex.appmanager.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;

import com.meldevex.android.data.Category;
import com.meldevex.android.data.MenuItem;
import com.meldevex.android.view.gallery.Gallery;

import org.junit.Before;
import com.meldevex.android.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditModeTest {

	private HomeActivity home;
	private ApplicationContainer apps;

	/**
	 * The apps are installed before startHome so that the first start sorts them; none of the
	 * three packages is known, so all begin in "uncategory", as the last assertions of the first
	 * test rely on.
	 */
	@Before
	public void startWithThreeUncategorizedApps() {
		AppTestSupport.installLauncherApp("org.example.one", "One");
		AppTestSupport.installLauncherApp("org.example.two", "Two");
		AppTestSupport.installLauncherApp("org.example.three", "Three");
		home = AppTestSupport.startHome();
		apps = home.getApplicationContainer();
	}

	@Test
	public void twoMarkedAppsMoveToTheCategoryPickedInTheDialog() {
		// The tile count is taken before the move, so the wait below can expect exactly two fewer
		// tiles whatever the starting count.
		int shown = grid().getAdapter().getCount();
		apps.findViewById(R.id.menu_trigger).performClick();
		assertEquals(View.VISIBLE, apps.findViewById(R.id.menu_gallery).getVisibility());
		// With the uncategorized category shown, only move and uninstall are offered; "add"
		// appears once another category is shown, as the second test checks.
		assertEquals(List.of("move", "uninstall"), menuMimes());
		tapApp("org.example.one");
		tapApp("org.example.two");
		tapMenu("move");

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		List<String> offered = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			offered.add(((Category) list.getAdapter().getItem(i)).mKey);
		}
		// The dialog offers every category except the one shown, so it lists one fewer than
		// getCategories and never "uncategory".
		assertEquals(apps.getCategories().size() - 1, offered.size());
		assertFalse(offered.contains("uncategory"));
		int tools = offered.indexOf("tools");
		// Both position and id are the index of "tools" in offered, which follows the adapter
		// order.
		list.performItemClick(null, tools, tools);

		// The move completes after the click returns, so the test waits on the grid instead of
		// asserting at once.
		AppTestSupport.waitFor(() -> grid().getAdapter().getCount() == shown - 2);
		assertEquals("tools", AppTestSupport.categoryOf("org.example.one"));
		assertEquals("tools", AppTestSupport.categoryOf("org.example.two"));
		assertEquals("uncategory", AppTestSupport.categoryOf("org.example.three"));
		assertTrue(apps.mItemAdapter.mMarks.isEmpty());
	}

	@Test
	public void appsPickedInTheUncategorizedDialogAreAddedToTheShownCategory() {
		Gallery categories = (Gallery) apps.findViewById(R.id.gallery);
		// The index of "tools" in the category list is used as the gallery child index, so the
		// gallery's children must be laid out in that same order.
		int tools = apps.getCategories().indexOf(Utils.getCategoryByKey(apps.getCategories(), "tools"));
		categories.getChildAt(tools).performClick();
		apps.findViewById(R.id.menu_trigger).performClick();
		assertEquals(List.of("add", "move", "uninstall"), menuMimes());
		tapMenu("add");

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The add dialog's own view is a grid of the uncategorized apps; tapping a tile picks it
		// and the positive button applies the choice.
		GridView uncategorized = (GridView) shadowOf(dialog).getView();
		int three = AppTestSupport.positionOf(uncategorized, "org.example.three");
		uncategorized.performItemClick(null, three, three);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// the app and the add tile
		AppTestSupport.waitFor(() -> grid().getAdapter().getCount() == 2);
		// After the add, the shown category is still "tools", and only the picked app left
		// "uncategory".
		assertEquals("tools", apps.mCurrentHandleCategory.mKey);
		assertEquals("tools", AppTestSupport.categoryOf("org.example.three"));
		assertEquals("uncategory", AppTestSupport.categoryOf("org.example.one"));
	}

	@Test
	public void uninstallAsksFirstThenOpensTheSystemUninstallerForTheMarkedApp() {
		apps.findViewById(R.id.menu_trigger).performClick();
		tapApp("org.example.two");
		// Marking an app alone starts no activity.
		assertNull(shadowOf(home).peekNextStartedActivity());
		tapMenu("uninstall");

		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		// While the confirmation is showing, still nothing is started; only its positive button
		// leads to the uninstaller.
		assertNull(shadowOf(home).peekNextStartedActivity());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		AppTestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent delete = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		// The delete intent carries a package: URI naming the marked app.
		assertEquals(Uri.parse("package:org.example.two"), delete.getData());
	}

	@Test
	public void aSecondTapUnmarksMoveNeedsAMarkAndLeavingEditModeDropsTheMarks() {
		View trigger = apps.findViewById(R.id.menu_trigger);
		trigger.performClick();
		tapApp("org.example.one");
		// A second tap on the same tile unmarks it, leaving no marks.
		tapApp("org.example.one");
		assertTrue(apps.mItemAdapter.mMarks.isEmpty());
		AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// With no app marked, move opens no dialog, so the latest dialog is still the same object
		// as before.
		tapMenu("move");
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		tapApp("org.example.one");
		assertEquals(1, apps.mItemAdapter.mMarks.size());
		// A second trigger click leaves edit mode: the menu gallery is hidden and the marks are
		// dropped.
		trigger.performClick();
		assertEquals(View.GONE, apps.findViewById(R.id.menu_gallery).getVisibility());
		assertTrue(apps.mItemAdapter.mMarks.isEmpty());
	}

	private GridView grid() {
		return (GridView) apps.findViewById(R.id.grid);
	}

	private void tapApp(String pkg) {
		GridView grid = grid();
		int position = AppTestSupport.positionOf(grid, pkg);
		// getChildAt counts only the visible children, so the adapter position is shifted by the
		// first visible position; position 5 with 3 first visible gives child 2.
		grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
		// Running the main looper lets work posted by the click finish before the next assertion.
		ShadowLooper.idleMainLooper();
	}

	private void tapMenu(String mime) {
		Gallery menu = (Gallery) apps.findViewById(R.id.menu_gallery);
		menu.getChildAt(menuMimes().indexOf(mime)).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The mMime of each menu item in adapter order, which is also the order of the gallery's
	 * children that tapMenu indexes into.
	 */
	private List<String> menuMimes() {
		Adapter adapter = ((Gallery) apps.findViewById(R.id.menu_gallery)).getAdapter();
		List<String> mimes = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			mimes.add(((MenuItem) adapter.getItem(i)).mMime);
		}
		return mimes;
	}
}
