/*
 * Stand-in for LatLng of the Google Maps Android API v2 (play-services-maps), which no
 * registry serves as a jar.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
