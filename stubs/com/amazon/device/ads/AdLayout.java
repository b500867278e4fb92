// Stand-in for Amazon Mobile Ads' AdLayout: an empty banner slot; every load fails as a service without inventory does.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private int timeoutMs;

    public AdLayout(Context context) {
        super(context);
    }

    public void setTimeout(int milliseconds) {
        timeoutMs = milliseconds;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /** Returns true: the request was made (and is answered with no ad). */
    public boolean loadAd(AdTargetingOptions options) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdFailedToLoad(AdLayout.this);
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
