/*
 * Builds one form row from a JSON component: a label and a spinner filled with the caller's
 * options. The constructor adds an empty pair under the component's "id" to the shared nameValue
 * list, and also to mandatoryValue when mandatory is "YES". A listener attached later writes the
 * chosen option text into those pairs. getValue reports the chosen option's index in options as a
 * string, and setValue selects an option by its text. setToggleHandler swaps in a listener that
 * only notifies the toggle handler, and since a Spinner keeps one listener, whichever is set last
 * is the one that runs.
 */
package com.miralio.lntrafik.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.miralio.lntrafik.R;
import com.miralio.lntrafik.layouts.Forms;
import com.miralio.lntrafik.widget.FormWidget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FormSelection extends FormWidget {
	
	private boolean init = true;

	protected String[] _options;
	
	protected ArrayAdapter<String> _adapter;
	protected TextView _label;
	protected Spinner _spinner;
	
	protected Map<String, String> _propmap;
	private int countItems = 0;
	/**
	 * Static, so every instance overwrites the same id and val; the constructor reads id right
	 * after setting it.
	 */
	protected static String id,val;
	private List<NameValuePair> nameValue;
	private int index;

	public FormSelection(Context context, String label, String[] options,
			Drawable cellBackground, Typeface face, int labelColor,
			int labelFontSize, int labelFontHeight, String mandatory,
			List<NameValuePair> nameValue, JSONObject txtComp, List<NameValuePair> mandatoryValue) throws JSONException {
		super(context, label, cellBackground);
		
		this.nameValue = nameValue;
		id = txtComp.getString("id");
		val = txtComp.getString("value");
		index = nameValue.size() + 1;
		countItems++;
		
		// The id must be a prefix, an underscore and a number: "id_7" gives spinner id 7, which
		// the listener turns back into the key "id_7". Without a number after the first
		// underscore, this line throws.
		int spinnerId = Integer.parseInt(id.split("_")[1]);
		
		try{
			nameValue.add(new BasicNameValuePair(txtComp.getString("id"), ""));
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		String label_tmp = label;
		if (mandatory.equals("YES")) {
			mandatoryValue.add(new BasicNameValuePair(txtComp.getString("id"), ""));
			// Mandatory labels get an asterisk in the mandatory colour, which Html.fromHtml
			// renders.
			label_tmp = label + "<font color=" + context.getString(R.string.mandatory_color) + ">*</font>";
		}
	
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(0,0,0,0);
		_options = options;
		
		_label = new TextView(context);
		
		_label.setText(Html.fromHtml(label_tmp));
		_label.setLayoutParams(Forms.defaultLayoutParams);
		_label.setTypeface(face);
		_label.setTextColor(labelColor);
		_label.setTextSize(labelFontSize);
		
		_spinner = new Spinner(context);
		_spinner.setId(spinnerId);
		_spinner.setLayoutParams(params);
		_propmap = new HashMap<String, String>();
		_adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// A blank entry sits at position 0, so adapter positions run one ahead of options indexes
		// and the row starts with nothing chosen.
		_adapter.add(" ");
		_spinner.setAdapter(_adapter);
		_spinner.setSelection(0,false);
		_spinner.post(new Runnable() {
	        public void run() {
			// Store the chosen option under this field's key, and mirror it into the mandatory list
			_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View view,
						int pos, long id) {
					// The key is rebuilt from the spinner id rather than stored. It matches the
					// constructor's pair only when the JSON id starts with "id_"; otherwise no
					// pair matches and a new one is appended below.
					String spinnerKeyName = "id_" + _spinner.getId();
					
					boolean exist = false;
					int indexOfMandatory = 0; 
					boolean isMandatory = false;
					// If the key appears more than once, the index of the last match is the one
					// updated.
					for (int i = 0; i < mandatoryValue.size(); i++) {
						if (mandatoryValue.get(i).getName().equals(spinnerKeyName)) {
							isMandatory = true;
							indexOfMandatory = i;
						}
					}
					for (int i = 0; i < nameValue.size(); i++) {
						if (nameValue.get(i).getName().equals(spinnerKeyName)) {
							nameValue.set(i, new BasicNameValuePair(spinnerKeyName, _adapter.getItem(pos)));
							if (isMandatory)
								mandatoryValue.set(indexOfMandatory, new BasicNameValuePair(spinnerKeyName, _adapter.getItem(pos)));
							exist = true;
						}
					}
					if (!exist) {
						nameValue.add(new BasicNameValuePair(spinnerKeyName, _adapter.getItem(pos)));
						if (isMandatory)
							mandatoryValue.set(indexOfMandatory, new BasicNameValuePair(spinnerKeyName, _adapter.getItem(pos)));
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
					
			});
			
	        }
	      });
		
		int nKey = 0;
		try {
			for (nKey = 0; nKey < options.length; nKey++)
			{
				String symbol = options[nKey];
				String val = Integer.toString(nKey);
				_adapter.add(symbol);
				// Maps option text to its options index, not its adapter position: options
				// {"A","B"} fill the adapter as [" ","A","B"] and the map as A→"0", B→"1". A
				// repeated text keeps only its last index.
				_propmap.put(symbol, val);
			}
		}
		catch (Exception ex)
		{
			
		}

		_layout.setGravity(Gravity.CENTER_VERTICAL);
		_layout.addView(_label);
		_layout.addView(_spinner);
	}

	@Override
	public String getValue() {
		// Looks up the selected text in _propmap; the blank entry is not in the map, so with
		// nothing chosen this returns null.
		return _propmap.get(_adapter.getItem(_spinner.getSelectedItemPosition()));
	}

	@Override
	public void setValue(String value) {
		String symbol;
		try {
			for (int nKey = 0; nKey < _options.length; nKey++)
			{
				symbol = _options[nKey];
				// Matches on option text, not index. No match leaves the selection as it is, and a
				// repeated text selects its first adapter position.
				if (symbol.equals(value)) {
					_spinner.setSelection(_adapter.getPosition(symbol));
				}
			}
		}
		catch (Exception ex)
		{
			Log.i("Lykaion", ex.getMessage());
		}
	}
	
	@Override
	public void setToggleHandler(Forms.FormWidgetToggleHandler handler) {
		super.setToggleHandler(handler);
		_spinner.setOnItemSelectedListener(new SelectionHandler(this));
	}
	
	/**
	 * On each selection it passes the widget to the toggle handler; with a null handler nothing
	 * happens, and nothing is stored in nameValue.
	 */
	class SelectionHandler implements AdapterView.OnItemSelectedListener {
		
		protected FormWidget _widget;
		
		public SelectionHandler(FormWidget widget)
		{
			_widget = widget;
		}

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			if (_handler != null)
				_handler.toggle(_widget);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
		
	}
}
