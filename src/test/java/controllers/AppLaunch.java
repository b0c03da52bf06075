package controllers;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import platform.OQApp;

/**
 * Starts the app the way a device does: the Play services package is marked installed (when asked),
 * the launcher activity starts, and the activity that the config display starts is followed.
 * The app's static managers outlive a test, so the app is reset first, as a new process would be.
 */
public final class AppLaunch {
	public static OQMainActivity launch(boolean playServices) {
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
		Intent next = shadowOf(first).getNextStartedActivity();
		OQMainActivity main = Robolectric.buildActivity(OQMainActivity.class, next).setup().get();
		idle();
		return main;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
