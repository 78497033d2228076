package com.miralio.lntrafik.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.miralio.lntrafik.widget.FormWidget;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Check box that carries its own label. Its state is stored in nameValue as "YES" or "NO"; a check
 * box is never mandatory.
 */
public class FormCheckBox extends FormWidget {

	protected CheckBox _check;

	public FormCheckBox(Context context, String comp,
			Drawable cellBg, Typeface face, int textColor, int txtSiz,
			int rowHeight, List<NameValuePair> nameValue, JSONObject txtComp) throws JSONException {
		super(context, comp, cellBg);

		_id = txtComp.getString("id");
		int checkId = Integer.parseInt(_id.split("_")[1]);
		register(context, comp, "NO", nameValue, null);

		_check = styled(new CheckBox(context), comp, face, textColor, txtSiz);
		_check.setId(checkId);
		_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				store(getValue());
			}
		});

		_layout.setGravity(Gravity.CENTER_VERTICAL);
		_layout.addView(_check);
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
		store(getValue());
	}
}
