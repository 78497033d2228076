package com.miralio.lntrafik.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.activities.aveMapView;
import com.miralio.lntrafik.adapters.EmailAdapter;
import com.miralio.lntrafik.adapters.MapAdapter;
import com.miralio.lntrafik.adapters.PhoneAdapter;
import com.miralio.lntrafik.helpers.JSONParser;
import com.miralio.lntrafik.helpers.NetworkHelper;
import com.miralio.lntrafik.layouts.Forms;
import com.miralio.lntrafik.widget.FormWidget;

import org.json.JSONObject;

/**
 * A title and one tappable row for a phone number, an e-mail address or a map. The row is the one
 * view of PhoneAdapter, EmailAdapter or MapAdapter. Phone asks first and then opens the dialer,
 * e-mail opens the mail composer, and map opens the map screen screenId. It sends nothing.
 */
public class FormListElement extends FormWidget {

	protected TextView _title;
	protected View _row;
	private String type, value;
	private int screenId;
	private Context context;

	public FormListElement(Context context, String title, String type, String value,
			Drawable cellBg, Typeface face, int textColor, int txtSiz, int rowHeight, int screenId) {
		super(context, title, cellBg);

		this.context = context;
		this.type = type;
		this.value = value;
		this.screenId = screenId;

		_title = styled(new TextView(context), title, face, textColor, txtSiz);

		BaseAdapter adapter;
		if (type.equals(Forms.Ave_Type_Phone))
			adapter = new PhoneAdapter(context, value, face, textColor, txtSiz);
		else if (type.equals(Forms.Ave_Type_Email))
			adapter = new EmailAdapter(context, value, face, textColor, txtSiz);
		else
			adapter = new MapAdapter(context, value, face, textColor, txtSiz);
		_row = adapter.getView(0, null, _layout);
		_row.setLayoutParams(Forms.defaultLayoutParams);
		_row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				open();
			}
		});

		_layout.setGravity(Gravity.CENTER_VERTICAL);
		_layout.addView(_title);
		_layout.addView(_row);
	}

	private void open() {
		if (type.equals(Forms.Ave_Type_Phone)) {
			new AlertDialog.Builder(context)
					.setTitle(value)
					.setMessage(R.string.are_you_sure_want_to_call)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", value, null)));
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
		} else if (type.equals(Forms.Ave_Type_Email)) {
			context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", value, null)));
		} else {
			// As the menus open a screen: online the screen document travels as "jObj", offline
			// aveMapView reads it itself by screenId.
			NetworkHelper networkHelper = new NetworkHelper(context);
			Intent newIntent = new Intent(context, aveMapView.class);
			newIntent.putExtra("screenId", screenId);
			if (networkHelper.isConnected()) {
				JSONObject jObj = new JSONParser().getJSONFromLocalByID(context, String.valueOf(screenId), true, networkHelper.isConnected());
				newIntent.putExtra("jObj", jObj.toString());
			}
			new MiraLioApplication().setInnerStep(1);
			context.startActivity(newIntent);
		}
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String value) {
		// Forms passes the raw, unlocalised item value; the localised one from the constructor
		// stays.
	}
}
