/*
 * Adapts the Amazon ad SDK's callbacks: the ad layout calls the four AdListener methods, and each
 * forwards to whichever CustomAdListener is registered at that moment, dropping the AdLayout
 * argument.
 */
package com.selverel.libs.ads;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;

/** Passes the Amazon ad layout's events on to one CustomAdListener, naming this listener as the source. */
public class AmazonAdListener implements AdListener {
    /**
     * Receivers get this adapter instead of the layout, so one receiver can tell several adapters
     * apart.
     */
    public interface CustomAdListener {
        void onAdLoaded(AmazonAdListener instance);

        void onAdFailedToLoad(AmazonAdListener instance);

        void onAdExpanded(AmazonAdListener instance);

        void onAdCollapsed(AmazonAdListener instance);
    }

    private CustomAdListener customAdListener;

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setCustomAdListener(CustomAdListener listener) {
        customAdListener = listener;
    }

    @Override
    public void onAdLoaded(AdLayout layout) {
        // Events that arrive while no listener is set are dropped, not queued.
        if (customAdListener != null) customAdListener.onAdLoaded(this);
    }

    @Override
    public void onAdFailedToLoad(AdLayout layout) {
        if (customAdListener != null) customAdListener.onAdFailedToLoad(this);
    }

    @Override
    public void onAdExpanded(AdLayout layout) {
        if (customAdListener != null) customAdListener.onAdExpanded(this);
    }

    @Override
    public void onAdCollapsed(AdLayout layout) {
        if (customAdListener != null) customAdListener.onAdCollapsed(this);
    }
}
