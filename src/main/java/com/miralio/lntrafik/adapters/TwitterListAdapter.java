/*
 * Binds tweets, held as maps with "title" and "avatar_url" keys, to rows of HTML text with
 * clickable web links and an avatar image. The constructor resolves the cell background, font and
 * text color from the JSON configuration once, and throws if those keys are missing. getView
 * reapplies them, along with font size and row height, to every row. A single avatar bitmap is
 * fetched in the background on the first bind and then shown in every row.
 */
package com.miralio.lntrafik.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.activities.AveActivity;
import com.miralio.lntrafik.helpers.FileDownloader;
import com.miralio.lntrafik.helpers.ScreenHelper;
import com.miralio.lntrafik.util.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterListAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	public FileDownloader fileDownloader = new FileDownloader();
	/**
	 * The one avatar shown in every row; it stays null until the download finishes, so rows bound
	 * earlier show no image.
	 */
	private Bitmap bmapImg;
	private ImageView avatar;
	private boolean flag = false;
	private Drawable TwitterListIItemBackground;
	private ScreenHelper screenHelper;
	private Typeface face;
	private int textColor;
	public JSONObject jObj;
	public Context context;

	public TwitterListAdapter(Activity a, ArrayList<HashMap<String, String>> data, JSONObject jObject, Context con) throws JSONException {
		activity = a;
		this.data = data;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		screenHelper = new ScreenHelper(con);

		String twitterListIItemBackground = jObject.getJSONObject("tableCellBackground").getString("name");
		String backgroundItemPath = MiraLioApplication.Miralio_Preferences_FilePath + "/" + twitterListIItemBackground + ".png";

		// In stage mode a background file not yet on disk is downloaded before being read from the
		// preferences file path.
		if (MiraLioApplication.MiraLio_Stage) {
			File f = new File(backgroundItemPath);
			if (!f.exists()) {
				fileDownloader.downloadImageFromUrl(jObject.getJSONObject("tableCellBackground").getString("imageURL"));
			}
		}
		TwitterListIItemBackground = fileDownloader.ImageFromPath(backgroundItemPath);

		face = Typeface.createFromAsset(con.getAssets(), "fonts/" + jObject.getString("tableFontName") + ".ttf");
		textColor = screenHelper.setColorUnselected(jObject.getJSONObject("tableTextColor"));

		jObj = jObject;
		context = con;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.twitter_list_item, null);

		avatar = (ImageView) vi.findViewById(R.id.avatar_image);

		TextView text = (TextView) vi.findViewById(R.id.tweet);

		try {

			// getInt throws when tableFontSize is not a number; the typeface, color, height and
			// gravity lines after it are then skipped for that row.
			text.setTextSize(jObj.getInt("tableFontSize"));
			text.setTypeface(face);
			text.setTextColor(textColor);

			if (!jObj.getString("tableRowHeight").equals("null")) {
				// The configured height is applied as raw pixels with no screen scaling; the
				// fallback uses the activity's device-height helper, so the adapter needs an
				// AveActivity.
				vi.setMinimumHeight(Integer.parseInt(jObj.getString("tableRowHeight")));
			} else {
				text.setHeight(((AveActivity) activity).getHeightForDevice(100));
			}

			text.setGravity(Gravity.CENTER_VERTICAL);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		vi.setBackgroundDrawable(TwitterListIItemBackground);

		HashMap<String, String> tweet = new HashMap<String, String>();

		tweet = data.get(position);
		// The title is parsed as HTML, and Linkify then turns the web URLs in the resulting text
		// into links.
		text.setText(Html.fromHtml(tweet.get("title")));
		Linkify.addLinks(text, Linkify.WEB_URLS);

		// The avatar is downloaded once, off the UI thread, and reused for every row
		if (!flag) {

			// flag is set while the download runs and stays set only after a successful one, so a
			// failed fetch is tried again on the next getView call.
			flag = true;
			// The URL comes from whichever row is bound while no download is running or done, so
			// after a failure the retry uses the next bound row's avatar_url.
			final String avatarUrl = tweet.get("avatar_url");
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					try {
						return fileDownloader.getBitmapFromUrl(avatarUrl);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					if (result != null) {
						bmapImg = result;
						// Rows drawn while it loaded are drawn again with the avatar.
						notifyDataSetChanged();
					} else {
						flag = false;
					}
				}
			}.execute();
		}
		// Set on every bind, so a recycled row shows the shared avatar or, before it loads, no
		// image.
		avatar.setImageBitmap(bmapImg);
		return vi;
	}

}
