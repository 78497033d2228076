package com.miralio.lntrafik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.miralio.lntrafik.activities.MainActivity;
import com.miralio.lntrafik.activities.aveNavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command (not one of the tests): starts the app the way Android does, from
 * SplashActivity's launcher intent under Robolectric, against the content server that is already
 * running (-Dlntrafik.server, by default http://127.0.0.1:8080/), and follows it to the menu it
 * opens, printing each activity started and the text it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(MiraLioApplication.Miralio_Preferences_PackageName);
		String toast = null;
		while (true) {
			Activity activity = Served.open(intent);
			System.out.println("== " + activity.getClass().getSimpleName());
			System.out.print(Served.text(activity));
			if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
				toast = ShadowToast.getTextOfLatestToast();
				System.out.println("(toast) " + toast);
			}
			if (activity instanceof MainActivity || activity instanceof aveNavigationActivity) {
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog != null && dialog.isShowing()) {
					System.out.print("(dialog) " + Served.dialogText());
				}
				return;
			}
			intent = Served.nextStarted();
		}
	}
}
