package com.selverel.libs.ads;

import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.selverel.libs.lifecycle.SignalActivity;
import com.selverel.utils.AppContext;

/** Static helpers for executing ad requests featuring default parameters to save some time. */
public class AdHelper
{

    static final String TAG = AdHelper.class.getSimpleName();
    /**
     * This is read when a request is built, and banners and interstitials build theirs in their
     * constructors. So set it before creating any ad for it to take effect.
     */
    public static boolean debugEnabled = false;
    // ad views ---------------------------------------------------------------------------------------------------------------------------------------

    /** Creates an Admob banner ad view from the first configured banner ad unit id. */
    public static AdBanner createBanner(SignalActivity activity, int containerId)
    {
        String adUnitId = null;
        // Only the first configured id is used; extra ids produce a warning and are ignored. A
        // null or empty array gives a null id, and createBanner then returns null.
        String ads[] = AppContext.getAppData().bannerAdIds;
        if (ads != null && ads.length > 0)
        {
            adUnitId = ads[0];
            if (ads.length > 1)
                Log.w(TAG, "You have specified more than one admob banner ids");
        }
        return createBanner(activity, containerId, adUnitId);
    }

    /** Creates an Admob banner ad view from the first configured banner ad unit id. */
    public static AdBanner createBanner(SignalActivity activity, ViewGroup container)
    {
        String adUnitId = null;
        String ads[] = AppContext.getAppData().bannerAdIds;
        if (ads != null && ads.length > 0)
        {
            adUnitId = ads[0];
            if (ads.length > 1)
                Log.w(TAG, "You have specified more than one admob banner ids");
        }
        return createBanner(activity, container, adUnitId);
    }

    /** Creates an Admob banner ad view and adds it to the container. */
    public static AdBanner createBanner(SignalActivity activity, int containerId, String adUnitId)
    {
        // containerId must name a ViewGroup in the activity's current content view, since the
        // result is cast and then added to.
        ViewGroup container = (ViewGroup) activity.findViewById(containerId);
        return createBanner(activity, container, adUnitId);
    }

    /** Creates an Admob banner ad view and adds it to the container. */
    public static AdBanner createBanner(SignalActivity activity, ViewGroup container, String adUnitId)
    {
        return createBanner(activity, container, adUnitId, null, null);
    }

    /** Creates an Admob banner ad view and adds it to the container, using
     * overridable attributes (size and search request params). */
    public static AdBanner createBanner(SignalActivity activity, ViewGroup container,
                                        String adUnitId, AdSize size, AdRequest request)
    {
        AdBanner adBanner;
        // A null or empty id yields null instead of throwing, so every caller must null-check the
        // returned banner.
        if (TextUtils.isEmpty(adUnitId))
        {
            Log.w(TAG, "Cannot create admob ad because ad unit id is not provided");
            adBanner = null;
        }
        else
        {
            // The empty name becomes "unspecified" inside AdBanner.
            adBanner = new AdBanner(activity, adUnitId, "", size, request);
            container.addView(adBanner.getAdView());
        }

        return adBanner;
    }

    /** Creates an Admob banner ad view from the first configured banner ad unit id, searches for new ads right away. */
    public static AdBanner loadBanner(SignalActivity activity, int containerId)
    {
        String adUnitId = null;
        // Same id selection as createBanner: first id only, with extras warned about.
        String ads[] = AppContext.getAppData().bannerAdIds;
        if (ads != null && ads.length > 0)
        {
            adUnitId = ads[0];
            if (ads.length > 1)
                Log.w(TAG, "You have specified more than one admob banner ids");
        }

        return loadBanner(activity, containerId, adUnitId);
    }

    /** Creates an Admob banner ad view from the first configured banner ad unit id, searches for new ads right away. */
    public static AdBanner loadBanner(SignalActivity activity, ViewGroup container)
    {
        String adUnitId = null;
        String ads[] = AppContext.getAppData().bannerAdIds;
        if (ads != null && ads.length > 0)
        {
            adUnitId = ads[0];
            if (ads.length > 1)
                Log.w(TAG, "You have specified more than one admob banner ids");
        }

        return loadBanner(activity, container, adUnitId);
    }

