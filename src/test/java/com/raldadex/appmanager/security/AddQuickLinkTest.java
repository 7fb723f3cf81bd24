/*
 * Robolectric tests of adding, opening and deleting website quick links. Each test starts home
 * through AppTestSupport and opens the website container from the home grid. When adding, a test
 * builds AddQuickLinkActivity from the intent that home started. returnResult then hands the
 * activity's result back to home, which is how a new link reaches the grid. Checks read the
 * quick-link grid's adapter and query CategoryProvider's data table directly.
 */
package com.raldadex.appmanager.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Browser;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.meldevex.android.view.gallery.Gallery;
import com.meldevex.stubs.BrowserBookmarksProvider;
import com.raldadex.appmanager.security.database.CategoryProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AddQuickLinkTest {

	@Test
	public void pickedBookmarkOrHistoryEntryBecomesAQuickLink() {
		// A stub provider registered under the browser authority supplies the bookmark and history
		// rows the activity reads.
		Robolectric.setupContentProvider(BrowserBookmarksProvider.class, "browser");
		addBrowserRow("News", "http://example.com/news", 1, null);
		addBrowserRow("Mail", "http://example.org/mail", 1, null);
		// Rows with bookmark 1 show under the bookmark tab and rows with 0 under history; this
		// history row also gets PNG favicon bytes.
		addBrowserRow("Weather", "http://example.net/weather", 0, favicon());
		HomeActivity home = AppTestSupport.startHome();
		WebsiteContainer websites = openWebsites(home);
		AddQuickLinkActivity add = openAddQuickLink(home, websites);
		ListView list = (ListView) add.findViewById(R.id.list);

		add.findViewById(R.id.bookmark).performClick();
		// The test waits for the count instead of checking at once, since the list fills after the
		// click. The bookmark tab lists the two bookmark rows only, Mail before News.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Mail", titleAt(list, 0));
		assertEquals("News", titleAt(list, 1));
		add.findViewById(R.id.history).performClick();
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Weather", titleAt(list, 0));
		// A null view is accepted by performItemClick; choosing the row ends the activity with
		// RESULT_OK.
		list.performItemClick(null, 0, 0);

		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		returnResult(home, add);
		GridView links = (GridView) websites.findViewById(R.id.grid);
		assertEquals(11, links.getAdapter().getCount());
		assertEquals("Weather", tileTitle(links, "http://example.net/weather"));
	}

	@Test
	public void untitledHistoryEntryShowsNoTitleAndBecomesAQuickLinkNamedByItsAddress() {
		Robolectric.setupContentProvider(BrowserBookmarksProvider.class, "browser");
		addBrowserRow("Weather", "http://example.net/weather", 0, null);
		addBrowserRow(null, "http://example.net/untitled", 0, null);
		HomeActivity home = AppTestSupport.startHome();
		WebsiteContainer websites = openWebsites(home);
		AddQuickLinkActivity add = openAddQuickLink(home, websites);
		ListView list = (ListView) add.findViewById(R.id.list);
		add.findViewById(R.id.history).performClick();
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
		// The order of the two history entries is not assumed; the untitled entry's index is found
		// from the other entry's title.
		int untitled = "Weather".equals(titleAt(list, 0)) ? 1 : 0;

		// the untitled entry's row recycles the titled entry's view
		View recycled = list.getAdapter().getView(1 - untitled, null, list);
		View row = list.getAdapter().getView(untitled, recycled, list);
		// An empty title shows that binding overwrote the recycled row's text instead of keeping
		// the titled entry's.
		assertEquals("", ((TextView) row.findViewById(R.id.title)).getText().toString());
		list.performItemClick(null, untitled, untitled);
		returnResult(home, add);

		GridView links = (GridView) websites.findViewById(R.id.grid);
		// A link without a title falls back to showing its address on the tile.
		assertEquals("http://example.net/untitled", tileTitle(links, "http://example.net/untitled"));
	}

	@Test
	public void recommendTabListsTheImportedSitesAndAddsThePickedOne() {
		HomeActivity home = AppTestSupport.startHome();
		WebsiteContainer websites = openWebsites(home);
		AddQuickLinkActivity add = openAddQuickLink(home, websites);
		ListView list = (ListView) add.findViewById(R.id.list);

		// the nineteen recommended sites of website_dictionary_zh.xml
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 19);
		// The recommend tab loads without a click, and its first two titles are checked in order.
		assertEquals("新浪", titleAt(list, 0));
		assertEquals("腾讯", titleAt(list, 1));
		list.performItemClick(null, 1, 1);

		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		returnResult(home, add);
		// A recommended link is stored in the web_quick category under its data1 key, which is
		// what quickLinkLabel queries.
		assertEquals("腾讯", quickLinkLabel(home, "meldevex.key.recommendinfo.3g.qq.com"));
		GridView links = (GridView) websites.findViewById(R.id.grid);
		assertEquals(11, links.getAdapter().getCount());
	}

	@Test
	public void typedNameAndAddressAddAQuickLink() {
		HomeActivity home = AppTestSupport.startHome();
		WebsiteContainer websites = openWebsites(home);
		AddQuickLinkActivity add = openAddQuickLink(home, websites);

		// Spaces around both fields are trimmed before the link is stored.
		pressOk(typeNewLink(add, " Example ", " example.com "));

		assertTrue(add.isFinishing());
		assertEquals("Example", quickLinkLabel(home, "example.com"));
		returnResult(home, add);
		assertEquals("Example", tileTitle((GridView) websites.findViewById(R.id.grid), "example.com"));
	}

	@Test
	public void typedLinkWithoutNameOrWithTooShortAddressIsRefused() {
		HomeActivity home = AppTestSupport.startHome();
		WebsiteContainer websites = openWebsites(home);
		AddQuickLinkActivity add = openAddQuickLink(home, websites);

		pressOk(typeNewLink(add, "  ", "example.com"));
		// Each attempt opens a new dialog through typeNewLink. A blank name and a four-character
		// address are both refused, so nothing is stored and the activity stays open.
		pressOk(typeNewLink(add, "Short", "a.cn"));

		assertFalse(add.isFinishing());
		assertNull(quickLinkLabel(home, "example.com"));
		assertNull(quickLinkLabel(home, "a.cn"));
	}

	@Test
	public void tappedQuickLinkOpensItsAddress() {
		HomeActivity home = AppTestSupport.startHome();
		WebsiteContainer websites = openWebsites(home);
		GridView links = (GridView) websites.findViewById(R.id.grid);

		// The tap starts an ACTION_VIEW intent for that link's web address.
		links.performItemClick(null, positionOf(links, "meldevex.key.recommend3g.sina.cn"), 0);

		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("http://3g.sina.cn"), opened.getData());
	}

	@Test
	public void editModeDeletesTheMarkedQuickLinksOnly() {
		HomeActivity home = AppTestSupport.startHome();
		WebsiteContainer websites = openWebsites(home);
		WebsiteItemManager.add(home, "example.com", "Example", null);
		WebsiteItemManager.add(home, "example.org", "Other", null);
		websites.updateQuickLink();
		GridView links = (GridView) websites.findViewById(R.id.grid);

		// The menu trigger enters edit mode, where tapping a tile marks it instead of opening it,
		// as the null started activity below shows.
		websites.findViewById(R.id.menu_trigger).performClick();
		links.performItemClick(null, positionOf(links, "example.com"), 0);
		links.performItemClick(null, positionOf(links, "meldevex.key.recommend3g.sina.cn"), 0);
		assertNull(shadowOf(home).getNextStartedActivity());
		Gallery menu = (Gallery) websites.findViewById(R.id.menu_gallery);
		// The second menu item is used for deletion, and the confirm dialog's positive button
		// carries it out.
		menu.performItemClick(null, 1, 1);
		pressOk(ShadowAlertDialog.getLatestAlertDialog());

		// Deletion completes some time after the dialog closes, so the test waits for the link to
		// disappear and the grid to return to 11 tiles.
		AppTestSupport.waitFor(() -> quickLinkLabel(home, "example.com") == null
				&& links.getAdapter().getCount() == 11);
		// The untouched link and the recommended link, which was also tapped in edit mode, are
		// both still stored.
		assertEquals("Other", quickLinkLabel(home, "example.org"));
		assertEquals("新浪", quickLinkLabel(home, "meldevex.key.recommend3g.sina.cn"));
	}

	static WebsiteContainer openWebsites(HomeActivity home) {
		GridView navigates = (GridView) home.findViewById(R.id.grid);
		// Item 1 of the home grid switches the flipper to the website container, which is treated
		// as ready once it has a current category.
		navigates.performItemClick(navigates.getChildAt(1), 1, 1);
		WebsiteContainer websites = (WebsiteContainer) ((ViewFlipper) home.findViewById(R.id.flipper)).getCurrentView();
		AppTestSupport.waitFor(() -> websites.mCurrentHandleCategory != null);
		return websites;
	}

	private static AddQuickLinkActivity openAddQuickLink(HomeActivity home, WebsiteContainer websites) {
		GridView links = (GridView) websites.findViewById(R.id.grid);
		// The add tile is found by its data1 key. home starts AddQuickLinkActivity for a result,
		// and the test builds that activity from the recorded intent.
		links.performItemClick(null, positionOf(links, "meldevex.key.add"), 0);
		Intent request = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(AddQuickLinkActivity.class, request).setup().get();
	}

	private static void returnResult(HomeActivity home, AddQuickLinkActivity add) {
		// receiveResult matches this intent against the one home started for a result, so it must
		// name the same activity class.
		shadowOf(home).receiveResult(new Intent(home, AddQuickLinkActivity.class),
				shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
	}

	private static AlertDialog typeNewLink(AddQuickLinkActivity add, String name, String address) {
		add.findViewById(R.id.add).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.new_web_name)).setText(name);
		((EditText) dialog.findViewById(R.id.new_web_address)).setText(address);
		return dialog;
	}

	private static void pressOk(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the click before the test checks its
		// effects.
		ShadowLooper.idleMainLooper();
	}

	private static int positionOf(GridView links, String data1) {
		for (int i = 0; i < links.getAdapter().getCount(); i++) {
			// Column 3 of each grid item's cursor is compared with the wanted data1.
			if (data1.equals(((Cursor) links.getAdapter().getItem(i)).getString(3))) {
				return i;
			}
		}
		throw new AssertionError("no quick link " + data1);
	}

	private static String tileTitle(GridView links, String data1) {
		// With no convertView, the row is built fresh, so its title comes only from the item at
		// that position.
		View tile = links.getAdapter().getView(positionOf(links, data1), null, links);
		return ((TextView) tile.findViewById(R.id.title)).getText().toString();
	}

	private static String titleAt(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.title)).getText().toString();
	}

	private static String quickLinkLabel(HomeActivity home, String data1) {
		Cursor c = home.getContentResolver().query(CategoryProvider.DataColumns.CONTENT_URI, null,
				"category=? AND data1=?", new String[] {"web_quick", data1}, null);
		// Column 4 is read as the label; null means no stored link has that data1.
		String label = c.moveToFirst() ? c.getString(4) : null;
		c.close();
		return label;
	}

	private static void addBrowserRow(String title, String url, int bookmark, byte[] favicon) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("url", url);
		values.put("bookmark", bookmark);
		values.put("favicon", favicon);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Browser.BOOKMARKS_URI, values);
	}

	private static byte[] favicon() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 16 x 16 bitmap compressed to PNG gives valid image bytes for the favicon column.
		Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
