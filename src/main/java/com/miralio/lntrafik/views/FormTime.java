/*
 * Builds a form row with a label and a read-only text field that opens a 24-hour time picker when
 * tapped. The constructor adds an empty pair under the JSON component's "id" to the shared
 * nameValue list, and also to mandatoryValue when mandatory is "YES". Picking a time formats it as
 * HH:mm, shows it in the field and writes it into those pairs under a key rebuilt from the field's
 * view id. getValue always returns an empty string and setValue does nothing, so the picked time
 * reaches other code only through the shared lists.
 */
package com.miralio.lntrafik.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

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

public class FormTime extends FormWidget {

	protected TextView _label;
	protected EditText _input;
	protected TimePicker _time;
	private List<NameValuePair> nameValue;
	private List<NameValuePair> mandatoryValue;
	protected static String id, val;
	private int index;
	
	public FormTime(final Context context, String comp,
			Drawable cellBg, Typeface face, int textColor, int txtSiz,
			int rowHeight, String mandatory, List<NameValuePair> nameValue,
			JSONObject txtComp, List<NameValuePair> mandatoryValue) throws JSONException {
		super(context, comp, cellBg);
		
		this.nameValue = nameValue;
		this.mandatoryValue = mandatoryValue;
		id = txtComp.getString("id");
		val = txtComp.getString("value");
		index = nameValue.size() + 1;
		final Calendar c = Calendar.getInstance();
		// The picker first opens on the current time. Each pick replaces hour and min, so
		// reopening the picker shows the last chosen time.
		hour = c.get(Calendar.HOUR_OF_DAY);
		min = c.get(Calendar.MINUTE);
		
		// "id_3" gives view id 3, which onTimeSet turns back into the key "id_3". An id without a
		// number after its first underscore throws here.
		int timeId = Integer.parseInt(id.split("_")[1]);
		
		try{
			nameValue.add(new BasicNameValuePair(txtComp.getString("id"), ""));
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		
		String label_tmp = comp;
		if (mandatory.equals("YES")) {
			mandatoryValue.add(new BasicNameValuePair(txtComp.getString("id"), ""));
			label_tmp = comp + "<font color=" + context.getString(R.string.mandatory_color) + ">*</font>";
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0,0,0,0);
		
		_label = new TextView(context);
		_label.setText(Html.fromHtml(label_tmp));
		_label.setLayoutParams(Forms.defaultLayoutParams);
		_label.setTypeface(face);
		_label.setTextColor(textColor);
		_label.setTextSize(txtSiz);
		
		_input = new EditText(context);
		_input.setId(timeId);
		// With no input type and no focus, the keyboard never appears and the text changes only
		// through the picker.
		_input.setInputType(InputType.TYPE_NULL);
		_input.setFocusable(false);
		_input.setLayoutParams(params);
		_input.setTypeface(face);
		_input.setTextSize(txtSiz);
		_input.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The final true asks for a 24-hour clock. timeSetListener is a field initialised
				// before the constructor body runs, so it is already set by the time the field can
				// be tapped.
				TimePickerDialog timePickerDialog = new TimePickerDialog(context, timeSetListener, hour, min, true);
				timePickerDialog.show();
			}
		});
		
		_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
			}
		});
		
		_layout.setGravity(Gravity.CENTER_VERTICAL);
		_layout.addView(_label);
		_layout.addView(_input);
	}
	
	int hour,min;
	// Shows the picked time and stores it under this field's key, mirroring it into the mandatory list
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			hour = hourOfDay;
			min = minute;
			// Hours and minutes are zero-padded, so 9:05 is shown and stored as "09:05".
			String time = String.format(Locale.US, "%02d:%02d", hour, min);
			_input.setText(time);
			// The key matches the constructor's pair only when the JSON id starts with "id_";
			// otherwise no pair matches and a new one is appended.
			String keyName = "id_" + _input.getId();
			boolean exist = false;
			int indexOfMandatory = 0;
			boolean isMandatory = false;
			// If the key appears more than once, only the last match in mandatoryValue is updated,
			// while every matching nameValue pair gets the time.
			for (int i = 0; i < mandatoryValue.size(); i++) {
				if (mandatoryValue.get(i).getName().equals(keyName)) {
					isMandatory = true;
					indexOfMandatory = i;
				}
			}
			for (int i = 0; i < nameValue.size(); i++) {
				if (nameValue.get(i).getName().equals(keyName)) {
					nameValue.set(i, new BasicNameValuePair(keyName, time));
					if (isMandatory)
						mandatoryValue.set(indexOfMandatory, new BasicNameValuePair(keyName, time));
					exist = true;
				}
			}

			if (!exist) {
				nameValue.add(new BasicNameValuePair(keyName, time));
				if (isMandatory)
					mandatoryValue.set(indexOfMandatory, new BasicNameValuePair(keyName, time));
			}
		}
	};

	@Override
	public String getValue() {
		return "";
	}

	@Override
	public void setValue(String value) {
		
	}
}
