/*
 * Builds a form row of a label and a multi-line text input. The constructor registers the field
 * through FormWidget.register, uses the returned text as the label and gives the input the view id
 * taken from the item's "id". A text watcher passes every edit to store, so typed text and text
 * set through setValue reach the stored values by one path.
 */
package com.miralio.lntrafik.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miralio.lntrafik.layouts.Forms;
import com.miralio.lntrafik.widget.FormWidget;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Labelled text area. Every edit is written into nameValue and, when the field is mandatory, into
 * mandatoryValue as well.
 */
public class FormEditText extends FormWidget {

	protected TextView _label;
	protected EditText _input;

	public FormEditText(Context context, String comp,
			Drawable cellBg, Typeface face, int textColor, int txtSiz,
			int rowHeight, String mandatory, List<NameValuePair> nameValue,
			JSONObject txtComp, List<NameValuePair> mandatoryValue) throws JSONException {
		super(context, comp, cellBg);

		_id = txtComp.getString("id");
		// "id_3" gives view id 3.
		int textId = Integer.parseInt(_id.split("_")[1]);

		_label = styled(new TextView(context), register(context, comp, mandatory, nameValue, mandatoryValue), face, textColor, txtSiz);

		_input = new EditText(context);
		_input.setId(textId);
		// The multi-line flag lets Enter insert line breaks; the minimum line count below only
		// sets the starting height, and the area still grows with its text.
		_input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// The item may give the height of the area in lines ("lineCount"); one line otherwise.
		_input.setMinLines(txtComp.optInt(Forms.Ave_Line_Count, 1));
		_input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		_input.setTypeface(face);
		_input.setTextSize(txtSiz);
		_input.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Gets the whole current text, not the change, so each keystroke stores the full value
			// and a cleared field stores "".
			public void afterTextChanged(Editable s) {
				store(s.toString());
			}
		});

		_layout.setGravity(Gravity.CENTER_VERTICAL);
		_layout.addView(_label);
		_layout.addView(_input);
	}

	@Override
	public String getValue() {
		// Reads the live text, which matches what the last edit stored.
		return _input.getText().toString();
	}

	@Override
	public void setValue(String value) {
		// The text watcher stores it.
		_input.setText(value);
	}
}
