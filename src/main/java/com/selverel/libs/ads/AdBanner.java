package com.selverel.libs.ads;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.selverel.libs.util.LibraryLoader;
import com.selverel.libs.lifecycle.SignalActivity;
import com.selverel.libs.lifecycle.SignalManager;

/** Wraps an Admob banner AdView. */
public class AdBanner implements SignalManager.Listener
{
    static final String TAG = AdBanner.class.getSimpleName();


    private AdView adView;
    private AdRequest adRequest;
    private String adName;
    BannerListener listener;
    private long lastRefreshTime;
    private long refreshIntervalMs;
    private boolean debugLogging;

    /** Listener called when ad is loaded. */
    public static interface BannerListener
    {
        /** @param adBanner Fired whenever a new ad is loaded. */
        public void onBannerLoaded(AdBanner adBanner);
    }

    // construction ------------------------------------------------------------------------

    public AdBanner(SignalActivity activity, String adUnitId,
                    String adName, AdSize size, AdRequest request)
    {
        // A null size falls back to AdSize.SMART_BANNER and a null request to the default request,
        // so both are optional.
        if (size == null)
            size = AdSize.SMART_BANNER;
        adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(size);

        if (request == null)
            request = AdHelper.createDefaultRequest();
        adRequest = request;

        if (TextUtils.isEmpty(adName))
            adName = "unspecified";
        this.adName = adName;
        // Starting at -1 lets the first refresh through once uptime exceeds 19,999 ms: now - (-1)
        // must be greater than 20,000.
        refreshIntervalMs = 20000;
        lastRefreshTime = -1;

        setupListener();

        // listen for lifecycle changes to pause, resume and destroy the banner
        activity.getSignals().connectAll(this);
    }

    private void setupListener()
    {
        AdListener listener = new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                if (debugLogging)
                    Log.d(TAG, "Admob Banner Ad loaded (" + adName + ")");

                // The listener is optional and may be set after construction.
                if (AdBanner.this.listener != null)
                    AdBanner.this.listener.onBannerLoaded(AdBanner.this);
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                if (debugLogging)
                {
                    Log.d(TAG, "Admob Banner Ad failed to load "
                            + AdHelper.describeError(errorCode)
                            + " (" + adName + ")");
                }
            }

            @Override
            public void onAdOpened()
            {
                if (debugLogging)
                    Log.d(TAG, "Admob Banner Ad opened (" + adName + ")");
            }

            @Override
            public void onAdClosed()
            {
                if (debugLogging)
                    Log.d(TAG, "Admob Banner Ad closed (" + adName + ")");

                // manually refresh shortly after the ad is closed
                LibraryLoader.getHandler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (debugLogging)
                            Log.d(TAG, "Admob Banner Ad manual refresh (" + adName + ")");
                        refresh();
                    }
                }, 100);
            }

            @Override
            public void onAdLeftApplication()
            {
                if (debugLogging)
                    Log.d(TAG, "Admob Banner Ad caused to leave app (" + adName + ")");
            }
        };
        adView.setAdListener(listener);
    }

    /** Get adview to add to layouts etc. */
    public AdView getAdView()
    {
        return adView;
    }

    /** Set custom name for this ad, used in log messages. */
    public void setLabel(String name)
    {
        adName = name;
    }

    /** Set listener to be notified when banner is ready or refreshed */
    public void setListener(BannerListener listener)
    {
        this.listener = listener;
    }

    /** Set minimum delay between refreshes */
    public void setRefreshInterval(long milliseconds)
    {
        // Values of 0 or below let every refresh call load, provided uptime has advanced by at
        // least 1 ms.
        refreshIntervalMs = milliseconds;
    }

    /** Refresh loads a new ad only if sufficient time has passed since last refresh. */
    public void refresh()
    {
        long now = SystemClock.uptimeMillis();
        // Example: last load at 50,000 ms with a 20,000 ms interval. A call at 70,000 is skipped,
        // since 20,000 is not greater than 20,000, and a call at 70,001 loads. uptimeMillis does
        // not count deep sleep.
        if (now - lastRefreshTime > refreshIntervalMs)
        {
            adView.loadAd(adRequest);
            lastRefreshTime = now;
        }
    }

    public void enableDebugLogging()
    {
        this.debugLogging = true;
    }

    // lifecycle ----------------------------------------------------------------------------

    @Override
    public void onSignal(Object obj, Comparable<?> signal, Object[] args)
    {
        // Signals are matched by exact string; any other signal is ignored. The "-pre" variants
        // are the ones handled for pause and destroy.
        if (signal.equals("onPause-pre"))
        {
            adView.pause();
        }
        else if (signal.equals("onResume"))
        {
            adView.resume();
        }
        else if (signal.equals("onDestroy-pre"))
            adView.destroy();

    }


}
