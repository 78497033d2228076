package com.miralio.lntrafik.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import com.miralio.lntrafik.layouts.Forms;

import java.util.ArrayList;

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
