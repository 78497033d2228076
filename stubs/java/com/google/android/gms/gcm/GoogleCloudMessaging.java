/*
 * Stand-in for GoogleCloudMessaging of Google Play services (play-services-gcm), which no
 * registry serves: answers as a push service that cannot be reached.
 */
package com.google.android.gms.gcm;

import java.io.IOException;

import android.content.Context;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		throw new IOException("push service cannot be reached");
	}
}
