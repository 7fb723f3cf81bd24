/*
 * Tests of what the home screen builds on its first start and of LocalAnalyze run directly. The
 * first start creates the default categories, sorts a known system package into "system" and an
 * unknown one into "uncategory", and the websites section shows the imported quick links. Stored
 * rows are read back through the CategoryProvider data URI.
 */
package com.raldadex.appmanager.security;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.widget.GridView;
import android.widget.ViewFlipper;

import com.meldevex.analyze.engine.LocalAnalyze;
import com.meldevex.android.view.gallery.Gallery;
import com.raldadex.appmanager.security.database.CategoryProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	@Test
	public void firstStartSortsLauncherAppsIntoTheDefaultCategories() {
		AppTestSupport.installLauncherApp("com.android.settings", "Settings");
		AppTestSupport.installLauncherApp("org.example.unknown", "Unknown");
		HomeActivity home = AppTestSupport.startHome();

		ApplicationContainer apps = home.getApplicationContainer();
		Gallery gallery = (Gallery) apps.findViewById(R.id.gallery);
		// The category gallery holds the full set of default categories, eleven entries.
		assertEquals(11, gallery.getAdapter().getCount());
		assertEquals("uncategory", apps.mCurrentHandleCategory.mKey);
		assertEquals("system", AppTestSupport.categoryOf("com.android.settings"));
		assertEquals("uncategory", AppTestSupport.categoryOf("org.example.unknown"));
	}

	@Test
	public void websitesSectionListsTheImportedQuickLinks() {
		HomeActivity home = AppTestSupport.startHome();
		GridView navigates = (GridView) home.findViewById(R.id.grid);
		// Position 1 of the home navigation grid opens the websites section in the flipper.
		navigates.performItemClick(navigates.getChildAt(1), 1, 1);

		ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.flipper);
		WebsiteContainer websites = (WebsiteContainer) flipper.getCurrentView();
		// The website container sets its current category only once loading ends, so the test
		// waits for it.
		AppTestSupport.waitFor(() -> websites.mCurrentHandleCategory != null);

		assertEquals("web_quick", websites.mCurrentHandleCategory.mKey);
		GridView links = (GridView) websites.findViewById(R.id.grid);
		// the nine quick links of website_dictionary_zh.xml and the add tile
		assertEquals(10, links.getAdapter().getCount());
	}

	@Test
	public void oneEngineSortsAppsWhileTheirSectionIsClosedThenImportsWebsitesAfterASingleScan() {
		HomeActivity home = AppTestSupport.startHome();
		// The websites section is opened first, so the apps are sorted while the application
		// section is not the one shown.
		AddQuickLinkTest.openWebsites(home);

		AppTestSupport.installLauncherApp("com.android.settings", "Settings");
		LocalAnalyze engine = new LocalAnalyze(home);
		engine.analyze("application");
		assertEquals("system", AppTestSupport.categoryOf("com.android.settings"));

		int links = rowsIn("web_quick");
		// The quick-link rows are deleted so that analyze("website") must import them again; with
		// the earlier nine links the count goes from 9 to 0 and back to 9, which shows the
		// single-app scan did not stop the website import.
		RuntimeEnvironment.getApplication().getContentResolver().delete(
				CategoryProvider.DataColumns.CONTENT_URI, "category=?", new String[] {"web_quick"});
		AppTestSupport.installLauncherApp("org.example.unknown", "Unknown");
		engine.analyzeSingle("application", "org.example.unknown");
		engine.analyze("website");
		assertEquals(links, rowsIn("web_quick"));
	}

	/**
	 * Counts the data rows stored under one category; try-with-resources closes the cursor.
	 */
	private static int rowsIn(String category) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				CategoryProvider.DataColumns.CONTENT_URI, null, "category=?", new String[] {category}, null)) {
			return c.getCount();
		}
	}
}
