/*
 * Shows the recent tweets of the account named in the "jObj" intent extra as a list. From the menu
 * the user can follow that account, and tapping a row retweets it. onCreate sets up the layout, an
 * optional refresh control in stage mode and a loading dialog; onResume then reads the extra,
 * loads the tweets, fills the list and cancels that dialog. onResume also fills tweetUser and
 * tweetIdList, which the follow and retweet handlers read later, so those actions depend on a
 * finished onResume. Both actions need a user token in the application; without one they open
 * AuthorizationActivity, and the next onResume closes the dialog left open.
 */
package com.miralio.lntrafik.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.adapters.TwitterListAdapter;
import com.miralio.lntrafik.helpers.FileDownloader;
import com.miralio.lntrafik.helpers.JSONParser;
import com.miralio.lntrafik.helpers.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class aveTweetView extends AveActivity {

    /**
     * Keys of each row map given to TwitterListAdapter. onResume fills KEY_TITLE and
     * KEY_AVATAR_URL.
     */
    public static final String KEY_AVATAR_URL = "avatar_url";
    public static final String KEY_TITLE = "title";
    public static final String KEY_DATE = "date";
    WebView wv;
    AlertDialog.Builder alert;

    private RelativeLayout twitter_relative_layout;
    private ListView list;
    public Drawable TwitterListIItemBackground = null;
    private NetworkHelper networkHelper = new NetworkHelper(this);

    public FileDownloader fileDownloader = new FileDownloader();
    public JSONParser jParser = new JSONParser();
    /**
     * Static, so the configuration parsed by the latest onResume is shared by every instance of
     * this class.
     */
    public static JSONObject jObj = null;
    private TwitterListAdapter adapter;
    public JSONArray twitterArray;
    /**
     * Tweet ids in row order, so a clicked position maps straight to the id to retweet.
     */
    public Long[] tweetIdList;
    private Twitter twitter;
    OAuthConsumer consumer;
    OAuthProvider provider;
    /**
     * Screen name taken from jObj in onResume; the follow action targets this account.
     */
    public String tweetUser = null;
    public String[] tweetList;
    public int Paging = 10;
    /**
     * Loading dialog created in onCreate and shown again before each follow or retweet. It is
     * closed by their outcome or by onResume.
     */
    protected ProgressDialog progressDialog;
    public JSONArray jsonArray;
    AccessToken accessToken = null;
    private Looper myLooper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_list);

        twitter_relative_layout = (RelativeLayout) findViewById(R.id.twitter_relative_overlay);

        if(MiraLioApplication.MiraLio_Stage) {
            setRelativeLayoutRefreshButton(context, twitter_relative_layout,getIntent(),this);
        }

        // An unauthenticated instance. The follow and retweet paths replace it with
        // app.getTwitter() before using it.
        twitter = new TwitterFactory().getInstance();
        // ProgressDialog.show already displays the indeterminate dialog. A tap outside or the back
        // key cancels it, and the empty listener adds nothing to that.
        progressDialog = ProgressDialog.show(this,getResources().getString(R.string.loading), getResources().getString(R.string.please_wait), true);
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.follow_menu, menu);

        MenuItem followMenu = menu.findItem(R.id.follow);
        followMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The dialog stays up through the question and the request. Either answer
                // dismisses it.
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {

                    }
                });
                // A null token means the user has not been authorized yet.
                if (app.getUserToken() != null) {

                    twitter = app.getTwitter();

                    new AlertDialog.Builder(aveTweetView.this)
                            .setTitle(R.string.follow)
                            .setMessage(R.string.follow_content)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The request runs off the UI thread; its outcome closes the
                                    // loading dialog and is shown in a toast.
                                    new AsyncTask<Void, Void, Boolean>() {
                                        @Override
                                        protected Boolean doInBackground(Void... params) {
                                            try {
                                                twitter.createFriendship(tweetUser);
                                                return true;
                                            } catch (TwitterException e) {
                                                e.printStackTrace();
                                                return false;
                                            }
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean done) {
                                            progressDialog.dismiss();
                                            Toast.makeText(aveTweetView.this, done ? R.string.follow_success : R.string.failed, Toast.LENGTH_LONG).show();
                                        }
                                    }.execute();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog.dismiss();
                                }
                            }).setIcon(R.drawable.twitter).show();
                } else {

                    // This leaves the dialog open; onResume cancels it when this screen comes
                    // back.
                    beginAuthorization();

                }
                return true;
            }

        });


        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Returning true lets the follow menu be shown.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt on each resume, so coming back from authorization reloads the list.
        ArrayList<HashMap<String, String>>
                twitterList = new ArrayList<HashMap<String, String>>();
        if (networkHelper.isConnected()) {


            try {
                // Parsed again on every resume. A malformed extra ends in the catch below, and the
                // list is then built from whatever rows were added.
                jObj = new JSONObject(getIntent().getStringExtra("jObj"));
                // getTwitterArray receives the user name and tweet count as strings. A null result
                // is reported below as a connection problem, and the list is still set up empty.
                JSONArray twitterArray = getTwitterArray(jObj.getString("userName"), jObj.getString("tweetCount"));
                tweetUser = jObj.getString("userName");

                LinearLayout twitterLayout = (LinearLayout) findViewById(R.id.twitter_layout);
                setLinearListBackground(this,twitterLayout,jObj);


                if (twitterArray != null) {
                    tweetList = new String[twitterArray.length()];
                    tweetIdList = new Long[twitterArray.length()];

                    for (int i = 0; i < twitterArray.length(); i++) {

                        JSONObject jsonObject = twitterArray.getJSONObject(i);
                        String content = jsonObject.getString("text");
                        // Ids arrive as strings and are parsed to Long. Index i in both arrays
                        // matches row i of the list.
                        Long tweetID = Long.parseLong(jsonObject.getString("id"));
                        tweetList[i] = content;
                        tweetIdList[i] = tweetID;

                        // Adding title and avatar to HashMap key => value

                        JSONObject userObject = jsonObject.getJSONObject("user");
                        String avatarURL = userObject.getString("profile_image_url");

                        HashMap<String, String> twitterItem = new HashMap<String, String>();


                        twitterItem.put(KEY_TITLE, content);
                        twitterItem.put(KEY_AVATAR_URL, avatarURL);

                        // adding twitterItem to twitterList
                        twitterList.add(twitterItem);

                    }

                } else {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.please_check_your_internet_connection) , Toast.LENGTH_LONG).show();
                }

            } catch (Exception e1) {
                // An error partway through keeps the rows already added, so the list can be
                // shorter than the arrays.
                Log.d("aveTweetView", String.valueOf(e1));
            }

            list = (ListView) findViewById(R.id.twitter_list);

            // Getting adapter by passing the tweet list

            try {
                // If the adapter cannot be built, the list gets the previous adapter or none.
                adapter = new TwitterListAdapter(this,
                        twitterList, jObj, this);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            list.setAdapter(adapter);



            // Click event for single listview item
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        final int position, long id) {


                    // Same dialog handling as the follow menu: both answers close it, and an
                    // authorization redirect leaves it for onResume to cancel.
                    progressDialog.show();
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {

                        }
                    });
                    if (app.getUserToken() != null) {

                        twitter = app.getTwitter();

                        new AlertDialog.Builder(aveTweetView.this)
                                .setTitle(R.string.retweet)
                                .setMessage(R.string.retweet_content)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new AsyncTask<Void, Void, Boolean>() {
                                            @Override
                                            protected Boolean doInBackground(Void... params) {
                                                try {
                                                    // position indexes tweetIdList, which was built in
                                                    // the same order as the rows.
                                                    twitter.retweetStatus(tweetIdList[position]);
                                                    return true;
                                                } catch (TwitterException e) {
                                                    e.printStackTrace();
                                                    return false;
                                                }
                                            }

                                            @Override
                                            protected void onPostExecute(Boolean done) {
                                                progressDialog.dismiss();
                                                Toast.makeText(aveTweetView.this, done ? R.string.retweet_success : R.string.failed, Toast.LENGTH_LONG).show();
                                            }
                                        }.execute();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        progressDialog.dismiss();
                                    }
                                }).setIcon(R.drawable.twitter).show();
                    } else {

                        beginAuthorization();

                    }
                }
            });

        } else {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.please_check_your_internet_connection) , Toast.LENGTH_LONG).show();
            // Execution still reaches the cancel below, so the loading dialog is closed before the
            // screen ends.
            this.finish();
        }
        // Runs on every path and closes either the dialog from onCreate or one left open by an
        // authorization redirect.
        progressDialog.cancel();


    }

    /**
     * Opens authorization without waiting for a result. On return, onResume reloads the list.
     */
    private void beginAuthorization(){
        Intent i = new Intent(this, AuthorizationActivity.class);
        startActivity(i);
    }
}
