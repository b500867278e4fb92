package com.selverel.libs.ads;

import com.amazon.device.ads.AdTargetingOptions;

/** Shared settings for Amazon ad requests. */
public class AmazonAdUtils {
    public static AdTargetingOptions getDefaultOptions() {
        return new AdTargetingOptions();
    }
}
