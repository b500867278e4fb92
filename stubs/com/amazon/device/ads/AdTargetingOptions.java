// Stand-in for Amazon Mobile Ads' AdTargetingOptions: the targeting an ad request carries (none).
package com.amazon.device.ads;

public class AdTargetingOptions {
}
