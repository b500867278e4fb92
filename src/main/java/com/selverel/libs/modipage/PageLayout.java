package com.selverel.libs.modipage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A full-screen page of ModiPage. Opening a page hides the page it was opened from; closing it
 * shows that page again.
 */
public class PageLayout extends FrameLayout {
    PageLayout parentPage;

    public PageLayout(Context context) {
        super(context);
    }

    public void setContentLayout(int layoutRes) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, this, true);
    }

    public void setParentPage(PageLayout parent) {
        parentPage = parent;
    }

    public void open() {
        setVisibility(View.VISIBLE);
        if (parentPage != null)
            parentPage.setVisibility(View.GONE);
    }

    public void close() {
        if (parentPage != null)
            parentPage.setVisibility(View.VISIBLE);
        setVisibility(View.GONE);
    }
}
