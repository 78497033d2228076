/*
 * Shows a full-screen splash while it picks the app's configuration JSON, intro message, splash
 * music and splash image, then hands off to the next screen. onCreate picks one of four sources:
 * the stored downloaded config, a bundled raw resource when none is stored, the bundled
 * first-launch files, or the stage build's defaults. It records language, intro and tab settings
 * on the shared MiraLioApplication as it goes. A worker thread then waits three seconds, does the
 * first-launch download if it is still needed, and opens MainActivity, aveNavigationActivity or
 * aveStageView according to the navigation JSON before finishing.
 */
package com.miralio.lntrafik.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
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

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.helpers.FileDownloader;
import com.miralio.lntrafik.helpers.JSONParser;
import com.miralio.lntrafik.helpers.NetworkHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

    public class SplashActivity extends AveActivity {

        /**
         * Counts from 0 to 100 on the worker thread, one step per loop pass; it reaches the
         * progress bar only once, after the loop ends.
         */
        private int mProgressStatus = 0;
        /**
         * Created when the activity is constructed on the main thread, so runnables posted to it
         * run on the UI thread, where the progress bar may be touched.
         */
        private Handler mHandler = new Handler();
        public JSONParser jParser = new JSONParser();
        private ProgressBar mProgress;
        public ImageView dynamicSplash;
        private GoogleAnalytics mGATracker;
        private Tracker myTracker;
        private MiraLioApplication app;
        public FileDownloader fileDownloader = new FileDownloader();
        public NetworkHelper networkHelper = new NetworkHelper(this);
        /**
         * Set only when the intro JSON text differs from the copy stored on the application, or no
         * copy is stored. It is passed on as the introMsg extra, so the message shows once for
         * each distinct content.
         */
        private boolean showIntroMsg = false;
        /**
         * True when the activity is launched with a pushScreenID extra other than "-1"; the worker
         * then forwards the push screen ID and type to the next activity.
         */
        private boolean pushNotified = false;
        /**
         * Static, so the player is not tied to one activity instance; every new start releases the
         * previous player first.
         */
        public static MediaPlayer mPlayer = null;

        @SuppressLint("NewApi")
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Allows disk and network calls on the UI thread, because the config and intro loading
            // below runs directly inside onCreate.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            super.onCreate(savedInstanceState);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.splash);
            // startAnimating looks up the image view itself, so it can run before dynamicSplash is
            // assigned below.
            startAnimating();

            dynamicSplash = (ImageView) findViewById(R.id.dynamic_splash);
            app = (MiraLioApplication)getApplication();
            Drawable splashDraw = null;
            // Non-stage builds branch on the first-launch flag; the stage build skips all config
            // loading and uses bundled defaults.
            if(MiraLioApplication.MiraLio_Stage==false) {
                if (MiraLioApplication.getFirstTime() != true) {

                    // Both lookups are keyed by the configured user name, the intro one with the
                    // aveIntroMessage_ prefix, and both are told whether the network is up.
                    JSONObject localObj = jParser.getJSONFromLocalByID(SplashActivity.this, MiraLioApplication.MiraLio_Preferences_UserName, true, networkHelper.isConnected());
                    JSONObject  introObj = jParser.getJSONFromLocalByID(SplashActivity.this, "aveIntroMessage_"+ MiraLioApplication.MiraLio_Preferences_UserName, true, networkHelper.isConnected());
                    if (getIntent().hasExtra("pushScreenID") && !getIntent().getStringExtra("pushScreenID").equals("-1")) {
                        pushNotified = true;
                    }
                    // No stored config: read the bundled raw resource named after the user name
                    // with - + . ^ : , @ removed, e.g. "my.app@x" becomes "myappx".
                    if (localObj == null) {
                        int resID = getResources().getIdentifier(MiraLioApplication.MiraLio_Preferences_UserName.replaceAll("[-+.^:,@]", ""), "raw", MiraLioApplication.Miralio_Preferences_PackageName);
                        InputStream is = getResources().openRawResource(resID);
                        JSONObject liveObj = null;
                        try {
                            liveObj = jParser.getJSONOfflineById(SplashActivity.this, MiraLioApplication.MiraLio_Preferences_UserName, is);
                            try {
                                // Compares the whole intro JSON text with the stored copy:
                                // unchanged text leaves showIntroMsg false, while new or
                                // first-time text is stored and flagged.
                                if(introObj != null) {
                                    if(!introObj.getString("introMessage").equals(null) && !introObj.getString("introMessage").equals("null")) {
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

                                // With a splashMusic value, the bundled asset Files/splash.mp3 is
                                // played; with "null", a previously downloaded splash.mp3 in the
                                // file path is deleted.
                                if(!liveObj.getString("splashMusic").equals(null) && !liveObj.getString("splashMusic").equals("null")){
                                    AssetFileDescriptor afd= null;
                                    try {
                                        // A missing asset is ignored and leaves afd null, so
                                        // playback is skipped.
                                        afd = getAssets().openFd("Files/splash.mp3");
                                    }
                                    catch (Exception e){

                                    }
                                    if(afd!=null) {
                                        try {

                                            // Releases any player left from an earlier splash
                                            // before the static reference is replaced.
                                            if (mPlayer != null) mPlayer.release();
                                            mPlayer = new MediaPlayer();
                                            try {
                                                mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                            } finally {
                                                // The asset descriptor is closed as soon as the data
                                                // source is set, even if that call throws.
                                                afd.close();
                                            }
                                            mPlayer.setLooping(false);
                                            // prepare is synchronous, so start can follow it
                                            // directly; failures only print a stack trace and the
                                            // splash goes on silently.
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

                                    if (file.exists()){

                                        file.delete();

                                    }
                                }

                            } catch (NullPointerException e) {

                            } catch (Exception e) {

                            }
                            if(MiraLioApplication.MiraLio_Stage==false) {

                                mGATracker = GoogleAnalytics.getInstance(SplashActivity.this.context);
                                mGATracker.setDebug(true);
                                // The tracker ID comes from the config's GATrackingId, and the
                                // view is sent only while connected.
                                myTracker = mGATracker.getTracker(liveObj.getString("GATrackingId"));
                                if (networkHelper.isConnected()) myTracker.sendView("/SplashActivity");
                            }
                            // The device language is recorded first. If defaultLanguage or
                            // localeCodes is missing, the default becomes "TR"; when
                            // defaultLanguage itself is missing, the locale codes are never set.
                            app.setDeviceLang(SplashActivity.this);
                            try {
                                app.setDefaultLang(SplashActivity.this, liveObj.getString("defaultLanguage"));
                                app.setLocaleCodes(SplashActivity.this, liveObj.getString("localeCodes"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                app.setDefaultLang(SplashActivity.this, "TR");
                            }
                            // The splash image of the bundled config is resolved with the offline
                            // loader and the activity context.
                            splashDraw = jParser.getOfflineImg(liveObj, "splashImage", context);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Stored config found: the same intro and music handling, except that the
                        // music comes from the downloaded splash.mp3 and not from the bundled
                        // asset.
                        try {
                            if(introObj != null) {
                                if(introObj.getString("introMessage")!= null && !introObj.getString("introMessage").equals("null")) {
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
                            if(!localObj.getString("splashMusic").equals(null) && !localObj.getString("splashMusic").equals("null")){
                                File file=new File(MiraLioApplication.Miralio_Preferences_FilePath + "/splash.mp3");
                                // Plays only when the downloaded file exists; a splashMusic value
                                // with no file on disk stays silent.
                                if (file.exists())
                                {
                                    try {

                                        if (mPlayer != null) mPlayer.release();
                                        mPlayer = new MediaPlayer();
                                        ParcelFileDescriptor parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                                        try {
                                            mPlayer.setDataSource(parcel.getFileDescriptor());
                                        } finally {
                                            // Closed right after setDataSource, even when that
                                            // call throws.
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

                                if (file.exists()){

                                    file.delete();

                                }
                            }

                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                        // The tracker is fetched in its own try block, so a missing GATrackingId
                        // does not skip the language setup that follows.
                        if(MiraLioApplication.MiraLio_Stage==false) {
                            try {
                                mGATracker = GoogleAnalytics.getInstance(SplashActivity.this.context);
                                // On JSONException myTracker stays null and no view is sent.
                                myTracker = mGATracker.getTracker(localObj.getString("GATrackingId"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (networkHelper.isConnected() && myTracker != null)
                                myTracker.sendView("/SplashActivity");
                        }
                        app.setDeviceLang(SplashActivity.this);
                        try {
                            app.setDefaultLang(SplashActivity.this, localObj.getString("defaultLanguage"));
                            app.setLocaleCodes(SplashActivity.this, localObj.getString("localeCodes"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            app.setDefaultLang(SplashActivity.this, "TR");
                        }
                        // The stored config's image uses getImg, not the offline loader used for
                        // bundled JSON.
                        splashDraw = jParser.getImg(localObj, "splashImage");
                    }
                } else {
                    // First launch: store the tab height, load the bundled config and the raw
                    // "intro" resource, and tell the user about first-time setup; the download
                    // itself happens on the worker thread.
                    int tabRelHeight = (int)getResources().getDimension(R.dimen.tab_rel_height);
                    app.setTabHeight(this, tabRelHeight);
                    //Either android app is running in first time or there is no download occured
                    // So we have to detect local json file
                    int resID = getResources().getIdentifier(MiraLioApplication.MiraLio_Preferences_UserName.replaceAll("[-+.^:,@]", ""), "raw", MiraLioApplication.Miralio_Preferences_PackageName);
                    InputStream is = getResources().openRawResource(resID);
                    // We have to detect intro json file
                    int introResID = getResources().getIdentifier("intro", "raw", MiraLioApplication.Miralio_Preferences_PackageName);
                    InputStream introIs = getResources().openRawResource(introResID);
                    Toast.makeText(this.getBaseContext(), getResources().getString(R.string.for_first_time), Toast.LENGTH_LONG).show();
                    JSONObject localObj;
                    try {
                        // In this branch the ID passed in is already stripped of - + . ^ : , @,
                        // the same way as the resource name.
                        localObj = jParser.getJSONOfflineById(SplashActivity.this, MiraLioApplication.MiraLio_Preferences_UserName.replaceAll("[-+.^:,@]", ""), is);
                        JSONObject introObj = jParser.getJSONOfflineById(SplashActivity.this, "intro", introIs);
                        if(introObj != null) {
                            try {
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
                            } catch (Exception e) {

                            }

                        }
                        // Get default language of application
                        app.setDeviceLang(SplashActivity.this);
                        try {
                            app.setDefaultLang(SplashActivity.this, localObj.getString("defaultLanguage"));
                            app.setLocaleCodes(SplashActivity.this, localObj.getString("localeCodes"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            app.setDefaultLang(SplashActivity.this, "TR");
                        }
                        // A FileNotFoundException from reading either resource skips this line and
                        // leaves splashDraw null, so the image view gets no drawable.
                        splashDraw = jParser.getOfflineImg(localObj, "splashImage", context);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Stage build: local files are cleared, and the bundled splash drawable and tab
                // height are used.
                fileDownloader.clearLocalFiles(context);
                splashDraw = getResources().getDrawable(R.drawable.splash);
                int tabRelHeight = (int)getResources().getDimension(R.dimen.tab_rel_height);
                app.setTabHeight(this, tabRelHeight);
            }
            // splashDraw is still null here when a branch above failed before it loaded the image.
            dynamicSplash.setImageDrawable(splashDraw);
            mProgress = (ProgressBar) findViewById(R.id.progress_bar);
            app.setInnerDefault();

            // Runs the wait, the first-launch download and the hand-off off the UI thread.
            Thread myThread = new Thread(){
                @Override
                public void run() {
                    try {
                        // Holds the splash for three seconds before any work, while the fade-out
                        // started below plays.
                        sleep(3000);
                        // The download condition is checked on every pass. After a successful
                        // download, setFirstTime(false) makes the remaining passes only count up.
                        // An IOException lets the next pass try again, for at most 100 tries.
                        while (mProgressStatus < 100) {
                            mProgressStatus++;

                            if (MiraLioApplication.MiraLio_Stage == false && MiraLioApplication.getFirstTime()) {
                                // The bundled JSON is copied into local storage before each
                                // download attempt.
                                fileDownloader.copyLocalJSONFile(SplashActivity.this, MiraLioApplication.MiraLio_Preferences_UserName);
                                try {

                                    // Fetches the config from the base URL plus the user name and
                                    // saves it as "<user>.json"; a true result clears the
                                    // first-launch flag.
                                    if (fileDownloader.downloadJson(SplashActivity.this, jParser.getJSONFromUrl(MiraLioApplication.MiraLio_Preferences_JSONBaseURL + MiraLioApplication.MiraLio_Preferences_UserName, context), MiraLioApplication.MiraLio_Preferences_UserName + ".json")) {
                                        app.setFirstTime(false);
                                    } else {
                                        // A failed save ends the whole process instead of opening
                                        // the next screen.
                                        System.runFinalizersOnExit(true);
                                        System.exit(0);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                        // Update the progress bar
                        mHandler.post(new Runnable() {
                            public void run() {
                                // Posted once, after the loop, so the bar jumps straight to 100.
                                mProgress.setProgress(mProgressStatus);
                            }
                        });

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally{

                        // Runs after the loop or after an interrupt, so the hand-off happens
                        // either way.
                        Intent getMenu= null;
                        if(MiraLioApplication.MiraLio_Stage== false) {
                            // The navigation JSON is keyed by the NAV URL plus the user name.
                            JSONObject localObjs = jParser.getLocalJSON(SplashActivity.this, MiraLioApplication.MiraLio_Preferences_NAVUrl + MiraLioApplication.MiraLio_Preferences_UserName);

                            try {
                                // Type 0 selects the tab menu in MainActivity; any other number
                                // opens aveNavigationActivity with the navigation JSON re-read and
                                // passed as a string.
                                if (Integer.parseInt(localObjs.getString("type")) == 0) {
                                    app.setIsTabMenu(SplashActivity.this, true);
                                    app.setTabActive(SplashActivity.this, true);
                                    getMenu = new Intent(SplashActivity.this, MainActivity.class);
                                    getMenu.putExtra("introMsg", showIntroMsg);
                                } else {
                                    app.setTabActive(SplashActivity.this, false);
                                    JSONObject response = jParser.getJSONFromLocalByID(SplashActivity.this, MiraLioApplication.MiraLio_Preferences_NAVUrl + MiraLioApplication.MiraLio_Preferences_UserName, true, networkHelper.isConnected());
                                    getMenu = new Intent(SplashActivity.this, aveNavigationActivity.class);
                                    getMenu.putExtra("localObj", response.toString());
                                    getMenu.putExtra("introMsg", showIntroMsg);
                                }

                                // Forwards the push screen ID and type so the next activity can
                                // open that screen.
                                if (pushNotified) {
                                    getMenu.putExtra("pushScreenID", getIntent().getStringExtra("pushScreenID"));
                                    getMenu.putExtra("pushScreenType", getIntent().getStringExtra("pushScreenType"));
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else{
                            // stage mode opens the stage view
                            getMenu = new Intent(SplashActivity.this, aveStageView.class);
                        }
                        // A navigation type that is no number leaves no menu to open.
                        if (getMenu != null) startActivity(getMenu);
                        // Takes the splash off the back stack, also when no next screen was
                        // started.
                        finish();

                    }

                }
            };
            // The fade-out plays on the UI thread while the worker sleeps.
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            dynamicSplash.startAnimation(fadeOutAnimation);
            myThread.start();


        }

        private void startAnimating() {
            dynamicSplash = (ImageView) findViewById(R.id.dynamic_splash);
            Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            dynamicSplash.startAnimation(fadeInAnimation);
        }

        @Override
        protected void onPause() {
            // Fades the image out whenever the activity pauses; onResume fades it back in through
            // startAnimating.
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

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Interstitial ads are set up when the splash is destroyed, unless the app is ad-free.
            if(!MiraLioApplication.getIsAdFree()) {
                setInterstitialAds(this);
            }
        }

        @Override
        public void onBackPressed() {
            super.onBackPressed();
        }
    }
