/*
 * Draws video rows for aveYoutubeView from maps keyed by that class's KEY_ constants, styled by a
 * JSON screen description. getView inflates a row once and attaches a view holder, loading the
 * shared font and background drawable the first time. It then applies text sizes, colours and row
 * height on every call and formats the duration. Last, it starts an AsyncTask that fetches the
 * thumbnail through an in-memory LRU cache. The holder records which position it currently shows,
 * so a thumbnail that arrives late is displayed only if the row was not reused for another item.
 */
package com.miralio.lntrafik.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.activities.AveActivity;
import com.miralio.lntrafik.activities.aveYoutubeView;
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

public class LazyAdapter extends ArrayAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Static, so each new adapter replaces the inflater every instance uses.
	 */
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	public FileDownloader fileDownloader = new FileDownloader();
	public JSONObject jObj;
	public Context context;
	private LruCache<String, Bitmap> mMemoryCache;
	private ScreenHelper screenHelper;

	public LazyAdapter(Activity a, ArrayList<HashMap<String, String>> d,
			JSONObject aJSON, Context context) {
		// Passes a layout id and no items to ArrayAdapter. Row count and views come from the
		// overrides below, not from ArrayAdapter's own list.
		super(context, R.layout.video_list);
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
		screenHelper = new ScreenHelper(context);
		this.jObj = aJSON;
		this.context = context;
		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;

		// The cache size is in kilobytes. With a 64 MB heap, maxMemory is 65536 KB and the cache
		// holds up to 8192 KB of bitmaps.
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

			// A bitmap's weight is its byte size in KB. A 100x100 ARGB_8888 bitmap is 40000 bytes,
			// so it counts as 39. Older APIs compute the same figure from row bytes times height.
			@SuppressLint("NewApi")
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) ? (bitmap
						.getByteCount() / 1024) : (bitmap.getRowBytes()
						* bitmap.getHeight() / 1024);

			}
		};
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Shared by every row of this adapter and loaded on the first inflation that finds either one
	 * still null.
	 */
	private Drawable YoutubeListIItemBackground = null;
	private Typeface face = null;

	/**
	 * The first bitmap stored under a key is kept. Later puts for the same key are ignored, and so
	 * is a null bitmap (data that does not decode).
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (bitmap != null && getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Returns null when the key was never cached or has been evicted.
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	@SuppressWarnings("deprecation")
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ytbViewHolder holder;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.video_list_item, null);
			if (YoutubeListIItemBackground == null || face == null) {
				try {
					String listItemBackground = jObj.getJSONObject(
							"tableCellBackground").getString("name");
					face = Typeface.createFromAsset(context.getAssets(),
							"fonts/" + jObj.getString("tableFontName") + ".ttf");
					String backgroundItemPath = MiraLioApplication.Miralio_Preferences_FilePath
							+ "/" + listItemBackground + ".png";
					// In stage mode, the background image is downloaded from its imageURL when the
					// local file is absent, before it is decoded from the path below.
					if (MiraLioApplication.MiraLio_Stage) {
						File f = new File(backgroundItemPath);
						if (!f.exists())
							fileDownloader
									.downloadImageFromUrl(jObj
											.getJSONObject(
													"tableCellBackground")
											.getString("imageURL"));
					}
					YoutubeListIItemBackground = fileDownloader
							.ImageFromPath(backgroundItemPath);
				} catch (JSONException e1) {
					// On failure the font or background may stay null, so the next inflation tries
					// again.
					e1.printStackTrace();
				}
			}
			// The background is set only when a row is inflated. Recycled rows keep the one they
			// already have.
			vi.setBackgroundDrawable(YoutubeListIItemBackground);
			holder = new ytbViewHolder(vi);
			vi.setTag(holder);
		} else {
			holder = (ytbViewHolder) vi.getTag();
		}

		android.view.ViewGroup.LayoutParams params = holder.ytbThumb
				.getLayoutParams();
		try {
			// Stored first, so the holder tracks its current row even when the styling below
			// throws.
			holder.position = position;
			holder.ytbTitle.setTextSize(jObj.getInt("tableFontSize"));
			// Secondary text is 75% of the title size in integer math. For example, 18 becomes 13.
			holder.ytbArtist.setTextSize(jObj.getInt("tableFontSize") * 75
					/ 100);
			holder.ytbDuration.setTextSize(jObj.getInt("tableFontSize") * 75
					/ 100);
			holder.ytbTitle.setTypeface(face);
			holder.ytbArtist.setTypeface(face);
			int color = screenHelper.setColorUnselected((jObj
					.getJSONObject("tableTextColor")));
			int colorPlus = screenHelper.setColorSelected((jObj
					.getJSONObject("tableTextColor")));
			holder.ytbTitle.setTextColor(color);
			holder.ytbArtist.setTextColor(color);
			holder.ytbDuration.setTextColor(colorPlus);
			if (!jObj.getString("tableRowHeight").equals("null")) {
				DisplayMetrics dm = new DisplayMetrics();
				((Activity) context).getWindowManager().getDefaultDisplay()
						.getMetrics(dm);
				int device_height = dm.heightPixels;
				int layout_height = Math
						.round(Integer
								.parseInt(jObj.getString("tableRowHeight"))
								* device_height
								/ MiraLioApplication.MiraLio_Preferences_StandardHeight);
				vi.setMinimumHeight(layout_height);
				params.height = layout_height - 5;
				params.width = layout_height - 5;

			} else {
				// Without a configured row height, the thumbnail is sized from 80 through the
				// activity's device-height conversion.
				params.width = ((AveActivity)activity).getHeightForDevice(80);
				params.height = ((AveActivity)activity).getHeightForDevice(80);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		holder.ytbThumb.setLayoutParams(params);

		HashMap<String, String> video_item = new HashMap<String, String>();
		video_item = data.get(position);
		// Duration is in whole seconds and shown as m:ss. For example, 125 gives min 2 and sec 5,
		// displayed as "2:05". A non-numeric value throws NumberFormatException.
		int min = Integer.parseInt(video_item
				.get(aveYoutubeView.KEY_DURATION)) / 60;
		int sec = Integer.parseInt(video_item
				.get(aveYoutubeView.KEY_DURATION)) - (min * 60);
		final String thumb_url = video_item.get(aveYoutubeView.KEY_THUMB_URL);
		if (sec < 10) {
			holder.ytbDuration.setText(min + ":" + "0" + sec);
		} else {
			holder.ytbDuration.setText(min + ":" + sec);
		}
		holder.ytbTitle.setText(video_item.get(aveYoutubeView.KEY_TITLE));
		holder.ytbArtist.setText(video_item.get(aveYoutubeView.KEY_SUBTITLE));
		// The subtitle is hidden when the thumbnail is shorter than 300 px.
		if (holder.ytbThumb.getLayoutParams().height < 300) {
			holder.ytbArtist.setVisibility(View.GONE);
		}
		// A new task is started on every getView call, including for rows being recycled.
		new AsyncTask<ytbViewHolder, Void, Bitmap>() {
			private ytbViewHolder v;

			@Override
			protected Bitmap doInBackground(final ytbViewHolder... params) {
				v = params[0];
				Bitmap bm = null;
				try {
					// The cache is checked on the background thread. Two tasks for the same URL
					// may both download, and addBitmapToMemoryCache keeps whichever result arrives
					// first.
					bm = getBitmapFromMemCache(thumb_url);
					if (bm == null) {
						bm = fileDownloader.getBitmapFromUrl(thumb_url);
						addBitmapToMemoryCache(thumb_url, bm);
					}
				} catch (MalformedURLException e) {
					// On a failed download bm stays null, and onPostExecute then sets a null
					// bitmap on the row.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return bm;
			}

			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				// Compares the holder's latest position with the one captured when this task
				// started. If the row has since been rebound to another item, the result is
				// dropped so it cannot show the wrong thumbnail.
				if (v.position == position) {
					v.progress.setVisibility(View.GONE);
					v.ytbThumb.setVisibility(View.VISIBLE);
					v.ytbThumb.setImageBitmap(result);
				}
			}
		}.execute(holder);
		return vi;
	}

	/**
	 * Looks up the row's child views once at inflation, so recycled rows skip findViewById.
	 */
	class ytbViewHolder {
		public ytbViewHolder(View v) {
			ytbTitle = (TextView) v.findViewById(R.id.title);
			ytbArtist = (TextView) v.findViewById(R.id.artist);
			ytbDuration = (TextView) v.findViewById(R.id.duration);
			ytbThumb = (ImageView) v.findViewById(R.id.list_image);
			progress = (ProgressBar) v.findViewById(R.id.list_progress);
		}

		TextView ytbTitle;
		TextView ytbArtist;
		TextView ytbDuration;
		ImageView ytbThumb;
		ProgressBar progress;
		/**
		 * The position this row was last bound to, read by the thumbnail task to detect reuse.
		 */
		int position;
	}
}
