// Stand-in for Google Mobile Ads' AdView: an empty banner slot; every load answers "no fill" as a service without inventory does.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    /** setAdUnitId */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** setAdSize */
    public void a(AdSize adSize) {
        this.adSize = adSize;
    }

    /** setAdListener */
    public void a(AdListener listener) {
        this.listener = listener;
    }

    /** loadAd */
    public void a(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.a(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    /** resume */
    public void c() {
    }

    /** pause */
    public void d() {
    }

    /** destroy */
    public void i() {
        listener = null;
    }
}
