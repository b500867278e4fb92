package com.selverel.libs.ads;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.selverel.libs.lifecycle.SignalActivity;
import com.selverel.libs.lifecycle.SignalManager;

public class InterstitialAd implements SignalManager.Listener
{
    static final String TAG = InterstitialAd.class.getSimpleName();

    private com.google.android.gms.ads.InterstitialAd interstitial;
    private AdRequest adRequest;
    private String adName;
    private long lastShownTime;
    private long minIntervalMs;
    private boolean debugLogging;

    public InterstitialAd(SignalActivity activity, String adUnitId)
    {
        this(activity, adUnitId, "unspecified", null);
    }


    public InterstitialAd(SignalActivity activity, String adUnitId, String adName)
    {
        this(activity, adUnitId, adName, null);

    }

    public InterstitialAd(SignalActivity activity, String adUnitId, String adName, AdRequest request)
    {
        interstitial = new com.google.android.gms.ads.InterstitialAd(activity);
        interstitial.setAdUnitId(adUnitId);


        if (request == null)
            request = AdHelper.createDefaultRequest();
        adRequest = request;

        if (TextUtils.isEmpty(adName))
            adName = "unspecified";
        this.adName = adName;
        // Starting at -1 allows the first show only once uptime exceeds 59,999 ms.
        lastShownTime = -1;
        minIntervalMs = 60000;
        debugLogging = false;

        setupListener();

        // register for lifecycle signals
        activity.getSignals().connectAll(this);
        // Loading starts at construction, so an ad can be ready before the first showIfReady call.
        loadAd();
    }

    private void setupListener()
    {
        AdListener listener = new AdListener()
        {

            /**
             * Called when an ad is loaded.
             */
            @Override
            public void onAdLoaded()
            {
                if (debugLogging)
                    Log.d(TAG, "Admob Interstitial loaded (" + adName + ")");
            }

            /**
             * Called when an ad request failed.
             */
            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                if (debugLogging)
                {
                    Log.d(TAG, "Admob Interstitial failed to load "
                            + AdHelper.describeError(errorCode)
                            + " (" + adName + ")");
                }
            }

            /**
             * Called when an ad opens an overlay that covers the screen.
             */
            @Override
            public void onAdOpened()
            {
                if (debugLogging)
                    Log.d(TAG, "Admob Interstitial opened (" + adName + ")");
            }

            /**
             * Called when the ad is closed; loads the next one.
             */
            @Override
            public void onAdClosed()
            {
                if (debugLogging)
                    Log.d(TAG, "Admob Interstitial closed (" + adName + ")");

                // After a close the next ad is requested straight away, so a later showIfReady can
                // succeed.
                loadAd();
            }

            /**
             * Called when an ad leaves the application.
             */
            @Override
            public void onAdLeftApplication()
            {
                if (debugLogging)
                    Log.d(TAG, "Admob Interstitial caused to leave app (" + adName + ")");
            }
        };
        interstitial.setAdListener(listener);
    }


    /**
     * Interstitials are only ever shown if
     * they have been successfully loaded and elapsed time (since last ad) is sufficient
     *
     * @return true if the interstitial is loaded and shown
     */
    public boolean showIfReady()
    {
        boolean isShown = false;
        // When isLoaded() is false nothing is shown; a load is requested and false returned, so
        // callers must try again later. When isLoaded() is true but the interval has not passed,
        // false is returned without loading.
        if (interstitial.isLoaded())
        {

            long now = SystemClock.uptimeMillis();
            if (now - lastShownTime > minIntervalMs)
            {
                interstitial.show();
                lastShownTime = now;
                isShown = true;
            }
        }
        else
        {
            if (debugLogging)
            {
                Log.d(TAG, "Admob Interstitial hasn't been loaded");
            }

            loadAd();
        }
        return isShown;
    }

    public void loadAd()
    {
        // Skips the request when isLoaded() already returns true, so repeated calls do not stack
        // loads.
        if (interstitial.isLoaded())
        {
            if (debugLogging)
                Log.d(TAG, "Admob Interstitial already loaded");
        }
        else
        {
            interstitial.loadAd(adRequest);

        }

    }

    public void setName(String name)
    {
        adName = name;
    }

    /**
     * @param seconds Minimum time between showings of interstitial ads
     */
    public void setMinWaitSeconds(int seconds)
    {
        // This only warns; a short value is still applied.
        if (seconds < 60)
            Log.w(TAG, "You shouldn't set minimum wait time to be so short. " + seconds + " s");
        // seconds * 1000 is int arithmetic and wraps above 2,147,483 seconds before widening to
        // long.
        minIntervalMs = seconds * 1000;
    }

    public void enableDebugLogging()
    {
        this.debugLogging = true;
    }


    /**
     * Registered for lifecycle signals but ignores every one.
     */
    @Override
    public void onSignal(Object obj, Comparable<?> signal, Object[] args)
    {
    }


}
