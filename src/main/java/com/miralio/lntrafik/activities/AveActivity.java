package com.miralio.lntrafik.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.adapters.ContentListAdapter;
import com.miralio.lntrafik.adapters.LazyAdapter;
import com.miralio.lntrafik.adapters.TwitterListAdapter;
import com.miralio.lntrafik.helpers.FileDownloader;
import com.miralio.lntrafik.helpers.JSONParser;
import com.miralio.lntrafik.helpers.NetworkHelper;
import com.miralio.lntrafik.helpers.ScreenHelper;
import com.miralio.lntrafik.layouts.LoadMoreListItem;
import com.miralio.lntrafik.util.ServerUtilities;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class AveActivity extends Activity {

	public static final int MAX_ATTEMPTS = 1;
	public static final int BACKOFF_MILLI_SECONDS = 100;
	private static final Random random = new Random();
	public MiraLioApplication app;
	public NetworkHelper networkHelper = new NetworkHelper(this);
	public ScreenHelper screenHelper = new ScreenHelper(AveActivity.this);
	public FileDownloader fileDownloader = new FileDownloader();
	public static JSONObject jObj = null;
	public JSONParser jParser = new JSONParser();
	public LoadMoreListItem footerView;
	public Context context;
	private int lineCount = 0;
	protected ProgressDialog progressDialog;

	protected AbsListView listView;
	protected boolean pauseOnScroll = false;
	protected boolean pauseOnFling = true;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
	protected static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";
	private InterstitialAd interstitial;

	

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy); 
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		app=(MiraLioApplication) getApplication();

		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		context = getApplicationContext();
	}

	/**
	 * Reads JSON screen from local storage according to screen id given.
	 * 
	 * @param context
	 *            The context of the current state of the application/object.
	 *            It allows access to application-specific resources and
	 *            classes, as well as up-calls for application-level operations.
	 * @return The JSON file retrieved from local storage.
	 */
	public JSONObject getJSON(Context context) {

		int screenId = getIntent().getExtras().getInt("screenId");

		jObj = jParser.getJSONFromLocalByID(context, new Integer(screenId)
				.toString(), true, networkHelper.isConnected());

		if (jObj == null) {

			File filePath = context.getFileStreamPath(new Integer(screenId)
					.toString() + ".json");
			InputStream in;
			try {
				in = new BufferedInputStream(new FileInputStream(filePath));
				jObj = jParser.getJSONOfflineById(context, new Integer(
						screenId).toString(), in);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return jObj;

	}
	
	/**
	 * Posts screen display data to the server.
	 * 
	 * @param context
	 *            The context of the current state of the application/object.
	 *            It allows access to application-specific resources and
	 *            classes, as well as up-calls for application-level operations.
	 */
	public void ScreenDisplayStats(Context context) {

		// get screen id
		int screenId = getIntent().getExtras().getInt("screenId");
		    if (networkHelper.isConnected()&&!MiraLioApplication.MiraLio_Stage) {
		        PostScreenDisplay(context,
		        		MiraLioApplication.MiraLio_Preferences_UserName,
		        		MiraLioApplication.getStoredDeviceId(), 
		                Integer.toString(screenId),MiraLioApplication.getDefaultLang(), app.getRegistrationId(context),"https://stats.example/AveAnalytics/ScreenDisplay");             
		    }
	}

	/**
	 * Reads light JSON screen from local storage according to screen id given.
	 * This screen includes less data.
	 * 
	 * @param context
	 *            The context of the current state of the application/object.
	 *            It allows access to application-specific resources and
	 *            classes, as well as up-calls for application-level operations.
	 * @return The JSON file retrieved from local storage.
	 */
	public JSONObject getJSONLight(Context context) {

		int screenId = getIntent().getExtras().getInt("screenId");
		jObj = jParser.getJSONFromLight(context, new Integer(screenId)
				.toString(), true, networkHelper.isConnected());

		if (jObj == null) {

			File filePath = context.getFileStreamPath(new Integer(screenId)
					.toString() + ".json");
			InputStream in;
			try {
				in = new BufferedInputStream(new FileInputStream(filePath));
				jObj = jParser.getJSONOfflineById(context, new Integer(
						screenId).toString(), in);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return jObj;
	}

	/**
	 * Reads light JSON screen from local storage according to screen id given.
	 * This screen includes less data. Used for mp3 type screen.
	 * 
	 * @param context
	 *            The context of the current state of the application/object.
	 *            It allows access to application-specific resources and
	 *            classes, as well as up-calls for application-level operations.
	 * @return The JSON file retrieved from local storage.
	 */
	public JSONObject getJSONLightForMp3(Context context) {

		int screenId = getIntent().getExtras().getInt("screenId");

		jObj = jParser.getJSONFromLightForMp3(context, new Integer(screenId)
				.toString(), true, networkHelper.isConnected());

		if (jObj == null) {

			File filePath = context.getFileStreamPath(new Integer(screenId)
					.toString() + ".json");
			InputStream in;
			try {
				in = new BufferedInputStream(new FileInputStream(filePath));
				jObj = jParser.getJSONOfflineById(context, new Integer(
						screenId).toString(), in);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return jObj;

	}

	/**
	 * Reads JSON screen from local storage.
	 * 
	 * @param context
	 *            The context of the current state of the application/object.
	 *            It allows access to application-specific resources and
	 *            classes, as well as up-calls for application-level operations.
	 * @return The JSON file retrieved from local storage.
	 */
	public JSONObject getJSONOffline(Context context) {

		int screenId = getIntent().getExtras().getInt("screenId");

		jObj = jParser.getJSONFromLocalByID(context, new Integer(screenId)
				.toString(), true, networkHelper.isConnected());

		return jObj;

	}

	/**
	 * Sets the refresh button for tabs.
	 * 
	 * @param context
	 *            The context of the current state of the application/object.
	 *            It allows access to application-specific resources and
	 *            classes, as well as up-calls for application-level operations.
	 * @param layout
	 *            The screen which layout is drawn on.
	 * @param actIntent
	 *            Intent for refreshing the current activity if online mode is
	 *            going to be refreshed.
	 * @param act
	 *            Current activity which is retrieved as parameter for
	 *            "onCreate" method.
	 */
	public void setRelativeLayoutRefreshButton(final Context context,
			RelativeLayout layout, final Intent actIntent, final Activity act) {

		Button btn = new Button(context);
		btn.setBackgroundResource(R.drawable.refreshbutton);
		RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rel_btn.leftMargin = MiraLioApplication.getMotionWidth();
		rel_btn.topMargin = MiraLioApplication.getMotionHeight();
		btn.setLayoutParams(rel_btn);

		final int windowwidth = act.getWindowManager().getDefaultDisplay().getWidth();
		final int windowheight = act.getWindowManager().getDefaultDisplay()
				.getHeight();

		// the button can be dragged; a short touch counts as a click
		btn.setOnTouchListener(new View.OnTouchListener() {

			private static final int MAX_CLICK_DURATION = 100;
			private int _xDelta;
			private int _yDelta;
			private long startClickTime;

			@Override
			public boolean onTouch(View v, MotionEvent me) {
				final int X = (int) me.getRawX();
				final int Y = (int) me.getRawY();

				switch (me.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					startClickTime = Calendar.getInstance()
							.getTimeInMillis();
					RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v
							.getLayoutParams();
					_xDelta = X - lParams.leftMargin;
					_yDelta = Y - lParams.topMargin;
					break;

				case MotionEvent.ACTION_UP:
					long clickDuration = Calendar.getInstance()
							.getTimeInMillis() - startClickTime;
					if (clickDuration < MAX_CLICK_DURATION) {
						v.performClick();
					}
					break;

				case MotionEvent.ACTION_MOVE:
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v
							.getLayoutParams();
					layoutParams.leftMargin = Math.min(
							Math.max(X - _xDelta, 0), windowwidth
									- v.getWidth());
					layoutParams.topMargin = Math.min(
							Math.max(Y - _yDelta, 0), windowheight
									- v.getHeight());
					app.setMotionHeight(context,
							layoutParams.topMargin);
					app.setMotionWidth(context,
							layoutParams.leftMargin);
					v.setLayoutParams(layoutParams);
					break;
				}

				return true;
			}
		});

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AsyncTask<Void, Void, Void> mRegisterTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						progressDialog = new ProgressDialog(act);

						progressDialog = ProgressDialog.show(act, context
								.getResources().getString(R.string.refreshing),
								context.getResources().getString(
										R.string.please_wait), true);
						progressDialog.setIndeterminate(true);
						progressDialog.setCancelable(false);
						progressDialog.show();
					}

					@Override
					protected Void doInBackground(Void... params) {

						if (actIntent.hasExtra("jObj")
								&& !MiraLioApplication.getIsTabMenu()) {
							int screenID = actIntent.getIntExtra("screenId", 0);
							Intent newIntent = new Intent(context, act.getClass());
							newIntent.putExtra("jObj", jParser
									.getJSONFromUrl(
											MiraLioApplication.MiraLio_Preferences_JSONBaseURL
													+ screenID, context)
									.toString());
							newIntent.putExtra("screenId", screenID);
							act.startActivity(newIntent);
							act.finish();

						}
						else {
							Intent newIntent = null;
							try {
								newIntent = new Intent(
										act,
										Class.forName(MiraLioApplication.Miralio_Preferences_PackageName
												+ ".activities.StageSplashActivity"));
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
							newIntent.putExtra("liveObj", jParser
									.getJSONFromUrl(
											MiraLioApplication.MiraLio_Preferences_JSONBaseURL
													+ MiraLioApplication
															.getUsername(),
											context).toString());
							newIntent.putExtra(
									"introObj",
									jParser.getJSONFromUrl(
											MiraLioApplication.MiraLio_Preferences_JSONBaseURL
													+ "aveIntroMessage_"
													+ MiraLioApplication
															.getUsername(),
											context).toString());
							newIntent.putExtra(
									"navObj",
									jParser.getJSONFromUrl(
											MiraLioApplication.MiraLio_Preferences_JSONBaseURL
													+ MiraLioApplication.MiraLio_Preferences_NAVUrl
													+ MiraLioApplication
															.getUsername(),
											context).toString());
							act.startActivity(newIntent);
							act.finish();
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						progressDialog.dismiss();
					}
				};
				mRegisterTask.execute();
			}
		});

		layout.addView(btn);
	}

	/**
	 * Sets the background for linear layout.
	 * 
	 * @param context
	 *            The context of the current state of the application/object.
	 *            It allows access to application-specific resources and
	 *            classes, as well as up-calls for application-level operations.
	 * @param layout
	 *            The screen which layout is drawn on.
	 * @param jObj
	 *            The JSON file retrieved from local storage.
	 */
	public void setLinearListBackground(Context context, LinearLayout layout,
			JSONObject jObj) {

		try {
			String listBackground = jObj.getJSONObject("backgroundImageName")
					.getString("name");
			String listItemBackground = jObj.getJSONObject("tableCellBackground")
					.getString("name");

			String listBackgroundPath = MiraLioApplication.Miralio_Preferences_FilePath
					+ "/" + listBackground + ".png";
			String listItemBackgroundPath = MiraLioApplication.Miralio_Preferences_FilePath
					+ "/" + listItemBackground + ".png";
			Drawable listBackgroundDrawable;
			if (MiraLioApplication.MiraLio_Stage) {
				File f = new File(listBackgroundPath);
				File fItem = new File(listItemBackgroundPath);
				if (!f.exists()) {
					fileDownloader.downloadImageFromUrl(jObj.getJSONObject(
							"backgroundImageName").getString("imageURL"));
				}
				if (!fItem.exists()) {
					fileDownloader.downloadImageFromUrl(jObj.getJSONObject(
							"tableCellBackground").getString("imageURL"));
				}
				listBackgroundDrawable = fileDownloader
						.ImageFromPath(listBackgroundPath);
				fileDownloader.ImageFromPath(listItemBackgroundPath);
				layout.setBackgroundDrawable(listBackgroundDrawable);
			}
			else {
				listBackgroundDrawable = fileDownloader
						.ImageFromPath(listBackgroundPath);
				fileDownloader.ImageFromPath(listItemBackgroundPath);
				layout.setBackgroundDrawable(listBackgroundDrawable);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the background for relative layout.
	 * 
	 * @param context
	 *            The context of the current state of the application/object.
	 *            It allows access to application-specific resources and
	 *            classes, as well as up-calls for application-level operations.
	 * @param layout
	 *            The screen which layout is drawn on.
	 * @param jObj
	 *            The JSON file retrieved from local storage.
	 */
	public void setRelativeBackground(Context context, RelativeLayout layout,
			JSONObject jObj) {

		try {
			String background = jObj.getJSONObject("backgroundImageName")
					.getString("name");
			String backgroundPath = MiraLioApplication.Miralio_Preferences_FilePath
					+ "/" + background + ".png";
			Drawable backgroundDrawable;
			if (MiraLioApplication.MiraLio_Stage) {
				File f = new File(backgroundPath);
				if (!f.exists()) {
					fileDownloader.downloadImageFromUrl(jObj.getJSONObject(
							"backgroundImageName").getString("imageURL"));
				}
				backgroundDrawable = fileDownloader.ImageFromPath(backgroundPath);
				layout.setBackgroundDrawable(backgroundDrawable);
			}
			else {
				backgroundDrawable = fileDownloader.ImageFromPath(backgroundPath);
				layout.setBackgroundDrawable(backgroundDrawable);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the navigation background for relative layout.
	 * 
	 * @param context
	 *            The context of the current state of the application/object.
	 *            It allows access to application-specific resources and
	 *            classes, as well as up-calls for application-level operations.
	 * @param layout
	 *            The screen which layout is drawn on.
	 * @param jObj
	 *            The JSON file retrieved from local storage.
	 */
	public void setNavRelativeBackground(Context context,
			RelativeLayout layout, JSONObject jObj) {

		try {
			String background = jObj.getJSONObject("backgroundImage").getString(
					"name");
			String backgroundPath = MiraLioApplication.Miralio_Preferences_FilePath
					+ "/" + background + ".png";
			Drawable backgroundDrawable;
			if (MiraLioApplication.MiraLio_Stage) {
				File f = new File(backgroundPath);
				if (!f.exists()) {
					fileDownloader.downloadImageFromUrl(jObj.getJSONObject(
							"backgroundImage").getString("imageURL"));
				}
				backgroundDrawable = fileDownloader
						.ImageFromPath(backgroundPath);
				layout.setBackgroundDrawable(backgroundDrawable);
			}
			else {
				backgroundDrawable = fileDownloader
						.ImageFromPath(backgroundPath);
				layout.setBackgroundDrawable(backgroundDrawable);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the localized title for the screen given.
	 * 
	 * @param context
	 *            The context of the current state of the application/object.
	 *            It allows access to application-specific resources and
	 *            classes, as well as up-calls for application-level operations.
	 * @param title
	 *            The title containing the localized parts.
	 * @return Returns the title to be shown.
	 */
	public String getLocalizedTitle(Context context, String title) {

		String[] parts;

		List<String> localeCodes = Arrays.asList("");
		if (MiraLioApplication.getLocaleCodes() != null) {
			localeCodes = Arrays
					.asList(MiraLioApplication.getLocaleCodes().split(","));

		}
		parts = title.split("<"
				+ MiraLioApplication.getDeviceLang().toUpperCase() + ">");
		// Check for localization count
		int checkCount = 1;

		if (parts.length > checkCount) {
			parts = title.split("<"
					+ MiraLioApplication.getDeviceLang().toUpperCase() + ">");
		}
		else {
			// check is selected language exists
			if (localeCodes.contains(MiraLioApplication.getDeviceLang()
					.toUpperCase())) {
				title = "";
				return title;

			}
			else {
				parts = title.split("<"
						+ MiraLioApplication.getDefaultLang().toUpperCase()
						+ ">");
			}

		}

		int position = parts.length - 2;
		if (position > 0) {
			title = parts[position];
		}

		return title;
	}

	/**
	 * Sets the main image for the screen given.
	 * 
	 * @param context
	 *            The context of the current state of the application/object.
	 *            It allows access to application-specific resources and
	 *            classes, as well as up-calls for application-level operations.
	 * @param view
	 *            The image view to be shown.
	 * @param jObj
	 *            The JSON file retrieved from local storage.
	 * @return The height of the image.
	 */
	public int setMainImage(Context context, ImageView view, JSONObject jObj) {

		Drawable mainImgDrawable;		
		String mainImg = null;
		String mainImgPath = null;
		
		try {
			mainImg = jObj.getJSONObject("mainImageName").getString("name");
			mainImgPath = MiraLioApplication.Miralio_Preferences_FilePath
					+ "/" + mainImg + ".png";
			if (MiraLioApplication.MiraLio_Stage) {
				File f = new File(mainImgPath);
				if (!f.exists()) {
					fileDownloader.downloadImageFromUrl(jObj.getJSONObject(
							"mainImageName").getString("imageURL"));
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			return 0;
		}
		
		int mainImageHeight = 0;

		try {

			if (!jObj.getString("mainImageHeight").equals("null")) {

				String height = jObj.getString("mainImageHeight");
				mainImageHeight = getHeightForDevice(Integer.parseInt(height));

			}

		} catch (NumberFormatException e) {

			e.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
		}

		mainImgDrawable = fileDownloader.ImageFromPath(mainImgPath);
		view.setImageDrawable(mainImgDrawable);
		view.setMinimumHeight(mainImageHeight);
		return mainImageHeight;

	}

	/**
	 * Sets the main text view for the screen given.
	 * 
	 * @param context
	 *            The context of the current state of the application/object.
	 *            It allows access to application-specific resources and
	 *            classes, as well as up-calls for application-level operations.
	 * @param textView
	 *            The text view to be shown.
	 * @param jObj
	 *            The JSON file retrieved from local storage.
	 * @return The height of the text view.
	 * @throws JSONException
	 *             An JSON exception is an exception that is thrown when a JSON
	 *             error has occurred.
	 */
	public int setMainTextView(Context context, TextView textView,
			JSONObject jObj) throws JSONException {

		String[] parts;
		// Get texts
		String text = new String(jObj.getString("contentText"));
		int textColor = textView.getCurrentTextColor();

		List<String> localeCodes = Arrays.asList("");
		if (MiraLioApplication.getLocaleCodes() != null) {
			localeCodes = Arrays
					.asList(MiraLioApplication.getLocaleCodes().split(","));

		}
		textView.invalidate();
		if (text
				.contains("<" + MiraLioApplication.getDeviceLang().toUpperCase()
						+ ">")) {
			// Set contentText localized view for selected language on device
			parts = text.split("<"
					+ MiraLioApplication.getDeviceLang().toUpperCase() + ">");
			int position = parts.length - 2;
			text = parts[position];
		}
		else {
			if (localeCodes.contains(MiraLioApplication.getDeviceLang()
					.toUpperCase())) {
				return 0;
			}
			else {
				if (text.contains("<"
						+ MiraLioApplication.getDefaultLang().toUpperCase()
						+ ">")) {
					// Set contentText localized view for default language on
					// device
					parts = text.split("<"
							+ MiraLioApplication.getDefaultLang()
									.toUpperCase() + ">");
					int position = parts.length - 2;
					text = parts[position];
				}
			}
		}
		setTextView(textView, text);

		int currentHeight = textView.getLineCount() * textView.getLineHeight();

		if (!jObj.getString("contentFontName").equals("null")) {

			String fontFamily = jObj.getString("contentFontName");

			Typeface face = Typeface.createFromAsset(getAssets(), "fonts/"
					+ fontFamily + ".ttf");
			textView.setTypeface(face);

		}

		if (!jObj.getString("contentTextColor").equals("null")) {

			JSONObject textColorObj = jObj.getJSONObject("contentTextColor");
			textColor = screenHelper.setColorUnselected(textColorObj);

		}

		if (!jObj.getString("contentFontSize").equals("null")) {

			float fontSize = Float
					.parseFloat(jObj.getString("contentFontSize"));

			textView.setTextSize(fontSize);

		}

		if (jObj.has("contentTextHeight")) {

			if (!jObj.getString("contentTextHeight").equals("null")
					&& !jObj.getString("contentTextHeight").equals("0")) {

				if (currentHeight > getHeightForDevice(Integer.parseInt(jObj
						.getString("contentTextHeight")))
						|| currentHeight == 0) {
					textView.setHeight(getHeightForDevice(Integer.parseInt(jObj
							.getString("contentTextHeight"))));

					this.lineCount = Integer.parseInt(jObj
							.getString("contentTextHeight"));

				}

			}

		}
		else {
			textView.setHeight(getHeightForDevice(150));

		}

		if (!jObj.getString("contentTextBackColor").equals("null")) {

			JSONObject textBackColorObj = jObj
					.getJSONObject("contentTextBackColor");

			int backColor = screenHelper.setColorUnselected(textBackColorObj);

			textView.setBackgroundColor(backColor);

		}

		textView.setTextColor(textColor);

		textView.setMovementMethod(LinkMovementMethod.getInstance());

		return textView.getHeight();

	}

	/**
	 * Sets the text and adjusts the height of the text view to its line count.
	 * 
	 * @param textView
	 *            The textView to be drawn.
	 * @param text
	 *            The text to be shown.
	 */
	public void setTextView(final TextView textView, final String text) {

		textView.setText(text);
		textView.post(new Runnable() {

			@Override
			public void run() {
				if (AveActivity.this.lineCount == 0) {
					
					// wait until the text has been laid out: the layout runs on this thread,
					// so this runs again after the next one
					if ((textView.getLineCount() == 0) && !(textView.getText().toString().isEmpty())){
						final Runnable again = this;
						textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

							@Override
							public void onGlobalLayout() {
								textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								textView.post(again);
							}
						});
						return;
					}
					
					lineCount = textView.getLineCount();
					textView.setHeight(lineCount * textView.getLineHeight()
							+ getHeightForDevice(10));

				}

			}
		});

	}

	/**
	 * Sets the load more view for the screen given.
	 * 
	 * @param context
	 *            The context of the current state of the application/object.
	 *            It allows access to application-specific resources and
	 *            classes, as well as up-calls for application-level operations.
	 * @param list
	 *            The list of the objects to be shown.
	 */
	public void setLoadMoreViews(Context context, ListView list) {
		if (networkHelper.isConnected()) {

			footerView = (LoadMoreListItem) (getLayoutInflater()).inflate(
					R.layout.load_more, null);
			footerView.showFooterText();
			footerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});

			list.addFooterView(footerView);

		}

	}

	/**
	 * Gets twitter JSON.
	 * 
	 * @param userName
	 *            The user name to be retrieved twitter user data.
	 * @param tweetCount
	 *            Tweet count to be retrieved.
	 * @return Returns the twitter user data.
	 */
	public JSONArray getTwitterArray(final String userName,
			final String tweetCount) {

		JSONArray jArray = new JSONArray();

		if (MiraLioApplication.MiraLio_Stage) {
			jArray = jParser.getJSONArrayFromUrl(MiraLioApplication.MiraLio_Preferences_TwitterURL
					+ userName
					+ "&tweetCount="
					+ tweetCount
					+ "&accountName=" + MiraLioApplication.getUsername());
		}
		else {
			jArray = jParser.getJSONArrayFromUrl(MiraLioApplication.MiraLio_Preferences_TwitterURL
					+ userName
					+ "&tweetCount="
					+ tweetCount
					+ "&accountName="
					+ MiraLioApplication.MiraLio_Preferences_UserName);
		}

		return jArray;
	}

	/**
	 * Shows lazy loading list.
	 * 
	 * @param adapter
	 *            The adapter to be bind with list.
	 * @param list
	 *            The list to be shown as lazy loading.
	 */
	protected void finishedLazyLoadingList(LazyAdapter adapter, ListView list) {
		if (networkHelper.isConnected()) {
			list.setAdapter(adapter);
			progressDialog.dismiss();

		}
	}

	/**
	 * Gets the height for screen given.
	 * 
	 * @param height
	 *            The height for standard screen.
	 * @return Returns the height of the screen for current device.
	 */
	public int getHeightForDevice(int height) {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int device_height = dm.heightPixels;
		if (MiraLioApplication.getTabActive())
			return (Math.round((device_height - MiraLioApplication
					.getTabHeight())
					* height / MiraLioApplication.MiraLio_Preferences_StandardHeight));
		else
			return (Math.round(height * device_height / MiraLioApplication.MiraLio_Preferences_StandardHeight));
	}

	/**
	 * Returns current device height.
	 * 
	 * @return Returns the height of the device.
	 */
	public int getDeviceHeight() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int device_height = dm.heightPixels;
		return device_height;
	}

	/**
	 * To calculate icons top margin.
	 * 
	 * @return Returns the icon's top margin.
	 */
	public int getTopSpace(int rows, int param) {

		return Math
				.round(getDeviceHeight() - (param * rows + (rows + 1)
						* getHeightForDevice(10)));
	}

	/**
	 * To calculate icons scale.
	 * 
	 * @return Returns the icon's scale.
	 */
	public int getIconScale(int cols) {
		return Math.round(getParamForColumns(cols) * 60 / 100);
	}

	/**
	 * Gets the width for screen given.
	 * 
	 * @param width
	 *            The width for standard screen.
	 * @return Returns the width of the screen for current device.
	 */
	public int getWidthForDevice(int width) {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int device_width = dm.widthPixels;
		return (Math.round(width * device_width / MiraLioApplication.MiraLio_Preferences_StandardWidth));
	}

	/**
	 * Gets current device width.
	 * 
	 * @return Returns width of current device.
	 */
	public int getDeviceWidth() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int device_width = dm.widthPixels;
		return device_width;
	}

	/**
	 * Gets the item size for number of columns given for device.
	 * 
	 * @param columns
	 *            The number of icon columns shown.
	 * @return Returns the item size for given column count.
	 */
	public int getParamForColumns(int columns) {
		int deviceWidth = getDeviceWidth();
		return Math
				.round(((MiraLioApplication.MiraLio_Preferences_StandardWidth
						- (columns * 10) - 20)
						/ columns
						* deviceWidth / MiraLioApplication.MiraLio_Preferences_StandardWidth));

	}

	/**
	 * Converts DIP to pixels.
	 * 
	 * @param dipValue
	 *            The value for conversion.
	 * @return Returns the result of the conversation in pixels.
	 */
	public int dipToPixels(float dipValue) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics));
	}

	/**
	 * Shows twitter list.
	 * 
	 * @param adapter
	 *            The adapter to be bind with list.
	 * @param list
	 *            The list to be shown as twitter list.
	 */
	protected void finishedTwitterLoadingList(TwitterListAdapter adapter,
			ListView list) {
		if (networkHelper.isConnected()) {
			list.setAdapter(adapter);
			progressDialog.dismiss();
		}
	}

	/**
	 * Shows the content list.
	 * 
	 * @param adapter
	 *            The adapter to be bind with list.
	 * @param list
	 *            The list to be shown as content list.
	 */
	protected void finishedContentLoadingList(ContentListAdapter adapter,
			ListView list) {
		if (networkHelper.isConnected()) {
			list.setAdapter(adapter);
			progressDialog.dismiss();
		}
	}

	/**
	 * Loads older items.
	 */
	public void loadOlderItems() {

		if (networkHelper.isConnected()) {
			footerView.showProgress();

			setProgressBarIndeterminateVisibility(true);
			final Thread loadMoreThread = new Thread() {
				@Override
				public void run() {

				}
			};

			loadMoreThread.start();
		}

	}

	/**
	 * To draw Interstitial.
	 * 
	 * @param context
	 *            The context of the current state of the application/object.
	 *            It allows access to application-specific resources and
	 *            classes, as well as up-calls for application-level operations
	 *            .
	 */
	public void setInterstitialAds(Context context) {

		// Create the interstitial
		interstitial = new InterstitialAd(context);
		interstitial
				.setAdUnitId(MiraLioApplication.MiraLio_Preferences_AD_UNIT_ID);
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				if (interstitial.isLoaded()) {
					interstitial.show();
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
			}

			@Override
			public void onAdClosed() {
			}

			@Override
			public void onAdLeftApplication() {
			}
		});


		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);

	}

	/**
	 * To draw webview.
	 * 
	 * @param context
	 *            The context of the current state of the application/object.
	 *            It allows access to application-specific resources and
	 *            classes, as well as up-calls for application-level operations
	 *            .
	 * @param webView
	 *            Webview to draw on screen.
	 * @param webViewClient
	 *            web view client for handling web view according to request
	 *            etc.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void setWebView(Context context, WebView webView,
			WebViewClient webViewClient) {

		if (networkHelper.isConnected()) {
			jObj = getJSON(context);
			String web_url = null;
			try {
				web_url = jObj.getString("URL");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			webView.setWebViewClient(webViewClient);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.loadUrl(web_url);
		}
		else {

			progressDialog.dismiss();

			Toast.makeText(
					getApplicationContext(),
					getResources().getString(
							R.string.please_check_your_internet_connection),
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * To finish activity.
	 * 
	 * @param v
	 *            The current view.
	 */
	public void finishActivity(View v) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		finish();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dialog must be dismissed on pause to avoid
		// android.view.WindowLeaked exception

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onBackPressed() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("screenId")) {
				getIntent().getExtras().getInt("screenId");

				// screen level back press
				app.setInnerStep(-1);

			}
		}

		trimCache(this);

		super.onBackPressed();

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * To trim device cache.
	 * 
	 * @param context
	 *            The context of the current state of the application/object.
	 *            It allows access to application-specific resources and
	 *            classes, as well as up-calls for application-level operations
	 *            .
	 */
	public static void trimCache(Context context) {
		try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes the given directory with its contents.
	 * 
	 * @param dir
	 *            The current cache dir.
	 * @return Success.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Posts session details to the server.
	 * 
	 * @param context
	 *            The context of the current state of the application/object.
	 *            It allows access to application-specific resources and
	 *            classes, as well as up-calls for application-level operations.
	 * @param accountName
	 *            The account name which screen belongs to.
	 * @param udid
	 *            The unique identifier of the device that the application has
	 *            been opened.
	 * @param iOSVersion
	 *            Android version of the device.
	 * @param miralioVersion
	 *            MiraLio version of the current application.
	 * @param locale
	 *            Device locale.
	 * @param lattitude
	 *            Current location's lattitude.
	 * @param longitude
	 *            Current location's longitude.
	 * @param device
	 *            Current device which the application has been installed.
	 * @param regId
	 *            GCM registration Id for sending push notifications.
	 * @param URL
	 *            The api URL to send data to server.
	 */
	public static void PostSession(Context context, String accountName,
			String udid, String iOSVersion, String miralioVersion,
			String locale, String lattitude, String longitude, String device,
			String regId, String URL) {
		// declare the api URL
		String serverUrl = URL;
		// place values into a hash map wrapper (used by the post() function)
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", regId);
		params.put("accountName", accountName);
		params.put("udid", udid);
		params.put("iOSVersion", iOSVersion);
		params.put("miralioVersion", miralioVersion);
		params.put("locale", locale);
		// location values are sent with a comma as decimal separator
		params.put("lattitude", lattitude.replace(".", ","));
		params.put("longitude", longitude.replace(".", ","));
		params.put("device", device);
		params.put("OSType", "1");

		long backoff = random.nextInt(1000) + BACKOFF_MILLI_SECONDS;
		// post the values in the hash map to the api using a custom post()
		// method
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			try {
				ServerUtilities.post(serverUrl, params);
				GCMRegistrar.setRegisteredOnServer(context, true);
				break;
			} catch (IOException e) {
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Thread.sleep(backoff);
					backoff *= 2;
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}

	}

	/**
	 * Posts screen display details to the server.
	 * 
	 * @param context
	 *            The context of the current state of the application/object.
	 *            It allows access to application-specific resources and
	 *            classes, as well as up-calls for application-level operations.
	 * @param accountName
	 *            The account name which screen belongs to.
	 * @param udid
	 *            The unique identifier of the device that the application has
	 *            been opened.
	 * @param accountScreenId
	 *            The screen Id which is displayed on the screen.
	 * @param locale
	 *            Device locale.
	 * @param regId
	 *            GCM registration Id for sending push notifications.
	 * @param URL
	 *            The api URL to send data to server.
	 */

	public static void PostScreenDisplay(Context context, String accountName,
			String udid, String accountScreenId, String locale, String regId,
			String URL) {
		// declare the api URL
		String serverUrl = URL;
		// place values into a hash map wrapper (used by the post() function)

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", regId);
		params.put("accountName", accountName);
		params.put("udid", udid);
		params.put("locale", locale);
		params.put("accountScreenId", accountScreenId);
		params.put("OSType", "1");

		long backoff = random.nextInt(1000) + BACKOFF_MILLI_SECONDS;

		// post the values in the hash map to the api using a custom post()
		// method
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {

			try {
				ServerUtilities.post(serverUrl, params);
				GCMRegistrar.setRegisteredOnServer(context, true);

				break;
			} catch (IOException e) {

				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Thread.sleep(backoff);
					backoff *= 2;
				} catch (InterruptedException e1) {

					Thread.currentThread().interrupt();
					break;
				}
			}
		}

	}

	/**
	 * Posts screen close details to the server.
	 * 
	 * @param context
	 *            The context of the current state of the application/object.
	 *            It allows access to application-specific resources and
	 *            classes, as well as up-calls for application-level operations.
	 * @param accountName
	 *            The account name which screen belongs to.
	 * @param udid
	 *            The unique identifier of the device that the application has
	 *            been opened.
	 * @param accountScreenId
	 *            The screen Id which is displayed on the screen.
	 * @param regId
	 *            GCM registration Id for sending push notifications.
	 * @param URL
	 *            The api URL to send data to server.
	 */
	public static void PostScreenClose(Context context, String accountName,
			String udid, String accountScreenId, String regId, String URL) {
		// declare the api URL
		String serverUrl = URL;
		// place values into a hash map wrapper (used by the post() function)

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", regId);
		params.put("accountName", accountName);
		params.put("udid", udid);
		params.put("accountScreenId", accountScreenId);
		params.put("OSType", "1");

		long backoff = random.nextInt(1000) + BACKOFF_MILLI_SECONDS;

		// post the values in the hash map to the api using a custom post()
		// method
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			try {
				ServerUtilities.post(serverUrl, params);
				GCMRegistrar.setRegisteredOnServer(context, true);

				break;
			} catch (IOException e) {

				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {

					Thread.sleep(backoff);
					backoff *= 2;
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
	}

	/**
	 * Posts session close details to the server.
	 * 
	 * @param context
	 *            The context of the current state of the application/object.
	 *            It allows access to application-specific resources and
	 *            classes, as well as up-calls for application-level operations.
	 * @param accountName
	 *            The account name which screen belongs to.
	 * @param udid
	 *            The unique identifier of the device that the application has
	 *            been opened.
	 * @param regId
	 *            GCM registration Id for sending push notifications.
	 * @param URL
	 *            The api URL to send data to server.
	 */

	public static void PostSessionClose(Context context, String accountName,
			String udid, String regId, String URL) {
		// declare the api URL
		String serverUrl = URL;
		// place values into a hash map wrapper (used by the post() function)
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", regId);
		params.put("accountName", accountName);
		params.put("udid", udid);
		params.put("OSType", "1");
		long backoff = random.nextInt(1000) + BACKOFF_MILLI_SECONDS;
		// post the values in the hash map to the api using a custom post()
		// method
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			try {

				ServerUtilities.post(serverUrl, params);
				GCMRegistrar.setRegisteredOnServer(context, true);
				break;
			} catch (IOException e) {

				if (i == MAX_ATTEMPTS) {

					break;
				}
				try {
					Thread.sleep(backoff);
					backoff *= 2;
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}

	}

	@Override
	public void onAttachedToWindow() {

		super.onAttachedToWindow();
		// from Android 4.0 on, a window's type cannot change once it is added
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
		}

	}

	@Override
	protected void onDestroy() {
		// attempt to send local session data, off the UI thread
		if (networkHelper.isConnected()&&!MiraLioApplication.MiraLio_Stage) {
			final String udid = MiraLioApplication.getStoredDeviceId();
			final String regId = app.getRegistrationId(context);
			new Thread() {
				@Override
				public void run() {
					PostSessionClose(
							context,
							MiraLioApplication.MiraLio_Preferences_UserName,
							udid,
							regId,"https://stats.example/AveAnalytics/SessionEnd");
				}
			}.start();

		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
		outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL,
				false);
		pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
	}

}
