package com.miralio.lntrafik.util;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

/**
 * Posts the statistics to the analytics server.
 */
public final class ServerUtilities {

	private static final int MAX_ATTEMPTS = 2;
	private static final int BACKOFF_MILLI_SECONDS = 100;
	private static final int TIMEOUT_MILLI_SECONDS = 15000;
	private static final Random random = new Random();

	/**
	 * Reports a session start to the address given. The fields are those of
	 * AveActivity.PostSession; the post is retried with a growing pause.
	 */
	public static void register(Context context, String accountName,
			String udid, String osVersion, String appVersion, String locale,
			String latitude, String longitude, String device, String regId,
			String url) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", regId);
		params.put("accountName", accountName);
		params.put("udid", udid);
		params.put("iOSVersion", osVersion);
		params.put("miralioVersion", appVersion);
		params.put("locale", locale);
		// location values are sent with a comma as decimal separator
		params.put("lattitude", latitude.replace(".", ","));
		params.put("longitude", longitude.replace(".", ","));
		params.put("device", device);
		params.put("OSType", "1");

		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			try {
				post(url, params);
				GCMRegistrar.setRegisteredOnServer(context, true);
				return;
			} catch (IOException e) {
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					return;
				}
				backoff *= 2;
			}
		}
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
			if (status != 200) {
				throw new IOException("Post failed with error code " + status);
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
