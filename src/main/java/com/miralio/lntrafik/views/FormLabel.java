package com.miralio.lntrafik.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

import com.miralio.lntrafik.widget.FormWidget;

/**
 * Read-only row: a title and a text, both already localised. It sends nothing.
 */
public class FormLabel extends FormWidget {

	protected TextView _title;
	protected TextView _text;

	public FormLabel(Context context, String title, String text,
			Drawable cellBg, Typeface face, int textColor, int txtSiz, int rowHeight) {
		super(context, title, cellBg);

		_title = styled(new TextView(context), title, face, textColor, txtSiz);
		_text = styled(new TextView(context), text, face, textColor, txtSiz);

		_layout.setGravity(Gravity.CENTER_VERTICAL);
		_layout.addView(_title);
		_layout.addView(_text);
	}

	@Override
	public String getValue() {
		return _text.getText().toString();
	}

	@Override
	public void setValue(String value) {
		// Forms passes the raw, unlocalised item value; the localised text from the constructor
		// stays.
	}
}
