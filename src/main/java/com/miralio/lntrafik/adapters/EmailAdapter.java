/*
 * A one-row list adapter that shows a single email address. The font, colour and size are passed
 * to the constructor. They are stored in static fields that getView applies each time it fills the
 * row, reusing a row view when one is offered.
 */
package com.miralio.lntrafik.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;

public class EmailAdapter extends BaseAdapter {

	private Activity activity;
	private static LayoutInflater inflater = null;
	public MiraLioApplication app = new MiraLioApplication();
	public String address;
	/**
	 * Static, so constructing another EmailAdapter changes the style every existing instance uses
	 * on its next getView.
	 */
	public static int fontColor;
	public static int fontSize;
	public static Typeface tableFont;
	public Context context;

	public EmailAdapter(Context context, String address, Typeface tableFont,
			int fontColor, int fontSize) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.address = address;
		EmailAdapter.fontColor = fontColor;
		EmailAdapter.fontSize = fontSize;
		EmailAdapter.tableFont = tableFont;
	}

	/**
	 * There is always exactly one row: the address.
	 */
	public int getCount() {
		return 1;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Text and style are set on every call, so a reused view always shows the current values.
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.form_mail, null);
		TextView text = (TextView) vi.findViewById(R.id.mail_address);
		text.setText(address);
		text.setTypeface(tableFont);
		text.setTextColor(fontColor);
		text.setTextSize(fontSize);
		return vi;
	}
}
