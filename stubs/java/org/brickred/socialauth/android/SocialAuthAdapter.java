/*
 * Stand-in for SocialAuthAdapter of SocialAuth Android, which no registry serves.
 * It builds the share bar (one logo button per provider). The sign-in services cannot be
 * reached here: Facebook and Twitter answer with an error, e-mail completes as "share_mail"
 * so the app's own mail chooser opens, and status updates always fail.
 */
package org.brickred.socialauth.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SocialAuthAdapter {

	public enum Provider {
		FACEBOOK, TWITTER, EMAIL
	}

	private final DialogListener listener;
	private final List<Provider> providers = new ArrayList<Provider>();
	private final Map<Provider, Integer> logos = new HashMap<Provider, Integer>();
	private final Map<Provider, String> callBacks = new HashMap<Provider, String>();
	private Provider currentProvider;

	public SocialAuthAdapter(DialogListener listener) {
		this.listener = listener;
	}

	public void addProvider(Provider provider, int logoResId) {
		providers.add(provider);
		logos.put(provider, logoResId);
	}

	public void addCallBack(Provider provider, String callbackUrl) {
		callBacks.put(provider, callbackUrl);
	}

	public void enable(LinearLayout bar) {
		for (final Provider provider : providers) {
			ImageView button = new ImageView(bar.getContext());
			button.setImageResource(logos.get(provider));
			button.setContentDescription(provider.name().toLowerCase());
			button.setLayoutParams(new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1f));
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					authorize(provider);
				}
			});
			bar.addView(button);
		}
	}

	private void authorize(Provider provider) {
		currentProvider = provider;
		if (provider == Provider.EMAIL) {
			Bundle values = new Bundle();
			values.putString("provider", "share_mail");
			listener.onComplete(values);
		} else {
			listener.onError(new SocialAuthError(provider.name().toLowerCase()
					+ " cannot be reached", null));
		}
	}

	public void updateStatus(String message, SocialAuthListener<Integer> listener,
			boolean shareOption) {
		String name = currentProvider == null ? "provider" : currentProvider.name().toLowerCase();
		listener.onError(new SocialAuthError(name + " cannot be reached, status not updated", null));
	}
}
