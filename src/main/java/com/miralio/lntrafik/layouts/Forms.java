/*
 * Builds a scrollable vertical form from a JSON array of item descriptions and posts the collected
 * values to a fixed server address. generateForm reads table styling from the screen object into
 * static fields, then calls getWidget for each item, which picks a widget class by the item's type
 * and passes it the static lists nameValuePairs and mandatoryValuePairs. The widgets are sorted by
 * priority and stacked inside a ScrollView, and their titles are kept in _map so populate and the
 * toggle methods can find them by name. sendForm is static and reads those lists and the static
 * context, so a Forms must have been constructed and generateForm run before it is called.
 */
package com.miralio.lntrafik.layouts;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.miralio.lntrafik.R;
import com.miralio.lntrafik.activities.AveActivity;
import com.miralio.lntrafik.helpers.FileDownloader;
import com.miralio.lntrafik.helpers.JSONParser;
import com.miralio.lntrafik.helpers.NetworkHelper;
import com.miralio.lntrafik.helpers.ScreenHelper;
import com.miralio.lntrafik.views.FormButton;
import com.miralio.lntrafik.views.FormCheckBox;
import com.miralio.lntrafik.views.FormDate;
import com.miralio.lntrafik.views.FormEditText;
import com.miralio.lntrafik.views.FormLabel;
import com.miralio.lntrafik.views.FormListElement;
import com.miralio.lntrafik.views.FormRating;
import com.miralio.lntrafik.views.FormSelection;
import com.miralio.lntrafik.views.FormTime;
import com.miralio.lntrafik.widget.FormWidget;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Although this class is a LinearLayout, nothing here adds children to it; generateForm returns a
 * separate container view that the caller has to attach.
 */
public class Forms extends LinearLayout {

	/**
	 * Keys of a schema object read by the toggle and default helpers; SCHEMA_KEY_TYPE holds the
	 * same string as Ave_Type.
	 */
	public static String SCHEMA_KEY_TYPE = "type";

	public static String SCHEMA_KEY_BOOL = "boolean";

	public static String SCHEMA_KEY_INT = "integer";

	public static String SCHEMA_KEY_STRING = "string";

	public static String SCHEMA_KEY_PRIORITY = "priority";
	public static String SCHEMA_KEY_TOGGLES = "toggles";
	public static String SCHEMA_KEY_DEFAULT = "default";

	public static String SCHEMA_KEY_MODIFIERS = "modifiers";
	public static String SCHEMA_KEY_OPTIONS = "options";
	public static String SCHEMA_KEY_META = "meta";
	public static String SCHEMA_KEY_HINT = "hint";

	/**
	 * Keys read from the screen object and from each item object by generateForm and getWidget.
	 */
	public static String Ave_SubmitAvailable = "submitAvailable";
	public static String Ave_Type = "type";
	public static String Ave_Value = "value";
	public static String Ave_Mandatory = "mandatory";
	public static String Ave_Items = "items";
	public static String Ave_Title = "title";
	public static String Ave_Rating_Level = "ratingLevel";
	public static String Ave_Align = "align";
	public static String Ave_ScreenID = "accountScreenID";
	public static String Ave_Line_Count = "lineCount";

	/**
	 * Item type values matched in getWidget; any type other than these, "-1" or "Send" gives no
	 * widget, so the item is left out.
	 */
	public static String Ave_Type_Text = "textArea";
	public static String Ave_Type_Check = "check";
	public static String Ave_Type_Select = "selection";
	public static String Ave_Type_Rating = "starRating";
	public static String Ave_Type_Label = "label";
	public static String Ave_Type_Email = "email";
	public static String Ave_Type_Phone = "phone";
	public static String Ave_Type_Map = "map";
	public static String Ave_Type_Date = "date";
	public static String Ave_Type_Time = "time";

	/**
	 * Shared by _container and _layout: full width, height following the content.
	 */
	public final static LinearLayout.LayoutParams defaultLayoutParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	/**
	 * Static, replaced on every generateForm call and passed to each widget constructor; sendForm
	 * posts nameValuePairs and checks mandatoryValuePairs, so the most recently generated form
	 * decides what is sent.
	 */
	public static List<NameValuePair> nameValuePairs, mandatoryValuePairs;
	/**
	 * Static and set by each constructor, so getWidget and the static sendForm use the context of
	 * the last Forms created.
	 */
	public static Context context;
	protected ArrayList<FormWidget> _widgets;
	protected Map<String, FormWidget> _map;
	protected ScrollView _viewport;
	protected LinearLayout _layout, _container;
	public JSONParser jParser = new JSONParser();
	public FileDownloader fileDownloader = new FileDownloader();

