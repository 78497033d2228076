/*
 * Stand-in for ConnectionResult of Google Play services (play-services-base), which no
 * registry serves as a jar: only the SUCCESS code the callers compare with.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
