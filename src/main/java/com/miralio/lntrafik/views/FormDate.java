package com.miralio.lntrafik.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miralio.lntrafik.R;
import com.miralio.lntrafik.layouts.Forms;
import com.miralio.lntrafik.widget.FormWidget;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Date field. Tapping opens a date picker, and the result is written as day.month.year with
 * two-digit day and month (for example "05.03.2026") into nameValue and, when mandatory, into
 * mandatoryValue.
 */
public class FormDate extends FormWidget {

	protected TextView _label;
	protected EditText _input;
	private List<NameValuePair> nameValue;
	private List<NameValuePair> mandatoryValue;
	private String id;
	// The picker starts at today, and each pick becomes the next starting point.
	int year, month, day;

	public FormDate(final Context context, String comp,
			Drawable cellBg, Typeface face, int textColor, int txtSiz,
			int rowHeight, String mandatory, List<NameValuePair> nameValue,
			JSONObject txtComp, List<NameValuePair> mandatoryValue) throws JSONException {
		super(context, comp, cellBg);

		this.nameValue = nameValue;
		this.mandatoryValue = mandatoryValue;
		id = txtComp.getString("id");
		int dateId = Integer.parseInt(id.split("_")[1]);
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);

		nameValue.add(new BasicNameValuePair(id, ""));
		String label_tmp = comp;
		if (mandatory.equals("YES")) {
			mandatoryValue.add(new BasicNameValuePair(id, ""));
			label_tmp = comp + "<font color=" + context.getString(R.string.mandatory_color) + ">*</font>";
		}

		_label = new TextView(context);
		_label.setText(Html.fromHtml(label_tmp));
		_label.setLayoutParams(Forms.defaultLayoutParams);
		_label.setTypeface(face);
		_label.setTextColor(textColor);
		_label.setTextSize(txtSiz);

		_input = new EditText(context);
		_input.setId(dateId);
		// As in FormTime, text only arrives through the picker.
		_input.setInputType(InputType.TYPE_NULL);
		_input.setFocusable(false);
		_input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		_input.setTypeface(face);
		_input.setTextSize(txtSiz);
		_input.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new DatePickerDialog(context, dateSetListener, year, month, day).show();
			}
		});

		_layout.setGravity(Gravity.CENTER_VERTICAL);
		_layout.addView(_label);
		_layout.addView(_input);
	}

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int y, int monthOfYear, int dayOfMonth) {
			year = y;
			month = monthOfYear;
			day = dayOfMonth;
			setValue(String.format(Locale.US, "%02d.%02d.%d", day, month + 1, year));
		}
	};

	@Override
	public String getValue() {
		return _input.getText().toString();
	}

	@Override
	public void setValue(String value) {
		_input.setText(value);
		for (int i = 0; i < nameValue.size(); i++)
			if (nameValue.get(i).getName().equals(id))
				nameValue.set(i, new BasicNameValuePair(id, value));
		for (int i = 0; i < mandatoryValue.size(); i++)
			if (mandatoryValue.get(i).getName().equals(id))
				mandatoryValue.set(i, new BasicNameValuePair(id, value));
	}
}
