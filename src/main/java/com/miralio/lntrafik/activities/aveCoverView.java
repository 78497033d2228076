/*
 * Reads the screen JSON passed in the "jObj" intent extra, shows one cover per element of its
 * "coverItems" array in a CoverFlow carousel, and opens the linked screen when a cover is tapped.
 * The inner ImageAdapter's constructor fills the parallel arrays screenIdList, screenTypeList,
 * coverImageList and coverImages, all indexed by carousel position. The click listener reads the
 * same arrays by that position, so jsonArray must be set before the adapter is built. On a click,
 * a background thread finds the activity class from the screen type, loads that screen's JSON
 * through jParser and starts the activity with the JSON and screen id as extras, while the
 * progress dialog made in onCreate is shown and then dismissed.
 */
package com.miralio.lntrafik.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.adapters.CoverAdapterView;
import com.miralio.lntrafik.helpers.NetworkHelper;
import com.miralio.lntrafik.layouts.CoverFlow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class aveCoverView extends AveActivity {
    /**
     * Screen id for each cover position, parsed from "accountScreenID"; the click handler ignores
     * a position holding -1.
     */
    public int[] screenIdList;
    /**
     * Simple class name for each position; it is appended to the activities package to find the
     * activity to launch.
     */
    public String[] screenTypeList;
    public Drawable[] coverImageList;
    /**
     * The "coverItems" array; its length sizes every per-position array that ImageAdapter creates.
     */
    public JSONArray jsonArray;
    public ProgressDialog progressDialog;
    /**
     * Image names for each position, passed to fileDownloader when getView builds a cover.
     */
    public String[] coverImages;
    private MiraLioApplication app;
    private NetworkHelper networkHelper = new NetworkHelper(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coverflow);
        app = (MiraLioApplication) getApplication();
        CoverFlow coverFlow = (CoverFlow) findViewById(R.id.coverflow);
        // The dialog is kept in a field so the click handler can show the same dialog again while
        // a screen loads.
        progressDialog = ProgressDialog.show(aveCoverView.this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait), true);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        try {
            // A JSONException here or below skips the adapter setup; it is only logged, and the
            // carousel is left without items.
            jObj = new JSONObject(getIntent().getStringExtra("jObj"));
            RelativeLayout coverLayout = (RelativeLayout) findViewById(R.id.coverLayout);
            setRelativeBackground(aveCoverView.this, coverLayout, jObj);
            // This must be assigned before ImageAdapter is constructed, because the constructor
            // sizes every array from jsonArray.length().
            jsonArray = jObj.getJSONArray("coverItems");
            ImageAdapter coverImageAdapter = new ImageAdapter(aveCoverView.this);
            coverFlow.setAdapter(coverImageAdapter);
            coverFlow.setSpacing(-15);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        coverFlow.recycleAllViews();
        final long downTime = SystemClock.uptimeMillis();
        final long eventTime = SystemClock.uptimeMillis() + 100;
        final float x = 0.0f;
        final float y = 0.0f;
        final int metaState = 0;

        MotionEvent.obtain(downTime, eventTime,
                MotionEvent.ACTION_DOWN, x, y, metaState);
        coverFlow.dispatchUnpress();
        coverFlow.setOnItemClickListener(new CoverAdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(CoverAdapterView<?> parent, View view, final int position, long id) {

                if (screenIdList[position] == -1) return; // a cover without a link opens nothing
                if (screenIdList[position] != -1) {
                    // Touching outside cancels the dialog, and the cancel listener is empty, so
                    // cancelling only hides the dialog while the loading thread keeps running.
                    progressDialog.show();
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {

                        }

                    });
                }
                // Loading runs off the UI thread; position is final, so the thread reads the same
                // array slot that was clicked.
                Thread myThread = new Thread() {
                    @Override
                    public void run() {
                        try {

                            final JSONObject jObj;
                            @SuppressWarnings("rawtypes")
                            Class act = null;

                            try {
                                // For example, the type "aveHtmlView" resolves to
                                // com.miralio.lntrafik.activities.aveHtmlView; if no such class
                                // exists, the error is logged and act stays null.
                                act = Class.forName("com.miralio.lntrafik.activities." + screenTypeList[position]);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                            final Intent newIntent = new Intent(context, act);


                            /**************** Youtube View Start ****************/
                            if (screenTypeList[position].equals("aveYoutubeView")) {
                                jObj = jParser.getJSONFromLight(context, String.valueOf(screenIdList[position]), true,networkHelper.isConnected());
                            }
                            /**************** MP3 View Start ****************/
                            else if (screenTypeList[position].equals("aveMP3View")) {
                                jObj = jParser.getJSONFromLightForMp3(context, String.valueOf(screenIdList[position]), true,networkHelper.isConnected());
                            } else {

                                jObj = jParser.getJSONFromLocalByID(context, String.valueOf(screenIdList[position]), true,networkHelper.isConnected());
                            }



                            // The JSON goes under "jObj", the same key this activity reads in
                            // onCreate, so the target screen can parse it the same way.
                            newIntent.putExtra("jObj", jObj.toString());
                            // setFlags replaces every flag with MULTIPLE_TASK, so NEW_TASK has to
                            // be added after it and not before.
                            newIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            newIntent.putExtra("screenId", screenIdList[position]);
                            // The inner step is set to 1 before launch; aveHotelTaskView, for one,
                            // marks its tab inactive on resume whenever the step is not 0.
                            app.setInnerStep(1);
                            context.startActivity(newIntent);


                        } finally {
                            // The finally block dismisses the dialog even when class lookup or
                            // loading throws.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                };
                myThread.start();

            }


        });
    }

    /**
     * Fills the activity's parallel arrays from jsonArray and builds one ImageView per cover.
     */
    public class ImageAdapter extends BaseAdapter {
        int mGalleryItemBackground;
        public GestureDetector gestureDetector;
        private Context mContext;
        private ImageView[] mImages;
        private String[] desc;

        public ImageAdapter(Context c) {
            mContext = c;
            gestureDetector = new GestureDetector(mContext, new CoverFlow(c));
            mImages = new ImageView[jsonArray.length()];
            coverImageList = new Drawable[jsonArray.length()];
            coverImages = new String[jsonArray.length()];
            screenIdList = new int[jsonArray.length()];
            screenTypeList = new String[jsonArray.length()];
            desc = new String[jsonArray.length()];

            // Each item is parsed on its own: a JSONException is logged, the fields of that slot
            // not yet set keep their defaults (0 or null), and the loop moves to the next item.
            for (int i = 0; i < jsonArray.length(); i++) {
                String img_url = null;
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.getString("imageName") != "null") {
                        // Only the last path segment of "imageURL" is kept, so ".../covers/a.png"
                        // becomes the internal storage path followed by "a.png".
                        String[] arr = jsonObject.getJSONObject("imageName").getString("imageURL").split("/");
                        img_url = MiraLioApplication.Miralio_Preferences_InternalStoragePath + arr[arr.length - 1];
                    }
                    coverImageList[i] = Drawable.createFromPath(img_url);
                    screenIdList[i] = Integer.parseInt(jsonObject.getString("accountScreenID"));
                    screenTypeList[i] = jsonObject.getString("screenType");
                    coverImages[i] = jsonObject.getJSONObject("imageName").getString("name");


                    desc[i] = jsonObject.getString("description");


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getCount() {
            // This equals jsonArray.length(), so items whose parsing failed still occupy a
            // position.
            return coverImageList.length;
        }

        @Override
        public Object getItem(int position) {
            // The position serves as both the item and its id.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is built on every call; convertView is not reused.
            ImageView imageView = new ImageView(mContext);
            // You can modify imageview width/height by LayoutParams if you want..
            imageView.setImageDrawable(fileDownloader.getLocalBitmapDrawable(coverImages[position]));


            // A 160 by 160 size is scaled through the device-size helpers.
            imageView.setLayoutParams(new CoverFlow.LayoutParams(getWidthForDevice(160), getHeightForDevice(160)));


            return imageView;
        }

        /**
         * The scale halves for each step away from the centre: offset 0 gives 1.0, ±1 gives 0.5
         * and ±2 gives 0.25; focused has no effect.
         */
        public float getScale(boolean focused, int offset) {
            return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
        }
    }
}