	/**
	 * Cell background loaded from a file in getWidget and reused for every widget of one form;
	 * generateForm resets it to null.
	 */
	public static Drawable dumbDraw;
	/**
	 * Table styling read from the current screen in generateForm; being static, it is shared by
	 * every instance.
	 */
	public static Drawable tableCellBackground;
	public static Typeface tableFont;
	public static int tableFontSize;
	public static int tableFontColor;
	public static int tableRowHeight;
	/**
	 * Only the exact string "YES" adds the Send button at the end of the form.
	 */
	public static String isSubmit;
	/**
	 * Holds the mandatory string of the last item read; getWidget reads the flag straight from
	 * each item instead.
	 */
	public static String isMandatory;
	private static String Ave_FormPostURL = "https://beta.forms.example/FormPost/aveFormViewPost";
	public ScreenHelper screenHelper;

	/**
	 * Base name of the background file that getWidget loads as <files dir>/<imgName>.png.
	 */
	public static String imgName;

	public AveActivity activity;

	/**
	 * Stores the context statically for sendForm and keeps the activity, which ScreenHelper, font
	 * loading and title localization need.
	 */
	public Forms(Context c, AveActivity act) {
		// The super constructor, here we use context, which can refer to the
		// single view you intend to display, or your entire activity,
		// depending on what you pass in
		super(c);
		context = c;

		activity = act;

		screenHelper = new ScreenHelper(activity);
	}

	public View generateForm(JSONArray formItemArray, JSONObject currentScreen) {

		FormWidget newWidget;
		_widgets = new ArrayList<FormWidget>();
		_map = new HashMap<String, FormWidget>();

		nameValuePairs = new ArrayList<NameValuePair>(formItemArray.length());
		mandatoryValuePairs = new ArrayList<NameValuePair>(
				formItemArray.length());

		// All styling keys must be present: if any is missing, this try is left before the item
		// loop, and an empty scrolling container is still returned.
		try {
			// A non-numeric value throws NumberFormatException, which the JSONException handlers
			// here do not catch.
			tableFontSize = Integer.parseInt(currentScreen
					.getString("tableFontSize"));
			tableRowHeight = Integer.parseInt(currentScreen
					.getString("tableRowHeight"));
			// The font is loaded from the app's assets as fonts/<tableFontName>.ttf.
			tableFont = Typeface.createFromAsset(activity.getAssets(),
					"fonts/" + currentScreen.getString("tableFontName")
							+ ".ttf");
			tableCellBackground = jParser.getImg(currentScreen,
					"tableCellBackground");
			imgName = currentScreen.getJSONObject("tableCellBackground")
					.getString("name");
			// Cleared so that getWidget loads the background again from this form's imgName
			// instead of reusing the previous form's.
			dumbDraw = null;
			tableFontColor = screenHelper.setColorUnselected(currentScreen
					.getJSONObject("tableTextColor"));
			isSubmit = currentScreen.getString(Ave_SubmitAvailable);

			for (int i = 0; i < formItemArray.length(); i++) {

				// An item that lacks a key is left out; the items after it still are shown.
				try {
					JSONObject currentForm = formItemArray.getJSONObject(i);
					isMandatory = currentForm.getString(Ave_Mandatory);
					String title = currentForm.getString(Ave_Title);
					newWidget = getWidget(title, currentForm);
					if (newWidget != null) {
						String value = currentForm.getString(Ave_Value);
						// The item's index becomes its priority, so the later sort keeps the JSON
						// order.
						newWidget.setPriority(i);
						newWidget.setValue(value);
						_widgets.add(newWidget);
						// A repeated title replaces the earlier widget in _map, but both widgets
						// stay in _widgets and are shown.
						_map.put(title, newWidget);
					}
				} catch (JSONException e) {
					Log.i("MakeMachine", e.getMessage());
				}
			}
			if (isSubmit.equals("YES")) {
				// An empty object makes getWidget take its "Send" branch; with five items the
				// button gets priority 5 and sorts after items 0 to 4.
				newWidget = getWidget("Send", new JSONObject());
				if (newWidget != null) {
					newWidget.setPriority(formItemArray.length());
					newWidget.setValue(null);
					_widgets.add(newWidget);
					_map.put("Send", newWidget);
				}
			}

		} catch (JSONException e) {
			Log.i("MakeMachine", e.getMessage());
		}
		// The comparator never returns 0; the priorities given above are all different, so the
		// order is well defined.
		Collections.sort(_widgets, new PriorityComparison());

		LinearLayout.LayoutParams lparms = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lparms.setMargins(0, 0, 0, 0);

		// The nesting is _container, then the ScrollView, then _layout, then each widget's view; a
		// ScrollView takes one child, so the widgets go into _layout.
		_container = new LinearLayout(context);
		_container.setOrientation(LinearLayout.VERTICAL);
		_container.setLayoutParams(defaultLayoutParams);

		_viewport = new ScrollView(context);
		_layout = new LinearLayout(context);
		_layout.setOrientation(LinearLayout.VERTICAL);
		_layout.setLayoutParams(defaultLayoutParams);

		for (int i = 0; i < _widgets.size(); i++) {
			_layout.addView(_widgets.get(i).getView());
		}

		_viewport.addView(_layout);

		_container.addView(_viewport);

		return _container;
	}

