// Stand-in for the legacy AdMob SDK's MediationAdRequest, handed to custom-event banners.
package com.google.ads.mediation;

public class MediationAdRequest {
}
