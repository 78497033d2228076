/*
 * Exercises the stage build end to end under Robolectric: each test raises the stage flag and
 * starts its own Served content server, then types app codes into aveStageView, follows the
 * activities the app starts through Served.nextStarted and Served.open, and checks intent extras,
 * stored files, toasts, dialogs and the server's request log. Login and refresh answers come from
 * worker threads, so results are awaited with Served.until, which idles the main looper until a
 * condition holds or 20 seconds pass. Touches are synthesized by tap and event, and the refresh
 * tests depend on hint status and button offsets that earlier steps leave in MiraLioApplication's
 * static state.
 */
package com.miralio.lntrafik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.miralio.lntrafik.activities.MainActivity;
import com.miralio.lntrafik.activities.SplashActivity;
import com.miralio.lntrafik.activities.StageSplashActivity;
import com.miralio.lntrafik.activities.aveHtmlView;
import com.miralio.lntrafik.activities.aveNavigationActivity;
import com.miralio.lntrafik.activities.aveStageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Stage build (MiraLio_Stage true): app-code login, the maker's pages, the stage splash and the
 * live-refresh button.
 */
@RunWith(RobolectricTestRunner.class)
public class StageTest {

	/**
	 * Account name that the DEMO1 code resolves to in the stub content; the account, intro and
	 * navigation downloads are requested under paths built from it.
	 */
	private static final String USER = "maliunal@hotmail.com";

	/**
	 * Built in serve and stopped in stop, so each test gets a server on a fresh port with an empty
	 * request log.
	 */
	private Served served;

	@Before
	public void serve() throws Exception {
		MiraLioApplication.MiraLio_Stage = true;
		served = new Served();
	}

	@After
	public void stop() {
		// The flag is static, so it is reset here to keep the stage build from leaking into tests
		// that run later in the same process.
		MiraLioApplication.MiraLio_Stage = false;
		served.stop();
	}

	@Test
	public void appCodeLoginDownloadsTheAccountAndOpensTheStageSplash() throws Exception {
		// A leftover account file that the launch must delete before the login screen is reached.
		File stale = new File(MiraLioApplication.Miralio_Preferences_FilePath, "102.json");
		stale.createNewFile();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.miralio.lntrafik");
		Robolectric.buildActivity(SplashActivity.class, launch).setup();
		assertFalse(stale.exists());
		// In the stage build the splash forwards to the code login, not to content.
		Intent stage = Served.nextStarted();
		assertEquals(aveStageView.class.getName(), stage.getComponent().getClassName());

		Intent splash = logIn(Served.open(stage), "DEMO1");
		assertEquals(StageSplashActivity.class.getName(), splash.getComponent().getClassName());
		assertEquals("EN", new JSONObject(splash.getStringExtra("liveObj")).getString("localeCodes"));
		assertEquals("aveFormView", new JSONObject(splash.getStringExtra("introObj")).getString("introMessageScreenType"));
		assertEquals(12, new JSONObject(splash.getStringExtra("navObj")).getJSONArray("navigationItems").length());
		assertTrue(new File(MiraLioApplication.Miralio_Preferences_FilePath, "splash.png").exists());
		// containsAll rather than an exact list, so extra requests or another order do not fail
		// this check.
		assertTrue(served.requests().containsAll(Arrays.asList("GET /login?appCode=DEMO1",
				"GET /json/" + USER, "GET /splash.png", "GET /json/aveIntroMessage_" + USER, "GET /json/nav_" + USER)));
		assertEquals(USER, MiraLioApplication.getUsername());
		// the stored code fills the field the next time; started with localObj, it logs in by itself
		Intent auto = new Intent(RuntimeEnvironment.getApplication(), aveStageView.class).putExtra("localObj", "{}");
		// No code is typed here; the field is filled from the stored code and the localObj extra
		// makes it log in without a tap.
		aveStageView again = Robolectric.buildActivity(aveStageView.class, auto).setup().get();
		assertEquals("DEMO1", ((EditText) again.findViewById(R.id.app_code)).getText().toString());
		assertEquals(StageSplashActivity.class.getName(), Served.nextStarted().getComponent().getClassName());
	}

