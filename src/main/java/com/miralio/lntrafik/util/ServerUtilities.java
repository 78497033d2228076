package com.miralio.lntrafik.util;

import android.content.Context;

import com.miralio.lntrafik.activities.AveActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Posts the statistics to the analytics server.
 */
public final class ServerUtilities {

	private static final int TIMEOUT_MILLI_SECONDS = 15000;

	/**
	 * Reports a session start to the address given: the same post as AveActivity.PostSession,
	 * with its retries, run on a thread of its own so that the caller does not wait for it.
	 */
	public static void register(final Context context, final String accountName,
			final String udid, final String osVersion, final String appVersion, final String locale,
			final String latitude, final String longitude, final String device, final String regId,
			final String url) {
		new Thread() {
			@Override
			public void run() {
				AveActivity.PostSession(context, accountName, udid, osVersion, appVersion, locale,
						latitude, longitude, device, regId, url);
			}
		}.start();
	}

	/**
	 * Sends the parameters form-encoded in a POST.
	 * 
	 * @throws IOException
	 *             if the post fails or the server does not answer 200.
	 */
	public static void post(String endpoint, Map<String, String> params)
			throws IOException {
		URL url = new URL(endpoint);
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Entry<String, String>> iterator = params.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, String> param = iterator.next();
			bodyBuilder.append(param.getKey()).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}
		byte[] bytes = bodyBuilder.toString().getBytes("UTF-8");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_MILLI_SECONDS);
			conn.setReadTimeout(TIMEOUT_MILLI_SECONDS);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Post failed with error code " + status);
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
