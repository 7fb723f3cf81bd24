/*
 * Tests of the floating bar that MonitorService adds to the window manager. With the task_memo
 * preference on, the bar shows only while the launcher package is the top task and hides over
 * other apps; the SettingsActivity switch turns it on and off, and its cleaner button ends other
 * apps' background work. The foreground app is set through the shadow ActivityManager's task list.
 * The service runs real handler threads, so the tests step the main looper by 200 ms with short
 * real sleeps until a condition holds. The first test also checks that ending the service removes
 * the bar and stops its executor threads even while a hide is still queued.
 */
package com.raldadex.appmanager.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.meldevex.android.util.AppPreferenceManager;
import com.meldevex.settings.SettingsActivity;
import com.meldevex.system.SystemFloatbar;
import com.raldadex.appmanager.security.service.MonitorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FloatBarTest {
	/**
	 * Treated as the launcher: the bar shows while this package is the top task.
	 */
	private static final String LAUNCHER = "com.android.launcher3";
	/**
	 * Any other package; the bar hides while it is in front.
	 */
	private static final String OTHER_APP = "org.example.reader";

	private Context mContext;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		AppTestSupport.useTemporaryAppFolders();
		AppTestSupport.installLauncherApp(LAUNCHER, "Launcher");
		AppTestSupport.installLauncherApp(OTHER_APP, "Reader");
	}

	@Test
	public void taskMemoOnShowsTheFloatBarOverTheLauncherOnlyUntilTheServiceEnds() throws Exception {
		setTaskMemo(true);
		inFront(LAUNCHER);
		// A thread snapshot before the start, so that after removeAll only the threads the service
		// created remain.
		Set<Thread> before = executorThreads();
		ServiceController<MonitorService> monitor = startMonitor();
		Set<Thread> executors = executorThreads();
		executors.removeAll(before);

		SystemFloatbar bar = floatBar();
		tickUntil(() -> bar.getVisibility() == View.VISIBLE
				&& "Free: 0 MB".equals(information(bar)));

		inFront(OTHER_APP);
		tickUntil(() -> bar.getVisibility() == View.GONE);

		inFront(LAUNCHER);
		tickUntil(() -> bar.getVisibility() == View.VISIBLE);

		// A tick's hide is still queued on the main looper when the service ends.
		inFront(OTHER_APP);
		// destroy then runs with the hide still pending; after the looper runs it, the bar must
		// still be out of the window manager.
		tickUntilQueued();
		monitor.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(bar.getParent());
		// At least one executor must have started, or the join loop below would pass with nothing
		// to check.
		assertTrue(executors.size() > 0);
		for (Thread t : executors) {
			// Each thread gets up to two seconds to end after destroy.
			t.join(2000);
			assertFalse(t.isAlive());
		}
	}

	@Test
	public void taskMemoOffKeepsTheFloatBarHiddenOverTheLauncher() {
		setTaskMemo(false);
		inFront(LAUNCHER);
		startMonitor();

		SystemFloatbar bar = floatBar();
		tickUntil(() -> bar.getVisibility() == View.GONE);
		// A further second, five ticks, over the launcher shows the bar stays hidden rather than
		// being slow to appear.
		tickFor(1000);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void settingsSwitchTurnsTheFloatBarOnAndOff() {
		setTaskMemo(false);
		inFront(OTHER_APP);
		ServiceController<MonitorService> monitor = startMonitor();
		SystemFloatbar bar = floatBar();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		// The switch turns the preference on, and the service is handed the intent the switch
		// sent.
		clickTaskMemo(settings, monitor);
		assertTrue(AppPreferenceManager.isMemoInfoFloatWindowOn(mContext));
		inFront(LAUNCHER);
		tickUntil(() -> bar.getVisibility() == View.VISIBLE);

		inFront(OTHER_APP);
		clickTaskMemo(settings, monitor);
		tickUntil(() -> bar.getVisibility() == View.GONE);
		inFront(LAUNCHER);
		tickFor(1000);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void taskCleanerButtonEndsOtherAppsButNotThisOne() {
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Two running services, one of OTHER_APP and one of this app; the button must stop only
		// the first.
		shadowOf(am).setServices(Arrays.asList(service(OTHER_APP), service(mContext.getPackageName())));
		setTaskMemo(true);
		inFront(LAUNCHER);
		startMonitor();
		SystemFloatbar bar = floatBar();

		bar.findViewById(R.id.sys_floatbar_task_cleaner_button).performClick();
		// The text changes right in the click, before the looper runs anything.
		assertEquals("Ending…", information(bar));
		// the main thread stays free while the apps are ended, so the spinner turns
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, bar.findViewById(R.id.progress_end_app).getVisibility());
		// mEnding clears once the ending work is done.
		tickUntil(() -> !bar.mEnding);

		assertEquals(OTHER_APP, shadowOf(am).getBackgroundPackage());
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(OTHER_APP, stopped.getComponent().getPackageName());
		// No second service was stopped, so this app's own service was left running.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		assertEquals("Free: 0 MB", information(bar));
		assertEquals(View.GONE, bar.findViewById(R.id.progress_end_app).getVisibility());
	}

	/** The handler threads of MonitorService's parts that are running now. */
	private static Set<Thread> executorThreads() {
		Set<Thread> threads = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Executor threads are recognised only by this name.
			if ("OnTimeoutExecutor".equals(t.getName())) {
				threads.add(t);
			}
		}
		return threads;
	}

	private static ActivityManager.RunningServiceInfo service(String pkg) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		// Only the package of the component matters; the class name is made up from it.
		info.service = new ComponentName(pkg, pkg + ".Sync");
		return info;
	}

	/** Taps the task_memo switch and hands the service the start intent the switch sends. */
	private void clickTaskMemo(SettingsActivity settings, ServiceController<MonitorService> monitor) {
		ListView list = settings.getListView();
		Preference pref = settings.findPreference("task_memo");
		// The preference's row is found by identity in the list adapter, then clicked as a tap
		// would.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref) {
				list.performItemClick(null, i, i);
			}
		}
		// Robolectric does not deliver the start-service intent, so it is passed to the running
		// controller with start id 2, after the 1 used by startMonitor.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MonitorService.class.getName(), sent.getComponent().getClassName());
		monitor.withIntent(sent).startCommand(0, 2);
	}

	private void setTaskMemo(boolean on) {
		// commit writes at once, so the service reads the new value on its next tick.
		mContext.getSharedPreferences("settings", 0).edit().putBoolean("task_memo", on).commit();
	}

	private void inFront(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Only topActivity is set, and only its package decides whether the bar shows.
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	private ServiceController<MonitorService> startMonitor() {
		ServiceController<MonitorService> monitor = Robolectric.buildService(MonitorService.class);
		// create, then one start command with flags 0 and start id 1.
		monitor.create().startCommand(0, 1);
		return monitor;
	}

	private SystemFloatbar floatBar() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		// The shadow lists every view added to the window manager; the test fails if the service
		// has not added a float bar.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (v instanceof SystemFloatbar) {
				return (SystemFloatbar) v;
			}
		}
		throw new AssertionError("no float bar in the window manager");
	}

	private static String information(SystemFloatbar bar) {
		return ((TextView) bar.findViewById(R.id.sys_floatbar_information)).getText().toString();
	}

	/** Lets MonitorService's 200 ms ticks run, with its handlers' threads, until condition holds. */
	private static void tickUntil(BooleanSupplier condition) {
		// A ten-second real-time limit, so a bar that never reaches the state fails the test
		// instead of hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			tickFor(200);
		}
	}

	/**
	 * Ticks until a handler's thread has posted work that the main looper has not run yet. A post
	 * that lands while idleFor still runs is run there, so another tick is tried.
	 */
	private static void tickUntilQueued() {
		// Up to 50 ticks, each followed by up to ten 20 ms sleeps, about 200 ms of real waiting
		// per tick.
		for (int tick = 0; tick < 50; tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			for (int wait = 0; wait < 10; wait++) {
				sleep();
				// A main looper that is not idle holds a post from a handler thread that has not
				// run yet.
				if (!shadowOf(Looper.getMainLooper()).isIdle()) {
					return;
				}
			}
		}
		throw new AssertionError("no post left queued in 50 ticks");
	}

	private static void tickFor(long millis) {
		// The number of 200 ms steps rounds up: 1000 ms gives 5 steps and 300 ms gives 2.
		for (long t = 0; t < millis; t += 200) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			sleep();
		}
	}

	private static void sleep() {
		try {
			// The real sleep gives the handler threads time to run and post to the main looper.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
