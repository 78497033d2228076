/*
 * Stand-in for AdListener of the Google Mobile Ads SDK (play-services-ads), which no registry
 * serves as a jar: empty callbacks for subclasses to override.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