	/**
	 * Sets the value of each widget whose title is a key of the JSON string; unknown keys are
	 * ignored, and a parse error stops quietly, keeping the values already set.
	 */
	protected void populate(String str) {
		try {
			JSONObject obj = new JSONObject(str);
			JSONArray nameArr = obj.names();

			// names() is null for an empty object.
			for (int i = 0; nameArr != null && i < nameArr.length(); i++) {
				String name = nameArr.getString(i);
				if (_map.containsKey(name)) {
					FormWidget widget = _map.get(name);
					widget.setValue(obj.getString(name));
				}
			}

		} catch (JSONException e) {

		}
	}

	/**
	 * Builds one JSON object keyed by each widget's property name; on a JSONException it logs and
	 * returns null rather than a partial result.
	 */
	protected JSONObject save() {
		JSONObject result = new JSONObject();
		try {
			boolean success = true;
			for (int i = 0; i < _widgets.size(); i++) {
				FormWidget widget = _widgets.get(i);

				result.put(widget.getPropertyName(), widget.getValue());
			}

			if (!success)
				return null;

		} catch (JSONException e) {
			Log.i("MakeMachine", "Save error - " + e.getMessage());
			return null;
		}

		Log.i("MakeMachine", "Save success " + result.toString());
		return result;

	}