	@Test
	public void aSplashNamedWithASpaceDownloadsAndAFailedDownloadStaysOnTheLogin() throws Exception {
		// Maps app codes to account names: SPACE is served from space.json, GONE from gone.json.
		served.put("codes.properties", "SPACE=space\nGONE=gone\n");
		// The 8080 address is rewritten by put to this server's base; %s takes the image file
		// name.
		String account = "{\"splashImage\": {\"name\": \"my splash\", \"imageURL\": \"http://127.0.0.1:8080/%s\"},"
				+ " \"splashMusic\": \"null\", \"tabBarBackgroundImageName\": \"null\"}";
		served.put("space.json", String.format(account, "my splash.png"));
		served.put("gone.json", String.format(account, "missing.png"));
		// Only the spaced name is given a real file, so GONE's missing.png download fails.
		Files.copy(new File(served.folder, "splash.png").toPath(), new File(served.folder, "my splash.png").toPath());
		aveStageView stage = Robolectric.buildActivity(aveStageView.class).setup().get();
		assertEquals(StageSplashActivity.class.getName(), logIn(stage, "SPACE").getComponent().getClassName());
		assertTrue(new File(MiraLioApplication.Miralio_Preferences_FilePath, "my splash.png").exists());

		((EditText) stage.findViewById(R.id.app_code)).setText("GONE");
		stage.findViewById(R.id.login_button).performClick();
		// A failed splash download shows the failed toast instead of opening the stage splash.
		Served.until(() -> stage.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The failed GONE login leaves the user name from the SPACE login in place.
		assertEquals("space", MiraLioApplication.getUsername());
	}

	@Test
	public void wrongCodeEmptySplashAndTheInfoIconStayOnTheLogin() throws Exception {
		aveStageView stage = Robolectric.buildActivity(aveStageView.class).setup().get();
		EditText code = (EditText) stage.findViewById(R.id.app_code);
		code.setText("NOPE");
		stage.findViewById(R.id.login_button).performClick();
		// the answer comes from a worker thread, after the click has returned
		assertNull(ShadowToast.getTextOfLatestToast());
		// A code absent from codes.properties is answered with the check-your-code toast.
		Served.until(() -> stage.getString(R.string.please_check_your_app_code).equals(ShadowToast.getTextOfLatestToast()));

		served.put("codes.properties", "BLANK=blank\n");
		served.put("blank.json", "{\"splashImage\": \"null\", \"splashMusic\": \"null\", \"tabBarBackgroundImageName\": \"null\"}");
		code.setText("BLANK");
		stage.findViewById(R.id.login_button).performClick();
		// An account whose splashImage is "null" raises the empty-splash warning instead of a
		// download.
		Served.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(stage.getString(R.string.empty_splash_warning), shadowOf(warning).getMessage().toString());

		// A touch two pixels inside the field's right edge lands on the info icon and opens the
		// explanation dialog.
		tap(code, code.getRight() - 2, 10);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(stage.getString(R.string.what_is_app_code), shadowOf(info).getTitle().toString());
		assertEquals(stage.getString(R.string.app_code_explanation), shadowOf(info).getMessage().toString());

		// Always true, so this only idles the looper once, letting pending work run before the
		// check below.
		Served.until(() -> true);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Exact list: the wrong code stops after the login call, and BLANK stops after the
		// account, with no splash, intro or navigation request.
		assertEquals("[GET /login?appCode=NOPE, GET /login?appCode=BLANK, GET /json/blank]", served.requests().toString());
	}

	@Test
	public void theMakersButtonsOpenTheirPagesInTheBrowser() throws Exception {
		aveStageView stage = Robolectric.buildActivity(aveStageView.class).setup().get();
		int[] buttons = {R.id.login_facebook, R.id.login_twitter, R.id.login_webpage};
		String[] pages = {"https://m.facebook.com/examplepage", "https://mobile.twitter.com/examplepage", "http://www.maker.example"};
		for (int i = 0; i < buttons.length; i++) {
			stage.findViewById(buttons[i]).performClick();
			// The browser intents are started from the activity, so they are read from its shadow.
			Intent page = shadowOf(stage).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertTrue(page.hasCategory(Intent.CATEGORY_BROWSABLE));
			assertEquals(pages[i], page.getDataString());
		}
	}

	@Test
	public void stageSplashShowsTheAccountAndOpensItsMenu() throws Exception {
		Intent splash = logIn(Robolectric.buildActivity(aveStageView.class).setup().get(), "DEMO1");
		StageSplashActivity shown = Served.open(splash);
		// the account's splash (64 px), not the packaged one
		assertEquals(64, ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.dynamic_splash)).getDrawable()).getBitmap().getWidth());
		// Once shown, the stage splash moves on by itself to the navigation grid.
		Intent grid = Served.nextStarted();
		assertEquals(aveNavigationActivity.class.getName(), grid.getComponent().getClassName());
		// The navigation JSON is handed on unchanged as the grid's localObj.
		assertEquals(splash.getStringExtra("navObj"), grid.getStringExtra("localObj"));
		assertTrue(grid.getBooleanExtra("introMsg", false));
		assertEquals("EN", MiraLioApplication.getDefaultLang());
		assertEquals("EN", MiraLioApplication.getLocaleCodes());
		assertEquals(Color.argb(255, 15, 45, 80), MiraLioApplication.getTitleSelectedColor());

		// a tab navigation opens the tab menu
		splash.putExtra("navObj", new JSONObject(splash.getStringExtra("navObj")).put("type", "0").toString());
		// Same intent as before except navObj type "0".
		Served.open(splash);
		assertEquals(MainActivity.class.getName(), Served.nextStarted().getComponent().getClassName());
		assertTrue(MiraLioApplication.getIsTabMenu());
	}

	@Test
	public void refreshButtonDragsAndReloadsTheAppOrTheScreen() throws Exception {
		Served.open(logIn(Robolectric.buildActivity(aveStageView.class).setup().get(), "DEMO1"));
		aveNavigationActivity grid = Served.open(Served.nextStarted());
		RelativeLayout navLayout = (RelativeLayout) grid.findViewById(R.id.nav_layout);
		int children = navLayout.getChildCount();
		// The first grid shows the refresh hint; touching it closes the hint, records the status
		// and appends the refresh button as the last child.
		Dialog hint = refreshIntro();
		event(hint.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, 50, 50);
		assertFalse(hint.isShowing());
		assertTrue(MiraLioApplication.getRefreshIntroStatus());
		assertEquals(children + 1, navLayout.getChildCount());

		Button refresh = (Button) navLayout.getChildAt(children);
		// Drag from (5,5) to (65,105): the offsets 65-5=60 and 105-5=100 are what the app stores
		// as motion width and height.
		event(refresh, MotionEvent.ACTION_DOWN, 5, 5);
		event(refresh, MotionEvent.ACTION_MOVE, 65, 105);
		// The pause makes this gesture last longer than the instant down/up of tap.
		Thread.sleep(150);
		event(refresh, MotionEvent.ACTION_UP, 65, 105);
		assertEquals(60, MiraLioApplication.getMotionWidth());
		assertEquals(100, MiraLioApplication.getMotionHeight());

		int before = served.requests().size();
		// A quick tap on the moved button reloads the app.
		tap(refresh, 70, 110);
		assertTrue(Served.dialogText().contains(grid.getString(R.string.refreshing)));
		Intent app = Served.nextStarted();
		assertEquals(StageSplashActivity.class.getName(), app.getComponent().getClassName());
		// The reload fetches the account, intro and navigation again but not splash.png.
		assertEquals("[GET /json/" + USER + ", GET /json/aveIntroMessage_" + USER + ", GET /json/nav_" + USER + "]",
				served.requests().subList(before, served.requests().size()).toString());

		// a screen: the button keeps its place, a click reloads the screen's document
		Intent screen = new Intent(grid, aveHtmlView.class).putExtra("screenId", 101)
				.putExtra("jObj", read("101.json"));
		aveHtmlView html = Served.open(screen);
		RelativeLayout webLayout = (RelativeLayout) html.findViewById(R.id.web_layout);
		// The refresh button is the last child, placed at the offsets stored by the drag.
		Button button = (Button) webLayout.getChildAt(webLayout.getChildCount() - 1);
		assertEquals(60, ((RelativeLayout.LayoutParams) button.getLayoutParams()).leftMargin);
		assertEquals(100, ((RelativeLayout.LayoutParams) button.getLayoutParams()).topMargin);
		// Changing the served document lets the reloaded jObj prove a fresh download.
		served.put("101.json", read("101.json").replace("About us", "About us, new"));
		tap(button, 70, 110);
		Intent reloaded = Served.nextStarted();
		assertEquals(aveHtmlView.class.getName(), reloaded.getComponent().getClassName());
		assertEquals(101, reloaded.getIntExtra("screenId", 0));
		assertTrue(new JSONObject(reloaded.getStringExtra("jObj")).getString("title").contains("About us, new"));
		List<String> requests = served.requests();
		assertEquals("GET /json/101", requests.get(requests.size() - 1));
	}

	@Test
	public void refreshHintComesBackUntilTouched() throws Exception {
		// Opens the grid directly with the stored navigation JSON, without logging in.
		Intent grid = new Intent(RuntimeEnvironment.getApplication(), aveNavigationActivity.class)
				.putExtra("localObj", read("nav_" + USER + ".json"));
		Served.open(grid);
		// Cancelling the hint without touching it leaves the status false, so the next grid shows
		// it again.
		refreshIntro().cancel();
		assertFalse(MiraLioApplication.getRefreshIntroStatus());

		aveNavigationActivity second = Served.open(grid);
		RelativeLayout navLayout = (RelativeLayout) second.findViewById(R.id.nav_layout);
		int children = navLayout.getChildCount();
		event(refreshIntro().getWindow().getDecorView(), MotionEvent.ACTION_DOWN, 50, 50);
		assertEquals(children + 1, navLayout.getChildCount());

		// With the status set, a third grid shows no new dialog and already carries the button.
		int shown = ShadowDialog.getShownDialogs().size();
		aveNavigationActivity third = Served.open(grid);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		navLayout = (RelativeLayout) third.findViewById(R.id.nav_layout);
		assertTrue(navLayout.getChildAt(navLayout.getChildCount() - 1) instanceof Button);
	}

	/** Types the code on the login screen and taps Log in; returns the activity it opens. */
	private static Intent logIn(aveStageView stage, String code) throws Exception {
		((EditText) stage.findViewById(R.id.app_code)).setText(code);
		// The click answers through a worker thread, so the started activity is awaited rather
		// than read at once.
		stage.findViewById(R.id.login_button).performClick();
		return Served.nextStarted();
	}

	/** The refresh_intro overlay showing now. */
	private static Dialog refreshIntro() {
		Dialog hint = null;
		// Keeps the last one still showing; alert dialogs are skipped so warnings and info boxes
		// are not taken for the hint.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && !(d instanceof AlertDialog)) {
				hint = d;
			}
		}
		// Fails the test when no hint overlay is showing.
		assertNotNull(hint);
		return hint;
	}

	private static void tap(View v, int x, int y) {
		// Down and up at the same point with no pause between, so the app sees a click rather than
		// a drag.
		event(v, MotionEvent.ACTION_DOWN, x, y);
		event(v, MotionEvent.ACTION_UP, x, y);
	}

	private static void event(View v, int action, int x, int y) {
		// Down time and event time are both now, with no meta keys, so each call makes a fresh
		// gesture event.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private String read(String name) throws Exception {
		// Reads the served copy, whose addresses put has already moved to this server.
		return new String(Files.readAllBytes(new File(served.folder, name).toPath()), StandardCharsets.UTF_8);
	}
}
