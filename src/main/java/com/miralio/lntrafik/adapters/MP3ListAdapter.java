/*
 * A BaseAdapter that turns a list of string maps into list rows, each with a title, an optional
 * thumbnail and a speaker icon shown only when the entry has a file URL. Row styling comes from
 * the shared JSON object passed to the constructor: background image name, font size, font file,
 * text colour and row height. getView reads this style data again for every row, then fills the
 * per-row fields from the map at that position. The row height is scaled from the device's screen
 * height, minus the tab height when tabs are active.
 */
package com.miralio.lntrafik.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.helpers.FileDownloader;
import com.miralio.lntrafik.helpers.JSONParser;
import com.miralio.lntrafik.helpers.ScreenHelper;
import com.miralio.lntrafik.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MP3ListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Static, so every instance shares one inflater and each constructor replaces it.
     */
    private static LayoutInflater inflater = null;
    private ScreenHelper screenHelper;
    public FileDownloader fileDownloader = new FileDownloader();
    public ImageLoader imageLoader;
    public Context context;
    public JSONParser jParser;
    public JSONObject jObj;
    public MiraLioApplication app = new MiraLioApplication();

    /**
     * The context is later cast to Activity in getView, so it must be an Activity instance.
     */
    public MP3ListAdapter(Activity a, ArrayList<HashMap<String, String>> d, JSONObject jObject, Context con) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext());
        jParser = new JSONParser();
        jObj = jObject;
        context = con;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        // Returns the position itself, not the row's map.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("deprecation")
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Recycled rows are reused as they are, so every view property below is set on both
        // branches to clear state left from an earlier row.
        if (convertView == null)
            vi = inflater.inflate(R.layout.content_list_item, null);
        screenHelper = new ScreenHelper(context);
        String ContentListIItemBackgroundName = null;
        TextView text = (TextView) vi.findViewById(R.id.content_list_title); // title
        ImageView thumb_image = (ImageView) vi
                .findViewById(R.id.content_list_image);
        ImageView arrow_image = (ImageView) vi.findViewById(R.id.arrow_image);
        ViewGroup.LayoutParams layoutParams = thumb_image.getLayoutParams();
        // A style key holding JSON null reads back as the text "null" and is skipped. A missing
        // key throws JSONException, which ends the whole styling block at that point and leaves
        // the rest of the styling unapplied.
        try {
            if (!jObj.getString("tableCellBackground1").equals("null"))
                ContentListIItemBackgroundName = jObj.getJSONObject(
                        "tableCellBackground1").getString("name");
            if (!jObj.getString("tableFontSize").equals("null"))
                text.setTextSize(jObj.getInt("tableFontSize"));
            if (!jObj.getString("tableFontName").equals("null"))
                text.setTypeface(Typeface.createFromAsset(context.getAssets(),
                        "fonts/" + jObj.getString("tableFontName") + ".ttf"));
            if (!jObj.getString("tableTextColor").equals("null")) {
                int tableTextColor = screenHelper.setColorUnselected(jObj
                        .getJSONObject("tableTextColor"));
                text.setTextColor(tableTextColor);
            }
            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay()
                    .getMetrics(displaymetrics);
            int device_height = displaymetrics.heightPixels;
            int contentListItemHeight = 0;
            if (!jObj.getString("tableRowHeight").equals("null")) {
                // Scales the configured height from the reference screen height to the real one,
                // minus the tab bar when tabs are active. With a reference height of 480, a device
                // height of 960 and a row height of 60, the result is 60*960/480 = 120. The
                // arithmetic is integer, so Math.round receives an already truncated value.
                if (MiraLioApplication.getTabActive() == true) {
                    contentListItemHeight = Math.round(Integer.parseInt(jObj
                            .getString("tableRowHeight"))
                            * (device_height - MiraLioApplication
                            .getTabHeight())
                            / MiraLioApplication.MiraLio_Preferences_StandardHeight);
                } else {
                    contentListItemHeight = Math.round(Integer.parseInt(jObj
                            .getString("tableRowHeight"))
                            * device_height
                            / MiraLioApplication.MiraLio_Preferences_StandardHeight);
                }
                vi.setMinimumHeight(contentListItemHeight);
                // The thumbnail is a square 5 pixels smaller than the row's minimum height.
                layoutParams.height = contentListItemHeight - 5;
                layoutParams.width = contentListItemHeight - 5;
            } else {
                // When no row height is configured, 45 is used as the reference-scale height.
                contentListItemHeight = Math
                        .round(device_height
                                * 45
                                / MiraLioApplication.MiraLio_Preferences_StandardHeight);
                vi.setMinimumHeight(contentListItemHeight);
                layoutParams.height = contentListItemHeight - 5;
                layoutParams.width = contentListItemHeight - 5;
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        thumb_image.setLayoutParams(layoutParams);
        // Builds the background path from the configured name. If tableCellBackground1 was null,
        // the name stays null and is concatenated into the path as is.
        String ContentListIItemBackgroundPath = MiraLioApplication.Miralio_Preferences_FilePath
                + "/" + ContentListIItemBackgroundName + ".png";
        Drawable ContentListIItemBackground;
        ContentListIItemBackground = fileDownloader
                .ImageFromPath(ContentListIItemBackgroundPath);
        vi.setBackgroundDrawable(ContentListIItemBackground);

        HashMap<String, String> map;
        map = new HashMap<String, String>();
        map = data.get(position);
        arrow_image.setImageResource(R.drawable.speaker);
        arrow_image.setPadding(0, 0, 12, 0);
        // The speaker icon is hidden when fileURL is absent or holds the text "null".
        if (map.get("fileURL") == null
                || map.get("fileURL").equals("null"))
            arrow_image.setVisibility(View.GONE);
        else
            arrow_image.setVisibility(View.VISIBLE);
        if (map.get("img_url") == null)
            thumb_image.setVisibility(View.GONE);
        else
            thumb_image.setVisibility(View.VISIBLE);
        // Setting all values in listview
        text.setAutoLinkMask(Linkify.WEB_URLS);
        text.setText(map.get("title"));
        if (map.get("img_url") != null) {
            // The img_url value is used directly as the path given to ImageFromPath.
            Drawable ContentListIImage = fileDownloader.ImageFromPath(map.get("img_url"));
            thumb_image.setImageDrawable(ContentListIImage);
        }

        return vi;
    }
}
