/*
 * Stand-in for SocialAuthListener of SocialAuth Android, which no registry serves:
 * the callbacks of a provider request.
 */
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {

	void onExecute(String providerName, T t);

	void onError(SocialAuthError error);
}
