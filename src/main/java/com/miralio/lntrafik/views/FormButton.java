package com.miralio.lntrafik.views;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.miralio.lntrafik.R;
import com.miralio.lntrafik.layouts.Forms;
import com.miralio.lntrafik.widget.FormWidget;

/**
 * The Send button at the end of a form. It posts the form through Forms.sendForm(), which shows
 * its own message when the form is not sent; on success it thanks the user.
 */
public class FormButton extends FormWidget {

	protected Button _button;

	public FormButton(final Context context, String label,
			Drawable cellBg, Typeface face, int textColor, int txtSiz, int rowHeight) {
		super(context, label, cellBg);

		_button = styled(new Button(context), context.getText(R.string.Send), face, textColor, txtSiz);
		_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Forms.sendForm()) {
					new AlertDialog.Builder(context)
							.setTitle(R.string.thank_you)
							.setMessage(R.string.entered_information_is_sent_successfully)
							.setPositiveButton(R.string.OK, null)
							.show();
				}
			}
		});

		_layout.setGravity(Gravity.CENTER_VERTICAL);
		_layout.addView(_button);
	}

	@Override
	public String getValue() {
		return "";
	}

	@Override
	public void setValue(String value) {
		// Forms calls this with null; the button holds no value.
	}
}
