/*
 * Draws content list rows from a list of maps, styled by a JSON screen description. getView
 * inflates or reuses a row and applies font size, font asset, text colour and row height from the
 * JSON when those keys are not null. It also loads one background drawable, shared by all rows,
 * the first time a row is drawn. It then fills the title, thumbnail and arrow from that row's map.
 * Row height is scaled by the device's pixel height relative to the application's standard height.
 */
package com.miralio.lntrafik.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.helpers.FileDownloader;
import com.miralio.lntrafik.helpers.JSONParser;
import com.miralio.lntrafik.helpers.ScreenHelper;
import com.miralio.lntrafik.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentListAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Static, so each new adapter replaces the inflater every instance uses.
	 */
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	public FileDownloader fileDownloader = new FileDownloader();
	public MiraLioApplication app = new MiraLioApplication();
	public JSONObject jObj;
	public JSONParser jParser;
	public Context context;
	private ScreenHelper screenHelper;

	public ContentListAdapter(Activity a, ArrayList<HashMap<String, String>> d,
			JSONObject aJSON, Context context) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
		jParser = new JSONParser();
		this.jObj = aJSON;
		this.context = context;
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself, not the row's map. Callers wanting the data must read it by
	 * index elsewhere.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Background cached after the first getView call and reused for every later row of this
	 * adapter.
	 */
	private Drawable ContentListIItemBackground = null;

	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.content_list_item, null);
		screenHelper = new ScreenHelper(context);
		TextView title = (TextView) vi.findViewById(R.id.content_list_title);
		ImageView thumb_image = (ImageView) vi
				.findViewById(R.id.content_list_image);
		ImageView arrow_image = (ImageView) vi.findViewById(R.id.arrow_image);
		android.view.ViewGroup.LayoutParams params = thumb_image
				.getLayoutParams();
		String listItemBackground = null;
		try {
			// A JSON null reads back as the string "null", so this comparison is how an unset key
			// is detected. An absent key throws instead and skips all the styling that follows.
			if (!jObj.getString("tableCellBackground").equals("null")) {
				listItemBackground = jObj.getJSONObject("tableCellBackground")
						.getString("name");
			}
			if (!jObj.getString("tableFontSize").equals("null")) {
				title.setTextSize(jObj.getInt("tableFontSize"));
			}
			if (!jObj.getString("tableFontName").equals("null")) {
				// The font is loaded from the app's assets as fonts/<tableFontName>.ttf.
				Typeface face = Typeface.createFromAsset(context.getAssets(),
						"fonts/" + jObj.getString("tableFontName") + ".ttf");
				title.setTypeface(face);
			}
			if (!jObj.getString("tableTextColor").equals("null")) {
				int color = screenHelper.setColorUnselected(jObj
						.getJSONObject("tableTextColor"));
				title.setTextColor(color);
			}
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			int device_height = dm.heightPixels;
			if (!jObj.getString("tableRowHeight").equals("null")) {
				int layout_height = 0;
				// With the tab bar active, its height is taken off the screen before scaling. For
				// example, a row height of 60 on a 1920 px screen with a 120 px tab bar and a
				// standard height of 480 gives 60*1800/480 = 225 px.
				if (MiraLioApplication.getTabActive()) {
					layout_height = Math
							.round(Integer.parseInt(jObj
									.getString("tableRowHeight"))
									* (device_height - MiraLioApplication
											.getTabHeight())
									/ MiraLioApplication.MiraLio_Preferences_StandardHeight);
				} else {
					layout_height = Math
							.round((Integer.parseInt(jObj
									.getString("tableRowHeight")))
									* device_height
									/ MiraLioApplication.MiraLio_Preferences_StandardHeight);
				}
				vi.setMinimumHeight(layout_height);
				// The thumbnail is kept square and 5 px smaller than the row.
				params.height = layout_height - 5;
				params.width = layout_height - 5;

			} else {
				// Without a configured height, 45 is used as the row height before the same
				// scaling.
				int layout_height = Math.round(45 * device_height
						/ MiraLioApplication.MiraLio_Preferences_StandardHeight);
				vi.setMinimumHeight(layout_height);
				params.height = layout_height - 5;
				params.width = layout_height - 5;
			}
		} catch (JSONException e) {
			// The stack trace is printed and the remaining styling is skipped. The layout params
			// are still applied below, changed or not.
			e.printStackTrace();
		}
		thumb_image.setLayoutParams(params);

		// Only the first call's background name is used, since later rows reuse the cached
		// drawable.
		if (ContentListIItemBackground == null) {
			String backgroundItemPath = MiraLioApplication.Miralio_Preferences_FilePath
					+ "/" + listItemBackground + ".png";
			ContentListIItemBackground = fileDownloader
					.ImageFromPath(backgroundItemPath);
		}
		vi.setBackgroundDrawable(ContentListIItemBackground);
		HashMap<String, String> list_item = new HashMap<String, String>();
		list_item = data.get(position);
		// A screen_id of -1 hides the navigation arrow. A missing or non-numeric value makes
		// parseInt throw.
		if (Integer.parseInt(list_item.get("screen_id")) == -1) {
			arrow_image.setVisibility(View.GONE);
		} else {
			arrow_image.setVisibility(View.VISIBLE);
		}
		// Both visibilities are set on every call because a recycled row may carry the state of
		// another item.
		if (list_item.get("img_url") == null) {
			thumb_image.setVisibility(View.GONE);
		} else {
			thumb_image.setVisibility(View.VISIBLE);
		}
		
		// Web URLs in the title become clickable links.
		title.setAutoLinkMask(Linkify.WEB_URLS);
		title.setText(list_item.get("title"));
		if (list_item.get("img_url") != null) {
			 Drawable image = fileDownloader.ImageFromPath(list_item
					.get("img_url"));
			thumb_image.setImageDrawable(image);
		}
		return vi;
	}
}
