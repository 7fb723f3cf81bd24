/*
 * Robolectric tests of the app lock. They cover locking and unlocking from the application grid's
 * long-press menu, the settings screen's lock switch and PIN dialog, the monitor service that
 * catches a locked app in front, and the password prompt. switchLockOnWithPin sets the state most
 * tests start from: the app_lock_trigger flag in the settings preferences, and the stored hash of
 * PIN. Dialogs and toasts are read back through Robolectric shadows, and each click is followed by
 * idling the main looper so posted work runs before the assertions.
 */
package com.raldadex.appmanager.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldevex.android.util.AppPreferenceManager;
import com.meldevex.android.util.DataOperator;
import com.meldevex.app.protect.EnterPasswordActivity;
import com.meldevex.settings.PasswordDialog;
import com.meldevex.settings.SettingsActivity;
import com.raldadex.appmanager.security.database.Data;
import com.raldadex.appmanager.security.service.MonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

	/**
	 * switchLockOnWithPin stores this value as its String.hashCode, not as text.
	 */
	private static final String PIN = "1357";

	@Test
	public void longPressMenuLaunchesLocksAndUnlocksWithThePin() {
		ComponentName one = AppTestSupport.installLauncherApp("org.example.one", "One");
		switchLockOnWithPin();
		HomeActivity home = AppTestSupport.startHome();
		ApplicationContainer apps = home.getApplicationContainer();

		longPress(apps, "org.example.one");
		// The uninstall row must lie fully inside its parent, which shows the menu is tall enough
		// for all its rows.
		View uninstall = apps.mItemPopMenu.findViewWithTag("uninstall");
		assertTrue("Uninstall row shows whole", uninstall.getHeight() > 0
				&& uninstall.getBottom() <= ((View) uninstall.getParent()).getHeight());
		apps.mItemPopMenu.findViewWithTag("launch").performClick();
		assertEquals(one, shadowOf(home).getNextStartedActivity().getComponent());

		longPress(apps, "org.example.one");
		apps.mItemPopMenu.findViewWithTag("lock").performClick();
		// Locking stores the type lock for the package at once, but the grid's lock badge appears
		// only after the looper is idled.
		assertEquals("lock", AppTestSupport.typeOf("org.example.one"));
		ShadowLooper.idleMainLooper();
		GridView grid = (GridView) apps.findViewById(R.id.grid);
		View row = grid.getChildAt(AppTestSupport.positionOf(grid, "org.example.one"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.lock).getVisibility());

		longPress(apps, "org.example.one");
		apps.mItemPopMenu.findViewWithTag("unlock").performClick();
		// A wrong PIN leaves the lock in place; the right PIN clears the type to an empty string.
		answerPin("2468");
		assertEquals("lock", AppTestSupport.typeOf("org.example.one"));
		answerPin(PIN);
		assertEquals("", AppTestSupport.typeOf("org.example.one"));
	}

	@Test
	public void lockingWithoutAPinOrWithTheLockOffLeadsToSettings() {
		AppTestSupport.installLauncherApp("org.example.one", "One");
		HomeActivity home = AppTestSupport.startHome();
		ApplicationContainer apps = home.getApplicationContainer();

		longPress(apps, "org.example.one");
		apps.mItemPopMenu.findViewWithTag("lock").performClick();
		// With the lock off and no PIN stored, the lock action opens settings with
		// first_use_app_lock set.
		Intent firstUse = shadowOf(home).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), firstUse.getComponent().getClassName());
		assertTrue(firstUse.getBooleanExtra("first_use_app_lock", false));

		// A stored PIN alone is not enough: the switch is still off, so a dialog appears, and its
		// positive button leads to settings with the app still unlocked.
		AppPreferenceManager.writeProperty(home, AppPreferenceManager.PREFERENCE_KEY_APP_LOCK_PWD, PIN.hashCode());
		longPress(apps, "org.example.one");
		apps.mItemPopMenu.findViewWithTag("lock").performClick();
		assertNull(shadowOf(home).peekNextStartedActivity());
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertNotEquals("lock", AppTestSupport.typeOf("org.example.one"));
	}

	@Test
	public void settingsSwitchesTheLockOnAndCreatesAPinRefusingEmptyAndMismatchedOnes() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// listedKeys skips rows without a key, so only keyed preferences are compared here.
		assertEquals(List.of("app_lock_trigger", "change_app_unlock_pin", "task_memo"), listedKeys(settings));
		Preference pin = settings.findPreference("change_app_unlock_pin");
		assertEquals(settings.getString(R.string.create_app_unlock_pin), pin.getTitle());
		clickPreference(settings, "change_app_unlock_pin");
		assertNull("the PIN row is disabled while the lock is off", ShadowAlertDialog.getLatestAlertDialog());

		// Turning the lock on shows the first-use info dialog, which must be dismissed before the
		// PIN row opens its own dialog.
		clickPreference(settings, "app_lock_trigger");
		assertTrue(AppPreferenceManager.isAppLockOn(settings));
		assertEquals(settings.getString(R.string.app_lock_first_use_info), dialogText(latestDialog()));
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		clickPreference(settings, "change_app_unlock_pin");
		// Empty and mismatched PINs each give their own toast and leave the stored value at 0.
		answerCreate("", "");
		assertEquals(settings.getString(R.string.password_dialog_info_none_pwd_wrong), latestToastText());
		answerCreate("1234", "4321");
		assertEquals(settings.getString(R.string.password_dialog_info_create_pwd_wrong), latestToastText());
		assertEquals(0, AppPreferenceManager.getAppLockPWD(settings));
		answerCreate("1234", "1234");

		// A matching pair shows a success dialog and renames the row from create to change.
		assertEquals(settings.getString(R.string.password_dialog_info_create_pwd_success), dialogText(latestDialog()));
		assertEquals(settings.getString(R.string.change_app_unlock_pin), pin.getTitle());
		assertTrue(PasswordDialog.verifyPWD(RuntimeEnvironment.getApplication(), "1234"));
	}

	@Test
	public void changingThePinRefusesAWrongOldOne() {
		switchLockOnWithPin();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		clickPreference(settings, "change_app_unlock_pin");

		// A wrong old PIN gives a toast and leaves the stored PIN unchanged.
		answerChange("0000", "2468", "2468");
		assertEquals(settings.getString(R.string.password_dialog_info_old_pwd_wrong), latestToastText());
		assertTrue(PasswordDialog.verifyPWD(settings, PIN));
		answerChange(PIN, "2468", "2468");
		assertTrue(PasswordDialog.verifyPWD(settings, "2468"));
		assertEquals(settings.getString(R.string.password_dialog_info_change_pwd_success), latestToastText());
	}

	@Test
	public void switchingTheLockOffAsksThePinAndCancellingOrLeavingKeepsItOn() {
		switchLockOnWithPin();
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		ShadowLooper.idleMainLooper();

		clickPreference(settings, "app_lock_trigger");
		// The negative button of the PIN prompt keeps both the stored flag and the checkbox on.
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(AppPreferenceManager.isAppLockOn(settings));
		assertTrue(((CheckBoxPreference) settings.findPreference("app_lock_trigger")).isChecked());

		clickPreference(settings, "app_lock_trigger");
		// Leaving the screen while the prompt is up must dismiss the prompt without turning the
		// lock off.
		controller.pause().stop();
		ShadowLooper.idleMainLooper();
		assertTrue(AppPreferenceManager.isAppLockOn(settings));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aLockedAppInFrontIsCaughtByTheMonitorServiceEvenAfterATickFindsNoTask() throws Exception {
		ComponentName one = AppTestSupport.installLauncherApp("org.example.one", "One");
		switchLockOnWithPin();
		Application app = RuntimeEnvironment.getApplication();
		// The locked entry is inserted straight into the data store under the tools category with
		// type lock.
		DataOperator.insertNewData(app, new Data("tools", "lock", one.getPackageName(), one.getClassName(), "One"));
		ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
		front.topActivity = one;
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// An empty task list means the service's first ticks find no task in front.
		shadowOf(am).setTasks(List.of());

		Robolectric.buildService(MonitorService.class, new Intent(app, MonitorService.class)).create().startCommand(0, 1);
		// a tick that finds no task fails; later ticks still run
		for (int i = 0; i < 5; i++) {
			// Each round advances the main looper's clock by 200 ms, then sleeps 50 ms of real
			// time, so ticks scheduled on either clock get a chance to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(50);
		}
		// No prompt is started while no task is in front.
		assertNull(shadowOf(app).peekNextStartedActivity());
		shadowOf(am).setTasks(List.of(front));
		// Once the locked app is the top activity, the test keeps advancing the looper until some
		// activity is started.
		AppTestSupport.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return shadowOf(app).peekNextStartedActivity() != null;
		});

		Intent prompt = shadowOf(app).getNextStartedActivity();
		assertEquals(EnterPasswordActivity.class.getName(), prompt.getComponent().getClassName());
		// The prompt carries the package and class so that, after the right PIN, it knows which
		// app to start.
		assertEquals(one.getPackageName(), prompt.getStringExtra("package_name"));
		assertEquals(one.getClassName(), prompt.getStringExtra("class_name"));
	}

	@Test
	@Config(shadows = NoWallpaper.class)
	public void enterPasswordLaunchesTheAppOnTheRightPinAndClearsAWrongOne() {
		ComponentName one = AppTestSupport.installLauncherApp("org.example.one", "One");
		switchLockOnWithPin();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnterPasswordActivity.class)
				.putExtra("package_name", one.getPackageName()).putExtra("class_name", one.getClassName());
		EnterPasswordActivity prompt = Robolectric.buildActivity(EnterPasswordActivity.class, intent).setup().get();
		EditText pwd = (EditText) prompt.findViewById(R.id.pwd);

		// Five wrong digits are kept as typed.
		for (char digit : "99999".toCharArray()) {
			pwd.append(String.valueOf(digit));
		}
		assertEquals("99999", pwd.getText().toString());
		// A sixth digit clears the field and starts nothing.
		pwd.append("9");
		assertEquals("", pwd.getText().toString());
		assertNull(shadowOf(prompt).peekNextStartedActivity());

		// Typing the right four digits launches the app at once, with no submit button, and closes
		// the prompt.
		for (char digit : PIN.toCharArray()) {
			pwd.append(String.valueOf(digit));
		}
		assertEquals(one, shadowOf(prompt).getNextStartedActivity().getComponent());
		assertTrue(prompt.isFinishing());
	}

	/** Robolectric 4.18's own WallpaperManager shadow needs an SDK 36 class; this host runs SDK 35. */
	@Implements(WallpaperManager.class)
	public static class NoWallpaper {
		/**
		 * Returning null from getFastDrawable takes the place of the default shadow's lookup, so
		 * the prompt builds without a wallpaper.
		 */
		@Implementation
		protected Drawable getFastDrawable() {
			return null;
		}
	}

	private static List<String> listedKeys(SettingsActivity settings) {
		List<String> keys = new ArrayList<>();
		ListAdapter adapter = settings.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			String key = ((Preference) adapter.getItem(i)).getKey();
			if (key != null) {
				keys.add(key);
			}
		}
		return keys;
	}

	private static void clickPreference(SettingsActivity settings, String key) {
		ListView list = settings.getListView();
		Preference preference = settings.findPreference(key);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter item is compared by identity with the Preference object that
			// findPreference returned.
			if (list.getAdapter().getItem(i) == preference) {
				// Clicking through the list's performItemClick is what routes the click to the
				// preference.
				list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Fails when no list row holds that preference.
		throw new AssertionError(key + " not listed");
	}

	private static void answerCreate(String pin, String confirm) {
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.new_pwd_value)).setText(pin);
		((EditText) dialog.findViewById(R.id.confirm_pwd_value)).setText(confirm);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void answerChange(String old, String pin, String confirm) {
		AlertDialog dialog = latestDialog();
		// The old-PIN field shows only in change mode, so this also checks the dialog's mode.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.old_pwd).getVisibility());
		((EditText) dialog.findViewById(R.id.old_pwd_value)).setText(old);
		answerCreate(pin, confirm);
	}

	private static AlertDialog latestDialog() {
		// Only the most recent dialog is read, and it must be showing, so a dismissed dialog is
		// never answered by mistake.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static String dialogText(AlertDialog dialog) {
		// The message is taken from the first child of the dialog's custom view.
		return ((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
	}

	private static String latestToastText() {
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	private static void switchLockOnWithPin() {
		// Writes the flag under the app_lock_trigger key in the settings preferences file,
		// committing before the test goes on.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
				.putBoolean("app_lock_trigger", true).commit();
		AppPreferenceManager.writeProperty(RuntimeEnvironment.getApplication(),
				AppPreferenceManager.PREFERENCE_KEY_APP_LOCK_PWD, PIN.hashCode());
	}

	private static void answerPin(String pin) {
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.new_pwd_value)).setText(pin);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void longPress(ApplicationContainer apps, String pkg) {
		GridView grid = (GridView) apps.findViewById(R.id.grid);
		View row = grid.getChildAt(AppTestSupport.positionOf(grid, pkg));
		// Pressing the row's centre makes the touch land inside that grid child.
		float x = row.getLeft() + row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the clock to twice the long-press timeout fires the pending long press while
		// the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
		assertNotNull("no pop menu", apps.mItemPopMenu);
		assertTrue("pop menu not shown", apps.mItemPopMenu.isShow());
		// Lifting the finger ends the gesture, so the next longPress starts from a clean touch
		// state.
		grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}
}
