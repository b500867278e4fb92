// Stand-in for Google Mobile Ads' AdSize: the banner size a slot asks for.
package com.google.android.gms.ads;

public class AdSize {
    /** SMART_BANNER: full width, height by screen */
    public static final AdSize i = new AdSize();
}
