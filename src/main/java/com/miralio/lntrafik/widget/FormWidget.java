package com.miralio.lntrafik.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miralio.lntrafik.R;
import com.miralio.lntrafik.layouts.Forms;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Base of the form widgets. Each widget fills the vertical _layout (one form row with the cell
 * background) and keeps its own value; Forms sorts the widgets by priority and adds getView() to
 * the form.
 */
public abstract class FormWidget {

	protected LinearLayout _layout;
	protected Forms.FormWidgetToggleHandler _handler;
	protected String _property;
	protected int _priority;
	// The field's key and the shared lists its value is stored in (see register()).
	protected String _id;
	protected List<NameValuePair> _nameValue;
	protected List<NameValuePair> _mandatoryValue;

	public FormWidget(Context context, String property, Drawable cellBackground) {
		_property = property;
		_layout = new LinearLayout(context);
		_layout.setOrientation(LinearLayout.VERTICAL);
		_layout.setLayoutParams(Forms.defaultLayoutParams);
		// Forms hands the same drawable to every row, so each row draws its own copy; a shared
		// drawable would keep the bounds and callback of whichever row set them last.
		if (cellBackground != null)
			_layout.setBackgroundDrawable(cellBackground.getConstantState().newDrawable());
	}

	// Gives a label (or a check box or button) its text and the form's face, colour and size.
	protected static <T extends TextView> T styled(T view, CharSequence text, Typeface face, int textColor, int txtSiz) {
		view.setText(text);
		view.setLayoutParams(Forms.defaultLayoutParams);
		view.setTypeface(face);
		view.setTextColor(textColor);
		view.setTextSize(txtSiz);
		return view;
	}

	// Adds the empty pair of _id that store() overwrites by name to nameValue and, when mandatory
	// is "YES", to mandatoryValue; returns the label, with the mandatory mark when mandatory.
	protected CharSequence register(Context context, String comp, String mandatory,
			List<NameValuePair> nameValue, List<NameValuePair> mandatoryValue) {
		_nameValue = nameValue;
		_mandatoryValue = mandatoryValue;
		nameValue.add(new BasicNameValuePair(_id, ""));
		String label_tmp = comp;
		if (mandatory.equals("YES")) {
			mandatoryValue.add(new BasicNameValuePair(_id, ""));
			label_tmp = comp + "<font color=" + context.getString(R.string.mandatory_color) + ">*</font>";
		}
		return Html.fromHtml(label_tmp);
	}

	// Overwrites this field's pair in both lists (it is in mandatoryValue only when mandatory; a
	// check box has no mandatoryValue).
	protected void store(String text) {
		for (int i = 0; i < _nameValue.size(); i++)
			if (_nameValue.get(i).getName().equals(_id))
				_nameValue.set(i, new BasicNameValuePair(_id, text));
		if (_mandatoryValue != null)
			for (int i = 0; i < _mandatoryValue.size(); i++)
				if (_mandatoryValue.get(i).getName().equals(_id))
					_mandatoryValue.set(i, new BasicNameValuePair(_id, text));
	}

	public View getView() {
		return _layout;
	}

	public abstract String getValue();

	public abstract void setValue(String value);

	public void setPriority(int priority) {
		_priority = priority;
	}

	public int getPriority() {
		return _priority;
	}

	public String getPropertyName() {
		return _property;
	}

	/**
	 * No widget carries toggles, so the names to show or hide are always an empty list.
	 */
	public ArrayList<String> getToggledOn() {
		return new ArrayList<String>();
	}

	public ArrayList<String> getToggledOff() {
		return new ArrayList<String>();
	}

	public void setToggleHandler(Forms.FormWidgetToggleHandler handler) {
		_handler = handler;
	}

	public void setVisibility(int visibility) {
		_layout.setVisibility(visibility);
	}
}
