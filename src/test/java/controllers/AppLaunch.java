package controllers;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import platform.OQActionManager;
import platform.OQApp;

/**
 * Starts the app the way a device does: the Play services package is marked installed (when asked),
 * the launcher activity starts, and the activity that the config display starts is followed.
 * The app's static managers outlive a test, so the app is reset first, as a new process would be.
 * The app's AsyncTasks run one at a time on a background thread, as on a device, and are kept
 * track of, so that settle() can let them end: a test calls finish() at its end, so that no load
 * of one test lands in the next one.
 */
public final class AppLaunch {
	private static ExecutorService background;
	private static final ConcurrentLinkedQueue<Future<?>> tasks = new ConcurrentLinkedQueue<Future<?>>();

	public static OQMainActivity launch(boolean playServices) {
		finish();
		background = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(task -> tasks.add(background.submit(task)));
		OQApp app = (OQApp) RuntimeEnvironment.getApplication();
		app.reset();
		app.onCreate();
		if (playServices) {
			PackageInfo pi = new PackageInfo();
			pi.packageName = "com.google.android.gms";
			pi.applicationInfo = new ApplicationInfo();
			pi.applicationInfo.packageName = pi.packageName;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		}
		OQMainActivity first = Robolectric.buildActivity(OQMainActivity.class).setup().get();
		idle();
		return follow(first).get();
	}

	/**
	 * Restarts the current config the app's way (after a test changed the loaded config), which
	 * starts a new OQMainActivity, and follows it.
	 */
	public static ActivityController<OQMainActivity> restart(OQMainActivity main) {
		OQApp.configManager().restartCurrentConfig(false);
		idle();
		return follow(main);
	}

	private static ActivityController<OQMainActivity> follow(OQMainActivity starter) {
		Intent next = shadowOf(starter).getNextStartedActivity();
		ActivityController<OQMainActivity> ac = Robolectric.buildActivity(OQMainActivity.class, next).setup();
		settle();
		return ac;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the app until it is quiet: the main looper, the background tasks it starts and their
	 * results, and, while an action or an action list runs, the looper's delayed polls (up to 25 s
	 * of looper time, so an action that waits for the user stops the wait).
	 */
	public static void settle() {
		OQActionManager am = OQApp.actionManager();
		for (int i = 0; ; i++) {
			do {
				idle();
			} while (awaitTasks());
			if (i == 100 || !(am.actionRunning() || am.listRunning()))
				return;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
	}

	// Waits for the background tasks started so far; false when there were none.
	private static boolean awaitTasks() {
		boolean waited = false;
		for (Future<?> f; (f = tasks.poll()) != null; waited = true) {
			try {
				f.get(20, TimeUnit.SECONDS);
			} catch (Exception e) {
				throw new AssertionError("background task did not end", e);
			}
		}
		return waited;
	}

	// For each test's @After: lets the test's own work end and stops the background thread.
	public static void finish() {
		if (background == null)
			return;
		settle();
		background.shutdown();
		background = null;
	}
}
