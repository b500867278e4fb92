// Stand-in for Google Mobile Ads' AdSize: the banner size a slot asks for.
package com.google.android.gms.ads;

public class AdSize {
    /** full width, height by screen */
    public static final AdSize SMART_BANNER = new AdSize();
}
