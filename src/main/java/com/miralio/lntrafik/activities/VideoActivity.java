package com.miralio.lntrafik.activities;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miralio.lntrafik.R;

/**
 * Plays a video: shows the page given in the "web_url" extra (the YouTube
 * page of the video) in a WebView.
 */
public class VideoActivity extends AveActivity {

	private WebView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_view);

		videoView = (WebView) findViewById(R.id.video_view);
		videoView.getSettings().setJavaScriptEnabled(true);
		videoView.setWebViewClient(new WebViewClient());
		videoView.setWebChromeClient(new WebChromeClient());
		videoView.loadUrl(getIntent().getStringExtra("web_url"));
	}

	@Override
	protected void onPause() {
		videoView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		videoView.onResume();
	}

	@Override
	protected void onDestroy() {
		videoView.destroy();
		super.onDestroy();
	}
}
