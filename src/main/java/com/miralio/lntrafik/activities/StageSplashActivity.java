/*
 * Shows the splash for stage previews, using configuration passed in as the liveObj, introObj and
 * navObj intent extras, and only while the network is connected; when offline it shows a toast and
 * goes no further. When connected it sets the splash image, intro flag, splash music and title
 * colors from those extras. A worker thread then waits three seconds, applies the language
 * settings, and opens MainActivity or aveNavigationActivity according to navObj's type before
 * finishing. Music uses this class's own static MediaPlayer, which is released before each new
 * start.
 */
package com.miralio.lntrafik.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.helpers.FileDownloader;
import com.miralio.lntrafik.helpers.JSONParser;
import com.miralio.lntrafik.helpers.NetworkHelper;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class StageSplashActivity extends AveActivity {

    private int mProgressStatus = 0;
    private Handler mHandler = new Handler();
    public JSONParser jParser = new JSONParser();
    private ProgressBar mProgress;
    public ImageView dynamicSplash;
    private MiraLioApplication app;
    public FileDownloader fileDownloader = new FileDownloader();
    public NetworkHelper networkHelper = new NetworkHelper(this);
    /**
     * Set when introObj's text differs from the copy stored on the application, or no copy is
     * stored; only the navigation branch forwards it.
     */
    private boolean showIntroMsg = false;
    public static MediaPlayer mPlayer = null;
    // Empty until the extras parse, so the worker thread never reads null.
    private JSONObject liveObj = new JSONObject(), introObj, navObj = new JSONObject();

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);
        startAnimating();

        dynamicSplash = (ImageView) findViewById(R.id.dynamic_splash);
        app = (MiraLioApplication)getApplication();
        Drawable splashDraw = null;
        // Both colors stay 0 when a JSONException skips the steps before they are computed, and
        // they are stored on the app either way.
        int titleColor = 0, titleSelectedColor = 0;
        // When offline, nothing is loaded and no worker starts, so the activity never finishes by
        // itself.
        if(networkHelper.isConnected()) {
            try {
                // Each extra is parsed into a new JSONObject; if a parse throws, the fields not
                // yet assigned keep their defaults.
                liveObj = new JSONObject(getIntent().getStringExtra("liveObj"));
                introObj = new JSONObject(getIntent().getStringExtra("introObj"));
                navObj = new JSONObject(getIntent().getStringExtra("navObj"));

                splashDraw = jParser.getImg(liveObj, "splashImage");
                if(introObj != null) {
                    if(introObj.getString("introMessage") != null && !introObj.getString("introMessage").equals("null")) {
                        String gson = introObj.toString();
                        if(app.getIntroMessage() != null) {
                            if(!app.getIntroMessage().equals(gson)) {
                                app.setIntroMessage(gson);
                                showIntroMsg = true;
                            }

                        }
                        else {
                            app.setIntroMessage(gson);
                            showIntroMsg = true;
                        }
                    }
                }
                // Music plays when splashMusic is present, not "null" and not empty, and
                // splash.mp3 exists. When the value is "null" or empty, that file is deleted
                // instead; a valid value with no file plays nothing.
                if(liveObj.getString("splashMusic") != null && !liveObj.getString("splashMusic").equals("null") && !liveObj.getString("splashMusic").isEmpty()){
                    File file = new File(MiraLioApplication.Miralio_Preferences_FilePath + "/splash.mp3");
                    if (file.exists()) {
                        try {

                            // Releases the previous player before the static reference is
                            // replaced.
                            if (mPlayer != null) mPlayer.release();
                            mPlayer = new MediaPlayer();
                            ParcelFileDescriptor parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                            try {
                                mPlayer.setDataSource(parcel.getFileDescriptor());
                            } finally {
                                // Closed right after setDataSource, whether or not that call
                                // succeeds.
                                parcel.close();
                            }
                            mPlayer.setLooping(false);
                            mPlayer.prepare();
                            mPlayer.start();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    File file=new File(MiraLioApplication.Miralio_Preferences_FilePath + "/splash.mp3");
                    if (file.exists())
                    {
                        file.delete();
                    }
                }

                // The unselected and selected title colors both come from the navBarTintColor
                // object.
                titleColor = screenHelper.setColorUnselected(liveObj.getJSONObject("navBarTintColor"));
                titleSelectedColor = screenHelper.setColorSelected(liveObj.getJSONObject("navBarTintColor"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            app.setTitleColor(titleColor);
            app.setTitleSelectedColor(titleSelectedColor);



            dynamicSplash.setImageDrawable(splashDraw);
            mProgress = (ProgressBar) findViewById(R.id.progress_bar);
            app.setInnerDefault();

            Thread myThread = new Thread(){
                @Override
                public void run() {
                    try {
                        // Holds the splash for three seconds; the finally block runs the hand-off
                        // even if the sleep is interrupted.
                        sleep(3000);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally{

                        // Get default language of application
                        app.setDeviceLang(StageSplashActivity.this);
                        // If defaultLanguage or localeCodes is missing, the default becomes "TR";
                        // a missing defaultLanguage also skips setting the locale codes.
                        try {
                            app.setDefaultLang(StageSplashActivity.this, liveObj.getString("defaultLanguage"));
                            app.setLocaleCodes(StageSplashActivity.this, liveObj.getString("localeCodes"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            app.setDefaultLang(StageSplashActivity.this, "TR");
                        }

                        Intent getMenu= null;
                            try {
                                // Type 0 opens the tab menu in MainActivity without the introMsg
                                // extra; any other number opens aveNavigationActivity with navObj
                                // passed as a string.
                                if (Integer.parseInt(navObj.getString("type")) == 0) {
                                    app.setIsTabMenu(StageSplashActivity.this, true);
                                    app.setTabActive(StageSplashActivity.this, true);
                                    getMenu = new Intent(StageSplashActivity.this, MainActivity.class);
                                } else {
                                    app.setTabActive(StageSplashActivity.this, false);
                                    getMenu = new Intent(StageSplashActivity.this, aveNavigationActivity.class);
                                    getMenu.putExtra("localObj", navObj.toString());
                                    getMenu.putExtra("introMsg", showIntroMsg);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        // Without a menu (nav JSON without a numeric type) the splash only
                        // closes, back to the screen that opened it.
                        if (getMenu != null) {
                            startActivity(getMenu);
                        }
                        finish();

                    }

                }
            };
            // The fade-out runs while the worker sleeps.
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            dynamicSplash.startAnimation(fadeOutAnimation);
            myThread.start();

        }
        else{
            Toast.makeText(context, context.getResources().getString(R.string.please_check_your_internet_connection), Toast.LENGTH_LONG).show();
        }

    }

    private void startAnimating() {
        dynamicSplash = (ImageView) findViewById(R.id.dynamic_splash);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        dynamicSplash.startAnimation(fadeInAnimation);
    }

    @Override
    protected void onPause() {
        // Fades the image out when the activity pauses, and back in on resume.
        super.onPause();
        dynamicSplash = (ImageView) findViewById(R.id.dynamic_splash);
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        dynamicSplash.startAnimation(fadeOutAnimation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startAnimating();
    }

}
