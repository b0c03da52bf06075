package platform;

import android.util.Log;

import java.util.Arrays;

/**
 * Static logging to Android's log under the tag "OQ". A message is formatted only when arguments
 * are given; "%@" is read as "%s", and a format that does not fit its arguments is logged as the
 * plain message followed by the arguments, so logging never throws.
 */
public class OQLog {

	public static final String TAG = "OQ";

	public static final int LOG_LEVEL_NONE = 0;
	public static final int LOG_LEVEL_CRITICAL = 1;
	public static final int LOG_LEVEL_WARNING = 2;
	public static final int LOG_LEVEL_INFO = 3;

	public static boolean waitForDebugger = false;
	public static boolean debug = false;

	public enum LogType {
		AnalyticAppStart,
		AnalyticConfigStart,
		AnalyticConfigSwitch,
		AnalyticActionInvoke,
		AnalyticActionCancel
	}

	// Defaults the app starts from; Info.plist and the settings may change them in OQApp.
	public static int LOG_CONSOLE_LEVEL() { return LOG_LEVEL_INFO; }
	public static int LOG_REPORT_LEVEL() { return LOG_LEVEL_NONE; }
	public static boolean LOG_ANALYTICS_TO_CONSOLE() { return debug; }

	public static void logInfo(String fmt, Object... args) {
		if (consoleLevel() >= LOG_LEVEL_INFO) {
			Log.i(TAG, format(fmt, args));
		}
	}

	public static void logWarning(String fmt, Object... args) {
		if (consoleLevel() >= LOG_LEVEL_WARNING) {
			Log.w(TAG, format(fmt, args));
		}
	}

	public static void logCritical(String fmt, Object... args) {
		if (consoleLevel() >= LOG_LEVEL_CRITICAL) {
			Log.e(TAG, format(fmt, args));
		}
	}

	public static void logNotYetImplemented() {
		logNotYetImplemented(null);
	}

	// Names the calling method, and the feature when one is given.
	public static void logNotYetImplemented(String feature) {
		StackTraceElement[] st = new Throwable().getStackTrace();
		int i = (st.length > 1 && st[1].getMethodName().equals("logNotYetImplemented")) ? 2 : 1;
		String where = st.length > i ? st[i].getClassName() + "." + st[i].getMethodName() : "?";
		if (feature == null) {
			logWarning("Not yet implemented: %s", where);
		} else {
			logWarning("Not yet implemented: %s (%s)", feature, where);
		}
	}

	public static void logException(Throwable e) {
		if (consoleLevel() >= LOG_LEVEL_CRITICAL) {
			Log.e(TAG, "Exception: " + e, e);
		}
	}

	public static void logAnalytic(LogType type, Object... args) {
		OQApp app = OQApp.sharedInstance();
		if (app == null ? LOG_ANALYTICS_TO_CONSOLE() : app.logAnalyticsToConsole) {
			Log.i(TAG, "Analytic " + type + ": " + Arrays.toString(args));
		}
	}

	// There is no crash reporter behind this log, so there is no earlier crash report to check.
	public static void checkIfCrashed() {
	}

	private static int consoleLevel() {
		OQApp app = OQApp.sharedInstance();
		return app == null ? LOG_CONSOLE_LEVEL() : app.logConsoleLevel;
	}

	private static String format(String fmt, Object... args) {
		String s = String.valueOf(fmt);
		if (args == null || args.length == 0) {
			return s;
		}
		try {
			return String.format(s.replace("%@", "%s"), args);
		} catch (Exception e) {
			return s + " " + Arrays.toString(args);
		}
	}
}
