/*
 * Resolves the launcher activity by querying a MAIN/LAUNCHER intent limited to the app's own
 * package, loads that class by name and runs it through Robolectric's lifecycle. The decor view is
 * then measured, laid out and drawn into a bitmap by the native graphics mode, and printTexts
 * walks the same tree.
 */
package com.raldadex.appmanager.security;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app as its launcher does (README: "Start the app"): the manifest's launcher
 * activity comes up on a 480×800 screen, its window is written to target/start-screen.png and the
 * texts on screen are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0).get(0);
		// Making the intent explicit gives the activity the same intent a launcher would send.
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// asSubclass fails with ClassCastException if the resolved class is not an Activity.
		Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
		// Runs the work that was posted to the main thread during setup, so the picture shows its
		// results.
		ShadowLooper.idleMainLooper();

		View window = activity.getWindow().getDecorView();
		// Measure and layout are forced to the bitmap's exact pixel size, so the whole window fits
		// the 480×800 image.
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The target folder must already exist under the working directory, or FileOutputStream
		// throws. PNG is lossless, so the quality of 100 has no effect.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + info.activityInfo.name + "; screenshot target/start-screen.png");
		printTexts(window);
	}

	/**
	 * Prints the tree depth-first in child order. An INVISIBLE or GONE view ends the walk for its
	 * whole subtree, and TextViews with empty text print nothing.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
