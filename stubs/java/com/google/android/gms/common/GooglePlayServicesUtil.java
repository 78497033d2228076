/*
 * Stand-in for GooglePlayServicesUtil of Google Play services (play-services-base), which no
 * registry serves as a jar: the stand-in services are "available" unless a test sets another code.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	/** What isGooglePlayServicesAvailable answers; only a test sets another code. */
	public static int availability = ConnectionResult.SUCCESS;

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return availability;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services error " + errorCode)
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
