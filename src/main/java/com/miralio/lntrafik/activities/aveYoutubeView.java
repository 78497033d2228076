/*
 * Shows a list of videos described by a JSON string passed in the launching Intent under "jObj",
 * and opens the tapped one in VideoActivity. On every resume with a network connection it parses
 * "tableItems" into two things. One is an array of video URLs. The other is a list of maps keyed
 * by the KEY_ constants, which LazyAdapter reads to draw each row. A tap looks up the URL by row
 * position. Without a connection it shows a toast and closes.
 */
package com.miralio.lntrafik.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.adapters.LazyAdapter;
import com.miralio.lntrafik.helpers.FileDownloader;
import com.miralio.lntrafik.helpers.JSONParser;
import com.miralio.lntrafik.helpers.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class aveYoutubeView extends AveActivity {
	private NetworkHelper networkHelper = new NetworkHelper(this);
	public FileDownloader fileDownloader = new FileDownloader();
	private ListView list;
	private LazyAdapter adapter;
	public JSONArray jsonArray = null;
	public String[] urlList;
	protected ProgressDialog progressDialog;
	public JSONParser jParser = new JSONParser();
	private RelativeLayout video_relative_layout;
	/**
	 * Static, so the description parsed by the latest onResume is the one seen by every instance
	 * until the next parse replaces it.
	 */
	public static JSONObject jObj = null;
	/**
	 * Map keys shared with LazyAdapter, which reads each row's values back by exactly these names.
	 */
	public static final String KEY_VIDEO_URL = "video_url";
	public static final String KEY_TITLE = "title";
	public static final String KEY_SUBTITLE = "subtitle";
	public static final String KEY_DURATION = "duration";
	public static final String KEY_THUMB_URL = "thumb_url";
	public int Paging = 10;
	public Drawable YoutubeListIItemBackground = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_list);
		 
		video_relative_layout=(RelativeLayout)findViewById(R.id.video_relative_overlay);
		// The refresh overlay is attached only when the application's stage flag is set.
		if (MiraLioApplication.MiraLio_Stage) {
			setRelativeLayoutRefreshButton(context, video_relative_layout,getIntent(), this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh list on each resume, so coming back to this screen does not append the same rows
		// a second time.
		ArrayList<HashMap<String, String>> videoList = new ArrayList<HashMap<String, String>>();
		if (networkHelper.isConnected()) {
			try {
				// A missing extra or malformed JSON throws here and is caught below, leaving the
				// list empty.
				jObj = new JSONObject(getIntent().getStringExtra("jObj"));
				
				LinearLayout youtubeLayout = (LinearLayout) findViewById(R.id.video_layout);
				setLinearListBackground(aveYoutubeView.this, youtubeLayout, jObj);
				jsonArray = jObj.getJSONArray("tableItems");
				// Filled in step with videoList, so index i in both refers to the same item. A tap
				// on row 3 opens urlList[3].
				urlList = new String[jsonArray.length()];
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					urlList[i] = jsonObject.getString("youtubeURL");
					String video_url = jsonObject.getString("youtubeURL");
					String title = jsonObject.getString("title");
					String duration = jsonObject.getString("duration");
					String subtitle = jsonObject.getString("subtitle");
					String thumbUrl = jsonObject.getString("thumb");
					HashMap<String, String> map = new HashMap<String, String>();

					map.put(KEY_VIDEO_URL, video_url);
					map.put(KEY_TITLE, title);
					map.put(KEY_SUBTITLE, subtitle);
					map.put(KEY_DURATION, duration);
					map.put(KEY_THUMB_URL, thumbUrl);
					videoList.add(map);

				}
			} catch (Exception e) {
				// Any failure inside the loop is only logged. Rows added before it stay in the
				// list, and the adapter below is still built from them.
				Log.d(aveYoutubeView.class.getSimpleName(),
						String.valueOf(e));
			}

			list = (ListView) findViewById(R.id.video_list);
			adapter = new LazyAdapter(aveYoutubeView.this, videoList, jObj, aveYoutubeView.this);
			list.setAdapter(adapter);
			// Click event for single list row
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// getting values from selected ListItem
					final String url = urlList[position];
					// The row position indexes urlList directly, which relies on the adapter
					// showing rows in the same order they were parsed.
					Intent newIntent = new Intent(
							aveYoutubeView.this,
							VideoActivity.class);
					newIntent.putExtra("web_url", url);
					// If VideoActivity is already in the task, the activities above it are cleared
					// and it is brought to the front.
					newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(newIntent);
				}
			});
		} else {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.please_check_your_internet_connection), Toast.LENGTH_LONG)
					.show();
			// Closing right after the toast returns the user to the previous screen.
			finish();
		}
	}
}
