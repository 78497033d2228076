/*
 * Stand-in for SupportMapFragment of the Google Maps Android API v2 (play-services-maps), which
 * no registry serves as a jar. No map tiles can be fetched here: the fragment shows a plain
 * light area and keeps one GoogleMap that records what the screen puts on it.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xE0));
		return view;
	}

	public GoogleMap getMap() {
		return map;
	}
}
