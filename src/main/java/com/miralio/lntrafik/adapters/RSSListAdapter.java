/*
 * Binds a list of feed posts to rows that show a title and a thumbnail. Row styling comes from the
 * JSON configuration object. The cell background and font are loaded on an inflated row while
 * either is still unset, and are then shared by later rows; size, color and row height are read
 * again on every getView. Thumbnails load in one AsyncTask per bind, checking an in-memory LRU
 * cache keyed by image URL before downloading. Each task carries the row's view holder and only
 * sets the image if the holder still shows the same position.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.activities.AveActivity;
import com.miralio.lntrafik.helpers.FileDownloader;
import com.miralio.lntrafik.helpers.JSONParser;
import com.miralio.lntrafik.helpers.ScreenHelper;
import com.miralio.lntrafik.util.ImageLoader;
import com.miralio.lntrafik.views.PostData;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RSSListAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	private static LayoutInflater inflater = null;
	public ArrayList<PostData> dataList;
	public ImageLoader imageLoader;
	public FileDownloader fileDownloader = new FileDownloader();
	public MiraLioApplication app = new MiraLioApplication();
	public Context context;
	private ScreenHelper screenHelper;
	private Drawable rssListIItemBackground = null;
	private Typeface face = null;
	public JSONParser jParser;
	public JSONObject jObj;
	private LruCache<String, Bitmap> mMemoryCache;

	public RSSListAdapter(Activity a, ArrayList<PostData> resultData, JSONObject jObject, Context con) {
		activity = a;
		dataList = resultData;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
		screenHelper = new ScreenHelper(con);
		jParser = new JSONParser();
		jObj = jObject;
		context = con;

		// Heap limit in kilobytes, the same unit sizeOf reports; a 64 MB heap gives 65536 here and
		// an 8192 KB cache.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			// Before HONEYCOMB_MR1, which lacks getByteCount, the byte size is computed as row
			// bytes times height instead.
			@SuppressLint("NewApi")
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.

				return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) ? bitmap.getByteCount() / 1024 : bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the PostData; getItemId does the same.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Kept in the row's tag so recycled rows skip findViewById; position records which row the
	 * holder currently shows, and the image task compares against it.
	 */
	class rssViewHolder {
		TextView rssTitle;
		ImageView rssAvatar, rssArrow;
		ProgressBar progress;
		int position;

		public rssViewHolder(View v) {
			rssTitle = (TextView) v.findViewById(R.id.rss_list_title);
			rssAvatar = (ImageView) v.findViewById(R.id.rss_list_image);
			rssArrow = (ImageView) v.findViewById(R.id.rss_arrow_image);
			progress = (ProgressBar) v.findViewById(R.id.list_progress);

		}
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// An existing entry is kept, and a second put for the same key is skipped, as is a null
		// bitmap (data that does not decode).
		if (bitmap != null && getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Returns null on a miss; it is called from the background task as well as from
	 * addBitmapToMemoryCache.
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		rssViewHolder holder = null;

		if (convertView == null) {
			vi = inflater.inflate(R.layout.rss_list_item, null);

			// Runs only on inflation; if a JSON key is missing the exception is logged and any
			// field not yet assigned stays null, so the load is tried again when the next row is
			// inflated.
			if (rssListIItemBackground == null || face == null) {
				try {

					String rssListIItemBckgrnd = jObj.getJSONObject("tableCellBackground").getString("name");

					face = Typeface.createFromAsset(context.getAssets(), "fonts/" + jObj.getString("tableFontName") + ".ttf");
					String backgroundItemPath = MiraLioApplication.Miralio_Preferences_FilePath + "/" + rssListIItemBckgrnd + ".png";
					// In stage mode the background is downloaded from its imageURL when the file
					// is not yet on disk; otherwise it is read straight from the preferences file
					// path.
					if (MiraLioApplication.MiraLio_Stage) {
						File f = new File(backgroundItemPath);
						if (!f.exists()) {
							fileDownloader.downloadImageFromUrl(jObj.getJSONObject("tableCellBackground").getString("imageURL"));
						}
					}
					rssListIItemBackground = fileDownloader.ImageFromPath(backgroundItemPath);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Only newly inflated rows get the background here; recycled rows keep the one they
			// already have.
			vi.setBackgroundDrawable(rssListIItemBackground);

			holder = new rssViewHolder(vi);
			vi.setTag(holder);
		} else {
			holder = (rssViewHolder) vi.getTag();
		}

		// The params are changed in place below and applied after the try, so after a JSON error
		// the avatar keeps whatever size the params already held.
		ViewGroup.LayoutParams params = holder.rssAvatar.getLayoutParams();

		try {
			holder.position = position;

			// A tableFontSize that reads as "null" leaves the text size unchanged; otherwise
			// getInt parses it.
			if (!jObj.getString("tableFontSize").equals("null")) {
				holder.rssTitle.setTextSize(jObj.getInt("tableFontSize"));
			}

			holder.rssTitle.setTypeface(face);

			int textColor = screenHelper.setColorUnselected(jObj.getJSONObject("tableTextColor"));
			holder.rssTitle.setTextColor(textColor);

			if (!jObj.getString("tableRowHeight").equals("null")) {
				DisplayMetrics dm = new DisplayMetrics();
				((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
				int device_height = dm.heightPixels;

				// Scales the configured height by the device's pixel height relative to the
				// standard height, e.g. 60 on a screen twice the standard height gives a 120 px
				// minimum row and a 115 px square avatar.
				int height = Math.round((Integer.parseInt(jObj.getString("tableRowHeight")) * device_height) / MiraLioApplication.MiraLio_Preferences_StandardHeight);

				vi.setMinimumHeight(height);

				params.height = height - 5;
				params.width = height - 5;
			} else {
				// Without a configured height the avatar is sized by the hosting activity's
				// device-height helper, so the adapter must be built with an AveActivity.
				params.width = ((AveActivity) activity).getHeightForDevice(80);
				params.height = ((AveActivity) activity).getHeightForDevice(80);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		holder.rssAvatar.setLayoutParams(params);

		PostData rss = new PostData();
		rss = dataList.get(position);

		final String avatar_url = rss.postGuid;

		holder.rssTitle.setText(rss.postTitle);

		// Rows without a URL hide the avatar at once; the task still runs, returns null and hides
		// it again.
		if (avatar_url == null || avatar_url.equals("")) {
			holder.rssAvatar.setVisibility(View.GONE);
		}

		// A task starts on every bind, so several can download the same URL before one reaches the
		// cache; addBitmapToMemoryCache keeps whichever is stored first.
		AsyncTask<rssViewHolder, Void, Bitmap> bitmapWorker = new AsyncTask<rssViewHolder, Void, Bitmap>() {
			private rssViewHolder v;

			@Override
			protected Bitmap doInBackground(rssViewHolder... params) {
				v = params[0];
				Bitmap bmap = null;

				try {

					// Cache first, then download; a failed download leaves bmap null, which is not
					// cached, so the next bind of that row tries again.
					if (avatar_url != null && !avatar_url.equals("")) {
						bmap = getBitmapFromMemCache(avatar_url);

						if (bmap == null) {
							bmap = fileDownloader.getBitmapFromUrl(avatar_url);

							addBitmapToMemoryCache(avatar_url, bmap);
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();

				}
				return bmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);

				// Drops the result when the holder was rebound to another position while the image
				// loaded.
				if (v.position == position) {
					v.progress.setVisibility(View.GONE);
					if (avatar_url != null && !avatar_url.equals("")) {
						v.rssAvatar.setVisibility(View.VISIBLE);
						v.rssAvatar.setImageBitmap(result);
					} else {
						v.rssAvatar.setVisibility(View.GONE);
					}
				}
			}
		};
		bitmapWorker.execute(holder);
		return vi;
	}

}
