// Stand-in for Amazon Mobile Ads' AdListener: what an AdLayout reports.
package com.amazon.device.ads;

public interface AdListener {
    void onAdLoaded(AdLayout layout);

    void onAdFailedToLoad(AdLayout layout);

    void onAdExpanded(AdLayout layout);

    void onAdCollapsed(AdLayout layout);
}
