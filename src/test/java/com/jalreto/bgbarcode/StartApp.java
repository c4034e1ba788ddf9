/*
 * Runs the app from its launcher entry and saves a PNG of each screen it reaches. start brings up
 * the stub server and resolves the MAIN/LAUNCHER activity of this package through the package
 * manager, then runs it. It then advances the main looper by two seconds, takes the activity the
 * splash started and runs that one too. Before the second picture it waits up to about five
 * seconds for App.token to be set. screenshot lays out the window's decor view at display size and
 * draws it into a bitmap under native graphics mode.
 */
package com.jalreto.bgbarcode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

/**
 * The start command (README): runs the app the way its launcher does, in Robolectric as its host,
 * and writes a PNG of each screen shown under target/screens. It asserts nothing and is left out
 * of the normal test run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first activity that matches MAIN/LAUNCHER in this package; get(0) throws if
		// none matches.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0).get(0);
		Class<? extends Activity> splashClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity splash = Robolectric.buildActivity(splashClass, launcher).setup().get();
		screenshot(splash, "splash");

		// Moves the main looper's clock on by two seconds, so messages the splash posted with up
		// to that delay are run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Null here, when nothing was started, makes getComponent below throw.
		Intent next = shadowOf(splash).getNextStartedActivity();
		Class<? extends Activity> mainClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity main = Robolectric.buildActivity(mainClass, next).setup().get();
		// Polls up to 50 times with 100 ms sleeps, about five seconds, idling the looper each time
		// so that results posted to it are delivered; it stops as soon as App.token is non-null.
		for (int i = 0; i < 50 && App.token == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		screenshot(main, "main_menu");
	}

	private static void screenshot(Activity activity, String name) throws Exception {
		// Idles first so that pending UI work is done before the window is measured and drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		// Measure and layout at exactly the display size must come before draw; otherwise the
		// views have no size to draw into.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// A file of the same name from an earlier run is overwritten.
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written: " + new File(dir, name + ".png").getAbsolutePath());
	}
}
