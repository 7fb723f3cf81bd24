package com.raldadex.appmanager.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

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
	public void tapOnACategoryShowsItsItemsAndLongPressOpensItsActionBar() {
		AppTestSupport.installLauncherApp("com.android.settings", "Settings");
		HomeActivity home = AppTestSupport.startHome();
		ApplicationContainer apps = home.getApplicationContainer();
		Gallery gallery = (Gallery) apps.findViewById(R.id.gallery);

		gallery.getChildAt(1).performClick();

		assertEquals("System (1)", ((TextView) apps.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, gallery.getChildAt(1).findViewById(R.id.selected).getVisibility());
		assertEquals(View.GONE, gallery.getChildAt(0).findViewById(R.id.selected).getVisibility());

		assertTrue(gallery.getChildAt(1).performLongClick());
		ShadowLooper.idleMainLooper();

		assertTrue(apps.mCategroyActionBar.isShow());
		assertTrue(apps.mCategroyActionBar.isAttachedToWindow());
		assertEquals(List.of("Shortcut", "Rename", "Remove"), actionTitles(apps));
		assertEquals("system", apps.mCurrentLongClickHandleCategory.mKey);
	}

	@Test
	public void longPressOnUncategorizedOpensNoActionBar() {
		HomeActivity home = AppTestSupport.startHome();
		ApplicationContainer apps = home.getApplicationContainer();
		Gallery gallery = (Gallery) apps.findViewById(R.id.gallery);

		assertTrue(gallery.getChildAt(0).performLongClick());
		ShadowLooper.idleMainLooper();

		assertFalse(apps.mCategroyActionBar.isShow());
		assertFalse(apps.mCategroyActionBar.isAttachedToWindow());
	}

	@Test
	public void navigatesSwitchToTheWebsiteAndSystemSections() {
		HomeActivity home = AppTestSupport.startHome();
		GridView navigates = (GridView) home.findViewById(R.id.grid);
		ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.flipper);

		navigates.performItemClick(navigates.getChildAt(1), 1, 1);
		assertTrue(flipper.getCurrentView() instanceof WebsiteContainer);

		navigates.performItemClick(navigates.getChildAt(2), 2, 2);
		assertTrue(flipper.getCurrentView() instanceof SystemContainer);

		navigates.performItemClick(navigates.getChildAt(0), 0, 0);
		assertTrue(flipper.getCurrentView() instanceof ApplicationContainer);
	}

	private static List<String> actionTitles(ApplicationContainer apps) {
		ViewGroup pool = (ViewGroup) apps.mCategroyActionBar.findViewById(R.id.pool);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < pool.getChildCount(); i++) {
			titles.add(((TextView) pool.getChildAt(i).findViewById(R.id.actionbar_title)).getText().toString());
		}
		return titles;
	}
}
