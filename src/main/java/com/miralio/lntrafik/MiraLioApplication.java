/*
 * Keeps the app's settings and server addresses in static fields and in one SharedPreferences
 * file, so any instance, even one made with new, reads and writes the same values. The static
 * block sets the server addresses when the class loads, and pointAt can set them again later.
 * onCreate stores the application context and the files folder; prefs() and lastLocation use that
 * context, so the preference getters and setters and the location getters need onCreate to have
 * run. The Twitter methods build a client from the consumer constants, the stored user token and
 * the REST address set by pointAt.
 */
package com.miralio.lntrafik;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Locale;
import java.util.UUID;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Application of the app. It is also created with new (adapters, MainActivity,
 * aveNavigationActivity), so no state lives in the instance: constants and paths are static, and
 * everything set at run time is kept in the SharedPreferences "MiraLio_Preferences" through the
 * context captured in onCreate.
 */
public class MiraLioApplication extends Application {

	// build switches and constants
	public static boolean MiraLio_Stage = false;
	public static String MiraLio_Preferences_UserName = "maliunal@hotmail.com";
	public static String MiraLio_Preferences_NAVUrl = "nav_";
	public static String MiraLio_Preferences_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
	public static String SENDER_ID = "000000000000";
	public static int MiraLio_Preferences_StandardHeight = 480;
	public static int MiraLio_Preferences_StandardWidth = 320;
	public static String Miralio_Preferences_PackageName = "com.miralio.lntrafik";
	public static String Miralio_Preferences_HtmlFilePath = "file:///android_asset/html/index.html";

	// files folder, set in onCreate
	public static String Miralio_Preferences_FilePath;
	/**
	 * FilePath with a trailing "/", so callers can append a file name directly.
	 */
	public static String Miralio_Preferences_InternalStoragePath;

	// server addresses, set by pointAt
	public static String MiraLio_Preferences_JSONBaseURL;
	public static String MiraLio_Preferences_TwitterURL;
	public static String MiraLio_LoginByAppCodeURL;
	public static String TWITTER_REQUEST_TOKEN_URL;
	public static String TWITTER_AUTHORIZE_URL;
	public static String TWITTER_ACCESS_TOKEN_URL;
	public static String TWITTER_REST_URL;

	public static String TWITTER_CONSUMER_KEY = "lntrafik-consumer-key";
	public static String TWITTER_CONSUMER_SECRET = "lntrafik-consumer-secret";

	/**
	 * Name of the preferences file that every getter and setter below reads or writes.
	 */
	private static final String PREFERENCES = "MiraLio_Preferences";

	/**
	 * Null until onCreate runs.
	 */
	private static Context context;

	static {
		pointAt(System.getProperty("lntrafik.server", "http://127.0.0.1:8080/"));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept in a static field so that the static getters and instances made with new can reach
		// the preferences.
		context = getApplicationContext();
		Miralio_Preferences_FilePath = context.getFilesDir().getAbsolutePath();
		Miralio_Preferences_InternalStoragePath = Miralio_Preferences_FilePath + "/";
		// the photo gallery displays through Universal Image Loader
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
	}

	/**
	 * Sets every server address from one base address ending in "/".
	 */
	public static void pointAt(String server) {
		MiraLio_Preferences_JSONBaseURL = server + "json/";
		MiraLio_Preferences_TwitterURL = server + "tweets?userName=";
		MiraLio_LoginByAppCodeURL = server + "login?appCode=";
		TWITTER_REQUEST_TOKEN_URL = server + "oauth/request_token";
		TWITTER_AUTHORIZE_URL = server + "oauth/authorize";
		TWITTER_ACCESS_TOKEN_URL = server + "oauth/access_token";
		TWITTER_REST_URL = server + "twitter/1.1/";
	}

	private static SharedPreferences prefs() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static void put(String key, String value) {
		// commit writes synchronously and its result is ignored. Each put is its own commit, so a
		// pair of puts is not written as one unit.
		prefs().edit().putString(key, value).commit();
	}

