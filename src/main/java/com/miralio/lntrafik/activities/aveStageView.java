/*
 * Logs in with an app code and prepares the stage content before opening the splash screen.
 * Tapping the login button, or launching with a "localObj" extra, sends the trimmed code to the
 * login service on a background task. The returned user id is then used to fetch the user's JSON.
 * Its splash music, tab bar image and splash image URLs are downloaded into
 * Miralio_Preferences_FilePath under one progress dialog. After the files, the intro and
 * navigation JSON are fetched, and all three objects are passed as strings to StageSplashActivity;
 * only then are the user id and code stored in the application. The shared ProgressDialog pDialog
 * is set up through onCreateDialog for dialog id progress_bar_type.
 */
package com.miralio.lntrafik.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class aveStageView extends AveActivity{

    private RelativeLayout login;
    private ImageButton facebookButton;
    private ImageButton twitterButton;
    private ImageButton webButton;

    /**
     * Cast of getApplication(). It receives the user id and app code only after a complete
     * download.
     */
    private MiraLioApplication app;

    private EditText app_code;
    private EditText password;
    private Button login_button;

    /**
     * Download progress dialog created in onCreate and set up by onCreateDialog. Both download
     * tasks update it and dismiss it through dialog id progress_bar_type.
     */
    private ProgressDialog pDialog;
    public ProgressDialog progressDialog;

    /**
     * Dialog id passed to showDialog and dismissDialog and matched in onCreateDialog. Any other id
     * yields no dialog.
     */
    public static final int progress_bar_type = 0;

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Lifts StrictMode checks on this thread, so disk or network work done on the main thread
        // is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Must come before setContentView, because window features can only be requested before
        // the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.stage);

        facebookButton = (ImageButton) findViewById(R.id.login_facebook);
        twitterButton = (ImageButton) findViewById(R.id.login_twitter);
        webButton = (ImageButton) findViewById(R.id.login_webpage);

        // Runs after the three buttons are found above. Called earlier, it would set listeners on
        // null references and throw.
        initializeButtons();

        app = (MiraLioApplication) getApplication();

        login = (RelativeLayout) findViewById(R.id.stage_login_layout);


        app_code = (EditText) findViewById(R.id.app_code);

        // Created here so that onCreateDialog and both download tasks share this one instance.
        pDialog = new ProgressDialog(this);

        // The field is prefilled with the stored code unless that code is a single space.
        if(!MiraLioApplication.getAppCode().equals(" ")) {

            app_code.setText(MiraLioApplication.getAppCode());

        }

        login_button = (Button) findViewById(R.id.login_button);



            // Only a finger release (ACTION_UP) on the icon is handled. Returning false for every
            // other touch lets the EditText focus and edit as usual.
            app_code.setOnTouchListener(new View.OnTouchListener() {
                @Override

                public boolean onTouch(View v, MotionEvent event) {

                    // getCompoundDrawables returns left, top, right and bottom, so index 2 is the
                    // right-hand drawable.
                    final int DRAWABLE_RIGHT = 2;

                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        // Touch on the right-hand info icon shows what an app code is
                        if (event.getRawX() >= (app_code.getRight() - app_code.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {

                            AlertDialog.Builder  builder = new AlertDialog.Builder(aveStageView.this).setMessage(R.string.app_code_explanation)
                                    .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        }

                                    }).setTitle(R.string.what_is_app_code).setIcon(R.drawable.app_code_info);
                                    builder.create().show();



                            // Consuming the touch keeps the tap on the icon from also reaching the
                            // EditText's own handling.
                            return true;

                        }

                    }

                    return false;

                }

            });

        login_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {



                // When offline, the tap only shows a toast and no request is started.
                if(networkHelper.isConnected()){
                    final String appCode = app_code.getText().toString().trim();

                    // The code is trimmed before the request. The login and the user's JSON are
                    // fetched on a worker thread, and the result is handled back on this thread.
                    // The response body is then used as the user id in every JSON URL below.
                    new AsyncTask<Void, Void, JSONObject>() {
                        String user;

                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            user = LoginByAppCode(appCode);
                            // Returning null skips the JSON fetch for an unknown code or a failed
                            // login, and onPostExecute then decides from user alone.
                            return user.equals("0") || user.isEmpty() ? null : jParser.getJSONFromUrl(MiraLioApplication.MiraLio_Preferences_JSONBaseURL + user, context);
                        }

                        @Override
                        protected void onPostExecute(final JSONObject liveObj) {

                            // Always gets exactly three entries in fixed order: splash music, tab
                            // bar image or "", and splash image. They are passed positionally to
                            // the download task, which skips empty or "null" entries.
                            List<String> fileURLs = new ArrayList<String>();

                            // Only a body of exactly "0" is treated as an unknown app code and
                            // stops here; an empty body means the request failed.
                            if (user.equals("0") && !user.equals(null)) {
                                Toast.makeText(context, context.getResources().getString(R.string.please_check_your_app_code), Toast.LENGTH_LONG).show();
                            } else if (user.isEmpty()) {
                                Toast.makeText(context, context.getResources().getString(R.string.please_check_your_internet_connection), Toast.LENGTH_LONG).show();
                            } else {


                                // Any exception in this block ends in the failure toast below.
                                // This includes a class that cannot be found, a missing JSON key,
                                // or a null liveObj.
                                try {
                                    // The splash activity is looked up by name under the configured
                                    // package, so Miralio_Preferences_PackageName must match the
                                    // package that holds it.
                                    String className = MiraLioApplication.Miralio_Preferences_PackageName + ".activities.StageSplashActivity";
                                    Class<?> c = Class.forName(className);

                                    final Intent newIntent = new Intent(aveStageView.this, c);

                                    // A JSON null reads back from getString as the text "null",
                                    // which the download loops skip.
                                    fileURLs.add(liveObj.getString("splashMusic"));
                                    // When the tab bar image is absent, an empty string keeps its
                                    // slot, so the splash image stays at index 2.
                                    if(!liveObj.getString("tabBarBackgroundImageName").equals("null") && !liveObj.getString("tabBarBackgroundImageName").equals(null)){
                                        JSONObject tabBarBackgroundImage = liveObj.getJSONObject("tabBarBackgroundImageName");
                                        fileURLs.add(tabBarBackgroundImage.getString("imageURL"));
                                    }
                                    else{
                                        fileURLs.add("");
                                    }

                                    // The splash image is required. Without it nothing is
                                    // downloaded, and the warning dialog below is shown instead.
                                    if(!liveObj.getString("splashImage").equals("null") && !liveObj.getString("splashImage").equals(null)) {
                                        JSONObject splashImage = liveObj.getJSONObject("splashImage");

                                        fileURLs.add(splashImage.getString("imageURL"));
                                        new AsyncTask<String, String, String>() {
                                            @Override
                                            protected void onPreExecute() {
                                                super.onPreExecute();
                                                // onPreExecute already runs on the UI thread, so
                                                // runOnUiThread shows the dialog at once.
                                                runOnUiThread(new Runnable() {
                                                    public void run() {

                                                        // The first call builds the dialog through
                                                        // onCreateDialog, and the activity reuses that
                                                        // dialog on later calls.
                                                        showDialog(progress_bar_type);
                                                    }
                                                });

                                            }
                                            @Override
                                            protected String doInBackground(String... f_url) {
                                                try {
                                                    int count, i;
                                                    long total = 0;
                                                    // Sum of all content lengths. It is used as the
                                                    // denominator, so one percentage covers the whole
                                                    // set of files.
                                                    int lenghtOfFileList = 0;
                                                    URL url;
                                                    URLConnection conection;

                                                    String fileName;
                                                    // The first pass only opens connections to learn
                                                    // each length. The files are read in the second
                                                    // pass, so each URL is contacted twice.
                                                    for(int j = 0; j < f_url.length; j++){
                                                        //Preventing splashMusic, tabBarBackgroundImage or splashImage null/empty values
                                                        if(f_url[j].isEmpty() || f_url[j].equals("null")){
                                                            continue;
                                                        }
                                                        // Only the last path segment is encoded, as a
                                                        // path: ".../my splash.jpg" is requested as
                                                        // ".../my%20splash.jpg" and saved as "my
                                                        // splash.jpg". replace() swaps every occurrence
                                                        // of that segment in the URL.
                                                        String[] fileNameAndDirectory = f_url[j].split("/");
                                                        fileName = fileNameAndDirectory[fileNameAndDirectory.length - 1];
                                                        String encodedUrl = Uri.encode(fileName);

                                                        url = new URL(f_url[j].replace(fileName, encodedUrl));
                                                        conection = url.openConnection();
                                                        conection.connect();
                                                        // An unknown length (-1) adds nothing.
                                                        lenghtOfFileList += Math.max(0, conection.getContentLength());

                                                    }

                                                    // total is not reset between files, so progress is
                                                    // cumulative. With files of 3000 and 1000 bytes,
                                                    // finishing the first reports 75 and finishing the
                                                    // second reports 100.
                                                    for(i = 0; i < f_url.length; i++){
                                                        //Preventing splashMusic, tabBarBackgroundImage or splashImage null/empty values
                                                        if(f_url[i].isEmpty() || f_url[i].equals("null")){
                                                            continue;
                                                        }
                                                        String[] fileNameAndDirectory = f_url[i].split("/");
                                                        fileName = fileNameAndDirectory[fileNameAndDirectory.length - 1];
                                                        String encodedUrl = Uri.encode(fileName);
                                                        url = new URL(f_url[i].replace(fileName, encodedUrl));
                                                        InputStream input = new BufferedInputStream(url.openStream(), 8192);
                                                        // Each file is written under
                                                        // Miralio_Preferences_FilePath with its unencoded
                                                        // name. A file of the same name already there is
                                                        // overwritten.
                                                        OutputStream output = new FileOutputStream(MiraLioApplication.Miralio_Preferences_FilePath + "/" + fileName);

                                                        byte data[] = new byte[1024];

                                                        try {
                                                            while ((count = input.read(data)) != -1) {
                                                                total += count;
                                                                // publishing the progress....
                                                                if (lenghtOfFileList > 0)
                                                                    publishProgress("" + (int) ((total * 100) / lenghtOfFileList));

                                                                // writing data to file
                                                                output.write(data, 0, count);
                                                            }

                                                            // flushing output
                                                            output.flush();
                                                        } finally {
                                                            // closing streams
                                                            output.close();
                                                            input.close();
                                                        }

                                                    }


                                                    // Extras are set only after every file is saved, and
                                                    // the splash activity receives each JSON object as a
                                                    // string.
                                                    newIntent.putExtra("liveObj", liveObj.toString());
                                                    // With user "42" this fetches the base URL followed
                                                    // by "aveIntroMessage_42". If a fetch yields null,
                                                    // toString throws and the catch returns the error.
                                                    newIntent.putExtra("introObj", jParser.getJSONFromUrl(MiraLioApplication.MiraLio_Preferences_JSONBaseURL+"aveIntroMessage_"+user, context).toString());
                                                    // The navigation URL is the base URL, then
                                                    // MiraLio_Preferences_NAVUrl, then the user id.
                                                    newIntent.putExtra("navObj",jParser.getJSONFromUrl(MiraLioApplication.MiraLio_Preferences_JSONBaseURL+ MiraLioApplication.MiraLio_Preferences_NAVUrl+user, context).toString());


                                                } catch (Exception e) {
                                                    // The error is returned, so onPostExecute keeps the
                                                    // user on this screen.
                                                    Log.e("Error: ", String.valueOf(e));
                                                    return String.valueOf(e);
                                                }

                                                // A null result tells onPostExecute that every step
                                                // succeeded.
                                                return null;
                                            }

                                            // The percentage arrives as a string and is parsed
                                            // back to an int for the bar, whose maximum is 100.
                                            protected void onProgressUpdate(String... progress) {
                                                // setting progress percentage
                                                pDialog.setProgress(Integer.parseInt(progress[0]));
                                            }

                                            @Override
                                            protected void onPostExecute(String error) {
                                                // dismiss the dialog after the file was downloaded
                                                dismissDialog(progress_bar_type);
                                                // On any error string, the stored user id and code
                                                // are left as they were and the user stays on this
                                                // screen.
                                                if (error != null) {
                                                    Toast.makeText(context, context.getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
                                                    return;
                                                }

                                                // These are saved only after a complete run, so a
                                                // failed attempt leaves the earlier values in place.
                                                app.setUsername(user);
                                                app.setAppCode(appCode);
                                                startActivity(newIntent);


                                            }

                                        }.execute(fileURLs.get(0), fileURLs.get(1), fileURLs.get(2));

                                    }
                                    else{
                                        // The dialog cannot be cancelled, so only OK closes it. OK
                                        // does nothing more, so the user can change the code and
                                        // try again.
                                        AlertDialog.Builder warning = new AlertDialog.Builder(aveStageView.this)
                                                .setTitle(R.string.app_name)
                                                .setMessage(getResources().getString(R.string.empty_splash_warning))
                                                .setCancelable(false)
                                                .setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                    }
                                                })
                                                .setIcon(R.drawable.icon);

                                        warning.show();
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, context.getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
                                }

                            }
                        }
                    }.execute();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.please_check_your_internet_connection), Toast.LENGTH_LONG).show();
                }
            }

        });

        // A "localObj" extra starts the login at once with the prefilled code. This must come
        // after setOnClickListener, because performClick only runs a listener that is already set.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {

            if (extras.containsKey("localObj")) {

                login_button.performClick();

            }


        }




    }
    /**
     * Each button opens a fixed web page through ACTION_VIEW with CATEGORY_BROWSABLE, so any
     * installed browser can handle it.
     */
    private void initializeButtons(){
        facebookButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent goToUrl = new Intent();
                goToUrl.setAction(Intent.ACTION_VIEW);
                goToUrl.addCategory(Intent.CATEGORY_BROWSABLE);
                goToUrl.setData(Uri.parse("https://m.facebook.com/examplepage"));
                startActivity(goToUrl);
            }
        });
        twitterButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent goToUrl = new Intent();
                goToUrl.setAction(Intent.ACTION_VIEW);
                goToUrl.addCategory(Intent.CATEGORY_BROWSABLE);
                goToUrl.setData(Uri.parse("https://mobile.twitter.com/examplepage"));
                startActivity(goToUrl);
            }
        });
        webButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent goToUrl = new Intent();
                goToUrl.setAction(Intent.ACTION_VIEW);
                goToUrl.addCategory(Intent.CATEGORY_BROWSABLE);
                goToUrl.setData(Uri.parse("http://www.maker.example"));
                startActivity(goToUrl);
            }
        });
    }



    /**
     * Showing Dialog
     * */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Sets up the shared pDialog as a horizontal bar from 0 to 100. The activity calls this
        // only once per id and then reuses the returned dialog, so later downloads keep this
        // setup.
        switch (id) {
            case progress_bar_type: // we set this to 0
                pDialog.setMessage(context.getResources().getString(R.string.app_download));
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Being cancelable, the bar can be closed with the back key while the download
                // goes on.
                pDialog.setCancelable(true);
                pDialog.show();
                return pDialog;

            default:
                return null;
        }
    }

    /**
     * Sends the app code in a GET to MiraLio_LoginByAppCodeURL and returns the raw body.
     * Returns "" when the response has no entity or the request throws. The caller takes "0" as an
     * unknown code and "" as a failed request.
     */
    public String LoginByAppCode(String app_code) {
        // The code is appended as given. The request blocks the calling thread, and in this class
        // it is called from doInBackground.
        String url_select = MiraLioApplication.MiraLio_LoginByAppCodeURL + app_code;

        String response = "";

        try {
            HttpClient httpclient = new DefaultHttpClient();
            // Creating HTTP Get
            HttpGet httpget = new HttpGet(url_select);

            // Making HTTP Request
            HttpResponse responseGet = httpclient.execute(httpget);

            // response
            HttpEntity resEntityGet = responseGet.getEntity();
            if (resEntityGet != null) {
                response = EntityUtils.toString(resEntityGet);
                Log.i("GET RESPONSE", response);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    public void onBackPressed() {
        // finish() ends this activity directly, without calling the superclass back handler.
        finish();
        return;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Returning false keeps the options menu from being shown on this screen.
        return false;
    }

    /*Helpers*/
    public void DownloadFileFromURL(String fileURL) {

        // Downloads a single file to the path Miralio_Preferences_FilePath + "splash.mp3",
        // using the same progress dialog as the login download.
        new AsyncTask<String, String, String>() {

            /**
             * Before starting background thread
             * Show Progress Bar Dialog
             * */
            @Override
            protected void onPreExecute() {

                super.onPreExecute();
                runOnUiThread(new Runnable() {
                    public void run() {

                        showDialog(progress_bar_type);
                    }
                });

            }

            /**
             * Downloading file in background thread
             * */
            @Override
            protected String doInBackground(String... f_url) {
                int count;
                try {
                    // This downloads only f_url[0]; any further arguments passed to execute are
                    // ignored.
                    URL url = new URL(f_url[0]);
                    URLConnection conection = url.openConnection();
                    conection.connect();
                    // getting file length
                    int lenghtOfFile = conection.getContentLength();

                    // input stream to read file - with 8k buffer
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);

                    // Output stream to write file
                    OutputStream output = new FileOutputStream(MiraLioApplication.Miralio_Preferences_FilePath + "splash.mp3");

                    byte data[] = new byte[1024];

                    long total = 0;

                    try {
                        while ((count = input.read(data)) != -1) {
                            // Percent of this one file: with a 4096-byte file, 2048 bytes read
                            // reports 50; an unknown length (-1) reports none.
                            total += count;
                            // publishing the progress....
                            if (lenghtOfFile > 0)
                                publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                            // writing data to file
                            output.write(data, 0, count);
                        }

                        // flushing output
                        output.flush();
                    } finally {
                        // closing streams
                        output.close();
                        input.close();
                    }

                } catch (Exception e) {
                    // The error is only logged. Null is still returned, so onPostExecute dismisses
                    // the dialog either way.
                    Log.e("Error: ", String.valueOf(e));

                }

                return null;
            }

            /**
             * Updating progress bar
             * */
            protected void onProgressUpdate(String... progress) {
                // setting progress percentage
                pDialog.setProgress(Integer.parseInt(progress[0]));
            }

            /**
             * After completing background task
             * Dismiss the progress dialog
             * **/
            @Override
            protected void onPostExecute(String file_url) {
                // dismiss the dialog after the file was downloaded
                dismissDialog(progress_bar_type);
            }

        }.execute(fileURL);
    }


}
