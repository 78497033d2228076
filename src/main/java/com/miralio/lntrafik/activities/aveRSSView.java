/*
 * Lists the entries of an RSS feed in a pull-to-refresh list that can also load further pages; the
 * feed URL and the header image come from the screen's JSON. Refresh and load-more each start a
 * RssDataController task, and isLoading allows only one task to run at a time. isRefreshLoading is
 * set before each start and tells the task whether to put new entries on top or at the end, and
 * whether to step the page counter back on failure. The task parses item elements into PostData on
 * a background thread, then merges them into listData on the UI thread, skipping titles and
 * contents it has already seen. Tapping an entry opens aveRSSContentView with that entry's fields
 * as extras.
 */
package com.miralio.lntrafik.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.adapters.RSSListAdapter;
import com.miralio.lntrafik.views.PostData;
import com.miralio.lntrafik.views.RefreshableInterface;
import com.miralio.lntrafik.views.RefreshableListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class aveRSSView extends AveActivity implements RefreshableInterface {

    private MiraLioApplication app;
    /**
     * Replaced by a new list at the start of each task and filled with the entries parsed from
     * that one response.
     */
    public ArrayList<PostData> postDataList = new ArrayList<PostData>();
    public ArrayList<HashMap<String, String>> rssList = new ArrayList<HashMap<String, String>>();
    public static final String KEY_ITEM = "item";
    public static final String KEY_TITLE = "title";
    public static final String KEY_DESC = "description";
    public static final String KEY_PUBDATE = "pubDate";
    public static final String KEY_LINK = "link";
    public static final String KEY_IMG = "url";
    /**
     * descList and titleList hold the content and title of every entry added so far; onPostExecute
     * checks new entries against them to skip duplicates.
     */
    private ArrayList<String> descList;
    private ArrayList<String> titleList;
    /**
     * Backing list handed to rssListAdapter; onPostExecute inserts rows here and then notifies the
     * adapter.
     */
    private ArrayList<PostData> listData;
    private RSSListAdapter rssListAdapter;
    private int screenId;
    /**
     * Number of the last feed page requested; page 1 is the plain feed URL, so the first load-more
     * asks for page 2.
     */
    private int pagnation = 1;
    /**
     * isLoading is true while a task runs; isRefreshLoading tells that task whether it serves a
     * refresh or a load-more.
     */
    private boolean isRefreshLoading = true , isLoading = false;
    private RefreshableListView postListView;
    private String urlString;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postlist);
        app = (MiraLioApplication) this.getApplication();
        screenId = getIntent().getExtras().getInt("screenId");
        int totalHeight=0;
        // get JSON data from previous page main json
        jObj = getJSON(this);


        RelativeLayout rssLayout = (RelativeLayout) findViewById(R.id.rss_layout);
        RelativeLayout rssLayoutOverlay = (RelativeLayout) findViewById(R.id.rss_layout_overlay);


        // The refresh-button overlay is added only when the application's MiraLio_Stage flag is
        // set.
        if (MiraLioApplication.MiraLio_Stage)setRelativeLayoutRefreshButton(context,rssLayoutOverlay, getIntent(), this);

        // set background image
        setRelativeBackground(this,rssLayout, jObj);

        // get url for rss link
        try {
            // A missing key throws a JSONException, which is only printed; without rssLink,
            // urlString stays null.
            urlString = jObj.getString("rssLink").trim();
            ImageView imgView = (ImageView)findViewById(R.id.rss_main_img);
            // A JSON null comes back from getString as the text "null", and in that case the image
            // view is hidden.
            if(!"null".equals(jObj.getString("mainImageName"))) {
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(imgView.getLayoutParams());
                // The top margin comes from getHeightForDevice(5); the left and right margins
                // reuse the view's own padding.
                layoutParams.setMargins(imgView.getPaddingLeft(), getHeightForDevice(5),
                        imgView.getPaddingRight(),
                        0);
                imgView.setLayoutParams(layoutParams);
                totalHeight+=setMainImage(this, imgView, jObj);
                imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                imgView.setVisibility(View.VISIBLE);
            }else{
                imgView.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // to load previous post data
        titleList = new ArrayList<String>();
        descList = new ArrayList<String>();
        listData = new ArrayList<PostData>();

        postListView = (RefreshableListView)findViewById(R.id.postListView);
        // The adapter is given listData, the same list onPostExecute fills, so new rows appear
        // after notifyDataSetChanged.
        rssListAdapter = new RSSListAdapter( this,listData, jObj ,this);
        postListView.setAdapter(rssListAdapter);

        postListView.setVisibility(View.VISIBLE);
        postListView.setOnRefresh(this);
        // Puts the list into its refreshing state as soon as it is created; it stays empty until a
        // feed load completes.
        postListView.onRefreshStart();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(postListView.getLayoutParams());
        params.setMargins(getHeightForDevice(10), getHeightForDevice(10), getHeightForDevice(10), 0);
        postListView.setLayoutParams(params);

        postListView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        totalHeight += postListView.getMeasuredHeight() * rssListAdapter.getCount() + rssListAdapter.getCount() * postListView.getDividerHeight();

        /* open the selected post in the content screen */
        postListView.setOnItemClickListener(onItemClickListener);
    }

    /* refresh impl*/

    @Override
    public void startFresh() {
        // A refresh that arrives while a task is running is not queued; the list's refresh state
        // is simply closed.
        if(!isLoading) {
            isRefreshLoading = true;
            isLoading=true;
            // A refresh always fetches the plain feed URL, that is the first page, and leaves
            // pagnation unchanged.
            new RssDataController().execute(urlString);
        } else {
            postListView.onRefreshComplete();
        }
    }

    @Override
    public void startLoadMore() {
        if(!isLoading) {
            isRefreshLoading = false;
            isLoading=true;

            // pagnation is increased before the URL is built: starting from 1, the first call asks
            // for urlString + "?paged=2" and the next for "?paged=3".
            new RssDataController().execute(urlString + "?paged=" +(++pagnation));

        } else {
            // As with refresh, a load-more that arrives while a task is running only closes the
            // list's loading state.
            postListView.onLoadingMoreComplete();
        }
    }


    /**
     * Fetches and parses one feed page in doInBackground, then merges its entries into the list in
     * onPostExecute.
     */
    private class RssDataController extends AsyncTask<String, Integer, ArrayList<PostData>> {

        /**
         * Marks which PostData field the next text event belongs to; it is set on a recognized
         * start tag and reset to IGNORETAG on any closing tag other than item.
         */
        private RSSXMLTag currentTag;

        @Override
        protected ArrayList<PostData> doInBackground(String... params) {
            // Runs off the UI thread; params[0] is the URL built by startFresh or startLoadMore.
            String urlStr = params[0];
            postDataList = new ArrayList<PostData>();
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();
                // Both connecting and reading give up after 10 seconds, which shows up as an
                // IOException and is handled in the catch below.
                connection.setReadTimeout(10000); /* milliseconds */
                connection.setConnectTimeout(10000); /* milliseconds */
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();
                connection.getResponseCode();
                InputStream is = connection.getInputStream();


                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration or
                // use its default.
                xpp.setInput(is, null);

                HashMap<String, String> map = new HashMap<String, String>();

                //Find the first matched parserEvent type
                int parserEvent = xpp.getEventType();
                PostData pdData = null;
                //Loop through the document to final end tag
                while (parserEvent != XmlPullParser.END_DOCUMENT) {
                    switch (parserEvent) {
                        //Found a new entry tag
                        case XmlPullParser.START_TAG:
                            // Each item start tag creates a new PostData; text seen before the
                            // first item, such as the channel's own title, is dropped because
                            // pdData is still null.
                            if (xpp.getName().equals(KEY_ITEM)) {
                                pdData = new PostData();
                                currentTag = RSSXMLTag.IGNORETAG;
                            }
                            //Found a title tag
                            else if (xpp.getName().equals(KEY_TITLE)) {
                                currentTag = RSSXMLTag.TITLE;
                            }
                            //Found the link tag
                            else if (xpp.getName().equals(KEY_LINK)) {
                                currentTag = RSSXMLTag.LINK;
                            }
                            //Found the date tag
                            else if (xpp.getName().equals(KEY_PUBDATE)) {
                                currentTag = RSSXMLTag.DATE;
                            } else if (xpp.getName().equals("encoded")) {
                                currentTag = RSSXMLTag.CONTENT;
                            } else if (xpp.getName().equals(KEY_IMG)) {
                                currentTag = RSSXMLTag.GUID;
                            }
                            break;
                        //Found the end tag of an entry tag
                        case XmlPullParser.END_TAG:
                            // An entry is added only on the item's closing tag, so an item whose
                            // closing tag is never reached is not added.
                            if (xpp.getName().equals(KEY_ITEM)) {
                                rssList.add(map);
                                postDataList.add(pdData);
                            } else {
                                // Closing any other tag stops later text from being attached, for
                                // example the whitespace between </title> and <link>.
                                currentTag = RSSXMLTag.IGNORETAG;
                            }
                            break;
                        //Found the text in a tag
                        case XmlPullParser.TEXT:
                            // Text is trimmed and empty text is skipped; several text events for
                            // one field are joined, so "Foo" followed by "Bar" gives "FooBar".
                            String content = xpp.getText();
                            content = content.trim();
                            if (pdData != null) {
                                switch (currentTag) {
                                    case TITLE:
                                        if (content.length() != 0) {
                                            if (pdData.postTitle != null) {
                                                pdData.postTitle += content;
                                                map.put(KEY_TITLE, pdData.postTitle);
                                            } else {
                                                pdData.postTitle = content;
                                                map.put(KEY_TITLE, pdData.postTitle);
                                            }
                                        }
                                        break;
                                    case LINK:
                                        if (content.length() != 0) {
                                            if (pdData.postLink != null) {
                                                pdData.postLink += content;
                                                map.put(KEY_LINK, pdData.postLink);
                                            } else {
                                                pdData.postLink = content;
                                                map.put(KEY_LINK, pdData.postLink);
                                            }
                                        }
                                        break;
                                    case CONTENT:
                                        if (content.length() != 0) {
                                            if (pdData.postContent != null) {
                                                pdData.postContent += content;
                                                map.put(KEY_DESC, pdData.postContent);
                                            } else {
                                                pdData.postContent = content;
                                                map.put(KEY_DESC, pdData.postContent);
                                            }
                                        }
                                        break;
                                    case DATE:
                                        if (content.length() != 0) {
                                            if (pdData.postDate != null) {
                                                pdData.postDate += content;
                                                map.put(KEY_PUBDATE, pdData.postDate);
                                            } else {
                                                pdData.postDate = content;
                                                map.put(KEY_PUBDATE, pdData.postDate);
                                            }
                                        }
                                        break;
                                    case GUID:
                                        if (content.length() != 0) {
                                            if (pdData.postGuid != null) {
                                                pdData.postGuid += content;
                                            } else {
                                                pdData.postGuid = content;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                    }
                    parserEvent = xpp.next();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                if (!isRefreshLoading) pagnation--; // the page is asked again on the next load
            } catch (IOException e) {
                e.printStackTrace();
                if (!isRefreshLoading) pagnation--;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                if (!isRefreshLoading) pagnation--;
            } finally {
                // The connection is released whether the fetch succeeds or fails.
                if (connection != null) connection.disconnect();
            }


            // After a caught failure, the list still holds the items completed before it, and
            // onPostExecute merges them as usual.
            return postDataList;
        }

        @Override
        protected void onPostExecute(ArrayList<PostData> result) {
            // Runs on the UI thread with the list returned by doInBackground.
            boolean isupdated=false;
            int counter = 0;
            for (int i = 0; i < result.size(); i++) {
                // An entry is taken if its index is past the end of the known lists, or if its
                // title or its content is not already known; a refresh that returns an unchanged
                // first page adds nothing.
                if (titleList.size() <= i
                        || !titleList.contains(result.get(i).postTitle)
                        || descList.size() <= i
                        || !descList.contains(result.get(i).postContent)) {
                    isupdated=true;
                    descList.add(result.get(i).postContent);
                    titleList.add(result.get(i).postTitle);
                    // On refresh, new entries go to the top in feed order, with counter placing
                    // them at 0, 1, 2 and so on ahead of existing rows; on load-more they are
                    // appended.
                    if (isRefreshLoading){
                        listData.add(counter,result.get(i));
                        counter++;
                    }
                    else listData.add(result.get(i));
                }
            }
            // The adapter is notified only when at least one row was added.
            if (isupdated) rssListAdapter.notifyDataSetChanged();
            // isLoading is cleared before the list's refresh or load-more state is closed, so the
            // next pull can start a new task.
            isLoading=false;
            if (isRefreshLoading) postListView.onRefreshComplete();
            else postListView.onLoadingMoreComplete();
            super.onPostExecute(result);
        }
    }

    private enum RSSXMLTag {
        TITLE, DATE, LINK, CONTENT, GUID, IGNORETAG
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // With a screenId of -1, a tap opens nothing.
            if (screenId != -1) {

                Class<?> act = null;
                PostData list_item = new PostData();
                // Clicked positions are one ahead of listData indexes, so position 1 opens
                // listData[0]; the shifted index is also passed on as "position".
                list_item = listData.get(position - 1);
                try {
                    // The content screen's class is looked up by name; the extras set below are
                    // the ones aveRSSContentView.onCreate reads.
                    act = Class.forName("com.miralio.lntrafik.activities.aveRSSContentView");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                Intent myIntent = new Intent(aveRSSView.this, act);

                myIntent.putExtra("position", position - 1);
                myIntent.putExtra("title", list_item.postTitle);
                myIntent.putExtra("desc", list_item.postContent);
                myIntent.putExtra("pubdate", list_item.postDate);
                myIntent.putExtra("link", list_item.postLink);
                myIntent.putExtra("screenId", screenId);
                // The application's tab state and inner step are updated before the content screen
                // starts.
                app.setTabActive(aveRSSView.this,false);
                app.setInnerStep(1);
                startActivity(myIntent);
            }
        }
    };

}
