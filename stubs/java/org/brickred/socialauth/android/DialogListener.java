/*
 * Stand-in for DialogListener of SocialAuth Android, which no registry serves:
 * the callbacks of a share-bar sign-in.
 */
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {

	void onComplete(Bundle values);

	void onError(SocialAuthError error);

	void onCancel();

	void onBack();
}
