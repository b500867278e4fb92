// Stand-in for Google Mobile Ads' AdListener (shrunk member names): ad events, all optional.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** onAdLoaded */
    public void a() {
    }

    /** onAdFailedToLoad */
    public void a(int errorCode) {
    }

    /** onAdOpened */
    public void b() {
    }

    /** onAdClosed */
    public void c() {
    }

    /** onAdLeftApplication */
    public void d() {
    }
}
