/*
 * Builds the rows of a list of NewsItem entries: each row is a vertical LinearLayout holding two
 * TextViews, the title first and the date second. getView creates a row only when the list has no
 * old row to reuse, and label styles each TextView once, when it is created. Typeface, colour and
 * size set through the setters therefore reach only rows built after the call. Padding, texts and
 * the click listener are set again on every call, so a reused row shows its new item.
 */
package com.selverel.libs.modipage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The rows of the news page: title over date; a row with a link opens it in the browser.
 */
public class NewsAdapter extends BaseAdapter {
    /**
     * Used to build the views and to start the browser activity.
     */
    final Context context;
    ArrayList<NewsItem> items;
    int itemPadding, itemColor;
    Typeface textTypeface, titleTypeface;
    float titleSize = 20, textSize = 14;

    public NewsAdapter(Context context, ArrayList<NewsItem> items) {
        this.context = context;
        // getCount and getItem read this list directly, so it must not be null.
        this.items = items;
    }

    public void setItems(ArrayList<NewsItem> items) {
        this.items = items;
        // Makes the list ask again for the count and for every visible row.
        notifyDataSetChanged();
    }

    public void setItemPadding(int padding) {
        itemPadding = padding;
    }

    public void setTextTypeface(Typeface tf) {
        textTypeface = tf;
    }

    public void setTitleTypeface(Typeface tf) {
        titleTypeface = tf;
    }

    public void setItemColor(int color) {
        itemColor = color;
    }

    /** In pixels. */
    public void setTextSizes(float title, float text) {
        titleSize = title;
        textSize = text;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public NewsItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id names a different entry after setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row is always one built below, so the cast and the child indexes 0 and 1 hold.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.addView(label(titleTypeface, titleSize));
            row.addView(label(textTypeface, textSize));
        }
        // Set on every call so that a reused row picks up a later setItemPadding.
        row.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
        final NewsItem item = getItem(position);
        ((TextView) row.getChildAt(0)).setText(item.title);
        ((TextView) row.getChildAt(1)).setText(item.date);
        // The listener is replaced on every call, and cleared when the url is null or empty, so a
        // reused row never keeps the link of the entry it showed before.
        row.setOnClickListener(TextUtils.isEmpty(item.url) ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, such as
                // the application context.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        return row;
    }

    TextView label(Typeface tf, float size) {
        TextView text = new TextView(context);
        text.setTypeface(tf);
        text.setTextColor(itemColor);
        // COMPLEX_UNIT_PX applies the size as raw pixels, so the defaults are 20 px and 14 px,
        // unscaled by density or font settings.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        return text;
    }
}
