/*
 * Shows a Google map for one screen described by a JSON object. When the network is connected, the
 * object comes from an intent extra; otherwise it is loaded from local storage by screen id. The
 * object sets the camera center, one marker per entry in "flags", the map type and whether the
 * user's location is shown. onResume checks that Google Play services are usable, and a back press
 * clears the map.
 */
package com.miralio.lntrafik.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.helpers.FileDownloader;
import com.miralio.lntrafik.helpers.JSONParser;
import com.miralio.lntrafik.helpers.NetworkHelper;
import com.miralio.lntrafik.helpers.ScreenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class aveMapView extends FragmentActivity {
	private GoogleMap myMap;
	private MiraLioApplication app;
	/**
	 * Static, so it keeps the JSON of the most recently opened map screen across instances.
	 */
	public static  JSONObject jObj = null;

	private AveActivity mainAct;
	protected ProgressDialog progressDialog;
	public Context context;
	public JSONArray jsonArray;
	 /**
	  * Request code passed to the Play services error dialog.
	  */
	 final int RQS_GooglePlayServices = 1;
	 private NetworkHelper networkHelper = new NetworkHelper(this);
	 public ScreenHelper screenHelper = new ScreenHelper(this);
	 public FileDownloader fileDownloader = new FileDownloader();
	 public JSONParser jParser = new JSONParser();
	 public  LatLng location = null;
	 public LatLng flag = null;
	 public  String showUserLocation = null;
	 public  String mapType="s";
	 public  String title="";
	 public  String detail="";
	 private float zoomRange =0;
	 private int viewAreaMeters = 0;
	 private RelativeLayout map_relative_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		map_relative_layout = (RelativeLayout)findViewById(R.id.map_layout);
		context = getApplicationContext();
		mainAct = new AveActivity();
		// The launching intent must carry extras with a "screenId" int, which also keys the
		// offline lookup.
		int screenId = getIntent().getExtras().getInt("screenId");
		SupportMapFragment mySupportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		myMap = mySupportMapFragment.getMap();
		try {
			if(networkHelper.isConnected())
				jObj = new JSONObject(getIntent().getStringExtra("jObj"));
			else jObj = jParser.getJSONFromLocalByID(context,new Integer(screenId).toString(), true, networkHelper.isConnected());
		if(MiraLioApplication.MiraLio_Stage ){
		 }
		// The literal string "null" marks missing coordinates; the whole block is then skipped, so
		// location stays null and the camera is not moved.
		if (!"null".equals(jObj.getString("lattitude")) && !"null".equals(jObj.getString("longitude"))) {
			location = new LatLng(Float.parseFloat(jObj.getString("lattitude")), Float.parseFloat(jObj.getString("longitude")));
			showUserLocation = jObj.getString("showUserLocation");
			viewAreaMeters = Integer.parseInt(jObj.getString("viewAreaInMeters"));
			mapType = jObj.getString("mapType");
			jsonArray = jObj.getJSONArray("flags");
			if (jsonArray.length() > 0) {
				// Each flag becomes a draggable marker with localized title and snippet; flag,
				// title and detail keep only the last entry's values.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
							flag = new LatLng(Float.parseFloat(jsonObject.getString("lattitude")), Float.parseFloat(jsonObject.getString("longitude")));
							title = mainAct.getLocalizedTitle(this,jsonObject.getString("title"));
							detail = mainAct.getLocalizedTitle(this,jsonObject.getString("detail"));
							myMap.addMarker(new MarkerOptions().position(flag).title(title).snippet(detail).draggable(true));
				}
			}
		}
	  }  catch (JSONException e) {
			// A parse error stops the remaining parsing; fields keep what was set so far, for
			// example mapType stays "s".
			e.printStackTrace();
	  } 
		// Only the exact string "YES" enables the location layer.
		if ("YES".equals(showUserLocation)){
			myMap.setMyLocationEnabled(true);
		}
		if(viewAreaMeters>0){
			// Integer division, for example 3000 meters gives 8000 / 3000 = 2, and any area above
			// 8000 meters gives 0.
			zoomRange = 8000 / viewAreaMeters;
		}
	 	// "h" selects hybrid, "std" selects normal, and "s" or any other value selects satellite.
	 	if (mapType.equals("h")) {
			myMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else if (mapType.equals("s")) {
			myMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		} else if (mapType.equals("std")) {
			myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else myMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		
		if (location != null) {
			// The zoom is fixed at 16 whatever viewAreaMeters holds.
			CameraUpdate targetArea = CameraUpdateFactory.newLatLngZoom(location,16f);
			myMap.animateCamera(targetArea);

		}

	}
//Check if Google Play services APK is available and up to date
	@Override
    protected void onResume() {
        super.onResume();
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(resultCode,
                    this, RQS_GooglePlayServices).show();
        }
    }
	// Zoom level at which the screen width covers roughly the given distance
	private float calculateZoomLevel(int meters) {
	    double equatorLength = 40075004; // the distance around the earth in meters
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int device_width = dm.widthPixels;
	    // device_width * metersPerPixel starts at the equator length, so the loop result does not
	    // depend on the screen width.
	    double metersPerPixel = equatorLength / device_width;
	    int zoomLevel = 1;
	    // Halves the covered distance until it is at most meters. For 1000 meters, 16 halvings
	    // give about 611 m and zoomLevel 17.
	    while ((device_width * metersPerPixel) > meters) {
	        metersPerPixel /= 2;
	        ++zoomLevel;
	    }
	    // This is negative when the loop overshoots, so it raises the result: (611 - 1000) / 1000
	    // ≈ -0.39, giving 17 - 2 + 0.39 ≈ 15.39.
	    float relativeError = (float) ((device_width * metersPerPixel - meters)/meters);
	    return zoomLevel - 2 - relativeError;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Removes the markers after the activity has handled the back press.
		myMap.clear();
	}
}
