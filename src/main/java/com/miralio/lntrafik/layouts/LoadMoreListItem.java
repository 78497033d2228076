package com.miralio.lntrafik.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miralio.lntrafik.R;

/**
 * The "load more" footer of a list (root of layout load_more): it shows
 * either the load_more text or the progress spinner.
 */
public class LoadMoreListItem extends LinearLayout {

	public LoadMoreListItem(Context context) {
		super(context);
	}

	public LoadMoreListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showFooterText() {
		TextView text = (TextView) findViewById(R.id.load_more_text);
		text.setText(R.string.load_more);
		text.setVisibility(View.VISIBLE);
		findViewById(R.id.load_more_progress).setVisibility(View.GONE);
	}

	public void showProgress() {
		findViewById(R.id.load_more_text).setVisibility(View.GONE);
		findViewById(R.id.load_more_progress).setVisibility(View.VISIBLE);
	}
}
