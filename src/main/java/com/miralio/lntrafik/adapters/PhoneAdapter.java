/*
 * Shows one phone number as a single-row list: getCount is fixed at 1, and getView inflates the
 * phone row layout or reuses the recycled view, then styles the number's text with the font, color
 * and size given to the constructor.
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

public class PhoneAdapter extends BaseAdapter {

	private Activity activity;
	private static LayoutInflater inflater = null;
	public Context context;
	public MiraLioApplication app = new MiraLioApplication();
	/**
	 * These style fields are static, so constructing any PhoneAdapter overwrites the font, size
	 * and color that every existing instance uses on its next getView.
	 */
	public static Typeface tableFont;
	public static int fontSize;
	public static int fontColor;
	public String number;

	public PhoneAdapter(Context con, String num, Typeface tableFont, int fontColor, int fontSize) {
		inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		context = con;
		number = num;
		PhoneAdapter.fontColor = fontColor;
		PhoneAdapter.fontSize = fontSize;
		PhoneAdapter.tableFont = tableFont;
	}

	@Override
	public int getCount() {
		return 1;
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the number; getItemId does the same.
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
			vi = inflater.inflate(R.layout.form_phone, null);

		TextView number_text = (TextView)vi.findViewById(R.id.phone_number); 
		number_text.setText(number);
		number_text.setTypeface(tableFont);
		number_text.setTextColor(fontColor);
		number_text.setTextSize(fontSize);

		return vi;
	}

}
