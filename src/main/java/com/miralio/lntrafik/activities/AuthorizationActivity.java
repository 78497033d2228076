package com.miralio.lntrafik.activities;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

import twitter4j.auth.AccessToken;

/**
 * Signs the reader in to Twitter (OAuth 1.0a with signpost): gets a request token, shows the
 * authorize page in the WebView, catches the callback, trades the verifier for an access token
 * and stores it for MiraLioApplication.getUserToken(). AveActivity permits network access on
 * the UI thread.
 */
public class AuthorizationActivity extends AveActivity {

	public static final String CALLBACK = "lntrafik://twitter-callback";

	OAuthConsumer consumer;
	OAuthProvider provider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authorization_view);

		consumer = new DefaultOAuthConsumer(MiraLioApplication.TWITTER_CONSUMER_KEY,
				MiraLioApplication.TWITTER_CONSUMER_SECRET);
		provider = new DefaultOAuthProvider(MiraLioApplication.TWITTER_REQUEST_TOKEN_URL,
				MiraLioApplication.TWITTER_ACCESS_TOKEN_URL, MiraLioApplication.TWITTER_AUTHORIZE_URL);

		WebView webView = (WebView) findViewById(R.id.authorization);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(CALLBACK)) {
					finishAuthorization(Uri.parse(url).getQueryParameter("oauth_verifier"));
					return true;
				}
				return false;
			}
		});

		try {
			webView.loadUrl(provider.retrieveRequestToken(consumer, CALLBACK));
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}

	void finishAuthorization(String verifier) {
		try {
			provider.retrieveAccessToken(consumer, verifier);
			app.setUserToken(new AccessToken(consumer.getToken(), consumer.getTokenSecret()));
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}

	private void fail() {
		Toast.makeText(this, R.string.please_check_your_internet_connection, Toast.LENGTH_LONG).show();
		finish();
	}
}
