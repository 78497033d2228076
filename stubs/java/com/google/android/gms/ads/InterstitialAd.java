/*
 * Stand-in for InterstitialAd of the Google Mobile Ads SDK (play-services-ads), which no
 * registry serves as a jar. No ad server can be reached here, so every load ends with
 * "no fill" and nothing is ever shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

	private String adUnitId;
	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}

	public void loadAd(AdRequest request) {
		if (adListener != null) {
			adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		}
	}
}
