package com.miralio.lntrafik.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.miralio.lntrafik.MiraLioApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the app's documents and files into the files folder (MiraLioApplication
 * Miralio_Preferences_FilePath) and reads the images kept there: documents as <id>.json, images
 * as <name>.png.
 */
public class FileDownloader {

	private static final int TIMEOUT_MILLI_SECONDS = 15000;

	public FileDownloader() {
	}

	/**
	 * The image file at the path.
	 * 
	 * @return A BitmapDrawable, or null when the file is not there.
	 */
	@SuppressWarnings("deprecation")
	public Drawable ImageFromPath(String absPath) {
		if (absPath == null || !new File(absPath).isFile()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(absPath);
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(bitmap);
	}

	/**
	 * Downloads the image into the files folder under the last segment of its address.
	 */
	public void downloadImageFromUrl(String imageURL) {
		String[] segments = imageURL.split("/");
		saveUrl(imageURL, new File(MiraLioApplication.Miralio_Preferences_FilePath,
				segments[segments.length - 1]));
	}

	public Bitmap getBitmapFromUrl(String url) throws MalformedURLException, IOException {
		byte[] data = readUrl(url);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Decodes <files>/<fileName>; fileName carries its extension.
	 */
	public Bitmap getLocalBitmapAll(String fileName) {
		File file = new File(MiraLioApplication.Miralio_Preferences_FilePath, fileName);
		if (!file.isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * The image <files>/<name>.png.
	 */
	public Drawable getLocalBitmapDrawable(String name) {
		return ImageFromPath(MiraLioApplication.Miralio_Preferences_FilePath + "/" + name + ".png");
	}

	/**
	 * Deletes every file of the files folder.
	 */
	public void clearLocalFiles(Context context) {
		File[] files = context.getFilesDir().listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile()) {
				file.delete();
			}
		}
	}

	/**
	 * Copies the bundled config (raw resource named after the user without -+.^:,@) to
	 * <files>/<userName>.json.
	 */
	public void copyLocalJSONFile(Context context, String userName) {
		int resID = context.getResources().getIdentifier(userName.replaceAll("[-+.^:,@]", ""),
				"raw", MiraLioApplication.Miralio_Preferences_PackageName);
		try {
			InputStream in = context.getResources().openRawResource(resID);
			try {
				OutputStream out = context.openFileOutput(userName + ".json", Context.MODE_PRIVATE);
				try {
					copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads the app: stores json (the config) as <files>/<fileName>, then fetches and stores
	 * the intro, the navigation and the screen of every navigation item, the images of all these
	 * documents and the splash music.
	 * 
	 * @return false when there is no config (null or empty: it could not be fetched) or it cannot
	 *         be written.
	 */
	public boolean downloadJson(Context context, JSONObject json, String fileName) throws IOException {
		if (json == null || json.length() == 0) {
			return false;
		}
		try {
			writeFile(context, fileName, json.toString());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		String user = MiraLioApplication.MiraLio_Preferences_UserName;
		List<JSONObject> documents = new ArrayList<JSONObject>();
		documents.add(json);
		documents.add(downloadDocument(context, "aveIntroMessage_" + user));
		JSONObject nav = downloadDocument(context, MiraLioApplication.MiraLio_Preferences_NAVUrl + user);
		documents.add(nav);
		JSONArray navItems = new JSONParser().getNavItems(nav);
		for (int i = 0; i < navItems.length(); i++) {
			JSONObject item = navItems.optJSONObject(i);
			if (item != null) {
				documents.add(downloadDocument(context, item.optString("accountScreenID")));
			}
		}
		for (JSONObject document : documents) {
			if (document != null) {
				getJSONImages(document);
			}
		}
		String music = json.optString("splashMusic", "null");
		if (!music.equals("null") && music.length() > 0) {
			saveUrl(music, new File(MiraLioApplication.Miralio_Preferences_FilePath, "splash.mp3"));
		}
		return true;
	}

	/**
	 * When online, fetches the screen document into <files>/<id>.json with its images.
	 */
	public void downloadJsonFromId(String id, Context context, boolean isConnected) throws IOException {
		if (isConnected) {
			JSONObject screen = downloadDocument(context, id);
			if (screen != null) {
				getJSONImages(screen);
			}
		}
	}

	/**
	 * Downloads every image object {name, imageURL} found in the document, at any depth, into
	 * <files>/<name>.png. An image that cannot be fetched is skipped.
	 */
	public void getJSONImages(JSONObject screen) throws IOException {
		walkImages(screen);
	}

	private void walkImages(Object node) {
		if (node instanceof JSONObject) {
			JSONObject obj = (JSONObject) node;
			String name = obj.optString("name", "null");
			String imageURL = obj.optString("imageURL", "null");
			if (!name.equals("null") && !imageURL.equals("null") && imageURL.length() > 0) {
				saveUrl(imageURL, new File(MiraLioApplication.Miralio_Preferences_FilePath, name + ".png"));
			}
			Iterator<?> keys = obj.keys();
			while (keys.hasNext()) {
				walkImages(obj.opt((String) keys.next()));
			}
		} else if (node instanceof JSONArray) {
			JSONArray array = (JSONArray) node;
			for (int i = 0; i < array.length(); i++) {
				walkImages(array.opt(i));
			}
		}
	}

	/**
	 * Fetches JSONBaseURL + id and stores it as <files>/<id>.json.
	 * 
	 * @return The document, or null when it cannot be fetched.
	 */
	private JSONObject downloadDocument(Context context, String id) throws IOException {
		JSONObject document = JSONParser.readJSONFromUrl(MiraLioApplication.MiraLio_Preferences_JSONBaseURL + id);
		if (document != null) {
			writeFile(context, id + ".json", document.toString());
		}
		return document;
	}

	private void writeFile(Context context, String fileName, String text) throws IOException {
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Downloads the address into the file; the file is replaced only when the download succeeds.
	 */
	private boolean saveUrl(String url, File file) {
		File part = new File(file.getPath() + ".part");
		try {
			HttpURLConnection conn = open(url);
			try {
				OutputStream out = new FileOutputStream(part);
				try {
					copy(conn.getInputStream(), out);
				} finally {
					out.close();
				}
			} finally {
				conn.disconnect();
			}
			return part.renameTo(file);
		} catch (IOException e) {
			e.printStackTrace();
			part.delete();
			return false;
		}
	}

	/**
	 * The body of a GET.
	 * 
	 * @throws IOException
	 *             when the request fails or the answer is not 200.
	 */
	static byte[] readUrl(String url) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			copy(conn.getInputStream(), buffer);
			return buffer.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MILLI_SECONDS);
		conn.setReadTimeout(TIMEOUT_MILLI_SECONDS);
		int status = conn.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("GET " + url + " answered " + status);
		}
		return conn;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] data = new byte[8192];
			int count;
			while ((count = in.read(data)) != -1) {
				out.write(data, 0, count);
			}
		} finally {
			in.close();
		}
	}
}
