// Plain stand-in for Google Play services (status / error dialog / licence text), not the real library.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class GooglePlayServicesUtil {
	private static final String PACKAGE = "com.google.android.gms";

	// SUCCESS when the Play services package is installed on the device
	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			context.getPackageManager().getApplicationInfo(PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	// A dialog saying Play services are missing, with a button that opens their store page
	// (requestCode comes back to the activity); null when there is nothing to report.
	public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
		if (errorCode == ConnectionResult.SUCCESS) return null;
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("This app needs Google Play services, which are not installed on this device.")
				.setPositiveButton("Get Google Play services", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE)), requestCode);
					}
				})
				.create();
	}

	// null when Play services are missing, as there is then nothing of theirs to give notice of
	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		if (isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) return null;
		return "Google Play services stand-in\n\n"
				+ "This build carries a plain stand-in for the Google Play services library in place of the library itself. "
				+ "The stand-in draws no map and contains no third-party code, so it brings no open source licences of its own to list here.";
	}
}