	/**
	 * Turns {"toggles": {"yes": ["a","b"]}} into a map from "yes" to the list [a, b]; it returns
	 * null when "toggles" is missing or any entry is not an array of strings.
	 */
	protected HashMap<String, ArrayList<String>> processToggles(JSONObject obj) {
		try {
			HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
			JSONObject toggles = obj.getJSONObject(SCHEMA_KEY_TOGGLES);
			JSONArray toggleOns = toggles.names();
			for (int i = 0; toggleOns != null && i < toggleOns.length(); i++) {
				String key = toggleOns.getString(i);
				JSONArray names = toggles.getJSONArray(key);
				ArrayList<String> lst = new ArrayList<String>();
				map.put(key, lst);
				for (int j = 0; j < names.length(); j++) {
					lst.add(names.getString(j));
				}
			}
			return map;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * True only when the object has "toggles" and it is a JSON object.
	 */
	protected boolean hasToggles(JSONObject obj) {
		boolean result = false;
		try {
			obj.getJSONObject(SCHEMA_KEY_TOGGLES);
			result = true;
		} catch (JSONException e) {
		}
		return result;
	}

	/**
	 * Applies every widget's toggles in _widgets order, so a later widget can undo the visibility
	 * set by an earlier one.
	 */
	protected void initToggles() {
		for (int i = 0; i < _widgets.size(); i++) {
			FormWidget widget = _widgets.get(i);
			updateToggles(widget);
		}
	}

	/**
	 * Shows each title in the widget's on list and hides each title in its off list; titles not in
	 * _map are skipped.
	 */
	protected void updateToggles(FormWidget widget) {
		ArrayList<FormWidget> visited = new ArrayList<FormWidget>();
		ArrayList<String> toggles = widget.getToggledOn();
		for (int i = 0; i < toggles.size(); i++) {
			String target = toggles.get(i);
			if (_map.get(target) != null) {
				FormWidget toWidget = _map.get(target);
				visited.add(toWidget);
				toWidget.setVisibility(View.VISIBLE);
			}
		}

		toggles = widget.getToggledOff();
		for (int i = 0; i < toggles.size(); i++) {
			String target = toggles.get(i);
			if (_map.get(target) != null) {
				FormWidget toWidget = _map.get(target);
				// A title in both lists stays visible, because the on pass records it in visited.
				if (!visited.contains(toWidget))
					toWidget.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns null when the object has no "default" key.
	 */
	protected String getDefault(JSONObject obj) {
		String result = null;
		try {
			result = obj.getString(SCHEMA_KEY_DEFAULT);
		} catch (JSONException e) {

		}
		return result;
	}

	class PriorityComparison implements Comparator<FormWidget> {
		public int compare(FormWidget item1, FormWidget item2) {
			return (item1.getPriority() > (item2.getPriority()) ? 1 : -1);
		}
	}

	protected FormWidget getFormWidget(String key, JSONObject subObj) {

		try {

			subObj.getString(SCHEMA_KEY_TYPE);

		} catch (JSONException e) {

		}

		return null;
	}

	/**
	 * Returns null when the type is not matched or when any key it reads is missing; an empty
	 * object stands for the Send button.
	 */
	protected FormWidget getWidget(String title, JSONObject value) {

		String val = null;
		String mandatory;
		FormWidget resultWidget = null;

		try {

			String path = context.getFilesDir().getPath() + "/"
					+ imgName + ".png";
			// The drawable is cached in a static field, so it is loaded from the file only once
			// per form; generateForm clears it when it reads the form's imgName.
			if (dumbDraw == null) {
				// The path uses the static imgName set by generateForm, so it must run before
				// this.
				dumbDraw = fileDownloader.ImageFromPath(path);
			}

			if (value.length() == 0) {
				val = "Send";
			} else {
				val = value.getString(Ave_Type);
			}

			if (value.length() != 0) {
				// Every non-empty item needs a "mandatory" key, including labels and list elements
				// that do not use it.
				mandatory = value.getString(Ave_Mandatory);
			} else {
				mandatory = null;
			}

			if (val.equals(Ave_Type_Text)) {
				resultWidget = new FormEditText(context,
						activity.getLocalizedTitle(context, title),
						dumbDraw, tableFont, tableFontColor,
						tableFontSize, tableRowHeight, mandatory, 
						nameValuePairs, value, mandatoryValuePairs);
			} else if (val.equals(Ave_Type_Check)) {
				resultWidget = new FormCheckBox(context,
						activity.getLocalizedTitle(context, title),
						dumbDraw, tableFont, tableFontColor,
						tableFontSize, tableRowHeight, 
						nameValuePairs, value);
			} else if (val.equals(Ave_Type_Select)) {
				// The whole items string is localized and then split on commas, so "Yes,No" gives
				// ["Yes", "No"], and "Yes, No" gives "Yes" and " No" with its space.
				String itemsStr = value.getString(Ave_Items);
				itemsStr = activity.getLocalizedTitle(context, itemsStr);
				String[] items = itemsStr.split(",");
				resultWidget = new FormSelection(context,
						activity.getLocalizedTitle(context, title),
						items, dumbDraw, tableFont, tableFontColor,
						tableFontSize, tableRowHeight, mandatory, 
						nameValuePairs, value, mandatoryValuePairs);
			} else if (val.equals(Ave_Type_Rating)) {

				// A non-numeric rating level throws NumberFormatException, which the JSONException
				// catch below does not handle.
				int ratingLevel = Integer.parseInt(value
						.getString(Ave_Rating_Level));

				resultWidget = new FormRating(context,
						activity.getLocalizedTitle(context, title),
						ratingLevel, dumbDraw, tableFont,
						tableFontColor, tableFontSize, tableRowHeight, 
						mandatory, nameValuePairs, value, mandatoryValuePairs);

			} else if (val.equals(Ave_Type_Label) || val.equals("-1")) {
				String labelName = value.getString("value");
				resultWidget = new FormLabel(context,
						activity.getLocalizedTitle(context, title),
						activity.getLocalizedTitle(context, labelName),
						dumbDraw, tableFont, tableFontColor, tableFontSize, tableRowHeight);
			} else if (val.equals(Ave_Type_Date)) {

				// Date and time widgets take tableCellBackground from the screen JSON instead of
				// the background loaded from the file.
				resultWidget = new FormDate(context,
						activity.getLocalizedTitle(context, title),
						tableCellBackground, tableFont, tableFontColor,
						tableFontSize, tableRowHeight, mandatory, 
						nameValuePairs, value, mandatoryValuePairs);
			} else if (val.equals(Ave_Type_Time)) {

				resultWidget = new FormTime(context,
						activity.getLocalizedTitle(context, title),
						tableCellBackground, tableFont, tableFontColor,
						tableFontSize, tableRowHeight, mandatory, 
						nameValuePairs, value, mandatoryValuePairs);
			} else if (val.equals(Ave_Type_Phone)) {
				String phone = value.getString("value");
				// Phone and email entries pass 0 as the screen ID, while map entries pass the ID
				// parsed from accountScreenID.
				resultWidget = new FormListElement(context,
						activity.getLocalizedTitle(context, title),
						val, activity.getLocalizedTitle(context, phone),
						dumbDraw, tableFont, tableFontColor, tableFontSize,
						tableRowHeight, 0);
			} else if (val.equals(Ave_Type_Email)) {
				String email = value.getString("value");
				resultWidget = new FormListElement(context,
						activity.getLocalizedTitle(context, title),
						val, activity.getLocalizedTitle(context, email),
						dumbDraw, tableFont, tableFontColor, tableFontSize,
						tableRowHeight, 0);
			} else if (val.equals(Ave_Type_Map)) {
				String location = value.getString("value");
				int screenID = Integer.parseInt(value.getString(Ave_ScreenID));
				resultWidget = new FormListElement(context,
						activity.getLocalizedTitle(context, title),
						val, activity.getLocalizedTitle(context, location),
						dumbDraw, tableFont, tableFontColor, tableFontSize,
						tableRowHeight, screenID);
			} else if (val.equals("Send")) {
				// The button is created with an empty title.
				resultWidget = new FormButton(context, "", dumbDraw,
						tableFont, tableFontColor, tableFontSize, tableRowHeight);

			}

		} catch (JSONException e) {
			return null;
		}

		return resultWidget;
	}

	/**
	 * Lets widgets run updateToggles on the enclosing form when their state changes.
	 */
	public class FormWidgetToggleHandler {

		public void toggle(FormWidget widget) {
			updateToggles(widget);
		}
	}

	/**
	 * Reads an asset file into one string decoded with the platform default charset; returns null
	 * after logging if the file cannot be opened or read.
	 */
	public static String parseFileToString(Context m_appCtx, String fileName) {
		try {
			final InputStream ins = m_appCtx.getAssets().open(fileName);
			final int size = ins.available();
			final byte[] bytes = new byte[size];
			ins.read(bytes);
			ins.close();
			return new String(bytes);
		} catch (final IOException ioe) {
			Log.i("MakeMachine", "IOException: " + ioe.getMessage());
			return null;
		}
	}

	/**
	 * Returns false with a toast when offline, when any mandatory value is blank after trimming, or
	 * when the post fails or the server answers an error status. Otherwise it posts every collected
	 * pair and returns true once the response has been read.
	 */
	public static boolean sendForm() {
		InputStream is;
		String result = "";
		NetworkHelper networkHelper = new NetworkHelper(context);
		if (!networkHelper.isConnected()) {
			Toast.makeText(
					context,
					context.getResources().getString(
							R.string.please_check_your_internet_connection),
					Toast.LENGTH_LONG).show();
			return false;
		} else {

			boolean validated = true;
			// Every mandatory pair whose value is empty or only whitespace fails validation, and
			// one toast covers all of them.
			if (mandatoryValuePairs.size() > 0) {
				int token = 0;
				String[] texts = new String[mandatoryValuePairs.size()];
				for (int i = 0; i < mandatoryValuePairs.size(); i++) {
					if (mandatoryValuePairs.get(i).getValue().trim()
							.equals("")) {
						validated = false;
						texts[token] = mandatoryValuePairs.get(i).getName();

						token = token + 1;

					}

				}
				if (!validated) {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.please_fill_the_fields),
							Toast.LENGTH_LONG).show();
					return false;
				}
			}
			if (!validated) {
				return false;
			} else {
				// http post
				try {
					// The request is built and sent only after validation passes, so a form with
					// blank mandatory fields never reaches the server.
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(Ave_FormPostURL);

					// UTF-8, so that Turkish letters reach the server
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
					// An error status means the server did not take the form.
					if (response.getStatusLine().getStatusCode() >= 400) {
						is.close();
						throw new IOException(response.getStatusLine().toString());
					}

				} catch (Exception e) {
					Log.e("log_form", "Error in http connection " + e.toString());
					Toast.makeText(context, context.getResources().getString(R.string.failed),
							Toast.LENGTH_LONG).show();
					return false;

				}
				// convert the result to string
				try {
					// The body is read to the end before true is returned; a read failure returns
					// false even though the post has already been sent.
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					result = sb.toString();

				} catch (Exception e) {
					Log.e("log_tag", "Error converting result " + e.toString());
					return false;
				} finally {
					// The stream is closed in finally on both the success and the failure path,
					// and a close error is ignored.
					try {
						is.close();
					} catch (IOException e) {
					}
				}

			}

		}
		return true;

	}

}
