/*
 * Stand-in for an ad SDK, which this build cannot have (a real one calls an ad server).
 * It only lets the app's code run; it shows no ads.
 */
package com.facebook.ads;

public interface InterstitialAdListener
{
	void onInterstitialDisplayed(Ad ad);

	void onInterstitialDismissed(Ad ad);

	void onError(Ad ad, AdError adError);

	void onAdLoaded(Ad ad);

	void onAdClicked(Ad ad);
}
