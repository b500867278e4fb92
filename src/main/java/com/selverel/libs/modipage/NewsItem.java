package com.selverel.libs.modipage;

import android.text.TextUtils;

/**
 * One entry of the news feed: date, title and the page it links to.
 */
public class NewsItem {
    String date = "", title = "", url = "";

    public NewsItem() {
    }

    public NewsItem(String date, String title, String url) {
        this.date = date;
        this.title = title;
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The same entry: date, title and url all equal. */
    public boolean isSameAs(NewsItem other) {
        return TextUtils.equals(date, other.date) && TextUtils.equals(title, other.title)
                && TextUtils.equals(url, other.url);
    }
}
