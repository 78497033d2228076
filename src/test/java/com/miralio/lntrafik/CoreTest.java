/*
 * Runs the launch, tab and grid menus, intro dialogs, statistics posts and title rules under
 * Robolectric. Each test gets a new Served whose folder holds the documents and whose request
 * lines the assertions read. serve() also opens a loopback proxy and points the https proxy
 * properties at it, so the TLS connections the tests wait for leave their CONNECT line in tunnels
 * and are never forwarded. stop() restores the properties and closes the proxy, the held sockets
 * and the server. With stall set, the proxy keeps each tunnel open unanswered, which lets tests
 * bound how long a screen takes to open while a tunnel hangs.
 */
package com.miralio.lntrafik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.miralio.lntrafik.activities.AveActivity;
import com.miralio.lntrafik.activities.MainActivity;
import com.miralio.lntrafik.activities.SplashActivity;
import com.miralio.lntrafik.activities.aveFormView;
import com.miralio.lntrafik.activities.aveNavigationActivity;
import com.miralio.lntrafik.activities.aveRSSView;

import greendroid.widget.PageIndicator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/** Start, tab and grid menus, intro message, push registration and statistics, interstitial. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	/**
	 * Account name that the document file names and request paths are keyed by.
	 */
	private static final String USER = "maliunal@hotmail.com";
	/**
	 * Created anew before each test and stopped after it.
	 */
	private Served served;
	private Application app;
	/**
	 * The https proxy properties found before the test, put back in stop(); null means the
	 * property was unset.
	 */
	private String proxyHost;
	private String proxyPort;
	private ServerSocket proxy;
	/** The tunnels asked of the proxy, e.g. "CONNECT api.example:443 HTTP/1.1". */
	private final List<String> tunnels = new CopyOnWriteArrayList<String>();
	/**
	 * Every accepted socket, kept so stop() can close the stalled ones; closing one that is
	 * already closed does nothing.
	 */
	private final List<Socket> held = new CopyOnWriteArrayList<Socket>();
	/** Whether the proxy holds each tunnel unanswered, as a stalled network does, or refuses it. */
	private volatile boolean stall;

	@Before
	public void serve() throws Exception {
		served = new Served();
		app = RuntimeEnvironment.getApplication();
		// the fixed https statistics hosts are reached through a proxy that notes each tunnel
		proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// The accept loop runs until stop() closes the server socket; the blocked accept() then
		// throws, which ends the loop.
		new Thread(() -> {
			try {
				while (true) {
					Socket tunnel = proxy.accept();
					held.add(tunnel);
					// Only the first line is read, which for a proxied https connection is the
					// CONNECT line naming host and port. It is recorded before the socket is
					// closed or held, so tests can poll for it.
					tunnels.add(new BufferedReader(new InputStreamReader(tunnel.getInputStream(), "US-ASCII")).readLine());
					// Refusing closes the socket at once, so the client fails fast; stalling
					// leaves it open, so the client's handshake hangs until stop().
					if (!stall) {
						tunnel.close();
					}
				}
			} catch (IOException e) {
				// the proxy is closed
			}
		}).start();
		// Saved before being overwritten, so stop() can put back whatever the JVM had.
		proxyHost = System.getProperty("https.proxyHost");
		proxyPort = System.getProperty("https.proxyPort");
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
	}

	@After
	public void stop() throws IOException {
		// Restored first, so a failure while closing sockets cannot leave the next test pointed at
		// a closed proxy.
		restore("https.proxyHost", proxyHost);
		restore("https.proxyPort", proxyPort);
		// Closing the server ends the accept thread; the held sockets are closed next, which
		// releases stalled clients.
		proxy.close();
		for (Socket tunnel : held) {
			tunnel.close();
		}
		served.stop();
	}

	// start

	@Test
	public void firstRunShowsTheToastDownloadsTheAppAndOpensTheGrid() throws Exception {
		// The launch intent comes from the package manager for the app's own package, as a
		// home-screen launch would.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.miralio.lntrafik");
		Robolectric.buildActivity(SplashActivity.class, launch).setup();
		assertEquals(app.getString(R.string.for_first_time), ShadowToast.getTextOfLatestToast());

		// The intent the splash started; it is opened below to read the titles it shows.
		Intent menu = Served.nextStarted();
		assertEquals(aveNavigationActivity.class.getName(), menu.getComponent().getClassName());
		assertTrue(served.requests().contains("GET /json/" + USER));
		assertTrue(new File(files(), USER + ".json").exists());
		assertTrue(new File(files(), "nav_" + USER + ".json").exists());
		assertTrue(new File(files(), "102.json").exists());
		assertTrue(new File(files(), "ic_news.png").exists());
		assertFalse(MiraLioApplication.getFirstTime());
		// The grid shows titles one per line in item order, so "About" then "News" confirms the
		// downloaded navigation was used.
		assertTrue(Served.text(Served.open(menu)).contains("About\nNews\n"));
		// the bundled intro is new to this device
		assertTrue(Served.dialogText().contains("Welcome to LN Trafik!"));
	}

	@Test
	public void laterRunShowsANewIntroFromTheServerOnceAndOfflineReadsTheLocalStore() throws Exception {
		// Makes this a later run that starts from the documents a first run leaves.
		laterRunStore();
		String intro = "aveIntroMessage_" + USER + ".json";
		// The stored intro is set to the bundled one and the server gets a different text, so the
		// splash sees the intro as new.
		new MiraLioApplication().setIntroMessage(new JSONObject(read(intro)).toString());
		served.put(intro, "{\"introMessage\":\"<EN>New timetable<EN>|\"}");

		// The push extras name form screen 106 and must reach the menu intent unchanged.
		Intent push = new Intent(app, SplashActivity.class).putExtra("pushScreenID", "106").putExtra("pushScreenType", "aveFormView");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
		assertNotNull(((ImageView) splash.findViewById(R.id.dynamic_splash)).getDrawable());
		Intent menu = Served.nextStarted();
		// No toast, since the first-time toast belongs only to a first run.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(menu.getBooleanExtra("introMsg", false));
		assertTrue(new MiraLioApplication().getIntroMessage().contains("New timetable"));
		assertEquals("106", menu.getStringExtra("pushScreenID"));

		// A second launch finds the stored intro equal to the served one. The getter's default of
		// true makes a missing extra fail as well.
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertFalse(Served.nextStarted().getBooleanExtra("introMsg", true));

		// Clearing the active network makes the app offline. The request count staying the same
		// shows that nothing was fetched and the local navigation went out as localObj.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		int before = served.requests().size();
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertTrue(Served.nextStarted().getStringExtra("localObj").contains("navigationItems"));
		assertEquals(before, served.requests().size());
	}

	// tab menu

	/** Robolectric's TabActivity, TabHost and TabSpec shadows host no tabs: run the framework's own. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Tab content activities start through ActivityThread, which asks for this. */
	@Implements(className = "android.app.ApplicationPackageManager")
	public static class SandboxPackageManager extends ShadowApplicationPackageManager {
		@Implementation
		protected String getSdkSandboxPackageName() {
			return "com.android.sdksandbox";
		}
	}

	@Test
	@Config(shadows = { RealTabActivity.class, RealTabHost.class, RealTabSpec.class, SandboxPackageManager.class })
	public void tabMenuShowsOneTabPerItemAndLoadsAnotherTabOnClick() throws Exception {
		// The application's base context is put into the ActivityThread's mSystemContext field by
		// reflection, since starting the tab content needs it there.
		Object thread = ReflectionHelpers.callStaticMethod(Class.forName("android.app.ActivityThread"), "currentActivityThread");
		ReflectionHelpers.setField(thread, "mSystemContext", app.getBaseContext());
		JSONObject nav = nav();
		JSONArray items = nav.getJSONArray("navigationItems");
		// the second title has only the default language's (TR) segment, the third no tag at all
		items.getJSONObject(2).put("title", "<TR>Dinle<TR>|");
		// A title with no language tag is shown as it stands.
		items.getJSONObject(3).put("title", "Videos");
		// Type 0 selects the tab menu. The items are put in the order 5, 2, 3, so the tabs read
		// Contact, Dinle, Videos.
		served.put("nav_" + USER + ".json", nav.put("type", "0").put("navigationItems", new JSONArray().put(items.get(5)).put(items.get(2)).put(items.get(3))).toString());

		// a stalled statistics host holds no screen: the session start goes to it over TLS in the background
		stall = true;
		// The ten-second bound checks that opening the screen did not wait on the held tunnel.
		long start = System.currentTimeMillis();
		MainActivity main = Served.open(new Intent(app, MainActivity.class));
		assertTrue(System.currentTimeMillis() - start < 10000);
		// until() polls the condition; the CONNECT line shows that the background session post did
		// go out.
		Served.until(() -> tunnels.contains("CONNECT analytics-api.example:443 HTTP/1.1"));
		assertEquals(3, main.getTabWidget().getChildCount());
		String shown = Served.text(main);
		assertTrue(shown.startsWith("Contact\nDinle\nVideos\n") && shown.contains("Tell us what you think\n"));
		// A tab's screen document is not fetched before that tab is chosen.
		assertFalse(served.requests().contains("GET /json/103"));

		// Clicking the second tab indicator switches tabs, and only then is screen 103 fetched.
		main.getTabWidget().getChildAt(1).performClick();
		Served.until(() -> main.getTabHost().getCurrentTab() == 1);
		assertTrue(served.requests().contains("GET /json/103"));
		assertTrue(Served.text(main).contains("Our weekly podcast"));
	}

	// grid menu

	@Test
	public void gridMenuPagesTheItemsAndATapOpensTheScreen() throws Exception {
		// Row and column counts travel as strings in the navigation document.
		JSONObject nav = nav().put("numberOfRows", "2").put("numberOfColumns", "2");
		aveNavigationActivity grid = Served.open(gridIntent(nav, false));
		assertTrue(Served.text(grid).contains("About\nNews\nPodcast\nVideos\nMap\n"));
		// The grid window is an ordinary application window, not a dialog or overlay.
		assertEquals(WindowManager.LayoutParams.TYPE_BASE_APPLICATION, grid.getWindow().getAttributes().type);
		assertEquals(3, ((PageIndicator) grid.findViewById(R.id.page_indicator_other)).getDotCount());

		((View) textView(grid.getWindow().getDecorView(), "News").getParent()).performClick();
		// Tapping the News cell starts the RSS screen for id 102 and fetches its document.
		Intent screen = Served.nextStarted();
		assertEquals(aveRSSView.class.getName(), screen.getComponent().getClassName());
		assertEquals(102, screen.getIntExtra("screenId", 0));
		assertTrue(served.requests().contains("GET /json/102"));
		aveRSSView rss = Served.open(screen);
		// The feed shows up after opening, so the test polls until the first post is in sight.
		Served.until(() -> Served.text(rss).contains("First post"));

		// a document without the list, or none at all, shows the notice as an empty list does, which survives turning the device
		Served.open(gridIntent(new JSONObject("{\"type\":\"1\"}"), false));
		assertTrue(Served.dialogText().contains(app.getString(R.string.empty_content_warning)));
		// The first notice is kept, to show that the next screen raises a dialog of its own.
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		// An intent with no localObj at all gives the same notice.
		Served.open(new Intent(app, aveNavigationActivity.class));
		assertTrue(notice != ShadowAlertDialog.getLatestAlertDialog() && Served.dialogText().contains(app.getString(R.string.empty_content_warning)));
		// recreate() rebuilds the activity as a rotation does; the notice must appear again in the
		// new instance.
		ActivityController<aveNavigationActivity> empty = Robolectric.buildActivity(aveNavigationActivity.class, gridIntent(nav.put("navigationItems", new JSONArray()), false)).setup().recreate();
		assertTrue(Served.dialogText().contains(app.getString(R.string.empty_content_warning)));
		// The neutral button closes the screen, which isFinishing confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Served.until(empty.get()::isFinishing);
	}

	// intro message

	@Test
	public void introMessageOnTheGridIsOkOnlyOrYesNoOpeningTheScreen() throws Exception {
		MiraLioApplication store = new MiraLioApplication();
		// The literal string "null" as screen id and type means the intro leads to no screen, so
		// only an OK button shows.
		store.setIntroMessage("{\"introMessage\":\"<EN>Welcome to LN Trafik!<EN>|\",\"introMessageScreenID\":\"null\",\"introMessageScreenType\":\"null\"}");
		Served.open(gridIntent(nav(), true));
		assertTrue(Served.dialogText().contains("Welcome to LN Trafik!"));
		// A GONE negative button marks the OK-only form.
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

		// The bundled intro names a screen, so the dialog asks yes or no.
		store.setIntroMessage(read("aveIntroMessage_" + USER + ".json"));
		Served.open(gridIntent(nav(), true));
		AlertDialog yesNo = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(Served.dialogText().contains("Welcome! Open our contact form?"));
		assertEquals(View.VISIBLE, yesNo.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		// Yes opens form screen 106 with its document as jObj and sets the inner step to 1.
		yesNo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent screen = Served.nextStarted();
		assertEquals(aveFormView.class.getName(), screen.getComponent().getClassName());
		assertEquals(106, screen.getIntExtra("screenId", 0));
		// submitAvailable is in the form document, so its presence shows the document itself
		// travelled in the intent.
		assertTrue(screen.getStringExtra("jObj").contains("submitAvailable"));
		assertEquals(1, MiraLioApplication.getInnerStep());
	}

	// push registration and statistics

	@Test
	public void gridRegistersForPushAndPostsTheSessionStartAndEnd() throws Exception {
		// the statistics host takes the session start and end over TLS, and its stalling holds no screen
		stall = true;
		long start = System.currentTimeMillis();
		// Opening the grid registers for push, as the registrar's log entries show, and sends the
		// session start through one tunnel; destroying it sends the session end through another.
		ActivityController<aveNavigationActivity> grid = Robolectric.buildActivity(aveNavigationActivity.class, gridIntent(nav(), false)).setup();
		assertFalse(ShadowLog.getLogsForTag("GCMRegistrar").isEmpty());
		Served.until(() -> tunnels.contains("CONNECT api.example:443 HTTP/1.1"));

		grid.destroy();
		Served.until(() -> tunnels.contains("CONNECT stats.example:443 HTTP/1.1"));
		// Both tunnels are held, so this bound shows that neither setup nor destroy waited on
		// them.
		assertTrue(System.currentTimeMillis() - start < 10000);
	}

	@Test
	public void statisticsPostsCarryTheStoredIdToTheAddressTheyAreGiven() throws Exception {
		// A stored id reg-1 and a not-registered flag set the start; after the posts the device
		// counts as registered on the server.
		new MiraLioApplication().setRegistrationId(app, "reg-1");
		GCMRegistrar.setRegisteredOnServer(app, false);
		AveActivity screen = Served.open(new Intent(app, aveFormView.class).putExtra("screenId", 106).putExtra("jObj", read("106.json")));
		// Checked at once, with no polling, so the display post had reached the proxy by the time
		// the call returned.
		screen.ScreenDisplayStats(screen);
		assertTrue(tunnels.contains("CONNECT stats.example:443 HTTP/1.1"));
		// These static posts take the address as their last argument, so they reach the local
		// server, whose request lines can be read back.
		AveActivity.PostScreenDisplay(app, USER, "dev-1", "106", "EN", "reg-1", served.base + "stats/display");
		AveActivity.PostSession(app, USER, "dev-1", "15", "1", "EN", "41.01", "28.97", "Pixel", "reg-1", served.base + "stats/session");
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		AveActivity.PostScreenClose(app, USER, "dev-1", "106", "reg-1", served.base + "stats/close");
		String display = post("/stats/display");
		assertTrue(display.contains("accountScreenId=106") && display.contains("token=reg-1"));
		String session = post("/stats/session");
		// Coordinates arrive with a comma decimal separator: 41.01 is sent as 41,01.
		assertTrue(session.contains("lattitude=41,01") && session.contains("longitude=28,97") && session.contains("device=Pixel"));
		assertTrue(post("/stats/close").contains("accountScreenId=106"));
	}

	// interstitial

	@Test
	public void splashDestroyAsksForAnInterstitialAndShowsNothingWhenNoneLoads() throws Exception {
		// A later run starts the menu, which nextStarted() takes off the queue, so the final
		// checks see only what destroy starts.
		laterRunStore();
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		Served.nextStarted();
		// Destroying the splash asks for an interstitial, kept in a private field of AveActivity
		// that is read below by reflection.
		splash.pause().stop().destroy();
		Field ad = AveActivity.class.getDeclaredField("interstitial");
		ad.setAccessible(true);
		assertNotNull(ad.get(splash.get()));
		// No ad loads here, so nothing is started and no dialog is shown.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
	}

	// rules

	@Test
	public void localisedTitlesTakeTheDeviceLanguageElseTheDefault() throws Exception {
		// The grid serves only as the activity that getLocalizedTitle is called on.
		aveNavigationActivity grid = Served.open(gridIntent(nav(), false));
		MiraLioApplication store = new MiraLioApplication();
		// EN is the default language and EN and TR are the listed ones in the store that the title
		// lookup reads.
		store.setDefaultLang(app, "EN");
		store.setLocaleCodes(app, "EN,TR");
		String title = "<EN>News<EN><TR>Haberler<TR>|";
		// On a Turkish device the TR segment is chosen.
		deviceLanguage("tr");
		assertEquals("Haberler", grid.getLocalizedTitle(grid, title));
		// a listed language without its segment shows nothing
		assertEquals("", grid.getLocalizedTitle(grid, "<EN>Only English<EN>|"));
		// German is not listed, so the default EN segment is shown.
		deviceLanguage("de");
		assertEquals("News", grid.getLocalizedTitle(grid, title));
	}

	@Test
	public void laterRunTakesTheConfigFromTheServerElseTheBundle() throws Exception {
		laterRunStore();
		// a config without a tracking id opens as well
		served.put(USER + ".json", read(USER + ".json").replace("\"defaultLanguage\": \"EN\"", "\"defaultLanguage\": \"TR\"").replace("\"GATrackingId\"", "\"other\""));
		Robolectric.buildActivity(SplashActivity.class).setup();
		Served.nextStarted();
		assertTrue(served.requests().contains("GET /json/" + USER));
		assertTrue(new File(files(), USER + ".json").exists());
		// The served config replaced the local one, so its TR default is taken.
		assertEquals("TR", MiraLioApplication.getDefaultLang());

		// With neither a stored nor a served config, the bundled config gives the default EN.
		new File(files(), USER + ".json").delete();
		new File(served.folder, USER + ".json").delete();
		Robolectric.buildActivity(SplashActivity.class).setup();
		Served.nextStarted();
		assertEquals("EN", MiraLioApplication.getDefaultLang());
	}

	@Test
	public void splashClosesWithoutAMenuWhenTheNavigationTypeIsNoNumber() throws Exception {
		laterRunStore();
		Files.write(new File(files(), "nav_" + USER + ".json").toPath(), nav().put("type", "grid").toString().getBytes("UTF-8"));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// until() waits for the splash to finish on its own; no started activity means no menu was
		// opened.
		Served.until(splash::isFinishing);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void textNotYetLaidOutTakesItsHeightOnceLaidOut() throws Exception {
		aveNavigationActivity grid = Served.open(gridIntent(nav(), false));
		TextView text = new TextView(grid);
		text.setVisibility(View.GONE);
		((ViewGroup) grid.findViewById(android.R.id.content)).addView(text);
		// The text is still GONE and has no layout, so its height cannot be set yet.
		grid.setTextView(text, "Timetable");
		// Idling the main looper runs pending work once while the view is GONE and again after it
		// is shown.
		shadowOf(Looper.getMainLooper()).idle();
		text.setVisibility(View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idle();
		// Once laid out, the minimum height is the line count times the line height, plus the
		// device height for 10.
		assertEquals(text.getLineCount() * text.getLineHeight() + grid.getHeightForDevice(10), text.getMinHeight());
	}

	// helpers

	private static void restore(String key, String value) {
		// setProperty does not accept null, so an absent property is cleared rather than set.
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	private static String files() {
		return MiraLioApplication.Miralio_Preferences_FilePath;
	}

	/** The local store as a first run leaves it. */
	private void laterRunStore() throws Exception {
		// Every served file replaces any local file of the same name; setFirstTime(false) then
		// sends the splash down the later-run path.
		for (File f : served.folder.listFiles()) {
			Files.copy(f.toPath(), new File(files(), f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		new MiraLioApplication().setFirstTime(false);
	}

	private String read(String name) throws Exception {
		// Reads the served copy, so tests start from the original documents even after changing
		// the local ones.
		return new String(Files.readAllBytes(new File(served.folder, name).toPath()), "UTF-8");
	}

	private JSONObject nav() throws Exception {
		return new JSONObject(read("nav_" + USER + ".json"));
	}

	private Intent gridIntent(JSONObject nav, boolean intro) {
		// localObj carries the navigation document as the splash passes it; introMsg asks the grid
		// to show the stored intro.
		return new Intent(app, aveNavigationActivity.class).putExtra("localObj", nav.toString()).putExtra("introMsg", intro);
	}

	/**
	 * Returns the first recorded POST line for exactly this path. The trailing space rules out
	 * longer paths with the same start, such as /stats/displayed for /stats/display.
	 */
	private String post(String path) {
		for (String line : served.requests()) {
			if (line.startsWith("POST " + path + " ")) {
				return line;
			}
		}
		throw new AssertionError("no POST " + path + " in " + served.requests());
	}

	private void deviceLanguage(String language) {
		// Copies the current configuration with the new locale and hands the derived context to
		// the store, leaving the application's own resources unchanged.
		Configuration c = new Configuration(app.getResources().getConfiguration());
		c.setLocale(new Locale(language));
		new MiraLioApplication().setDeviceLang(app.createConfigurationContext(c));
	}

	/**
	 * Depth-first search for the first view whose whole text equals the given string; returns null
	 * when none matches.
	 */
	private static TextView textView(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		// The loop condition makes a view that is no group fall straight through to null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = textView(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
