/*
 * Builds a form screen from screen JSON. When connected, it takes the JSON from the "jObj" extra,
 * or from getJSON if that extra is missing, then sets the background, the optional main image and
 * text, and adds the widgets that Forms.generateForm builds from "tableItems". When offline, it
 * always reads through getJSON and sets only the background, image and text, so no form widgets
 * are built. In either branch, an exception is logged and ends the rest of the setup, leaving
 * whatever was already laid out.
 */
package com.miralio.lntrafik.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.helpers.JSONParser;
import com.miralio.lntrafik.helpers.NetworkHelper;
import com.miralio.lntrafik.layouts.Forms;

import org.json.JSONArray;
import org.json.JSONObject;

public class aveFormView extends AveActivity {

    /**
     * Static, so one value is shared by every instance and replaced on each onCreate.
     */
    public static JSONObject jObj = null;
    public JSONParser jParser = new JSONParser();
    public ProgressDialog progressDialog;
    public JSONArray jsonArray;
    private MiraLioApplication app;
    private NetworkHelper networkHelper = new NetworkHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = ProgressDialog.show(aveFormView.this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait), true);
        setContentView(R.layout.form);
        // Manage progress bar

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        app = (MiraLioApplication) getApplication();
        RelativeLayout formLayout;
        // Running total of the heights returned by setMainImage and setMainTextView.
        int currenth = 0;
        if (networkHelper.isConnected()) {
            try {
                // Opened without the document (as offline), the form is read by its screen id.
                jObj = getIntent().hasExtra("jObj") ? new JSONObject(getIntent().getStringExtra("jObj")) : getJSON(aveFormView.this);
                formLayout = (RelativeLayout) findViewById(R.id.form_layout);
                // The refresh button appears only when the stage flag is on, and only in the
                // connected branch.
                if (MiraLioApplication.MiraLio_Stage) {
                    setRelativeLayoutRefreshButton(context, formLayout, getIntent(), aveFormView.this);
                }
                setRelativeBackground(aveFormView.this, formLayout, jObj);
                ImageView imgView = (ImageView) findViewById(R.id.form_img);
                // getString turns a JSON null into the text "null", so that text means there is no
                // image; the margins copy the view's side padding and set top and bottom to 0.
                if (!jObj.getString("mainImageName").equals("null")) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imgView.getLayoutParams());
                    lp.setMargins(imgView.getPaddingLeft(), 0, imgView.getPaddingRight(), 0);
                    imgView.setLayoutParams(lp);
                    currenth += setMainImage(aveFormView.this, imgView, jObj);
                    imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imgView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE hides the image but keeps its space in the layout.
                    imgView.setVisibility(View.INVISIBLE);
                }
                TextView textView = (TextView) findViewById(R.id.form_text);
                // An empty "contentText" hides the text view, which keeps its layout space.
                if (!jObj.getString("contentText").isEmpty()) {
                    currenth += setMainTextView(aveFormView.this, textView, jObj);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.INVISIBLE);
                }

                // A missing "tableItems" throws, and the exception is caught below, so no form
                // widgets are added.
                JSONArray tableItems = jObj.getJSONArray("tableItems");
                LinearLayout form = (LinearLayout) findViewById(R.id.form_widget);
                Forms formItem = new Forms(this, aveFormView.this);
                View item = formItem.generateForm(tableItems, jObj);
                form.addView(item);
            } catch (Exception e) {
                // Every Exception is caught and logged at debug level.
                Log.d("aveFormView", String.valueOf(e));
            }
        } else {
            try {


                // Offline, the "jObj" extra is ignored and the JSON always comes from getJSON.
                jObj = getJSON(aveFormView.this);
                formLayout = (RelativeLayout) findViewById(R.id.form_layout);
                setRelativeBackground(aveFormView.this, formLayout, jObj);

                // There is no else branch here, so a view that is not shown keeps the visibility
                // it has in the layout; the margins differ from the connected branch (10, 5 and 10
                // through getHeightForDevice).
                if (!jObj.getString("mainImageName").equals("null")) {
                    ImageView imgView = (ImageView) findViewById(R.id.form_img);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imgView.getLayoutParams());
                    lp.setMargins(getHeightForDevice(10), getHeightForDevice(5), getHeightForDevice(10), 0);
                    imgView.setLayoutParams(lp);
                    currenth += setMainImage(aveFormView.this, imgView, jObj);
                    imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imgView.setVisibility(View.VISIBLE);
                }
                if (!jObj.getString("contentText").isEmpty()) {
                    TextView textView = (TextView) findViewById(R.id.form_text);
                    currenth += setMainTextView(aveFormView.this, textView, jObj);
                    textView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Log.d("aveFormView", String.valueOf(e));
            }
        }


    }


    public void send(View v) {

    }
}
