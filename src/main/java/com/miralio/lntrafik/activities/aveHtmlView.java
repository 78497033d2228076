/*
 * Shows one screen as a local HTML page in a WebView. onCreate first asks FileDownloader to fetch
 * the screen's JSON by id. When connected, it reads the JSON from the "jObj" extra, fetches its
 * images and writes it to a private "<screenId>.json" file; offline, it loads the JSON by id
 * through jParser. It then sets up the WebView with JavaScript and DOM storage, binds this
 * activity to the page under two names, and loads the HTML path with the storage path, screen id
 * and device language as query parameters. load() returns the resulting jObj.
 */
package com.miralio.lntrafik.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.helpers.FileDownloader;
import com.miralio.lntrafik.helpers.JSONParser;
import com.miralio.lntrafik.helpers.NetworkHelper;
import com.miralio.lntrafik.helpers.ScreenHelper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class aveHtmlView extends AveActivity {

    public JSONArray jsonArray;
    WebViewClient wvClient;
    RelativeLayout webLayout;
    WebView mWebView;
    private MiraLioApplication app;
    private NetworkHelper networkHelper = new NetworkHelper(this);
    public ScreenHelper screenHelper = new ScreenHelper(this);
    public FileDownloader fileDownloader = new FileDownloader();
    public JSONParser jParser = new JSONParser();

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        webLayout = (RelativeLayout) findViewById(R.id.web_layout);

        app = (MiraLioApplication) getApplication();

        // getInt returns 0 when the extras bundle has no "screenId".
        int screenId = getIntent().getExtras().getInt("screenId");
        try {
            // This runs before the connectivity check, in both branches, and gets the current
            // connection state; an IOException is only logged.
            fileDownloader.downloadJsonFromId(String.valueOf(screenId), aveHtmlView.this,networkHelper.isConnected());
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (networkHelper.isConnected()) {
            try {
                if (MiraLioApplication.MiraLio_Stage) {

                    // In stage mode, the intent's "jObj" extra is replaced by a fresh copy loaded
                    // by id before the refresh button is set, so the parse below reads that copy.
                    Intent newIntent = getIntent();
                    newIntent.putExtra("jObj",
                            jParser.getJSONFromLocalByID(context,
                                    String.valueOf(screenId), true,
                                    networkHelper.isConnected()).toString());
                    setRelativeLayoutRefreshButton(context, webLayout,
                            newIntent, aveHtmlView.this);
                }

                jObj = new JSONObject(getIntent().getStringExtra("jObj"));
                fileDownloader.getJSONImages(jObj);


                // The JSON is saved in app-private storage under the screen id, for example screen
                // 42 becomes "42.json"; MODE_PRIVATE replaces any existing file.
                final String jsonList = jObj.toString();

                FileOutputStream fos;
                try {
                    fos = context.openFileOutput(
                            String.valueOf(screenId) + ".json", Context.MODE_PRIVATE);
                    Writer out = new OutputStreamWriter(fos);
                    out.write(jsonList);
                    // Closing the writer flushes the buffered text to the file.
                    out.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Offline, the extra is ignored and the JSON is loaded by screen id.
            jObj = jParser.getJSONFromLocalByID(context, new Integer(screenId).toString(), true,
                    networkHelper.isConnected());

        }

        wvClient = new WebViewClient();
        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.setBackgroundColor(getResources().getColor(R.color.black));
        mWebView.addJavascriptInterface(this, "webConnector");
        mWebView.addJavascriptInterface(this, "toaster");
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(this, "webConnector");
        mWebView.addJavascriptInterface(this, "toaster");
        // Overview mode together with a wide viewport lays the page out at its own width and zooms
        // out to fit the screen.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        mWebView.getSettings().setDomStorageEnabled(true);
        final ProgressBar loadingProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The bar tracks load progress and is hidden only when progress reaches exactly 100; any
        // other value shows it.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                loadingProgressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    loadingProgressBar.setVisibility(View.INVISIBLE);
                } else {
                    loadingProgressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        // The page gets the screen id, not the JSON itself; for example, screen 42 with device
        // language "en" ends the URL with "&jsonData=42&lang=EN".
        mWebView.loadUrl(MiraLioApplication.Miralio_Preferences_HtmlFilePath
                + "?filePath=../.." + MiraLioApplication.Miralio_Preferences_InternalStoragePath
                + "&jsonData=" + screenId + "&lang="
                + MiraLioApplication.getDeviceLang().toUpperCase());
    }

    /**
     * Returns the jObj set in onCreate by whichever branch ran.
     */
    public JSONObject load() {
        return jObj;
    }

    public void print(JSONObject message) {
        Toast.makeText(this, message.toString(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the stream line by line and appends "\n" after each line, so an empty stream gives "".
     * A read error returns the text read so far, and the stream is closed in the finally block in
     * every case.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }


}
