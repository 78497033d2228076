/*
 * Builds a form row of a label and a read-only text field that only a date picker dialog can fill.
 * The constructor registers the field through FormWidget.register, which returns the label text,
 * and takes the view id from the item's "id". A tap opens the picker at the held year, month and
 * day. onDateSet keeps the pick and formats it, and setValue shows the text and hands it to store,
 * so picked dates and dates set from outside are stored the same way.
 */
package com.miralio.lntrafik.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miralio.lntrafik.widget.FormWidget;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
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
	// The picker starts at today, and each pick becomes the next starting point.
	int year, month, day;

	public FormDate(final Context context, String comp,
			Drawable cellBg, Typeface face, int textColor, int txtSiz,
			int rowHeight, String mandatory, List<NameValuePair> nameValue,
			JSONObject txtComp, List<NameValuePair> mandatoryValue) throws JSONException {
		super(context, comp, cellBg);

		_id = txtComp.getString("id");
		// The part after the first underscore must be an integer, so "date_7" gives view id 7; an
		// id with no underscore or a non-numeric part throws.
		int dateId = Integer.parseInt(_id.split("_")[1]);
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0 for January, the same numbering DatePickerDialog takes and
		// returns.
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);

		_label = styled(new TextView(context), register(context, comp, mandatory, nameValue, mandatoryValue), face, textColor, txtSiz);

		_input = new EditText(context);
		_input.setId(dateId);
		// As in FormTime, text only arrives through the picker.
		_input.setInputType(InputType.TYPE_NULL);
		// With focus off, a tap goes straight to the click listener instead of first focusing the
		// field.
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

	/**
	 * Field initialisers run before the constructor body, so the listener already exists when any
	 * dialog is opened.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int y, int monthOfYear, int dayOfMonth) {
			year = y;
			month = monthOfYear;
			day = dayOfMonth;
			// The month arrives counted from 0, so 4 March 2026 comes in as (2026, 2, 4) and
			// becomes "04.03.2026"; Locale.US keeps the digits ASCII.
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
		store(value);
	}
}
