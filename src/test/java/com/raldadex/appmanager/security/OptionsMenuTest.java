/*
 * Tests of the home screen's options menu: about shows a dialog, settings starts SettingsActivity,
 * and share offers a chooser of send targets and sends the link to the one picked. select builds a
 * RoboMenu, lets HomeActivity fill it, finds the item whose title matches a string resource and
 * passes it to onOptionsItemSelected as a tap would. The share test gives a text/plain SEND filter
 * to one installed app so the chooser has exactly one target.
 */
package com.raldadex.appmanager.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.meldevex.android.adapter.ShareAppListAdapter;
import com.meldevex.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

	@Test
	public void aboutShowsTheAppNameAndVersion() {
		HomeActivity home = AppTestSupport.startHome();

		select(home, R.string.menu_about);

		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		String text = ((TextView) shadowOf(about).getView()).getText().toString();
		// The text must begin with the app name and a version line ending in CRLF; passing the
		// text as the message shows what was shown when this fails.
		assertTrue(text, text.startsWith("App Manager\nVersion 1.0.0\r\n"));
	}

	@Test
	public void settingsOpensSettingsActivity() {
		HomeActivity home = AppTestSupport.startHome();

		select(home, R.string.menu_settings);

		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void shareListsTheResolvedTargetsAndSendsTheLinkToTheChosenOne() throws Exception {
		ComponentName messenger = AppTestSupport.installLauncherApp("org.example.messenger", "Messenger");
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("text/plain");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The filter carries CATEGORY_DEFAULT, which implicit intents need in order to match an
		// activity.
		pm.addIntentFilterForActivity(messenger, send);
		HomeActivity home = AppTestSupport.startHome();

		select(home, R.string.menu_share);
		// The chooser is filled by posted work, so the looper runs before the dialog is read.
		ShadowLooper.idleMainLooper();

		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(chooser.isShowing());
		ListView list = chooser.getListView();
		ShareAppListAdapter targets = (ShareAppListAdapter) list.getAdapter();
		assertEquals(1, targets.getCount());
		TextView label = (TextView) targets.getView(0, null, list).findViewById(R.id.label);
		assertEquals("Messenger", label.getText().toString());

		shadowOf(chooser).clickOnItem(0);
		ShadowLooper.idleMainLooper();

		// The picked target receives an explicit intent: its own component, action SEND, and the
		// shared link in EXTRA_TEXT.
		Intent sent = shadowOf(home).getNextStartedActivity();
		assertEquals(messenger, sent.getComponent());
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("http://203.0.113.10/superappmanager/res/superappmanager_china.apk",
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static void select(HomeActivity home, int titleRes) {
		RoboMenu menu = new RoboMenu(home);
		assertTrue(home.onCreateOptionsMenu(menu));
		String title = home.getString(titleRes);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// getTitle returns a CharSequence, so contentEquals compares it with the resource
			// string.
			if (title.contentEquals(item.getTitle())) {
				home.onOptionsItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}
}