    /** Creates an Admob banner ad view, and searches for new ads right away. */
    public static AdBanner loadBanner(SignalActivity activity, int containerId, String adUnitId)
    {
        ViewGroup container = (ViewGroup) activity.findViewById(containerId);
        return loadBanner(activity, container, adUnitId);
    }

    /** Creates an Admob banner ad view, and searches for new ads right away. */
    public static AdBanner loadBanner(SignalActivity activity, ViewGroup container, String adUnitId)
    {

        return loadBanner(activity, container, adUnitId, null, null);
    }

    /** Creates an Admob banner ad view, and runs a search for banner ads, using
     * overridable attributes (size and search request params). */
    public static AdBanner loadBanner(SignalActivity activity, ViewGroup container,
                                      String adUnitId, AdSize size, AdRequest request)
    {
        // Creation plus one refresh. The refresh is interval-gated, so the first load happens only
        // once uptime exceeds 20 s.
        AdBanner adBanner = createBanner(activity, container, adUnitId, size, request);
        if (adBanner != null)
            adBanner.refresh();
        return adBanner;
    }


    // interstitial ads ---------------------------------------------------------------------------------------------------------------------------------------

    /** Creates an Admob interstitial ad from the first configured interstitial ad unit id. */
    public static InterstitialAd createInterstitial(SignalActivity activity)
    {
        String adUnitId = null;
        // Same rule as banners: the first interstitial id wins, and with none configured the
        // result is null.
        String ads[] = AppContext.getAppData().interstitialAdIds;
        if (ads != null && ads.length > 0)
        {
            adUnitId = ads[0];
            if (ads.length > 1)
                Log.w(TAG, "You have specified more than one admob interstitial ids");
        }


        return createInterstitial(activity, adUnitId);
    }

    /** Creates an Admob interstitial ad, which starts loading right away. */
    public static InterstitialAd createInterstitial(SignalActivity activity, String adUnitId)
    {
        InterstitialAd ad;
        if (TextUtils.isEmpty(adUnitId))
        {
            Log.w(TAG, "Cannot create admob ad because ad unit id is not provided");
            ad = null;
        }
        else
        {
            // The interstitial constructor already requests an ad, so no separate load call is
            // needed.
            ad = new InterstitialAd(activity, adUnitId);
        }

        return ad;
    }

    // requests ---------------------------------------------------------------------------------------------------------------------------------------

    public static AdRequest createDefaultRequest()
    {
        AdRequest.Builder builder = new AdRequest.Builder();
        configureRequest(builder);
        return builder.build();
    }

    /**
     * When debugEnabled is false, seven fixed identifiers are added through builder.addTestDevice.
     * When it is true, the builder is left unchanged.
     */
    public static void configureRequest(AdRequest.Builder builder)
    {
        if (!debugEnabled)
        {
            builder.addTestDevice("8AC7D6EBD14548CE527656BEA266F4A3");
            builder.addTestDevice("E65AA29040DC1274D40377F3027A5F21");
            builder.addTestDevice("C0F79627A014836F3E2B27C86DED38D9");
            builder.addTestDevice("B0D8A1987B59685A362C4D024EB3D9BD");
            builder.addTestDevice("F943F52616C39C2FB52370DF562E1E6F");
            builder.addTestDevice("FB4C7666CF98731A20429B18B9D43F6E");
            builder.addTestDevice("BDC1B5B3D4BDD9FAF7422046238B6560");
        }
    }

    /**
     * Codes 0 to 3 have names; every other value, including negatives, reads "unknown".
     */
    public static String describeError(int errorCode)
    {
        String str = "unknown";
        switch (errorCode)
        {
            case 0:
                str = "Internal error";
                break;
            case 1:
                str = "Invalid request";
                break;
            case 2:
                str = "Network Error";
                break;
            case 3:
                str = "No fill";
                break;
        }
        return str;
    }

}
