/*
 * Shows a grid of thumbnails for the "images" array in the "jObj" extra, and tapping one opens
 * ImagePagerActivity at that position with the full URL list. Each URL is also registered with
 * Constants.addImage under its index. Offline, only a toast is shown, and the grid is left without
 * an adapter.
 */
package com.miralio.lntrafik.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.helpers.JSONParser;
import com.miralio.lntrafik.helpers.NetworkHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class avePhotoGalleryView extends AveActivity {

	private ImageAdapter imageAdapter;
	private GridView gridView;
	private NetworkHelper networkHelper = new NetworkHelper(this);
	/**
	 * Starts as an empty array, so if parsing fails the adapter reports zero items instead of
	 * failing on null.
	 */
	private String[] imageURLs = new String[0];
	/**
	 * Static, so the last parsed gallery JSON is shared across instances.
	 */
	public static JSONObject jObj = null;
	public JSONArray jsonArray;
	RelativeLayout gallery_relative_layout;
	public JSONParser jParser = new JSONParser();
	DisplayImageOptions options;
	int screenId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		gallery_relative_layout = (RelativeLayout) findViewById(R.id.gallery_layout);
		
		app = (MiraLioApplication) getApplication();

		if (networkHelper.isConnected()) {

			// In stage mode, a refresh button is added to the gallery layout.
			if (MiraLioApplication.MiraLio_Stage != false) {
				setRelativeLayoutRefreshButton(context, gallery_relative_layout,
						getIntent(), this);
			}
			screenId = getIntent().getExtras().getInt("screenId");
			gridView = (GridView) findViewById(R.id.gallery_grid_view);

			try {
				jObj = new JSONObject(getIntent().getStringExtra("jObj"));

				jsonArray = jObj.getJSONArray("images");
				imageURLs = new String[jsonArray.length()];

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);

					imageURLs[i] = jsonObject.getString("URL");
					Constants.addImage(imageURLs[i],i);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The adapter is set even after a parse error, which gives an empty or partial grid.
			gridView.setAdapter(new ImageAdapter());
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {


					startImagePagerActivity(position);
				}
			});


			
			// Built after setAdapter, but before the grid lays out its cells, which happens after
			// onCreate returns. A placeholder covers loading, empty and failed images. No caching
			// is used, and RGB_565 takes 2 bytes per pixel against ARGB_8888's 4.
			options = new DisplayImageOptions.Builder().showStubImage(R.drawable.no_image)
			.showImageForEmptyUri(R.drawable.no_image).showImageOnFail(R.drawable.no_image)
			.cacheInMemory(false).cacheOnDisc(false)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
	 
		} else {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.please_check_your_internet_connection),
					Toast.LENGTH_LONG).show();
		}

	}

	private void startImagePagerActivity(int position) {
		// The pager receives every URL plus the tapped index, so it can page through the whole
		// gallery.
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra(Constants.Extra.IMAGES, imageURLs);
		intent.putExtra(Constants.Extra.IMAGE_POSITION, position);
		startActivity(intent);
	}
	
	class AddImageTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... unused) {

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... unused) {
			imageAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Dismisses only when a dialog exists and is still showing.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Item count comes from imageURLs, and each item id is its position.
	 */
	public class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imageURLs.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ImageView imageView = new ImageView(context);
			// Reuses the recycled view when the grid supplies one; otherwise it inflates
			// item_grid_image.
			if (convertView == null) {
				imageView = (ImageView) getLayoutInflater().inflate(
						R.layout.item_grid_image, parent, false);
			} else {
				imageView = (ImageView) convertView;
			}
			// The loader fills the view asynchronously using the options above.
			imageLoader.displayImage(imageURLs[position],imageView,options);
			return imageView;
		}

	}



}
