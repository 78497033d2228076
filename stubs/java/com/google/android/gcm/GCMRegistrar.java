/*
 * Stand-in for the GCM client helper library (gcm.jar), which no registry serves.
 * The push service cannot be reached here: registering starts nothing and no id is ever
 * given; only the "registered on server" flag is kept.
 */
package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

public final class GCMRegistrar {

	private static boolean registeredOnServer;

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		Log.d("GCMRegistrar", "push service cannot be reached, not registered");
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		registeredOnServer = flag;
	}

	public static boolean isRegisteredOnServer(Context context) {
		return registeredOnServer;
	}

	public static void onDestroy(Context context) {
	}
}
