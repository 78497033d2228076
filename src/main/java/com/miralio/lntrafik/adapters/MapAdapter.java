/*
 * A list adapter that always reports exactly one row, showing a single message in a given
 * typeface, colour and size. The constructor stores these values, and getView applies them to the
 * form_map layout's text view whatever the position. The font, colour and size fields are static,
 * so each new instance overwrites them for every existing instance.
 */
package com.miralio.lntrafik.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;

public class MapAdapter extends BaseAdapter {
    private Activity activity;
    private static LayoutInflater inflater = null;
    public Context context;
    public static int fontSize;
    public static int fontColor;
    public static Typeface tableFont;
    public String msg;
    public MiraLioApplication app = new MiraLioApplication();

    public MapAdapter(Context con, String msg2, Typeface tableFont2, int fontColor2, int fontSize2) {
        inflater = (LayoutInflater) con
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = con;
        msg = msg2;
        fontColor = fontColor2;
        fontSize = fontSize2;
        tableFont = tableFont2;
    }

    /**
     * The position is ignored, because the single row always shows the same message.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.form_map, null);
        TextView text = (TextView) vi.findViewById(R.id.map_text);
        text.setText(msg);
        text.setTypeface(tableFont);
        text.setTextColor(fontColor);
        text.setTextSize(fontSize);
        return vi;
    }

    @Override
    public int getCount() {
        // Fixed at one, so the list shows only the message row.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
