package com.miralio.lntrafik.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.miralio.lntrafik.layouts.Forms;
import com.miralio.lntrafik.widget.FormWidget;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Check box that carries its own label. Its state is stored in nameValue as "YES" or "NO"; a check
 * box is never mandatory.
 */
public class FormCheckBox extends FormWidget {

	protected CheckBox _check;
	private List<NameValuePair> nameValue;
	private String id;

	public FormCheckBox(Context context, String comp,
			Drawable cellBg, Typeface face, int textColor, int txtSiz,
			int rowHeight, List<NameValuePair> nameValue, JSONObject txtComp) throws JSONException {
		super(context, comp, cellBg);

		this.nameValue = nameValue;
		id = txtComp.getString("id");
		int checkId = Integer.parseInt(id.split("_")[1]);
		nameValue.add(new BasicNameValuePair(id, ""));

		_check = new CheckBox(context);
		_check.setId(checkId);
		_check.setText(comp);
		_check.setLayoutParams(Forms.defaultLayoutParams);
		_check.setTypeface(face);
		_check.setTextColor(textColor);
		_check.setTextSize(txtSiz);
		_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				store();
			}
		});

		_layout.setGravity(Gravity.CENTER_VERTICAL);
		_layout.addView(_check);
	}

	private void store() {
		for (int i = 0; i < nameValue.size(); i++)
			if (nameValue.get(i).getName().equals(id))
				nameValue.set(i, new BasicNameValuePair(id, getValue()));
	}

	@Override
	public String getValue() {
		return _check.isChecked() ? "YES" : "NO";
	}

	@Override
	public void setValue(String value) {
		// "YES" checks the box, anything else clears it; the state is stored either way, so an
		// untouched box is sent as "NO".
		_check.setChecked("YES".equals(value));
		store();
	}
}
