/*
 * Drives HomeActivity's application section the way a user would: taps and long presses on the
 * category gallery, a drag across it, Back presses on the category action bar, and taps on the top
 * navigation grid. Each test starts through AppTestSupport.startHome, acts with performClick,
 * performLongClick or touch events, and then idles the main looper so posted UI work has run
 * before the assertions. The checks cover the section title, the item grid, the selection marker,
 * the action bar's state, its actions and arrow, and the static guide flag.
 */
package com.raldadex.appmanager.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.meldevex.android.guide.GuideWindowManager;
import com.meldevex.android.view.gallery.Gallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoryGalleryTest {

	@Test
	public void tapOnACategoryShowsItsItemsAndLongPressOpensItsActionBarThatBackClosesAfterItsGuide() {
		// With Settings installed, the System category holds one app, hence the title "System
		// (1)".
		AppTestSupport.installLauncherApp("com.android.settings", "Settings");
		HomeActivity home = AppTestSupport.startHome();
		ApplicationContainer apps = home.getApplicationContainer();
		Gallery gallery = (Gallery) apps.findViewById(R.id.gallery);

		// Gallery child 1 is the System category; child 0 is Uncategorized, as the last long-press
		// test relies on.
		gallery.getChildAt(1).performClick();

		assertEquals("System (1)", ((TextView) apps.findViewById(R.id.title)).getText().toString());
		// The grid is filled by posted work, so its children are counted only after idling.
		ShadowLooper.idleMainLooper();
		GridView grid = (GridView) apps.findViewById(R.id.grid);
		assertEquals(2, grid.getChildCount());
		for (int i = 0; i < grid.getChildCount(); i++) {
			// A tile whose bottom edge is beyond the grid's height would be cut off at the grid's
			// lower edge.
			assertTrue("tile " + i + " shows whole", grid.getChildAt(i).getBottom() <= grid.getHeight());
		}
		// Only the tapped tile shows its selected marker.
		assertEquals(View.VISIBLE, gallery.getChildAt(1).findViewById(R.id.selected).getVisibility());
		assertEquals(View.GONE, gallery.getChildAt(0).findViewById(R.id.selected).getVisibility());

		assertTrue(gallery.getChildAt(1).performLongClick());
		ShadowLooper.idleMainLooper();

		assertTrue(apps.mCategoryActionBar.isShow());
		// Being shown and attached to a window are checked apart, so a bar that is marked shown
		// but never added fails.
		assertTrue(apps.mCategoryActionBar.isAttachedToWindow());
		assertEquals(List.of("Shortcut", "Rename", "Remove"), actionTitles(apps));
		// The long-pressed category, not the one opened by the tap, is what the bar's actions will
		// use.
		assertEquals("system", apps.mCurrentLongClickHandleCategory.mKey);

		// the first Back press closes the shortcut guide only, the next one the bar
		assertTrue(GuideWindowManager.mIsShowing);
		apps.mCategoryActionBar.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		apps.mCategoryActionBar.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(GuideWindowManager.mIsShowing);
		assertTrue(apps.mCategoryActionBar.isShow());
		// A DOWN event alone is enough to close the bar.
		apps.mCategoryActionBar.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(apps.mCategoryActionBar.isShow());
	}

	@Test
	public void afterADragTheActionBarArrowPointsAtThePressedCategory() {
		HomeActivity home = AppTestSupport.startHome();
		ApplicationContainer apps = home.getApplicationContainer();
		Gallery gallery = (Gallery) apps.findViewById(R.id.gallery);
		View tile = gallery.getChildAt(3);
		ShadowLooper.idleMainLooper();
		int before = xInGallery(gallery, tile);
		long t = SystemClock.uptimeMillis();
		// The finger moves 200 px left in total (x 300 to 100 in two steps), and the tile must end
		// up exactly 100 px left of where it started.
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 10, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 10, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 10, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 10, 0));
		assertEquals(before - 100, xInGallery(gallery, tile));

		tile.performLongClick();
		ShadowLooper.idleMainLooper();

		ImageView arrow = (ImageView) apps.mCategoryActionBar.findViewById(R.id.arrow);
		// The arrow's center (left padding plus half its drawable width) must match the tile's
		// center; e.g. a tile at x 240 and 120 px wide needs an arrow center of 300.
		assertEquals(xInGallery(gallery, tile) + tile.getWidth() / 2,
				arrow.getPaddingLeft() + arrow.getDrawable().getIntrinsicWidth() / 2);
	}

	/** Where view shows, measured from the gallery's left edge. */
	private static int xInGallery(Gallery gallery, View view) {
		// Both positions come from the same window, so their difference does not depend on where
		// the window sits.
		int[] galleryAt = new int[2];
		int[] viewAt = new int[2];
		gallery.getLocationInWindow(galleryAt);
		view.getLocationInWindow(viewAt);
		return viewAt[0] - galleryAt[0];
	}

	@Test
	public void longPressOnUncategorizedOpensNoActionBar() {
		HomeActivity home = AppTestSupport.startHome();
		ApplicationContainer apps = home.getApplicationContainer();
		Gallery gallery = (Gallery) apps.findViewById(R.id.gallery);

		// The long press still reports itself as handled, yet no bar is shown or attached for
		// Uncategorized.
		assertTrue(gallery.getChildAt(0).performLongClick());
		ShadowLooper.idleMainLooper();

		assertFalse(apps.mCategoryActionBar.isShow());
		assertFalse(apps.mCategoryActionBar.isAttachedToWindow());
	}

	@Test
	public void navigatesSwitchToTheWebsiteAndSystemSections() {
		HomeActivity home = AppTestSupport.startHome();
		GridView navigates = (GridView) home.findViewById(R.id.grid);
		ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.flipper);

		// Positions 0, 1 and 2 of the navigation grid switch the flipper to the application,
		// website and system containers.
		navigates.performItemClick(navigates.getChildAt(1), 1, 1);
		assertTrue(flipper.getCurrentView() instanceof WebsiteContainer);

		navigates.performItemClick(navigates.getChildAt(2), 2, 2);
		assertTrue(flipper.getCurrentView() instanceof SystemContainer);

		navigates.performItemClick(navigates.getChildAt(0), 0, 0);
		assertTrue(flipper.getCurrentView() instanceof ApplicationContainer);
	}

	private static List<String> actionTitles(ApplicationContainer apps) {
		// The bar's actions are the children of its pool view, read in on-screen order.
		ViewGroup pool = (ViewGroup) apps.mCategoryActionBar.findViewById(R.id.pool);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < pool.getChildCount(); i++) {
			titles.add(((TextView) pool.getChildAt(i).findViewById(R.id.actionbar_title)).getText().toString());
		}
		return titles;
	}
}