	private static void put(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	private static void put(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	/* static getters */

	public static String getAppCode() {
		// Falls back to a single space, not "", when no code is stored.
		return prefs().getString("appCode", " ");
	}

	public static int getAppVersion(Context c) {
		try {
			PackageInfo packageInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Wraps the checked exception, so callers get an unchecked RuntimeException.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public static String getDefaultLang() {
		return prefs().getString("defaultLang", "TR");
	}

	public static String getStoredDeviceId() {
		return prefs().getString("deviceId", "");
	}

	public static String getDeviceLang() {
		// Until setDeviceLang stores a value, the result follows the current default locale each
		// time it is read.
		return prefs().getString("deviceLang", Locale.getDefault().getLanguage());
	}

	public static boolean getFirstTime() {
		return prefs().getBoolean("firstTime", true);
	}

	public static int getInnerStep() {
		return prefs().getInt("innerStep", 0);
	}

	public static boolean getIsAdFree() {
		return false;
	}

	public static boolean getIsTabMenu() {
		return prefs().getBoolean("isTabMenu", false);
	}

	public static String getLocaleCodes() {
		// Null when never set, so callers must handle null.
		return prefs().getString("localeCodes", null);
	}

	public static int getMotionHeight() {
		return prefs().getInt("motionHeight", 0);
	}

	public static int getMotionWidth() {
		return prefs().getInt("motionWidth", 0);
	}

	public static boolean getRefreshIntroStatus() {
		return prefs().getBoolean("refreshIntroStatus", false);
	}

	public static boolean getTabActive() {
		return prefs().getBoolean("tabActive", false);
	}

	public static int getTabHeight() {
		return prefs().getInt("tabHeight", 0);
	}

	public static String getUsername() {
		return prefs().getString("username", "");
	}

	/**
	 * The selected title colour stored by setTitleSelectedColor, 0 if none.
	 */
	public static int getTitleSelectedColor() {
		return prefs().getInt("titleSelectedColor", 0);
	}

	/* instance members, state kept static */

	public String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	public void setDeviceId() {
		// When ANDROID_ID is null, an id stored earlier is reused; only if none is stored is a new
		// random UUID kept, so the id stays the same across calls.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null) {
			id = prefs().getString("deviceId", UUID.randomUUID().toString());
		}
		put("deviceId", id);
	}

	/**
	 * The stored GCM id, or "" when none is stored or the app was updated since.
	 */
	public String getRegistrationId(Context c) {
		// Integer.MIN_VALUE as the default makes a missing version differ from any real one. For
		// example, stored version 3 with the app now at 4 returns "".
		if (prefs().getInt("appVersion", Integer.MIN_VALUE) != getAppVersion(c)) {
			return "";
		}
		return prefs().getString("registrationId", "");
	}

	public void setRegistrationId(Context c, String id) {
		// The id and the app version go in one edit, so they are committed together.
		prefs().edit().putString("registrationId", id).putInt("appVersion", getAppVersion(c)).commit();
	}

	public String getLatitude() {
		Location location = lastLocation();
		// The string "0" when no provider has a last known fix.
		return location == null ? "0" : String.valueOf(location.getLatitude());
	}

	public String getLongitude() {
		Location location = lastLocation();
		return location == null ? "0" : String.valueOf(location.getLongitude());
	}

	private static Location lastLocation() {
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Only enabled providers are checked, in the order the list gives them. The first
			// cached fix wins and no new fix is requested.
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			}
		} catch (SecurityException e) {
			// no location permission
		}
		// Reached when no provider has a fix or when location permission is missing.
		return null;
	}

	public String getIntroMessage() {
		return prefs().getString("introMessage", null);
	}

	public void setIntroMessage(String s) {
		put("introMessage", s);
	}

	public void setDeviceLang(Context c) {
		// Stores the language of c's configuration locale, for example "tr".
		put("deviceLang", c.getResources().getConfiguration().locale.getLanguage());
	}

	public void setDefaultLang(Context c, String s) {
		put("defaultLang", s);
	}

	public void setLocaleCodes(Context c, String s) {
		put("localeCodes", s);
	}

	public void setFirstTime(boolean b) {
		put("firstTime", b);
	}

	public void setInnerDefault() {
		put("innerStep", 0);
	}

	/**
	 * Sets the inner step to the value given (1 when a screen opens inside a tab, -1 on back).
	 */
	public void setInnerStep(int i) {
		put("innerStep", i);
	}

	public void setIsTabMenu(Context c, boolean b) {
		put("isTabMenu", b);
	}

	public void setTabActive(Context c, boolean b) {
		put("tabActive", b);
	}

	public void setTabHeight(Context c, int px) {
		put("tabHeight", px);
	}

	public void setMotionHeight(Context c, int px) {
		put("motionHeight", px);
	}

	public void setMotionWidth(Context c, int px) {
		put("motionWidth", px);
	}

	public void setRefreshIntroStatus(Context c, boolean b) {
		put("refreshIntroStatus", b);
	}

	public void setTitleColor(int c) {
		put("titleColor", c);
	}

	public void setTitleSelectedColor(int c) {
		put("titleSelectedColor", c);
	}

	public void setUsername(String s) {
		put("username", s);
	}

	public void setAppCode(String s) {
		put("appCode", s);
	}

	/* Twitter */

	public AccessToken getUserToken() {
		// Both parts must be stored; if either is missing the result is null and getTwitter builds
		// a client without a user token.
		String token = prefs().getString("twitterToken", null);
		String secret = prefs().getString("twitterTokenSecret", null);
		if (token == null || secret == null) {
			return null;
		}
		return new AccessToken(token, secret);
	}

	public void setUserToken(AccessToken t) {
		// t must not be null. Token and secret are committed in one edit.
		prefs().edit().putString("twitterToken", t.getToken()).putString("twitterTokenSecret", t.getTokenSecret()).commit();
	}

	public Twitter getTwitter() {
		// A new configuration and a new Twitter instance are built on each call, so a token stored
		// later is used on the next call.
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
		builder.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);
		AccessToken token = getUserToken();
		if (token != null) {
			builder.setOAuthAccessToken(token.getToken());
			builder.setOAuthAccessTokenSecret(token.getTokenSecret());
		}
		// REST calls go to TWITTER_REST_URL, which pointAt sets under the configured server.
		builder.setRestBaseURL(TWITTER_REST_URL);
		return new TwitterFactory(builder.build()).getInstance();
	}
}
