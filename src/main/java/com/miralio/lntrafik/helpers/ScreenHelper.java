package com.miralio.lntrafik.helpers;

import android.content.Context;
import android.graphics.Color;

import com.miralio.lntrafik.MiraLioApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Colours of the JSON documents. A colour object is
 * {"red": 0-255, "green": 0-255, "blue": 0-255, "alpha": 0-255}.
 */
public class ScreenHelper {

	/** Selected tab background when no title colour was stored. */
	private static final int DEFAULT_HOVER_COLOR = Color.argb(255, 64, 64, 64);

	private Context context;

	public ScreenHelper(Context context) {
		this.context = context;
	}

	/**
	 * The colour as given.
	 */
	public int setColorUnselected(JSONObject colorObj) throws JSONException {
		return Color.argb(colorObj.getInt("alpha"), colorObj.getInt("red"),
				colorObj.getInt("green"), colorObj.getInt("blue"));
	}

	/**
	 * The same colour darker: red, green and blue halved, alpha kept.
	 */
	public int setColorSelected(JSONObject colorObj) throws JSONException {
		return Color.argb(colorObj.getInt("alpha"), colorObj.getInt("red") / 2,
				colorObj.getInt("green") / 2, colorObj.getInt("blue") / 2);
	}

	/**
	 * Background of the selected tab: the selected title colour stored by
	 * MiraLioApplication.setTitleSelectedColor, or a dark grey when none was stored.
	 */
	public int setColorHover() {
		int color = MiraLioApplication.getTitleSelectedColor();
		if (color == 0) {
			return DEFAULT_HOVER_COLOR;
		}
		return color;
	}
}
