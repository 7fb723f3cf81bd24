/*
 * Checks adding, renaming and removing categories and the shortcut action, both on screen and in
 * CategoryProvider's category table. A started home shows 11 categories with parent
 * application_child, tile 2 being Games and tile 5 Communication. enterTitle opens the add or
 * rename dialog and submits text, clickAction long-presses a tile and clicks the bar action whose
 * shown title matches a string resource, and confirm presses a button of the latest dialog.
 * categoryColumn and countCategories read the table directly, so the tests see what was stored,
 * not only what is drawn.
 */
package com.raldadex.appmanager.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.meldevex.android.view.gallery.Gallery;
import com.raldadex.appmanager.security.database.CategoryProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoryManagementTest {

	@Test
	public void addedCategoryOpensAndCanBeRenamed() {
		HomeActivity home = AppTestSupport.startHome();
		ApplicationContainer apps = home.getApplicationContainer();
		Gallery gallery = (Gallery) apps.findViewById(R.id.gallery);

		// A null category means the add button, not a rename.
		enterTitle(apps, null, "Work");

		// The 11 starting tiles grow to 12, the new one is last (index 11), and it is opened at
		// once with no apps.
		assertEquals(12, gallery.getChildCount());
		assertEquals("Work", labelAt(gallery, 11));
		assertEquals("Work (0)", title(apps));
		assertEquals("application_child", categoryColumn("Work", "parent"));

		enterTitle(apps, gallery.getChildAt(11), "Office");

		assertEquals("Office", labelAt(gallery, 11));
		// No row keeps the old label, and the row now labelled Office carries the key of the
		// category being shown.
		assertNull(categoryColumn("Work", "key"));
		assertEquals(apps.mCurrentHandleCategory.mKey, categoryColumn("Office", "key"));
	}

	@Test
	public void blankTitleAddsNothing() {
		HomeActivity home = AppTestSupport.startHome();
		ApplicationContainer apps = home.getApplicationContainer();

		// A title of spaces only adds no tile and no row, and the shown category stays
		// Uncategorized.
		enterTitle(apps, null, "   ");

		assertEquals(11, ((Gallery) apps.findViewById(R.id.gallery)).getChildCount());
		assertEquals(11, countCategories("parent='application_child'"));
		assertEquals("uncategory", apps.mCurrentHandleCategory.mKey);
	}

	@Test
	public void removingACategoryMovesItsAppsToUncategorized() {
		AppTestSupport.installLauncherApp("com.android.contacts", "Contacts");
		HomeActivity home = AppTestSupport.startHome();
		ApplicationContainer apps = home.getApplicationContainer();
		Gallery gallery = (Gallery) apps.findViewById(R.id.gallery);
		// The stored category of the contacts app must be communication before removal, or the
		// move below would prove nothing.
		assertEquals("communication", AppTestSupport.categoryOf("com.android.contacts"));
		// The title is read before removal so the count change can be compared: it goes from 1 to
		// 2 when contacts moves in.
		String before = title(apps);

		clickAction(apps, gallery.getChildAt(5), R.string.actionbar_item_remove);
		confirm(DialogInterface.BUTTON_POSITIVE);
		// Removal finishes through later work, so the test waits until the gallery has dropped to
		// 10 tiles.
		AppTestSupport.waitFor(() -> gallery.getChildCount() == 10);

		assertEquals("uncategory", AppTestSupport.categoryOf("com.android.contacts"));
		assertEquals(0, countCategories("key='communication'"));
		assertEquals("Uncategorized (1)", before);
		assertEquals("Uncategorized (2)", title(apps));
		// Removing a category also asks the launcher to drop a shortcut named after it.
		assertTrue(shadowOf(home.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> i.getAction().equals("com.android.launcher.action.UNINSTALL_SHORTCUT")
						&& "Communication".equals(i.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))));
	}

	@Test
	public void cancellingTheRemoveConfirmKeepsTheCategory() {
		HomeActivity home = AppTestSupport.startHome();
		ApplicationContainer apps = home.getApplicationContainer();
		Gallery gallery = (Gallery) apps.findViewById(R.id.gallery);

		clickAction(apps, gallery.getChildAt(5), R.string.actionbar_item_remove);
		// The negative button cancels, so the tile and its row both stay.
		confirm(DialogInterface.BUTTON_NEGATIVE);
		ShadowLooper.idleMainLooper();

		assertEquals(11, gallery.getChildCount());
		assertEquals(1, countCategories("key='communication'"));
	}

	@Test
	public void categoryAddedInThisSessionIsRemovedFromTheProvider() {
		HomeActivity home = AppTestSupport.startHome();
		ApplicationContainer apps = home.getApplicationContainer();
		Gallery gallery = (Gallery) apps.findViewById(R.id.gallery);
		enterTitle(apps, null, "Work");

		// A category made in the same session has its provider row deleted entirely, so nothing
		// labelled Work is left.
		clickAction(apps, gallery.getChildAt(11), R.string.actionbar_item_remove);
		confirm(DialogInterface.BUTTON_POSITIVE);
		AppTestSupport.waitFor(() -> gallery.getChildCount() == 11);

		assertNull(categoryColumn("Work", "key"));
	}

	@Test
	public void builtInCategoryRefusesRemoval() {
		HomeActivity home = AppTestSupport.startHome();
		ApplicationContainer apps = home.getApplicationContainer();
		Gallery gallery = (Gallery) apps.findViewById(R.id.gallery);

		// Games is built in; asking to remove it shows an info dialog instead of a confirm dialog.
		clickAction(apps, gallery.getChildAt(2), R.string.actionbar_item_remove);

		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		assertEquals(home.getString(R.string.category_action_no_remove), dialogText(info));
		// The info dialog offers only the positive button, and pressing it changes nothing.
		assertEquals(View.GONE, info.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(11, gallery.getChildCount());
		assertEquals(1, countCategories("key='games'"));
	}

	@Test
	public void shortcutActionSendsInstallShortcutForTheCategory() {
		HomeActivity home = AppTestSupport.startHome();
		ApplicationContainer apps = home.getApplicationContainer();
		Gallery gallery = (Gallery) apps.findViewById(R.id.gallery);

		clickAction(apps, gallery.getChildAt(2), R.string.actionbar_item_shortcut);

		List<Intent> sent = shadowOf(home.getApplication()).getBroadcastIntents();
		// The shortcut request is the newest broadcast, so it is taken from the end of the list.
		Intent install = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("Games", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertNotNull(install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
		// The shortcut opens ShortcutActivity with the category's key and parent as extras.
		Intent opens = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("com.meldevex.android.shortcut.ShortcutActivity", opens.getComponent().getClassName());
		assertEquals("games", opens.getStringExtra("cate_key"));
		assertEquals("application_child", opens.getStringExtra("cate_parent"));
		// Running the action also closes the bar.
		assertFalse(apps.mCategoryActionBar.isShow());
	}

	/** Opens the title dialog (add with the add button, or rename on category) and answers it with text. */
	private static void enterTitle(ApplicationContainer apps, View category, String text) {
		if (category == null) {
			apps.findViewById(R.id.category_add).performClick();
		} else {
			clickAction(apps, category, R.string.actionbar_item_rename);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = (EditText) dialog.findViewById(R.id.new_category_title);
		// The rename dialog must start with the tile's current label.
		if (category != null) {
			assertEquals(((TextView) category.findViewById(R.id.label)).getText().toString(), field.getText().toString());
		}
		field.setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idle so that the dialog's result has been applied before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	private static void clickAction(ApplicationContainer apps, View category, int titleRes) {
		category.performLongClick();
		// The bar is shown by posted work, so idle before searching its actions.
		ShadowLooper.idleMainLooper();
		String wanted = apps.getContext().getString(titleRes);
		ViewGroup pool = (ViewGroup) apps.mCategoryActionBar.findViewById(R.id.pool);
		for (int i = 0; i < pool.getChildCount(); i++) {
			View action = pool.getChildAt(i);
			// Actions are matched by their shown title, so the lookup follows the string resource
			// and not the action's position.
			if (wanted.equals(((TextView) action.findViewById(R.id.actionbar_title)).getText().toString())) {
				action.performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Fails the test when the bar has no action with that title.
		throw new AssertionError("no action " + wanted);
	}

	private static void confirm(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	private static String dialogText(AlertDialog dialog) {
		ViewGroup scroll = (ViewGroup) shadowOf(dialog).getView();
		// The message sits as the first child of the dialog's custom view.
		return ((TextView) scroll.getChildAt(0)).getText().toString();
	}

	private static String labelAt(Gallery gallery, int position) {
		return ((TextView) gallery.getChildAt(position).findViewById(R.id.label)).getText().toString();
	}

	private static String title(ApplicationContainer apps) {
		return ((TextView) apps.findViewById(R.id.title)).getText().toString();
	}

	private static String categoryColumn(String label, String column) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				CategoryProvider.CategoryColumns.CONTENT_URI, new String[] {column}, "label=?", new String[] {label}, null)) {
			// Returns null when no row has that label, which the rename and removal tests use.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private static int countCategories(String where) {
		// The where clause is passed unchanged, so callers write it in SQL form.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				CategoryProvider.CategoryColumns.CONTENT_URI, null, where, null, null)) {
			return c.getCount();
		}
	}
}
