/*
 * Builds the home navigation screen from a JSON string passed in the "localObj" extra: it parses
 * the navigation items and grid settings, then fills a paged drag-and-drop grid through
 * PagedGridAdapter. With no items it shows a blocking notice instead and sets no layout. When the
 * device is online and not in stage mode, it registers for push messages, falling back to a
 * background registration task when no stored id exists, and reports a session start. If the
 * "introMsg" extra is set, a stored intro message is shown, and it can open another screen chosen
 * by class name. The parsed fields are kept so the Reset menu entry can rebuild the grid, and the
 * current page survives instance-state saves.
 */
package com.miralio.lntrafik.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ca.laplanete.mobile.pageddragdropgrid.OnPageChangedListener;
import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGrid;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.adapters.PagedGridAdapter;
import com.miralio.lntrafik.helpers.FileDownloader;
import com.miralio.lntrafik.helpers.JSONParser;
import com.miralio.lntrafik.helpers.NetworkHelper;
import com.miralio.lntrafik.helpers.ScreenHelper;
import com.miralio.lntrafik.util.ServerUtilities;

import greendroid.widget.PageIndicator;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class aveNavigationActivity extends AveActivity implements View.OnClickListener {

	public JSONParser jParser = new JSONParser();
	/**
	 * Stays null when the extra is missing or malformed; onCreate checks it for null or empty to
	 * choose between the notice and the grid.
	 */
	public JSONArray navItems = null;
	public FileDownloader fileDownloader = new FileDownloader();
	public ScreenHelper screenHelper = new ScreenHelper(this);
	public MiraLioApplication app = new MiraLioApplication();
	public NetworkHelper networkHelper = new NetworkHelper(this);
	private String Lang = null;
	public String currentTabId = null;
	/**
	 * Cell background passed to the grid adapter; it stays null when "itemBackgroundImage" is JSON
	 * null.
	 */
	public Drawable bckgrndImg = null;

	/**
	 * These layout values are computed once in onCreate and reused unchanged by the Reset menu to
	 * rebuild the adapter.
	 */
	public int numOfRows = 0;
	public int numOfColumns = 0;
	public int standartParam = 0;
	public int topSpace = 0;
	public int textColor = 0;

	/**
	 * Parallel to navItems: index i holds item i's parsed "accountScreenID" and its "screenType".
	 */
	public int[] screenIdList;
	public String[] screenTypeList;

	/**
	 * Static, so values set here (Android version, device model, registration id) are shared with
	 * every other instance and class that reads them.
	 */
	public static String UDID;
	public static String AndroidVersion;
	public static String DeviceModel;
	public static String RegId;
	public static String AccountName;
	public static String Locale;
	public static String Longitude;
	public static String Latitude;
	public static String MiraLioVersion;
	/**
	 * Assigned only on the grid path, as the application context; the background tasks below use
	 * it to start activities and register with GCM.
	 */
	public Context context;
	public ProgressDialog progressDialog;

	private SharedPreferences mPreferences;
	private SharedPreferences.Editor editor;
	private PagedDragDropGrid gridview;
	private PageIndicator mPageIndicatorOther;

	private boolean showIntro = false;
	private JSONObject introObject = null;

	/**
	 * Request code handed to the Play services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	GoogleCloudMessaging GCM;
	private Tracker myTracker;
	private GoogleAnalytics mGATracker;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Permits all operations on the UI thread, so the synchronous image fetches made later in
		// onCreate are not rejected by the default thread policy.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Must come before any content is set, so it precedes setContentView further down; the
		// fullscreen flag hides the status bar as well.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		JSONObject localObj = null;

		// Get Data

		try {
			localObj = new JSONObject(getIntent().getStringExtra("localObj"));
			// Read only after the JSON parses, so a bad or missing "localObj" also leaves
			// showIntro false.
			showIntro = getIntent().getBooleanExtra("introMsg", false);
			navItems = localObj.getJSONArray("navigationItems");
		} catch (JSONException | NullPointerException e1) {
			// malformed JSON, or no "localObj" extra at all
			e1.printStackTrace();
		}

		// With no navigation items, or none read, a non-cancelable notice is shown and no layout
		// is set. Its only button closes the activity.
		if (navItems == null || navItems.length() == 0) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(
							getResources().getString(
									R.string.empty_content_warning))
					.setCancelable(false)
					.setNeutralButton(
							getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									onBackPressed();

								}
							}).setIcon(R.drawable.icon).show();
		}

		else {
			setContentView(R.layout.paged_grid);
			mPageIndicatorOther = (PageIndicator) findViewById(R.id.page_indicator_other);
			// Top padding is the device height minus the height derived from 10, which pushes the
			// indicator toward the bottom of the screen.
			mPageIndicatorOther.setPadding(0,
					getDeviceHeight() - getHeightForDevice(10), 0, 0);

			context = this.getApplicationContext();
			AndroidVersion = app.getAndroidVersion();
			DeviceModel = app.getDeviceModel();
			app.setDeviceId();
			context = this.getApplicationContext();
			app.setTabActive(context, false);
			
			// end of get data

			// Register to GCM
			if (networkHelper.isConnected() && !MiraLioApplication.MiraLio_Stage) {

                /**
                 * check and get google play services
                 */

                if (checkPlayServices()) {
                    // GCM stays null when Play services are unavailable; registerBackground
                    // creates it lazily. checkPlayServices may also finish the activity here.
                    GCM= GoogleCloudMessaging.getInstance(this);
                }
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);
				GCMRegistrar.register(this, MiraLioApplication.SENDER_ID);
				// Reads the stored registration id; an empty value makes the background task below
				// register and store one.
				RegId = app.getRegistrationId(context);

				ServerUtilities
						.register(
								context,
								MiraLioApplication.MiraLio_Preferences_UserName,
								MiraLioApplication.getStoredDeviceId(),
								AndroidVersion, Integer
										.toString(MiraLioApplication
												.getAppVersion(context)),
								MiraLioApplication.getDefaultLang(),
								app.getLatitude(), app.getLongitude(),
								DeviceModel, RegId,
								"https://api.example/AveAnalytics/SessionStart");

				if (RegId.length() == 0) {
					registerBackground();
				}
			}

			try {
				final RelativeLayout navLayout = (RelativeLayout) findViewById(R.id.nav_layout);
				setNavRelativeBackground(this, navLayout, localObj);
				// Row and column counts arrive as strings and are parsed to ints; the column count
				// gives the cell parameter, and that parameter with the row count gives the header
				// height.
				numOfRows = Integer.parseInt(localObj.getString("numberOfRows"));
				numOfColumns = Integer.parseInt(localObj
						.getString("numberOfColumns"));
				standartParam = getParamForColumns(numOfColumns);
				topSpace = getTopSpace(numOfRows, standartParam);
				textColor = screenHelper.setColorUnselected(localObj
						.getJSONObject("menuTextColor"));

				// A JSON null read with getString yields the text "null", so that literal is the
				// test for "no item background".
				if (!localObj.getString("itemBackgroundImage").equals("null")) {
					String imgPath = localObj.getJSONObject(
							"itemBackgroundImage").getString("imageURL");

					// Only the last path segment names the cached file; for "a/b/bg.png" the split
					// gives size 3 and buffer[2] is "bg.png".
					String[] buffer = imgPath.split("/");
					final int size = buffer.length;

					// Outside stage mode the image comes from local storage. In stage mode it is
					// downloaded synchronously, which the permissive thread policy above allows.
					if (MiraLioApplication.MiraLio_Stage != true) {
						bckgrndImg = new BitmapDrawable(
								fileDownloader.getLocalBitmapAll(buffer[size-1]));
					} else {

						bckgrndImg = new BitmapDrawable(
								fileDownloader.getBitmapFromUrl(imgPath));

						// On the first stage run, a full-screen hint is shown. Touching it
						// dismisses it, adds the refresh button and records the flag, so later
						// runs add the button directly.
						if (MiraLioApplication.getRefreshIntroStatus() != true) {

			                Dialog builder = new Dialog(this, R.style.RefreshIntroDialog) {

			                    @Override
			                    public boolean onTouchEvent(MotionEvent event) {
									this.dismiss();
									setRelativeLayoutRefreshButton(context,
											navLayout, getIntent(),
											aveNavigationActivity.this);

									app.setRefreshIntroStatus(context, true);

			                        return true;
			                    }
			                };

			                builder.setContentView(getLayoutInflater().inflate(R.layout.refresh_intro, null));
			                builder.show();

			                builder.setCancelable(true);
			                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			                    @Override
			                    public void onCancel(DialogInterface dialog) {
			                        dialog.dismiss();
			                    }
			                });
			                builder.setCanceledOnTouchOutside(true);

						}
						else
						{
							setRelativeLayoutRefreshButton(context, navLayout,
									getIntent(), aveNavigationActivity.this);
							
						}
					}
				} 

			
				// Any JSONException in this block skips the rest of it, leaving these arrays unset
				// and the layout values at 0.
				screenIdList = new int[navItems.length()];
				screenTypeList = new String[navItems.length()];

				for (int i = 0; i < navItems.length(); i++) {
					JSONObject jsonObject = navItems.getJSONObject(i);
					screenIdList[i] = Integer.parseInt(jsonObject
							.getString("accountScreenID"));
					screenTypeList[i] = jsonObject.getString("screenType");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			ImageView imgView = (ImageView) findViewById(R.id.gridImage);
			// The header image reserves topSpace pixels above the grid; this is 0 if parsing
			// failed before topSpace was set.
			imgView.setMinimumHeight(topSpace);

			// Get/Set Selected Cell State
			StateListDrawable states = new StateListDrawable();
			states.addState((new int[] { android.R.attr.state_pressed }),
					getResources().getDrawable(R.drawable._celloverlay));
			states.addState((new int[] { android.R.attr.state_focused }),
					getResources().getDrawable(R.drawable._celloverlay));
			states.addState(new int[] {}, getResources().getDrawable(
					R.drawable._celloverlay));
		
			 gridview = (PagedDragDropGrid) findViewById(R.id.gridview);
			gridview.setAdapter(new PagedGridAdapter(this, gridview, navItems,
					numOfRows, numOfColumns, screenIdList, screenTypeList,
					standartParam, textColor, mPageIndicatorOther, bckgrndImg));
			gridview.setBackgroundResource(R.drawable.transparent);
			gridview.setOnPageChangedListener(new OnPageChangedListener() {

				public void onPageChanged(PagedDragDropGrid sender,
						int newPageNumber) {

				}
			});

			// Get/Set Intro Message
			if (showIntro == true) {
				try {
					introObject = new JSONObject(app.getIntroMessage());

					if (introObject != null) {
						if (introObject.getString("introMessageScreenID")
								.equals("null")
								|| introObject
										.getString("introMessageScreenID") == null) {

							// getLocalizedTitle returning null means no text for this locale, so
							// no dialog is shown.
							if (getLocalizedTitle(context,
									introObject.getString("introMessage")) != null) {
								new AlertDialog.Builder(this)
										.setTitle(R.string.app_name)
										.setMessage(
												getLocalizedTitle(
														context,
														introObject
																.getString("introMessage")))
										.setPositiveButton(
												android.R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {

													}
												})
										.setIcon(R.drawable.icon)
										.show();
							}
						} else {
							if (getLocalizedTitle(context,
									introObject.getString("introMessage")) != null) {
								new AlertDialog.Builder(this)
										.setTitle(R.string.app_name)
										.setMessage(
												getLocalizedTitle(
														context,
														introObject
																.getString("introMessage")))
										.setPositiveButton(
												android.R.string.yes,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {

														// The progress dialog is shown in onPreExecute on
														// the UI thread, the intent is built and started off
														// it, and onPostExecute dismisses the dialog
														// afterward.
														new AsyncTask<Void, Void, Void>() {

															protected void onPreExecute() {
																super.onPreExecute();
																progressDialog = ProgressDialog
																		.show(aveNavigationActivity.this,
																				getResources()
																						.getString(
																								R.string.loading),
																				getResources()
																						.getString(
																								R.string.please_wait),
																				true);
																progressDialog
																		.setIndeterminate(true);
																progressDialog
																		.setCancelable(false);
															}

															@Override
															protected Void doInBackground(
																	Void... voids) {

																// Get Screen
																// Class
																// Type

																Class<?> act;
																try {
																	// The target is resolved by name from this package.
																	// For example, "aveMP3View" becomes
																	// com.miralio.lntrafik.activities.aveMP3View. A
																	// missing class is only logged, and nothing is
																	// started.
																	act = Class
																			.forName("com.miralio.lntrafik.activities."
																					+ introObject
																							.getString("introMessageScreenType"));
																	Intent newIntent = new Intent(
																			context,
																			act);
																	newIntent
																			.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
																	// NEW_TASK is needed because the activity is started
																	// from the application context rather than from an
																	// activity.
																	newIntent
																			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																	newIntent
																			.putExtra(
																					"screenId",
																					Integer.parseInt(introObject
																							.getString("introMessageScreenID")));

																	// Screen data is fetched and attached as "jObj" only
																	// when online. Offline, the intent carries just the
																	// screen id.
																	if (networkHelper
																			.isConnected() != false) {
																		JSONObject jObj;

																		// if screen type is youtube type
																		if (introObject
																				.getString(
																						"introMessageScreenType")
																				.equals("aveYoutubeView")) {

																			jObj = jParser
																					.getJSONFromLight(
																							context,
																							introObject
																									.getString("introMessageScreenID"),
																							true,
																							networkHelper
																									.isConnected());

																		} else if (introObject
																				.getString(
																						"introMessageScreenType")
																				.equals("aveMP3View")) {

																			jObj = jParser
																					.getJSONFromLightForMp3(
																							context,
																							introObject
																									.getString("introMessageScreenID"),
																							true,
																							networkHelper
																									.isConnected());

																		} else {

																			jObj = jParser
																					.getJSONFromLocalByID(
																							context,
																							introObject
																									.getString("introMessageScreenID"),
																							true,
																							networkHelper
																									.isConnected());
																		}

																		newIntent
																				.putExtra(
																						"jObj",
																						jObj.toString());
																	}
																	app.setTabActive(
																			context,
																			false);
																	app.setInnerStep(1);
																	context.startActivity(newIntent);
																} catch (ClassNotFoundException e) {
																	e.printStackTrace();
																} catch (JSONException e) {
																	e.printStackTrace();
																}

																return null;
															}

															@Override
															protected void onPostExecute(
																	Void result) {
																super.onPostExecute(result);
																progressDialog
																		.dismiss();

															}
														}.execute();
													}
												})
										.setNegativeButton(
												android.R.string.no,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {// Do
																		// nothing
													}
												})

										.setIcon(R.drawable.icon)
										.show();
						}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// End of Get/Set Intro Message

		}
	}

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt returns 0 when the key is absent, which restores the first page.
        int savedPage = savedInstanceState.getInt(CURRENT_PAGE_KEY);

        // no grid is built when there are no navigation items
        if (gridview != null) gridview.restoreCurrentPage(savedPage);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The page is saved only when a grid was built; the no-items path leaves gridview null.
        if (gridview != null) outState.putInt(CURRENT_PAGE_KEY, gridview.currentPage());

        super.onSaveInstanceState(outState);
    }

		 /**
		  * Shared key for saving and restoring the grid page.
		  */
		 private String CURRENT_PAGE_KEY = "CURRENT_PAGE_KEY";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Reset discards the current adapter and builds a new one from the values parsed in
		// onCreate.
		menu.add("Reset").setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {

					public boolean onMenuItemClick(MenuItem item) {
						gridview.setAdapter(new PagedGridAdapter(
								aveNavigationActivity.this, gridview, navItems,
								numOfRows, numOfColumns, screenIdList,
								screenTypeList, standartParam, textColor,
								mPageIndicatorOther,bckgrndImg));
						gridview.notifyDataSetChanged();
						return true;
					}
				});

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Returning false here stops the options menu from being displayed, so the Reset entry
		// added above is never shown.
		return false;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Finishes directly. The empty-content notice also calls this to close the activity.
	 */
	public void onBackPressed() {
		finish();
	}

	

	// gcm
	private void registerBackground() {

		// Runs registration off the UI thread, since GoogleCloudMessaging.register blocks on the
		// network.
		new AsyncTask() {

			@Override
			protected String doInBackground(Object... params) {

				String msg = "";

				if (networkHelper.isConnected()) {

					// Tries up to five times; an IOException keeps its message and tries again.
					for (int i = 0; i < 5; i++) {
						try {
							if (GCM == null) {
								GCM = GoogleCloudMessaging.getInstance(context);
							}
							GCMRegistrar.register(context,
									MiraLioApplication.SENDER_ID);

							RegId = GCM
									.register(MiraLioApplication.SENDER_ID);
							msg = "Device registered, registration id=" + RegId;
							app.setRegistrationId(context, RegId);
							// Setting the counter to 5 ends the loop after the first success.
							i = 5;
						} catch (IOException ex) {
							msg = ex.getMessage();
						}
					}

				}

				return msg;
			}

		}.execute(null, null, null);
	}

	@Override
	protected void onDestroy() {

		// Lets GCMRegistrar release what it holds for this context before the activity goes away.
		GCMRegistrar.onDestroy(this);

		super.onDestroy();
	}

	/**
	 * Returns the stored registration id. When none exists it starts a registration, but still
	 * returns the empty id, because the new id arrives asynchronously.
	 */
	private String RegisterWithGCM() {

		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);

		String regId = GCMRegistrar.getRegistrationId(this);

		if (regId.equals("")) {
			GCMRegistrar.register(this, MiraLioApplication.SENDER_ID);
		} else {
			Log.v("Registration", "Already registered, regId: " + regId);
		}

		return regId;
	}

	/**
	 * Returns true only on SUCCESS. A recoverable error shows Google's resolution dialog, and any
	 * other error logs and finishes this activity; both return false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getApplicationContext());
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode,
						this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("AveNavigation", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}
	
}
