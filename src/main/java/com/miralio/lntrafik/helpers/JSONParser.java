package com.miralio.lntrafik.helpers;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.miralio.lntrafik.MiraLioApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON documents. The local store is <files>/<id>.json, where the id is a screen id, the
 * user name (config), "aveIntroMessage_" + user name (intro) or NAVUrl + user name (navigation).
 * Remote documents are at JSONBaseURL + id.
 */
public class JSONParser {

	private FileDownloader fileDownloader = new FileDownloader();

	public JSONParser() {
	}

	/**
	 * The server's copy of the document when the device is online (stored when save is true).
	 * Offline, or when the fetch fails, the copy in local storage.
	 * 
	 * @return The document, or null when none is available.
	 */
	public JSONObject getJSONFromLocalByID(Context context, String id,
			boolean save, boolean isConnected) {
		JSONObject jObj = isConnected ? readJSONFromUrl(MiraLioApplication.MiraLio_Preferences_JSONBaseURL + id) : null;
		if (jObj == null) {
			return readLocal(context, id);
		}
		if (save) {
			try {
				saveLocal(context, id, jObj);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return jObj;
	}

	/**
	 * Video screens: the server has no separate light document.
	 */
	public JSONObject getJSONFromLight(Context context, String id,
			boolean save, boolean isConnected) {
		return getJSONFromLocalByID(context, id, save, isConnected);
	}

	/**
	 * Audio screens: the server has no separate light document.
	 */
	public JSONObject getJSONFromLightForMp3(Context context, String id,
			boolean save, boolean isConnected) {
		return getJSONFromLocalByID(context, id, save, isConnected);
	}

	/**
	 * Parses the document in the stream and keeps it as <files>/<id>.json.
	 * 
	 * @return The document; an empty object when the stream holds no JSON.
	 */
	public JSONObject getJSONOfflineById(Context context, String id,
			InputStream in) throws FileNotFoundException {
		JSONObject jObj;
		try {
			jObj = new JSONObject(readStream(in));
		} catch (IOException e) {
			e.printStackTrace();
			return new JSONObject();
		} catch (JSONException e) {
			e.printStackTrace();
			return new JSONObject();
		}
		saveLocal(context, id, jObj);
		return jObj;
	}

	/**
	 * Fetches a document.
	 * 
	 * @return The document; an empty object when it cannot be fetched.
	 */
	public JSONObject getJSONFromUrl(String url, Context context) {
		JSONObject jObj = readJSONFromUrl(url);
		if (jObj == null) {
			return new JSONObject();
		}
		return jObj;
	}

	/**
	 * Fetches an array (the tweets).
	 * 
	 * @return The array, or null when it cannot be fetched.
	 */
	public JSONArray getJSONArrayFromUrl(String url) {
		try {
			return new JSONArray(new String(FileDownloader.readUrl(url), "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The document from local storage only.
	 * 
	 * @return The document; an empty object when it is not there.
	 */
	public JSONObject getLocalJSON(Context context, String id) {
		JSONObject jObj = readLocal(context, id);
		if (jObj == null) {
			return new JSONObject();
		}
		return jObj;
	}

	/**
	 * The navigation items of the navigation document; empty when there are none.
	 */
	public JSONArray getNavItems(JSONObject nav) {
		if (nav == null || nav.optJSONArray("navigationItems") == null) {
			return new JSONArray();
		}
		return nav.optJSONArray("navigationItems");
	}

	/**
	 * The image of the image object {name, imageURL} under key, read from <files>/<name>.png. In
	 * stage mode a missing file is downloaded first.
	 * 
	 * @return A BitmapDrawable, or null when there is no image.
	 */
	public Drawable getImg(JSONObject obj, String key) {
		if (obj == null || obj.optJSONObject(key) == null) {
			return null;
		}
		JSONObject img = obj.optJSONObject(key);
		String path = MiraLioApplication.Miralio_Preferences_FilePath + "/"
				+ img.optString("name") + ".png";
		if (MiraLioApplication.MiraLio_Stage && !new File(path).exists()) {
			fileDownloader.downloadImageFromUrl(img.optString("imageURL"));
		}
		return fileDownloader.ImageFromPath(path);
	}

	/**
	 * The bundled image of the first run: assets Files/<name>.png.
	 * 
	 * @return A BitmapDrawable, or null when there is no such asset.
	 */
	@SuppressWarnings("deprecation")
	public Drawable getOfflineImg(JSONObject obj, String key, Context context) {
		if (obj == null || obj.optJSONObject(key) == null) {
			return null;
		}
		try {
			InputStream in = context.getAssets().open(
					"Files/" + obj.optJSONObject(key).optString("name") + ".png");
			try {
				return new BitmapDrawable(BitmapFactory.decodeStream(in));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A document from the server, or null when it cannot be fetched or parsed.
	 */
	static JSONObject readJSONFromUrl(String url) {
		try {
			return new JSONObject(new String(FileDownloader.readUrl(url), "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private JSONObject readLocal(Context context, String id) {
		File file = context.getFileStreamPath(id + ".json");
		if (!file.exists()) {
			return null;
		}
		try {
			return new JSONObject(readStream(new FileInputStream(file)));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void saveLocal(Context context, String id, JSONObject jObj)
			throws FileNotFoundException {
		FileOutputStream out = context.openFileOutput(id + ".json", Context.MODE_PRIVATE);
		try {
			out.write(jObj.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[8192];
			int count;
			while ((count = in.read(data)) != -1) {
				buffer.write(data, 0, count);
			}
			return buffer.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
