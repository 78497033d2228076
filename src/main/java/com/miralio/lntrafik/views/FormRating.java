package com.miralio.lntrafik.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.miralio.lntrafik.widget.FormWidget;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Labelled star rating with ratingLevel whole stars. The number of stars is stored as an integer
 * string in nameValue and, when mandatory, in mandatoryValue; until the first rating the pair
 * stays empty.
 */
public class FormRating extends FormWidget {

	protected TextView _label;
	protected RatingBar _rating;

	public FormRating(Context context, String comp, int ratingLevel,
			Drawable cellBg, Typeface face, int textColor, int txtSiz,
			int rowHeight, String mandatory, List<NameValuePair> nameValue,
			JSONObject txtComp, List<NameValuePair> mandatoryValue) throws JSONException {
		super(context, comp, cellBg);

		_id = txtComp.getString("id");
		int ratingId = Integer.parseInt(_id.split("_")[1]);

		_label = styled(new TextView(context), register(context, comp, mandatory, nameValue, mandatoryValue), face, textColor, txtSiz);

		_rating = new RatingBar(context);
		_rating.setId(ratingId);
		// A rating bar shows as many stars as its width allows, so it must wrap its content.
		_rating.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		_rating.setNumStars(ratingLevel);
		_rating.setStepSize(1);
		_rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
				store(getValue());
			}
		});

		_layout.setGravity(Gravity.CENTER_VERTICAL);
		_layout.addView(_label);
		_layout.addView(_rating);
	}

	@Override
	public String getValue() {
		return String.valueOf((int) _rating.getRating());
	}

	@Override
	public void setValue(String value) {
		// Only a number of stars presets the bar; the item's usual empty value leaves it unrated.
		if (value != null && value.matches("\\d+"))
			_rating.setRating(Integer.parseInt(value));
	}
}
