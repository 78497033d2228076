package com.miralio.lntrafik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.miralio.lntrafik.activities.SplashActivity;
import com.miralio.lntrafik.activities.aveNavigationActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Served served;

	@Before
	public void serve() throws Exception {
		served = new Served();
	}

	@After
	public void stop() {
		served.stop();
	}

	@Test
	public void firstRunCopiesTheConfigDownloadsTheAppAndOpensTheMenu() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.miralio.lntrafik");
		Robolectric.buildActivity(SplashActivity.class, launch).setup();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.for_first_time), ShadowToast.getTextOfLatestToast());

		Intent menu = Served.nextStarted();
		assertEquals(aveNavigationActivity.class.getName(), menu.getComponent().getClassName());
		String files = MiraLioApplication.Miralio_Preferences_FilePath;
		assertTrue(new File(files, "maliunal@hotmail.com.json").exists());
		assertTrue(new File(files, "nav_maliunal@hotmail.com.json").exists());
		assertTrue(new File(files, "102.json").exists());
		assertTrue(new File(files, "ic_news.png").exists());
		assertTrue(!MiraLioApplication.getFirstTime());
		System.out.println(Served.text(Served.open(menu)));
	}
}
