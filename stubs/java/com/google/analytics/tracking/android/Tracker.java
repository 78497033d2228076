/*
 * Stand-in for the Tracker of the Google Analytics v2 SDK, which no registry serves:
 * keeps the views it is sent (in memory, and in the log when debug is on) instead of sending them.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

import android.util.Log;

public class Tracker {

	private final String trackingId;
	private final List<String> sentViews = new ArrayList<String>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public synchronized void sendView(String screenPath) {
		sentViews.add(screenPath);
		if (GoogleAnalytics.debug) {
			Log.d("GAV2", trackingId + " view " + screenPath);
		}
	}

	public synchronized List<String> getSentViews() {
		return new ArrayList<String>(sentViews);
	}
}
