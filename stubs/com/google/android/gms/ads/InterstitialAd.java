// Stand-in for Google Mobile Ads' InterstitialAd: never loaded; every load answers "no fill" as a service without inventory does.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    /** setAdUnitId */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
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

    /** isLoaded */
    public boolean d() {
        return false;
    }

    /** show: there is never an ad to show */
    public void g() {
    }
}
