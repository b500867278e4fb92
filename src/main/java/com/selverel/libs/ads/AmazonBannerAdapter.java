/*
 * Bridges an AdMob custom event banner request to the Amazon ad SDK. requestBannerAd sets Amazon's
 * global app key and the logging and testing flags from the static fields, then loads an ad into
 * an AdLayout. Results come back through an AmazonAdListener that calls this adapter, which
 * forwards them to the stored AdMob banner listener. destroy releases the layout and drops both
 * listeners, so any later callback is ignored by the null checks.
 */
package com.selverel.libs.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

// Admob ad banner for Amazon Mobile Ad Network.
public class AmazonBannerAdapter implements CustomEventBanner,
		AmazonAdListener.CustomAdListener {
	static final String TAG = AmazonBannerAdapter.class.getSimpleName();
	/**
	 * Read on each request, so a change here affects the next requestBannerAd call, not a load
	 * already under way.
	 */
	public static boolean testingEnabled = false;
	public static boolean loggingEnabled = false;

	AdLayout adLayout;
	CustomEventBannerListener bannerListener;
	AmazonAdListener adListener;

	@Override
	public void requestBannerAd(CustomEventBannerListener listener,
			Activity activity, String label, String appKey, AdSize adSize,
			MediationAdRequest mediationAdRequest, Object customEventExtra) {
		// If no app ID is set, don't continue with the Amazon ad fetch process.
		if (TextUtils.isEmpty(appKey)) {
			Log.d(TAG, "On Admob mediation page, be sure to set Amazon Application ID as Parameter");
			// Fails before any Amazon setup; the stored listener and layout are left as they were.
			listener.onFailedToReceiveAd();
			return;
		}

		this.bannerListener = listener;

		// Create a new ad request.
		AdRegistration.setAppKey(appKey);
		AdRegistration.enableLogging(loggingEnabled);
		AdRegistration.enableTesting(testingEnabled);
		// The layout is built once and reused by later requests until destroy clears it.
		if (adLayout == null) {
			adLayout = new AdLayout(activity);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			adLayout.setLayoutParams(params);
			adLayout.setTimeout(10000);
		}
		// A fresh listener per request replaces the previous one on the layout.
		adListener = new AmazonAdListener();
		adListener.setCustomAdListener(this);
		adLayout.setListener(adListener);
		adLayout.loadAd(AmazonAdUtils.getDefaultOptions());

	}

	@Override
	public void destroy() {
		Log.d(TAG, "Ad destroy from Admob");
		if (adLayout != null) {
			adLayout.destroy();
			adLayout = null;
		}
		if (adListener != null) {
			adListener = null;
		}
		if (bannerListener != null) {
			bannerListener = null;
		}
	}

	@Override
	public void onAdLoaded(AmazonAdListener instance) {
		Log.d(TAG, "Custom Amazon Ad loaded");
		if (bannerListener != null)
			bannerListener.onReceivedAd(adLayout);
	}

	@Override
	public void onAdFailedToLoad(AmazonAdListener instance) {
		Log.d(TAG, "Custom Amazon Ad failed to loaad");
		if (bannerListener != null)
			bannerListener.onFailedToReceiveAd();
	}

	@Override
	public void onAdExpanded(AmazonAdListener instance) {
		Log.d(TAG, "Custom Amazon Ad onAdExpanded");
		if (bannerListener != null) {
			// An expansion counts as both a click and a full-screen presentation; onAdCollapsed
			// later sends the matching dismiss.
			bannerListener.onClick();
			bannerListener.onPresentScreen();
		}

	}

	@Override
	public void onAdCollapsed(AmazonAdListener instance) {
		Log.d(TAG, "Custom Amazon Ad collapsed");
		if (bannerListener != null) {
			bannerListener.onDismissScreen();
		}
	}
}
