package com.raldadex.appmanager.security;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.ViewFlipper;

import com.meldevex.android.view.gallery.Gallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	@Test
	public void firstStartSortsLauncherAppsIntoTheDefaultCategories() {
		AppTestSupport.installLauncherApp("com.android.settings", "Settings");
		AppTestSupport.installLauncherApp("org.example.unknown", "Unknown");
		HomeActivity home = AppTestSupport.startHome();

		ApplicationContainer apps = home.getApplicationContainer();
		Gallery gallery = (Gallery) apps.findViewById(R.id.gallery);
		assertEquals(11, gallery.getAdapter().getCount());
		assertEquals("uncategory", apps.mCurrentHandleCategory.mKey);
		assertEquals("system", AppTestSupport.categoryOf("com.android.settings"));
		assertEquals("uncategory", AppTestSupport.categoryOf("org.example.unknown"));
	}

	@Test
	public void websitesSectionListsTheImportedQuickLinks() {
		HomeActivity home = AppTestSupport.startHome();
		GridView navigates = (GridView) home.findViewById(R.id.grid);
		navigates.performItemClick(navigates.getChildAt(1), 1, 1);

		ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.flipper);
		WebsiteContainer websites = (WebsiteContainer) flipper.getCurrentView();
		AppTestSupport.waitFor(() -> websites.mCurrentHandleCategory != null);

		assertEquals("web_quick", websites.mCurrentHandleCategory.mKey);
		GridView links = (GridView) websites.findViewById(R.id.grid);
		// the nine quick links of website_dictionary_zh.xml and the add tile
		assertEquals(10, links.getAdapter().getCount());
	}
}
