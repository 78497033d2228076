/*
 * Builds a tab bar from a navigation JSON description, one tab per entry, each tab hosting the
 * activity class named by that entry's screenType. On creation it shows a progress dialog and
 * records device details. When online and not in stage mode, it also registers for push messages
 * and reports a session start through ServerUtilities. The first tab gets its screen JSON in its
 * intent at build time; each later tab fetches its JSON in a background task when clicked and then
 * switches to itself. The shared progressDialog is shown by startup, clicks and touches, and
 * dismissed by onTabChanged or a finished click task.
 */
package com.miralio.lntrafik.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.helpers.FileDownloader;
import com.miralio.lntrafik.helpers.JSONParser;
import com.miralio.lntrafik.helpers.NetworkHelper;
import com.miralio.lntrafik.helpers.ScreenHelper;
import com.miralio.lntrafik.util.ServerUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity implements TabHost.OnTabChangeListener {
	public static String UDID;
	public static String MiraLioVersion;
	/**
	 * Set in onCreate from the stored registration id, and overwritten from registerBackground's
	 * worker thread once registration succeeds; being public static, other classes read the latest
	 * value here.
	 */
	public static String RegId;
	public static String AndroidVersion;
	public static String DeviceModel;
	public static String Locale;
	public static String AccountName;
	public static String Latitude;
	public static String Longitude;
	/**
	 * One dialog for the whole activity: created in onCreate and reused by the tab click tasks and
	 * touch listeners rather than recreated.
	 */
	public ProgressDialog progressDialog;
	public JSONParser jParser = new JSONParser();
	public FileDownloader fileDownloader = new FileDownloader();
	public ScreenHelper screenHelper = new ScreenHelper(this);

	/**
	 * A MiraLioApplication instance used here as a helper for device details, tab state, tab
	 * height and registration id storage.
	 */
	public MiraLioApplication app = new MiraLioApplication();
	public NetworkHelper networkHelper = new NetworkHelper(this);

	GoogleCloudMessaging GCM;
	AsyncTask<Void, Void, Void> mRegisterTask;
	public Context context;

	private SharedPreferences mPreferences;
	private SharedPreferences.Editor editor;

	private GoogleAnalytics mGATracker;
	private Tracker myTracker;
	private String Lang = null;

	public String currentTabId = null;

	TabHost tabHost;

	/**
	 * Shows the "message" string extra of each received broadcast as a long toast.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString("message");
			Toast.makeText(context, newMessage, Toast.LENGTH_LONG).show();
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Relaxing the thread policy lets the JSON reads that onCreate runs on the main thread
		// proceed without being rejected by StrictMode.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		super.onCreate(savedInstanceState);
		// Shown at once and left open; it is dismissed only when a tab change happens or a tab's
		// click task finishes.
		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait), true);
		progressDialog.setCanceledOnTouchOutside(true);
		mPreferences = getSharedPreferences("MiraLio_Preferences", Context.MODE_PRIVATE);
		editor = mPreferences.edit();

		context = getApplicationContext();
		AndroidVersion = app.getAndroidVersion();
		DeviceModel = app.getDeviceModel();

		// The messaging instance and device id are prepared here because registerBackground and
		// getStoredDeviceId below rely on them.
		GCM = GoogleCloudMessaging.getInstance(this);
		app.setDeviceId();
		// Push registration and session start run only when online and when MiraLio_Stage is
		// false.
		if (networkHelper.isConnected()) {
			if (!MiraLioApplication.MiraLio_Stage) {
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);
				GCMRegistrar.register(this, MiraLioApplication.SENDER_ID);

				RegId = app.getRegistrationId(context);

				// registerBackground is not awaited, so the session-start call just after it
				// receives RegId as read before the background registration returns; both branches
				// make the same call.
				if (RegId.length() == 0) {
					registerBackground();
					ServerUtilities.register(context, MiraLioApplication.MiraLio_Preferences_UserName, MiraLioApplication.getStoredDeviceId(), AndroidVersion, Integer.toString(MiraLioApplication.getAppVersion(context)),
							MiraLioApplication.getDefaultLang(), app.getLatitude(), app.getLongitude(), DeviceModel, RegId, "https://analytics-api.example/AveAnalytics/SessionStart");
				}
				else {
					ServerUtilities.register(context, MiraLioApplication.MiraLio_Preferences_UserName, MiraLioApplication.getStoredDeviceId(), AndroidVersion, Integer.toString(MiraLioApplication.getAppVersion(context)),
							MiraLioApplication.getDefaultLang(), app.getLatitude(), app.getLongitude(), DeviceModel, RegId, "https://analytics-api.example/AveAnalytics/SessionStart");
				}
			}
		}

		tabHost = getTabHost();
		tabHost.setHorizontalScrollBarEnabled(true);
		tabHost.setup();
		tabHost.setOnTabChangedListener(this);
		// The tab height read below is taken from the tab widget built after setup, so setup must
		// run before any addTab.
		app.setTabActive(this, true);
		String imgPath = null;
		final View view = findViewById(R.id.tab_relative);
		// The navigation JSON is looked up by the navigation URL joined with the user name; the
		// current connectivity is passed along to the parser.
		JSONObject localObj = jParser.getJSONFromLocalByID(this, MiraLioApplication.MiraLio_Preferences_NAVUrl + MiraLioApplication.MiraLio_Preferences_UserName, true, networkHelper.isConnected());

		Drawable tabBackgroundImgBuffer = jParser.getImg(localObj, "backgroundImage");

		// An empty item list skips all tab building and falls through to the alert at the end,
		// whose OK button finishes the activity.
		JSONArray tabPrefs = jParser.getNavItems(localObj);
		if (tabPrefs.length() != 0) {

			for (int i = 0; i < tabPrefs.length(); i++) {

				TextView view1 = (TextView) findViewById(android.R.id.title);

				try {
					JSONObject row = tabPrefs.getJSONObject(i);
					String screenType = row.getString("screenType");
					// The id of the screen whose JSON is loaded for this tab, either now for the
					// first tab or on click for the rest.
					final int screenId = row.getInt("accountScreenID");
					String title = new String(row.getString("title"));
					// A title with the device-language or default-language tag shows that segment:
					// splitting "a<EN>Home<EN>b" on "<EN>" gives ["a","Home","b"], so position 1
					// picks "Home". With neither, parts has one element, the whole title.
					String[] parts = title.split("<" + MiraLioApplication.getDeviceLang().toUpperCase() + ">");
					if (parts.length <= 1) {
						parts = title.split("<" + MiraLioApplication.getDefaultLang().toUpperCase() + ">");
					}
					String fontFamily = "Helvetica";
					Typeface face = Typeface.createFromAsset(getAssets(), "fonts/" + fontFamily + ".ttf");
					// Picks the second-to-last segment, never below 0: four parts give position 2,
					// three give 1, and one part gives 0, the whole title.
					int position = Math.max(parts.length - 2, 0);

					// A screenType with no matching activity class throws ClassNotFoundException,
					// caught below, so that entry gets no tab and the loop continues.
					Class<?> act = Class.forName("com.miralio.lntrafik.activities." + screenType);
					TabHost.TabSpec newSpec = null;
					// The localised title doubles as the tab tag, the value the touch listener
					// compares when deciding whether a tab is already selected.
					newSpec = tabHost.newTabSpec(parts[position]);
					View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
					final Drawable tabBarIcon;
					String imgBuffPath;
					String iconImagePath;

					// org.json reads a JSON null as the text "null", which here means no icon;
					// both paths then take that marker, and the tab gets a transparent drawable.
					if (row.getString("iconImage").equals("null")) {
						imgBuffPath = "null";
						iconImagePath = "null";
					}

					else {
						imgBuffPath = row.getJSONObject("iconImage").getString("imageURL");
						iconImagePath = row.getJSONObject("iconImage").getString("name");
					}
					if (!iconImagePath.equals("null")) {
						// When the icon file already exists under the file path, the internal
						// storage path with the same name is used; otherwise the file path itself
						// is.
						if (new File(MiraLioApplication.Miralio_Preferences_FilePath + "/", iconImagePath + ".png").exists()) {
							imgPath = MiraLioApplication.Miralio_Preferences_InternalStoragePath + iconImagePath + ".png";
						}
						else {
							if (iconImagePath != null) {
								imgPath = MiraLioApplication.Miralio_Preferences_FilePath + "/" + iconImagePath + ".png";
							}
						}

						// Only in stage mode is a missing icon file downloaded from its imageURL
						// before being loaded.
						if (MiraLioApplication.MiraLio_Stage) {
							if (imgBuffPath != "null" && !imgBuffPath.isEmpty() && imgBuffPath != null) {
								if (!iconImagePath.equals("null")) {
									if (!new File(imgPath).exists()) {
										fileDownloader.downloadImageFromUrl(imgBuffPath);
									}
								}
							}
						}
						tabBarIcon = fileDownloader.ImageFromPath(imgPath);
					}
					else {
						tabBarIcon = getResources().getDrawable(R.drawable.transparent);
					}
					TextView titleTab = (TextView) tabIndicator.findViewById(R.id.title);
					titleTab.setText(parts[position]);

					titleTab.setTypeface(face);
					ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
					icon.setImageDrawable(tabBarIcon);
					newSpec.setIndicator(parts[position], tabBarIcon);
					// This second call replaces the indicator set just above; the inflated view,
					// carrying the same title text and icon, is what the tab shows.
					newSpec.setIndicator(tabIndicator);

					final Intent newIntent = new Intent(MainActivity.this, act);
					// The first tab is selected straight after the loop, so its screen JSON must
					// already be in the intent rather than fetched on click.
					if (i == 0) {
						newIntent.putExtra("screenId", screenId);
						newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						newIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						JSONObject jObj;
						// screenType chooses the loader: aveYoutubeView and aveMP3View have their
						// own readers, and every other type reads local JSON by screen id.
						if (screenType.equals("aveYoutubeView")) {
							jObj = jParser.getJSONFromLight(context, new Integer(screenId).toString(), true, networkHelper.isConnected());
						}
						else {
							if (screenType.equals("aveMP3View")) {
								jObj = jParser.getJSONFromLightForMp3(context, new Integer(screenId).toString(), true, networkHelper.isConnected());
							}
							else {
								jObj = jParser.getJSONFromLocalByID(context, new Integer(screenId).toString(), true, networkHelper.isConnected());
							}
						}
						newIntent.putExtra("jObj", jObj.toString());
					}

					// The same intent object is kept as the tab's content, which is why the click
					// task below can still add jObj to it before switching to the tab.
					newSpec.setContent(newIntent);
					tabHost.addTab(newSpec);

					// Runs on every pass with the first tab's height, and that stored height is
					// what the background scaling below reads back.
					app.setTabHeight(MainActivity.this, tabHost.getTabWidget().getChildAt(0).getLayoutParams().height);

					if (i > 0) {
						final String type = screenType;
						// Final copies so the click listener and its task can read the type and
						// index after the loop variable moves on.
						final int pos = i;

						// Content of the other tabs is loaded when the tab is clicked
						getTabWidget().getChildAt(pos).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								new AsyncTask<Void, Void, Void>() {

									@Override
									protected void onPreExecute() {
										super.onPreExecute();
										// While the screen JSON loads, the shared dialog is made
										// non-cancelable so the user cannot dismiss it mid-load.
										progressDialog.setIndeterminate(true);
										progressDialog.setCancelable(false);
										progressDialog.show();
									}

									@Override
									protected Void doInBackground(Void... params) {
										JSONObject jObj;
										if (type.equals("aveYoutubeView")) {
											jObj = jParser.getJSONFromLight(context, new Integer(screenId).toString(), true, networkHelper.isConnected());
										}
										else {
											if (type.equals("aveMP3View")) {
												jObj = jParser.getJSONFromLightForMp3(context, new Integer(screenId).toString(), true, networkHelper.isConnected());
											}
											else {
												jObj = jParser.getJSONFromLocalByID(context, new Integer(screenId).toString(), true, networkHelper.isConnected());
											}
										}
										newIntent.putExtra("jObj", jObj.toString());
										return null;
									}

									@Override
									protected void onPostExecute(Void result) {
										super.onPostExecute(result);
										// Switching on the main thread after jObj is in the intent
										// means the tab's activity starts with its data;
										// onTabChanged then also dismisses the dialog.
										tabHost.setCurrentTab(pos);
										progressDialog.dismiss();
									}

								}.execute();

							}
						});
					}

				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}

			tabHost.setCurrentTab(0);

			// The background is stretched to the screen width and the stored tab height; the cast
			// requires getImg to have returned a BitmapDrawable.
			if (tabBackgroundImgBuffer != null && !tabBackgroundImgBuffer.equals("null")) {
				Bitmap bitmap = ((BitmapDrawable) tabBackgroundImgBuffer).getBitmap();
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int device_width = dm.widthPixels;
				Drawable tabBackgroundImg = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, device_width, MiraLioApplication.getTabHeight(), true));
				tabHost.getTabWidget().setBackgroundDrawable(tabBackgroundImg);
			}

			int numberOfTabs = tabHost.getTabWidget().getChildCount();
			for (int t = 0; t < numberOfTabs; t++) {
				// Each touch shows the dialog. Only an ACTION_UP on the already-selected tab
				// returns true, consuming the event; every other event returns false, so normal
				// selection and the click listeners still run, and the dialog is later dismissed
				// by onTabChanged or the click task.
				tabHost.getTabWidget().getChildAt(t).setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {

						boolean retornoBol = true;
						progressDialog.show();
						progressDialog.setCanceledOnTouchOutside(true);
						if (event.getAction() == MotionEvent.ACTION_UP) {
							String currentSelectedTag = getTabHost().getCurrentTabTag();
							String currentTag = (String) v.getTag();

							if (currentSelectedTag.equalsIgnoreCase(currentTag)) {
								getTabHost().setCurrentTabByTag(currentTag);

								String newSelectedTabTag = getTabHost().getCurrentTabTag();
								if (newSelectedTabTag.toLowerCase() != currentSelectedTag.toLowerCase()) {
									progressDialog.dismiss();
								}

							}
							else {
								retornoBol = false;
							}

						}
						else {
							retornoBol = false;
						}
						return retornoBol;
					}
				});
			}
			try {
				// A failure here is only logged, leaving the activity without this content view.
				setContentView(tabHost);
			}
			catch (Exception e) {
				Log.d("dynamicLayout", e.getLocalizedMessage());
			}

		}
		else {
			// The alert cannot be cancelled, so its OK button is the only way out, and it finishes
			// the activity through onBackPressed.
			new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(getResources().getString(R.string.empty_content_warning)).setCancelable(false).setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					MainActivity.this.onBackPressed();
				}
			}).setIcon(R.drawable.icon).show();
		}
	}

	@Override
	public void onTabChanged(String tabId) {

		// Every tab switch closes the shared dialog, which is how the dialogs opened by touches
		// and clicks are normally hidden.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		try {
			tabHost = getTabHost();
			app.setTabActive(this, true);
			int myColorSelected = screenHelper.setColorHover();
			for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
				// Every indicator is first reset to the same unselected colour and enabled, so
				// only the one marked next keeps the hover colour.
				tabHost.getTabWidget().getChildAt(i).setBackgroundColor(8000000); // unselected
				tabHost.getTabWidget().getChildAt(i).setEnabled(true);
			}
			tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(myColorSelected); // selected
			// Disabling the selected indicator keeps it from reacting again until another tab is
			// chosen and it is re-enabled above.
			tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setEnabled(false);

		}
		catch (Exception e) {
			Log.d("onTabChanged", e.getLocalizedMessage());
		}
	}

	/**
	 * Sends the nine values as a URL-encoded form POST on the calling thread and logs the status
	 * code; protocol and I/O errors from the request are caught and ignored.
	 */
	public void POSTData(String DeviceId, String RegId, String AndroidVersion, String DeviceModel, String AppVersion, String Locale, String AccountName, String Latitude, String Longitude) throws IOException {
		String message = "udid=" + DeviceId + "&token=" + RegId + "&iOSVersion=" + AndroidVersion
		      +

		      "&device=" + DeviceModel + "&miralioVersion=" + AppVersion + "&locale=" + Locale + "&lattitude=" + Latitude + "&longitude=" + Longitude + "&accountName=" + AccountName;

		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost("https://session-api.example/AveAnalytics/SessionStart");

		try {
			List<NameValuePair> parameterList = new ArrayList<NameValuePair>(9);
			parameterList.add(new BasicNameValuePair("udid", DeviceId));
			parameterList.add(new BasicNameValuePair("token", RegId));
			parameterList.add(new BasicNameValuePair("iOSVersion", AndroidVersion));
			parameterList.add(new BasicNameValuePair("device", DeviceModel));
			parameterList.add(new BasicNameValuePair("miralioVersion", AppVersion));
			parameterList.add(new BasicNameValuePair("locale", Locale));
			parameterList.add(new BasicNameValuePair("lattitude", Latitude));
			parameterList.add(new BasicNameValuePair("longitude", Longitude));
			parameterList.add(new BasicNameValuePair("accountName", AccountName));

			post.setEntity(new UrlEncodedFormEntity(parameterList));

			HttpResponse response = client.execute(post);
			Log.v("Post Status", "Code: " + response.getStatusLine().getStatusCode());
		}
		catch (ClientProtocolException e) {
		}
		catch (IOException e) {
		}

	}

	@Override
	public void onBackPressed() {

		// Finishes the activity directly, which also closes the tab activities it hosts.
		this.finish();

	}

	/**
	 * Makes up to five registration attempts on a background thread: success sets counter to 5 to
	 * leave the loop and stores the id through app, while each IOException counts as one attempt.
	 */
	private void registerBackground() {
		new AsyncTask<Object, Object, String>() {
			@Override
			protected String doInBackground(Object... params) {
				String msg = "";
				if (networkHelper.isConnected()) {
					int counter = 0;
					while (counter < 5) {
						try {
							if (GCM == null) {
								// The instance from onCreate is normally present; this covers the
								// case where it is still null.
								GCM = GoogleCloudMessaging.getInstance(context);
							}
							GCMRegistrar.register(context, MiraLioApplication.SENDER_ID);

							RegId = GCM.register(MiraLioApplication.SENDER_ID);

							counter = 5;
							msg = "Device registered, registration id=" + RegId;

							app.setRegistrationId(context, RegId);
						}
						catch (IOException ex) {
							counter++;
							msg = ex.getMessage();
						}
					}
				}
				return msg;
			}
		}.execute(null, null, null);
	}

	/**
	 * Returns the stored registration id; when it is empty, it requests registration and returns
	 * the empty string, because the new id does not arrive through this call.
	 */
	private String RegisterWithGCM() {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);

		String regId = GCMRegistrar.getRegistrationId(this);
		if (regId.equals("")) {
			GCMRegistrar.register(this, MiraLioApplication.SENDER_ID);
		}
		else {
			Log.v("Registration", "Already registered, regId: " + regId);
		}
		return regId;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Returning false means no options menu is ever shown for this activity.
		return false;
	}
}
